// Stand-in for the host's JDBC-ODBC bridge: the bridge's own connection type.
package welredex.ml.jdbcodbc.jdbc4;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnection extends Connection
{
    public void setAllowTransactionControl(boolean allow) throws SQLException;

    // Attribute 1209 answers 1 when the connection has dropped, else 0.
    public int getNumAttr(int attribute) throws SQLException;
}
