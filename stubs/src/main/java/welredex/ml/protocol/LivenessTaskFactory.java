// Stand-in for the host's stream liveness tasks: keep-alive is not rebuilt, so
// the factories it makes do nothing.
package welredex.ml.protocol;

import welredex.ml.syncstrm2.JNIStream;

public class LivenessTaskFactory
{
    public static LivenessTaskFactory createJNITCPTaskFactory(JNIStream stream)
    {
        return new LivenessTaskFactory();
    }

    public static LivenessTaskFactory createJNIHTTPTaskFactory(JNIStream stream)
    {
        return new LivenessTaskFactory();
    }
}
