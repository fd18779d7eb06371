package welredex.ml.notifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An instance of this class generates notifier definitions
 * using information from <code>ml_script_version</code>,
 * <code>ml_table</code>, <code>ml_table_script</code>, and <code>ml_script</code> tables
 * in MobiLink server consolidated databases.
 * The class defines default parameters used in the notifier and the default
 * naming convention for the notifier.
 *
 * <h4>Use of Composer class</h4>
 * <br>
 *
 * Create a Composer class and provide minimal specifications.
 *
 * To generate a notifier, call the following methods in sequence:
 *
 * <ul>
 *   <li><code>Composer.fetchMonitoredCursor()</code>
 *   <li><code>Composer.getRequestCursor()</code>
 * </ul>
 *
 * To build a listener command line, call the listener parameter methods
 * and then <code>getListenerCommandLine()</code>.
 *
 * To reset the listener command line storage, call
 * <code>resetListenerCommandLine()</code>.
 */
public class Composer
{
    /**
     * Default gateway for the generated rows to be propagated in
     * <code>ml_sis_sync_state</code> table.
     */
    public static final String  DEFAULT_GATEWAY         = "'Default-DeviceTracker'";

    /**
     * Default column name in  <code>ml_sis_sync_state</code> table that
     * is used for subject of notification.
     */
    public static final String  DEFAULT_SUBJECT         = "ml_sis_sync_state.remote_id";

    /**
     *  Default column name in <code>ml_sis_sync_state</code> table that
     * is used for content of notification.
     */
    public static final String  DEFAULT_CONTENT         = "ml_sis_sync_state.publication_name";

    /**
     * Default sender name.
     */
    public static final String  DEFAULT_SENDER          = "MobiLink";

    /**
     *  Default column name in <code>ml_sis_sync_state</code> table that
     * is used for address of notification.
     */
    public static final String  DEFAULT_ADDRESS         = "ml_sis_sync_state.remote_id";

    /**
     * Query statement used for retrieving monitored cursor.
     */
    private static final String TABLE_SCRIPT_QUERY      =
        "select ml_script.script from " +
        "ml_script, ml_table_script, ml_table, ml_script_version " +
        "where ml_script.script_id = ml_table_script.script_id " +
        "and ml_table_script.table_id = ml_table.table_id " +
        "and ml_table_script.version_id = ml_script_version.version_id " +
        "and ml_script_version.name = ? " +
        "and ml_table.name = ? " +
        "and ml_table_script.event = ?";

    /**
     * Text substitutions of named ML parameters
     * with <code>ml_sis_sync_state</code> columns, for example,
     * translate <code>s.last_download</code> to
     * <code>ml_sis_sync_state.last_download</code>.
     */
    public static Map           ParameterMap              = new HashMap();
    static
    {
        ParameterMap.put("s.last_table_download",           "ml_sis_sync_state.last_download");
        ParameterMap.put("s.last_download",                 "ml_sis_sync_state.last_download");
        ParameterMap.put("s.last_upload",                   "ml_sis_sync_state.last_upload");
        ParameterMap.put("s.publication_name",              "ml_sis_sync_state.publication_name");
        ParameterMap.put("s.remote_id",                     "ml_sis_sync_state.remote_id");
        ParameterMap.put("s.subscription_id",               "ml_sis_sync_state.subscription_id");
        ParameterMap.put("u.username",                      "ml_sis_sync_state.user_name");
    }

    private Composer()
    {
    }

    /**
     * Create new Composer object with monitored table name and table event.
     * @param scriptVersion MobiLink consolidated database script version name
     * @param tableName MobiLink consolidated database table name
     * @param eventName MobiLink consolidated database table event
     * @param monitoredCursor The cursor to be monitored
     */
    public Composer( String scriptVersion, String tableName, String eventName, String monitoredCursor )
    {
        _scriptVersion = scriptVersion;
        _tableName = tableName;
        _eventName = eventName;
        _monitoredCursor = monitoredCursor;
        _notifierName = "GeneratedNotifier." + _scriptVersion + "." + _tableName + "." + _eventName;

        _gateway = DEFAULT_GATEWAY;
        _subject = DEFAULT_SUBJECT;
        _content = DEFAULT_CONTENT;
        _sender = DEFAULT_SENDER;
        _address = DEFAULT_ADDRESS;
    }

