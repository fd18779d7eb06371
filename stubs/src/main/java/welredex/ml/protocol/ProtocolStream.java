// Stand-in for the host's stream protocol: the client side of the frames that
// the host stand-in (welredex.ml.script.MLServerContext) serves.
package welredex.ml.protocol;

import welredex.ml.script.MLServerContext;
import welredex.ml.syncstrm2.JNIStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProtocolStream
{
    public ProtocolStream(String name)
    {
        _name = name;
    }

    public void setStream(JNIStream stream, LivenessTaskFactory liveness) throws IOException
    {
        _stream = stream;
        _in = new DataInputStream(new BufferedInputStream(stream.getInputStream()));
        _out = new DataOutputStream(new BufferedOutputStream(stream.getOutputStream()));
        _healthy = true;
    }

    // The stream's name is the user it says hello as.
    public void sendHello3(long version, short major, short minor) throws IOException
    {
        send(MLServerContext.FRAME_HELLO, 0, _name.getBytes(StandardCharsets.UTF_8));
    }

    public void sendServerAuth(byte[] key) throws IOException
    {
        send(MLServerContext.FRAME_SERVER_AUTH, 0, key);
    }

    public void sendSetTimeout(int seconds) throws IOException
    {
        send(MLServerContext.FRAME_SET_TIMEOUT, 0, ByteBuffer.allocate(4).putInt(seconds).array());
    }

    public void sendCommand(ProtocolCommand cmd) throws IOException
    {
        send(cmd.getId(), cmd.getHandle(), cmd.getBytes());
    }

    public void sendCommand(ProtocolCommand cmd, Object handler) throws IOException
    {
        sendCommand(cmd);
    }

    public void sendFlush() throws IOException
    {
        send(MLServerContext.FRAME_FLUSH, 0, new byte[0]);
    }

    public void sendGoodbye() throws IOException
    {
        send(MLServerContext.FRAME_GOODBYE, 0, new byte[0]);
        flush();
    }

    public void flush() throws IOException
    {
        try {
            _out.flush();
        } catch (IOException e) {
            _healthy = false;
            throw e;
        }
    }

    // Reads until the host answers a flush, keeping the SIS replies met.
    public void getResponses() throws IOException
    {
        for (;;) {
            ProtocolResponse response = read();
            if (response.getId() == MLServerContext.FRAME_FLUSH) {
                return;
            }
            _pending.add(response);
        }
    }

    // The next SIS reply for the handle, waiting for it.
    public ProtocolResponse getAnyOrderResponseNoProcess(long handle, int commandId) throws IOException
    {
        for (Iterator<ProtocolResponse> i = _pending.iterator(); i.hasNext(); ) {
            ProtocolResponse response = i.next();
            if (response.getHandle() == handle) {
                i.remove();
                return response;
            }
        }
        for (;;) {
            ProtocolResponse response = read();
            if (response.getId() == MLServerContext.FRAME_SIS_REPLY) {
                if (response.getHandle() == handle) {
                    return response;
                }
                _pending.add(response);
            }
        }
    }

    private ProtocolResponse read() throws IOException
    {
        try {
            int id = _in.readInt();
            int handle = _in.readInt();
            _in.readBoolean();
            byte[] body = new byte[_in.readInt()];
            _in.readFully(body);
            return new ProtocolResponse(id, handle, body);
        } catch (IOException e) {
            _healthy = false;
            // an aborted stream reads as ended
            throw _aborted ? new EOFException() : e;
        }
    }

    private void send(int id, int handle, byte[] body) throws IOException
    {
        try {
            synchronized (_out) {
                _out.writeInt(id);
                _out.writeInt(handle);
                _out.writeInt(body.length);
                _out.write(body);
            }
        } catch (IOException e) {
            _healthy = false;
            throw e;
        }
    }

    // Ends reading at once; a reader waiting on the stream meets its end.
    public void abort() throws IOException
    {
        _aborted = true;
        _healthy = false;
        _stream.shutdownInput();
    }

    public void closeConnection() throws IOException
    {
        _healthy = false;
        _stream.close();
    }

    public boolean isHealthy()
    {
        return _healthy;
    }

    private final String _name;
    private final List<ProtocolResponse> _pending = new LinkedList<ProtocolResponse>();
    private JNIStream _stream;
    private DataInputStream _in;
    private DataOutputStream _out;
    private volatile boolean _healthy = false;
    private volatile boolean _aborted = false;
}
