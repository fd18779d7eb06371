// Stand-in for the sync server's script interface: the context a start class is handed.
package welredex.ml.script;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

public interface ServerContext
{
    public Connection makeConnection() throws SQLException;

    public Iterator getPropertySetNames(String component);

    public Properties getProperties(String component, String propertySet);

    public void addShutdownListener(ShutdownListener listener);

    public void addServerStartedListener(ServerStartedListener listener);
}
