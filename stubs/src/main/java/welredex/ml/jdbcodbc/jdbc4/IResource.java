// Stand-in for the host's message resources: the text of each key comes from
// messages.properties beside this class, with {0}, {1}... filled in.
package welredex.ml.jdbcodbc.jdbc4;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class IResource
{
    private static final ResourceBundle MESSAGES =
        ResourceBundle.getBundle("welredex.ml.jdbcodbc.jdbc4.messages");

    public static String getString(String key, String... args)
    {
        return MessageFormat.format(MESSAGES.getString(key), (Object[])args);
    }
}
