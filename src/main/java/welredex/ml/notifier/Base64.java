/*
 * Encodes bytes as standard Base64 text through the JDK encoder.
 */
package welredex.ml.notifier;

public class Base64
{
    public static String encodeString(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
