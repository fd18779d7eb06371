/*
 * Packs values into a fixed-size byte array at a moving write position: 8-bit and little-endian
 * 16-bit integers, and zero-terminated strings with a length prefix. Writes past the size given to
 * the constructor raise ArrayIndexOutOfBoundsException.
 */
package welredex.ml.notifier;

public class ResponsePacker
{
    public ResponsePacker( int bytes)
    {
        _buff = new byte[bytes];
        _pos = 0;
    }

    //! Returns packed data
    public byte[] getBytes()
    {
        // Returns the whole array at its constructor size, including bytes not yet written.
        return _buff;
    }

    //pack byte
    void putUint8( int v ) throws Exception
    {
        if ( v > 255 )
        {
            throw new Exception("Uint8 overflow");
        }
        else
        {
            _buff[_pos++] = (byte) v;
        }
    }

    //pack short
    void putUint16( int v ) throws Exception
    {
        if ( v > 65535 )
        {
            throw new Exception("Uint16 overflow");
        }
        else
        {
            // The low byte is written first; for example, 0x1234 is stored as 0x34, 0x12.
            _buff[_pos++] = (byte) (v & 0xFF);
            _buff[_pos++] = (byte) ((v & 0xFF00) >> 8);
        }
    }

    //pack string
    void putVerySmallString(byte[] v) throws Exception
    {
        if ( v == null )
        {
            _buff[_pos++] = 0;
        }
        else
        {
            // The length counts the trailing zero: "ab" packs as 3, 'a', 'b', 0, while null packs
            // as a single 0 byte.
            putUint8(v.length + 1);
            for ( int i = 0; i != v.length; ++i )
                _buff[_pos++] = v[i];

            _buff[_pos++] = 0;
        }
    }

    //pack string
    void putSmallString(byte[] v) throws Exception
    {
        if ( v == null )
        {
            _buff[_pos++] = 0;
            _buff[_pos++] = 0;
        }
        else
        {
            // The same layout as the very small form, with a two-byte length; null becomes two
            // zero bytes.
            putUint16( v.length + 1);
            for ( int i = 0; i != v.length; ++i )
                _buff[_pos++] = v[i];

            _buff[_pos++] = 0;
        }
    }

    byte[] _buff;
    int _pos;
} //ResponsePacker
