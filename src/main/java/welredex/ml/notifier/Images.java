package welredex.ml.notifier;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Images of the notifier window, loaded from resources beside this class.
 */
public class Images
{
    public static Image getNotifier()
    {
        return Toolkit.getDefaultToolkit().getImage(Images.class.getResource("notifier.png"));
    }
}
