// Stand-in for the host's JDBC-ODBC bridge driver. It takes
// jdbc:odbc:<connect string>, an ODBC-style key=value;... string with host
// (default localhost), port (5432), dbn, uid and pwd, and hands on to the
// PostgreSQL JDBC driver with auto-commit off. As the bridge does, a failed
// statement rolls back that statement alone and leaves the transaction usable
// (the PostgreSQL driver's autosave=always: a savepoint before each statement).
package welredex.ml.jdbcodbc.jdbc4;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class IDriver implements Driver
{
    public static final String PREFIX = "jdbc:odbc:";
    public static final int ATTR_CONNECTION_DEAD = 1209;

    static
    {
        try {
            DriverManager.registerDriver(new IDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties odbc = new Properties();
        for (String pair : url.substring(PREFIX.length()).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                odbc.setProperty(pair.substring(0, eq).trim().toLowerCase(Locale.ENGLISH),
                                 pair.substring(eq + 1).trim());
            }
        }
        Properties pg = new Properties();
        if (odbc.getProperty("uid") != null) pg.setProperty("user", odbc.getProperty("uid"));
        if (odbc.getProperty("pwd") != null) pg.setProperty("password", odbc.getProperty("pwd"));
        pg.setProperty("autosave", "always");
        Connection conn = DriverManager.getConnection("jdbc:postgresql://"
            + odbc.getProperty("host", "localhost") + ":" + odbc.getProperty("port", "5432")
            + "/" + odbc.getProperty("dbn", ""), pg);
        conn.setAutoCommit(false);
        return wrap(conn);
    }

    // An ODBC bridge sends {call ...} and {? = call ...} given to prepareStatement
    // through prepareCall, where the PostgreSQL driver translates call escapes.
    private static IConnection wrap(Connection conn)
    {
        return (IConnection)Proxy.newProxyInstance(IConnection.class.getClassLoader(),
            new Class<?>[] { IConnection.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "setAllowTransactionControl":
                    return null;
                case "getNumAttr":
                    if ((Integer)args[0] == ATTR_CONNECTION_DEAD) {
                        return conn.isClosed() || !conn.isValid(5) ? 1 : 0;
                    }
                    throw new SQLException("Unknown connection attribute " + args[0]);
                case "prepareStatement":
                    if (args.length == 1 && ((String)args[0]).trim().startsWith("{")) {
                        return conn.prepareCall((String)args[0]);
                    }
                    break;
                }
                try {
                    return method.invoke(conn, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 4;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
