// Stand-in for the host's native stream library: makes and ends streams; every
// type of stream is a plain TCP connection here.
package welredex.ml.syncstrm2;

import java.io.IOException;

public class JNIStreamFactoryImpl
{
    public JNIStream createStream(String type, String params)
    {
        return new JNIStream(params);
    }

    public void destroyStream(JNIStream stream) throws IOException
    {
        stream.close();
    }
}
