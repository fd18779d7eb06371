// Stand-in for the host's stream protocol: a frame that the host sent.
package welredex.ml.protocol;

public class ProtocolResponse
{
    public ProtocolResponse(int id, int handle, byte[] body)
    {
        _id = id;
        _handle = handle;
        _body = body;
    }

    public int getId()
    {
        return _id;
    }

    public int getHandle()
    {
        return _handle;
    }

    public byte[] getBody()
    {
        return _body;
    }

    private final int _id;
    private final int _handle;
    private final byte[] _body;
}