    /**
     * Get the cursor that is monitored from the <code>ml_table_script</code> table
     * in the MobiLink server Consolidated database.
     */
    public void fetchMonitoredCursor( Connection cons )
    {
        PreparedStatement statement = null;

        try
        {
            statement = cons.prepareStatement(TABLE_SCRIPT_QUERY);
            statement.setString(1, _scriptVersion);
            statement.setString(2, _tableName);
            statement.setString(3, _eventName);
            ResultSet rs = statement.executeQuery();
            if( rs.next() )
            {
                _monitoredCursor = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // closing the statement closes its result set too
            try
            {
                if (statement != null)
                    statement.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the default notifier request cursor. <code>{ml ...}</code> references
     * in the monitored cursor are replaced with <code>ml_sis_sync_state</code> columns.
     */
    public String getRequestCursor()
    {
        if (_monitoredCursor == null)
        {
            return null;
        }

        return "select " + _gateway
            + ", " + _subject
            + ", " + _content
            + ", " + _address
            + " from ml_sis_sync_state where last_download < now() and " + getRCCondition();
    }

    /**
     * Get generated notifier name.
     */
    public String getNotifierName()
    {
        return _notifierName;
    }

    //////////////////////////////////////////////////////////////////////
    // private
    //////////////////////////////////////////////////////////////////////

    /**
     * Get the extended default request cursor condition. The monitoring
     * cursor is substituted with named parameters.
     */
    private String getRCCondition()
    {
        String substitutedSQL;

        substitutedSQL = substituteNamedParameters(_monitoredCursor);

        return "exists (" + substitutedSQL + ")";
    }

    private String getTableScript( Connection cons )
    {
        PreparedStatement statement = null;
        String TableSQL = null;

        try
        {
            statement = cons.prepareStatement(TABLE_SCRIPT_QUERY);
            statement.setString(1, _scriptVersion);
            statement.setString(2, _tableName);
            statement.setString(3, _eventName);
            ResultSet rs = statement.executeQuery();
            if( rs.next() )
            {
                TableSQL = rs.getString(1);
            }

            statement.close();
            rs.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return TableSQL;
    }

    /**
     * Return an expanded String str with all ML SQL
     * "references" (i.e. of the form {ml xx.yyyy})
     * replaced with their <code>ml_sis_sync_state</code> equivalents.
     *
     * Impl note: try to do this w/a single pass over a String,
     * stringing together a StringBuffer buffer as we go along.
     */
    private String substituteNamedParameters( String str )
    {
        int start, finish, next;
        start = next = 0;
        StringBuffer buffer = new StringBuffer(300);

        while( next < str.length())
        {
            start = str.indexOf( "{ml", next );

            // No more names
            if( start == -1 )
            {
                // Copy all up to end & get out of here!
                buffer.append( str.substring( next ));
                break;
            }

            // Find the closing brace of the reference
            finish = str.indexOf( "}", start );

            // If no closing, then just copy the rest as is
            if( finish == -1 )
            {
                buffer.append( str.substring( next ));
                break;
            }

            // Chop out the raw source name
            String old = str.substring( start + 3, finish );

            // Copy everything up to the reference source
            buffer.append( str.substring( next, start ))
                  .append( translatePiece( old ));

            // Now advance
            next = finish + 1;
        }

        // Return the full string
        return( buffer.toString() );
    }

    /**
     * Translate a piece of a SQL string, for instance "s.last_upload".
     */
    private String translatePiece( String piece )
    {
        StringBuffer buffer = new StringBuffer(200);
        StringTokenizer toks = new StringTokenizer( piece );

        while( toks.hasMoreElements())
        {
            // Get the next token from the string
            String tok = toks.nextToken();

            // See if it's a reserved word
            String val = (String)ParameterMap.get( tok );

            // Just append it
            if( val == null )
            {
                buffer.append( " " ).append( tok );
            }

            // It's a reserved word: convert it.
            else
            {
                buffer.append( val );
            }
        }

        return( buffer.append( " " ).toString() );
    }

    private String _scriptVersion;
    private String _tableName;
    private String _eventName;

    private String _monitoredCursor = null;
    private String _notifierName;

    private String _gateway;
    private String _subject;
    private String _content;
    private String _sender;
    private String _address;

    //////////////////////////////////////////////////////////////////////
    //
    // section: listener
    //
    //////////////////////////////////////////////////////////////////////


    /**
     * Set listener device name property, using "-e".
     */
    public void setListenerDeviceName( String deviceName )
    {
        _listenerCommandLine.append("-e ").append(deviceName).append('\n');
    }

    /**
     * Set listener device information property, using "-f".
     */
    public void setListenerDeviceInfo( String deviceInfo )
    {
        _listenerCommandLine.append("-f ").append(deviceInfo).append('\n');
    }

    /**
     * Turn off listener IP Tracking capability, using "-g".
     */
    public void turnOffListenerIPTracking()
    {
        _listenerCommandLine.append("-g\n");
    }

    /**
     * Set listener polling interval property, using "-i".
     */
    public void setListenerPollingInterval( int seconds )
    {
        _listenerCommandLine.append("-i ").append( String.valueOf(seconds)).append('\n');
    }

    /**
     * Set listener MobiLink communication property, using "-x".
     */
    public void setListenerMLCommunicationParameters( String mlCommParams )
    {
        _listenerCommandLine.append("-x ").append(mlCommParams).append('\n');
    }

    /**
     * Set content filter - values of MobiLink Remote ID and sender.
     * For example:
     * <ul>
     *   -r db_name
     *   -l "subject='$remote_id';
     *       sender='[sender]';
     * </ul>
     */
    private void appendListenerRIDActionFilter( String SADBName )
    {
        _listenerCommandLine.append("#----------------------------------------------------------\n")
            .append("-r ").append(SADBName).append("\n-l \"")
            .append("subject='$remote_id';")
            .append("\n    sender='").append(_sender).append("';\n");
    }

    /**
     * Set content filter using "-r" and "-l". Set action to run dbmlsync,
     * using "action='run exe [switches]';".
     */
    public void setListenerRunDbmlsync
    (
        String  SADBName,
        String  exeName_exeFullPath,
        String  connectionString,
        String  mlCommParams,
        String  dbmlsyncSwitches
    )
    {
        appendListenerRIDActionFilter(SADBName);

        _listenerCommandLine.append("    action='run ").append( exeName_exeFullPath )
            .append("\n        -c ").append(connectionString)
            .append("\n        -n $CONTENT")
            .append("\n        -q")
            .append("\n        -k")
            .append("\n        -u $ML_USER")
            .append("\n        -mp $ML_PASSWORD");

        if (mlCommParams != null)
        {
            _listenerCommandLine.append("\n        -e adr=''").append(mlCommParams).append(";''");
        }

        if (dbmlsyncSwitches != null)
        {
            _listenerCommandLine.append("\n        ").append(dbmlsyncSwitches);
        }

        _listenerCommandLine.append("';\"\n");
    }

    /**
     * Set content filter using "-r" and "-l". Set action to post synchronize
     * to the dbmlsync window class, using "action='post ...';", and optionally
     * "altaction='start exe [switches]';" to launch dbmlsync.
     */
    public void setListenerPostDbmlsync
    (
        String  SADBName,
        String  SADBWC,
        boolean    autoLaunch,
        String  exeName_exeFullPath,
        String  connectionString,
        String  mlCommParams,
        String  dbmlsyncSwitches
    )
    {
        appendListenerRIDActionFilter(SADBName);
        _listenerCommandLine.append("    action='post ''dbas_synchronize'' to ''").append(SADBWC).append("''';");

        // if we need to autolaunch, generate autolaunch command
        if (autoLaunch)
        {
            _listenerCommandLine.append("\n    altaction='start ").append( exeName_exeFullPath )
                    .append("\n        -c ").append(connectionString)
                    .append("\n        -n $CONTENT")
                    .append("\n        -q")
                    .append("\n        -wc ").append(SADBWC)
                    .append("\n        -u $ML_USER")
                    .append("\n        -mp $ML_PASSWORD")
                    .append("\n        -e sch=INFINITE;");

            if (mlCommParams != null)
            {
                _listenerCommandLine.append("adr=''").append(mlCommParams).append(";''");
            }

            if (dbmlsyncSwitches != null)
            {
                _listenerCommandLine.append("\n        ").append(dbmlsyncSwitches);
            }
            _listenerCommandLine.append("';");
        }
        _listenerCommandLine.append("\"\n");
    }

    /**
     * Set content filter using "-r" and "-l". Set action to post synchronize
     * to the UltraLite window class, using "action='post ...';", and optionally
     * "altaction='start ...';" to launch the application.
     */
    public void setListenerPostUL
    (
        String  ULDB,
        String  ULWC,
        boolean    autoLaunch,
        String  altactionString
    )
    {
        appendListenerRIDActionFilter(ULDB);
        _listenerCommandLine.append("    action='post ''dbas_synchronize'' to ''").append(ULWC).append("''';");

        // if we need to autolaunch, generate autolaunch command
        if (autoLaunch)
        {
            _listenerCommandLine.append("\n    altaction='start ").append( altactionString ).append("';");
        }
        _listenerCommandLine.append("\"\n");
    }

    /**
     * Set content filter using "-r" and "-l". Set action to start UltraLite executable
     * using "action='run exe [switches]';".
     */
    public void setListenerRunUL
    (
        String ULDB,
        String exeName_exeFullPath
    )
    {
        appendListenerRIDActionFilter(ULDB);

        _listenerCommandLine.append("    action='run ").append(exeName_exeFullPath).append("';\"\n");
    }

    /**
     * Turn on listener message logging, using "-m".
     */
    public void turnOnListenerMessageLogging()
    {
        _listenerCommandLine.append("-m\n");
    }

    /**
     * Set listener MobiLink user property, using "-u".
     */
    public void setListenerMLUser( String mlUser )
    {
        _listenerCommandLine.append("-u ").append(mlUser).append('\n');
    }

    /**
     * Set listener MobiLink password property, using "-w".
     */
    public void setListenerPassword( String mlPassword )
    {
        _listenerCommandLine.append("-w ").append(mlPassword).append('\n');
    }

    /**
     * Get listener command line.
     */
    public String getListenerCommandLine()
    {
        return _listenerCommandLine.toString();
    }

    /**
     * Reset listener command line storage - buffer.
     */
    public void resetListenerCommandLine()
    {
        _listenerCommandLine.delete(0, _listenerCommandLine.length());
    }

    private StringBuffer _listenerCommandLine = new StringBuffer(600);

    ///
    /// Test driver.
    ///
    public static void main( String[] args ) throws Exception
    {
        Composer C = new Composer( "myScriptVersion", "myTable", "download_cursor",
            "select c1, c2 from myConTable" +
            " where last_modified >= {ml s.last_table_download}" );

        // NOTIFIER DEFINITION
        String np = "Notifier(" + C.getNotifierName() + ").";
        System.out.println( "\n\n" );
        System.out.println( np + "request_cursor = " + C.getRequestCursor() );
        System.out.println( np + "shared_database_connection = yes" );

        // LISTENER DEFINITION
        C.setListenerDeviceName("myDevice");
        C.setListenerDeviceInfo("myDeviceInfo");
        C.turnOffListenerIPTracking();
        C.setListenerPollingInterval(10);
        C.setListenerMLCommunicationParameters("host=localhost;");

        // run dbmlsync
        C.setListenerRunDbmlsync( "c:\\mySAApp1\\sa.db",
                                 "c:\\as\\100\\win32\\dbmlsync.exe",
                                 "dsn=mySAdb1",
                                 "https(host=localhost;)",
                                 "-ot myDbmlsyncLog1");

        // post synchronize to a running SQL Anywhere instance and autolaunch if not running
        C.setListenerPostDbmlsync( "c:\\mySAApp2\\sa.db",
                                 "myDbmlsync2WC",
                                 true,
                                 "c:\\sa\\100\\win32\\dbmlsync.exe",
                                 "dsn=mySAdb2",
                                 "https(host=localhost;)",
                                 "-ot myDbmlsyncLog2");

        // post synchronize to a running SQL Anywhere instance, don't autolaunch if not running
        C.setListenerPostDbmlsync( "c:\\mySAApp3\\sa.db",
                                 "myDbmlsync3WC",
                                 false,
                                 null,
                                 null,
                                 null,
                                 null);


        // run UltraLite
        C.setListenerRunUL( "c:\\myULApp1\\ul.db",
                            "c:\\myULApp1\\syncUL.exe $ML_USER $ML_PASSWORD");

        // post synchronize to a running UltraLite instance and autolaunch if not running
        C.setListenerPostUL( "c:\\myULApp2\\ul.db",
                             "myULApp2WC",
                             true,
                             "c:\\myULApp2\\syncUL.exe continuous myULApp2WC $ML_USER $ML_PASSWORD");

        // post synchronize to a running UltraLite instance, don't autolaunch if not running
        C.setListenerPostUL( "c:\\myULApp3\\ul.db",
                             "myULApp3WC",
                             false,
                             null);

        C.turnOnListenerMessageLogging();
        C.setListenerMLUser("myMLUser");
        C.setListenerPassword("myMLPassword");

        System.out.println("===============================================");
        System.out.println(C.getListenerCommandLine());

        C.resetListenerCommandLine();

        System.out.println("===============================================");
        System.out.println("After reset:" + C.getListenerCommandLine());
     }
}
