package welredex.ml.notifier;

/**
 * A note that a caching notifier keeps for light polls: a subject and a
 * content, either of which may be missing.
 */
public class LPNote
{
    public static final LPNote EMPTY = new LPNote(null, null);

    public LPNote(String subject, String content)
    {
        _subject = subject;
        _content = content;
    }

    // The answer to a light poll: status 0, then subject and content.
    public byte[] makeResponse(String charset) throws Exception
    {
        byte[] subject = _subject == null ? null : _subject.getBytes(charset);
        byte[] content = _content == null ? null : _content.getBytes(charset);
        ResponsePacker packer = new ResponsePacker(1 + packedSize(subject) + packedSize(content));
        packer.putUint8(0);
        packer.putSmallString(subject);
        packer.putSmallString(content);
        return packer.getBytes();
    }

    // length, bytes and terminator as ResponsePacker.putSmallString writes them
    private static int packedSize(byte[] v)
    {
        return v == null ? 2 : v.length + 3;
    }

    public String _subject;
    public String _content;
}
