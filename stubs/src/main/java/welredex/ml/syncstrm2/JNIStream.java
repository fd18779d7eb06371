// Stand-in for the host's native stream library: a stream to another server,
// a plain TCP socket to the host and port of its parameters.
package welredex.ml.syncstrm2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class JNIStream
{
    JNIStream(String params)
    {
        _params = params;
    }

    // params like host=localhost;port=2439
    public void openConnection() throws IOException
    {
        String host = "localhost";
        int port = 2439;
        for (String pair : _params.split(";")) {
            if (pair.startsWith("host=")) {
                host = pair.substring(5);
            } else if (pair.startsWith("port=")) {
                port = Integer.parseInt(pair.substring(5));
            }
        }
        _socket = new Socket(host, port);
    }

    public InputStream getInputStream() throws IOException
    {
        return _socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return _socket.getOutputStream();
    }

    // Ends what this side reads; the connection stays until close.
    public void shutdownInput() throws IOException
    {
        _socket.shutdownInput();
    }

    public void close() throws IOException
    {
        if (_socket != null) {
            _socket.close();
        }
    }

    private final String _params;
    private Socket _socket;
}
