// Stand-in for the host's stream protocol: a command body, little-endian
// numbers and strings with a uint8 or uint16 length, under a handle of its own.
package welredex.ml.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ProtocolCommand
{
    public ProtocolCommand(int id)
    {
        _id = id;
        _handle = _nextHandle.getAndIncrement();
    }

    public void appendUInt8(int v)
    {
        _body.write(v);
    }

    public void appendUInt16(int v)
    {
        _body.write(v);
        _body.write(v >> 8);
    }

    public void appendInt32(int v)
    {
        appendUInt16(v);
        appendUInt16(v >> 16);
    }

    public void appendVerySmallString(String s)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        appendUInt8(b.length);
        _body.write(b, 0, b.length);
    }

    public void appendSmallString(String s)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        appendUInt16(b.length);
        _body.write(b, 0, b.length);
    }

    public int getId()
    {
        return _id;
    }

    public int getHandle()
    {
        return _handle;
    }

    public byte[] getBytes()
    {
        return _body.toByteArray();
    }

    private static final AtomicInteger _nextHandle = new AtomicInteger(1);
    private final int _id;
    private final int _handle;
    private final ByteArrayOutputStream _body = new ByteArrayOutputStream();
}
