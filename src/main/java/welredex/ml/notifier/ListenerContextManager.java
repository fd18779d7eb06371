/*
 * Keeps a registry of listener contexts per device and runs this server as either the primary or a
 * secondary of a notification gateway. As primary it holds a JDBC connection to the consolidated
 * database and records devices, addresses and recipients through stored procedures, remembering
 * any failure for the health check. As secondary it opens a push stream and a command stream to
 * the primary server, and a background thread reads the push stream and dispatches each message to
 * a local listener context or to the per-device note buffers. becomePrimary and beginProxy each
 * start by calling endProxy, and once becomePrimary has run, beginProxy always refuses.
 * ensureHealth checks the current role and recovers it by reconnecting to the database or
 * rebuilding the proxy.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IConnection;
import welredex.ml.jdbcodbc.jdbc4.IResource;
import welredex.ml.protocol.LivenessTaskFactory;
import welredex.ml.protocol.ProtocolCommand;
import welredex.ml.protocol.ProtocolResponse;
import welredex.ml.protocol.ProtocolStream;
import welredex.ml.script.MLServerContext;
import welredex.ml.syncstrm2.JNIStream;
import welredex.ml.syncstrm2.JNIStreamFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ListenerContextManager extends ManagedObject {

    /**
     * Combines a fixed prefix with the current name; for a store named A this yields
     * SyncGatewayManager(A).
     */
    public String getPrintLabel() {
        return "SyncGatewayManager("+getName()+")";
    }

    /**
     * Overwrites the store name given to the constructor, so after init the print label becomes
     * SyncGatewayManager(Internal).
     */
    public void init() {
        setName("Internal");
    }

    public ListenerContextManager(String storeName, MLServerContext serverCtx, Manager manager) {
        setName(storeName);
        setServerContext(serverCtx);
        setManager(manager);
    }

    /**
     * Switches to the primary role and opens a fresh database connection. The flag set first makes
     * every later beginProxy, including one from secondaryRecover, return false at once. The proxy
     * streams are torn down before the database work. _primaryException is cleared only on the
     * last line, so if any step throws, isHealthy keeps reporting failure and primaryRecover calls
     * this method again.
     */
    public synchronized void becomePrimary() throws Exception {
        _noMoreSecondaryRecover = true;
        endProxy();
        _isPrimary = true;

        // (Re)connect to the consolidated db, closing a dropped connection first.
        if (_dbconn != null) {
            // Close errors are ignored, because the old connection may already be broken and a new
            // one is opened next either way.
            try {
                _dbconn.close();
            } catch (SQLException ex) {
            }
        }
        // A null connection is turned into an exception so that primaryRecover's retry loop treats
        // it like any other failed attempt.
        _dbconn = (IConnection)getServerContext().makeConnection();
        if (_dbconn == null) {
            throw new Exception( IResource.getString("DB_CONN_FAILED") );
        }

        // If we are using SQL Server then turn off the xact_abort option.
        if ( _dbconn.getMetaData().getDatabaseProductName().indexOf("Microsoft") != -1 ) {
            // The option change is committed straight away so that it is not left in an open
            // transaction.
            java.sql.Statement statement = _dbconn.createStatement();
            statement.execute("set xact_abort off");
            statement.close();
            _dbconn.commit();
        }
        
        // Remember the connection's auto-commit setting for later commits.
        _autoCommit = _dbconn.getAutoCommit();
        printInfoLn( 1, 
                     IResource.getString("CONNECTED_TO_DB") );

        // With no recorded exception, isHealthy reports the primary role as healthy.
        _primaryException = null;
    }

    /**
     * Polls the server context until it supplies an authentication key for the primary server,
     * then splits the primary's connect string into _primaryConnType and _primaryConnParam. The
     * one-element arrays act as out-parameters for findPrimaryServerInfo. It returns false when
     * shutdown is requested, when a sleep is interrupted, or when this server is itself the
     * primary. It returns true only after a key and a well-formed connect string have been found.
     */
    private boolean waitForParsePrimaryConnInfo() throws Exception {
        String[] info = new String[1];
        boolean[] isPrimary = new boolean[1];
        int[] pollInterval = new int[1];
        isPrimary[0] = false;
        pollInterval[0]=5;
        Manager manager = getManager();
        do {
            if (manager.isShutdownRequested()) {
                return false;
            }
            // Until the server has started, the server context is not queried; the loop sleeps 500
            // ms and tries again.
            if (!manager.isServerStarted()) {
                try {
                    Thread.sleep(500);
                    if (manager.isShutdownRequested()) {
                        return false;
                    }
                } catch (InterruptedException ex) {
                    return false;
                }
                continue;
            }
            _primaryAuthKey = getServerContext().findPrimaryServerInfo(info, isPrimary, pollInterval);
            // The key itself is masked in the log; only whether it is null is shown.
            printInfoLn(3, "findPrimaryServerInfo returned the following info:\n\t\tAuthentication key: "+
                    ((_primaryAuthKey==null)?"null":"********")+
                    "\n\t\tPrimary conn info:  "+info[0]+
                    "\n\t\tThis is primary:    "+isPrimary[0]+
                    "\n\t\tPoll interval:      "+pollInterval[0]);

            if (isPrimary[0]) {
                return false;
            }

            // Waits pollInterval seconds in 500 ms steps, checking for shutdown between steps; an
            // interval of 5 gives 10 sleeps, or 5 seconds in all.
            if (_primaryAuthKey==null) {
                try {
                    for (int i=pollInterval[0]*2; i>0; i--) {
                        if (manager.isShutdownRequested()) {
                            return false;
                        }
                        Thread.sleep(500);
                    }
                } catch (InterruptedException ex) {
                    return false;
                }
            }
        } while (_primaryAuthKey == null);
        
        // The type is the text before the first '(', and the parameters lie between that '(' and
        // the last ')'. Braces are used when there is no '('. For example, TCPIP(host=a;port=1)
        // gives type tcpip and parameters host=a;port=1.
        int beginCP=info[0].indexOf('(');
        int endCP=-1;
        if (beginCP == -1)
        {
            beginCP=info[0].indexOf('{');
            endCP=info[0].lastIndexOf('}');
        }
        else
        {
            endCP=info[0].lastIndexOf(')');
        }
        if (beginCP == -1 || endCP == -1) {
            throw new Exception("Invalid primary server connect string: '"+info[0]+"'");
        }
 
        _primaryConnType = info[0].substring(0,beginCP).toLowerCase();
        _primaryConnParam = info[0].substring(beginCP+1,endCP);

        return true;
    }

    /**
     * Returns the text after the first "param=" up to the next ';', ')' or '}', or up to the end
     * of the string. For "tcpip(host=a;port=1)" with "port" it returns "1". It returns null when
     * the parameter is absent. The match is a plain substring search, so the first "param="
     * anywhere in the string counts.
     */
    private static String extractStreamParam(String connParams, String param) {
        int beginParam = connParams.indexOf(param+"=");
        if (beginParam == -1) {
            return null;
        }
        int beginValue = beginParam + param.length() + 1;
        int endValue = beginValue;
        while (endValue < connParams.length() && connParams.charAt(endValue) != ';' 
                && connParams.charAt(endValue) != ')' && connParams.charAt(endValue) != '}') {
            endValue++;
        }
        return connParams.substring(beginValue, endValue);
    }

    /**
     * Builds the engage key from the server name: "host:port" when both values are present, just
     * the host when there is no port, and the whole server name when there is no host parameter.
     */
    private String makeKey() {
        String key = getServerContext().getServerName();
        String host = extractStreamParam(key, "host");
        if (host == null) {
            return key;
        }
        String port = extractStreamParam(key, "port");
        if (port != null) {
            key = host + ":" + port;
        } else {
            key = host;
        }
        return key;
    }

    /**
     * Starts the secondary role by handshaking both streams with the primary. The push stream is
     * set up and its initial responses are read before ProxyPushThread starts, so the thread is
     * the only reader afterwards. Any exception is logged and gives false. Streams created before
     * the failure stay in the fields until the next endProxy.
     */
    public synchronized boolean beginProxy() {
        if (_noMoreSecondaryRecover) {
            return false;
        }
        endProxy();
        _isPrimary = false;
        try {
            // The factory is created lazily here because endProxy sets it to null.
            if (_jsFactory == null) {
                _jsFactory = new JNIStreamFactoryImpl();
            }
            if (!waitForParsePrimaryConnInfo()) {
                return false;
            }
            String key = makeKey();

            // The two handshakes differ only in the third hello argument, in the engage code sent
            // by each stream class and in the push stream's extra sendNotifyMe.
            _psPush = new SISProxyPushStream();
            _psPush.sendHello3( 1L, (short) 9, (short) 8 );
            _psPush.sendServerAuth( _primaryAuthKey );
            _psPush.sendSetTimeout( 240 );
            _psPush.sendEngage( key );
            // Records the command handle from which ProxyPushThread later reads the primary's
            // messages.
            _psPush.sendNotifyMe();
            _psPush.processResponses();
            printInfoLn(3, "Done processing push channel initial responses");
            _proxyPushThread = new ProxyPushThread();
            _proxyPushThread.start();

            _psCmd = new SISProxyCmdStream();
            _psCmd.sendHello3( 1L, (short) 9, (short) 9 );
            _psCmd.sendServerAuth( _primaryAuthKey );
            _psCmd.sendSetTimeout( 240 );
            _psCmd.sendEngage( key );
            _psCmd.processResponses();
            printInfoLn(3, "Done processing command channel initial responses");
        } catch (Exception ex) {
            printErrLn(getManager().stackTraceToString(ex));
            return false;
        }
        return true;
    }

    /**
     * Tears down the secondary role. The push stream is aborted first. The command stream then
     * sends disengage and goodbye before it is destroyed, and the reader thread is interrupted.
     * Cleanup depends on _psPush because beginProxy always assigns it before _psCmd. Exceptions
     * are logged, not thrown; if one occurs, the fields after the failing step keep their values
     * and _jsFactory is not cleared.
     */
    public synchronized void endProxy() {
        try {
            if (_psPush != null) {
                _psPush.abort();
                if (_psCmd != null) {
                    _psCmd.sendDisengage();
                    _psCmd.sendGoodbye();
                }
                if (_proxyPushThread != null) {
                    _proxyPushThread.interrupt();
                    _proxyPushThread = null;
                }
                if (_psCmd != null) {
                    _psCmd.destroy();
                    _psCmd = null;
                }
                _psPush.destroy();
                _psPush = null;
            }
            _jsFactory = null;
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    /**
     * Setting _shutdown makes primaryRecover's loop and secondaryRecover stop. The proxy is torn
     * down before the database connection is closed.
     */
    public void fini() {
        printInfoLn(3, "Shutdown requested");
        _shutdown=true;

        endProxy();

        try {
            if ( _dbconn != null )
            {
                _dbconn.close();
                printInfoLn( 1, 
                             IResource.getString("DISCONNECTED_FROM_DB") );

                _dbconn = null;
            }
        }
        catch( Exception ex )
        {
            printErrLn(getManager().stackTraceToString(ex));
        }

    }

    // Commits unless the connection is in auto-commit mode.
    public void sqlCommit() throws SQLException
    {
        if ( _autoCommit ) return;
        printInfoLn( 10, 
                     IResource.getString("DB_COMMIT") );

        _dbconn.commit();
    }

    /**
     * The map holds only recipients for which upsertRecipient succeeded with the notifier enabled.
     */
    public String getDeviceName( String recipient )
    {
        return (String)_recipientDeviceMap.get(recipient);
    }

    public void removeRecipient( String recipient )
    {
        _recipientDeviceMap.remove( recipient );
    }

    public ListenerContext getListenerContext( String deviceName )
    {
        return (ListenerContext)_deviceContextMap.get(deviceName);
    }

    /**
     * Returns the context previously registered for the device, or null.
     */
    public ListenerContext put( String deviceName, ListenerContext ctx )
    {
        return (ListenerContext)_deviceContextMap.put(deviceName,ctx);
    }
    
    public ListenerContext remove( String deviceName )
    {
        return (ListenerContext)_deviceContextMap.remove(deviceName);
    }
    public ListenerContext putProxyPushContext( String deviceName, ListenerContext ctx )
    {
        return _proxyPushContextMap.put(deviceName,ctx);
    }

    public ListenerContext removeProxyPushContext( String deviceName )
    {
        return _proxyPushContextMap.remove(deviceName);
    }
    public ListenerContext getProxyPushContext(String deviceName)
    {
        return _proxyPushContextMap.get(deviceName);
    }

    /**
     * Forwards the note to every proxy push context. The size check skips locking when there are
     * none. Iterating a Collections.synchronizedMap view requires holding the map's own lock,
     * which the synchronized block does.
     */
    public void proxyBufferNote(String targetDeviceName, String recipient, LPNote note)
    {
        if (_proxyPushContextMap.size() == 0) {
            return;
        }
        synchronized (_proxyPushContextMap) {
            Iterator iter = _proxyPushContextMap.values().iterator();
            while (iter.hasNext()) {
                ((ListenerContext)iter.next()).sendBufferNote( targetDeviceName, recipient, note );
            }
        }
    }

    /**
     * Same pattern as proxyBufferNote: forwards the commit to every proxy push context while
     * holding the map's lock.
     */
    public void proxyCommitNotes(String targetDeviceName)
    {
        if (_proxyPushContextMap.size() == 0) {
            return;
        }
        synchronized (_proxyPushContextMap) {
            Iterator iter = _proxyPushContextMap.values().iterator();
            while (iter.hasNext()) {
                ((ListenerContext)iter.next()).sendCommitNotes( targetDeviceName );
            }
        }        
    }

    public boolean isPrimary() {
        return _isPrimary;
    }

    /**
     * Removes every device entry that refers to this exact context object, comparing by identity,
     * so one context registered under several names is dropped from all of them.
     */
    public void remove(ListenerContext ctx) {
        synchronized (_deviceContextMap) {
            Iterator iter = _deviceContextMap.values().iterator();
            while (iter.hasNext()) {
                if (iter.next() == ctx) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Removes the entry only if the device still maps to this context, so a newer context
     * registered under the same name is kept.
     */
    public void removeMapping(String deviceName, ListenerContext ctx) {
        synchronized (_deviceContextMap) {
            if (ctx == _deviceContextMap.get(deviceName)) {
                _deviceContextMap.remove(deviceName);
            }
        }
    }

    /**
     * Runs the device stored procedure and commits. The booleans are sent as "y" or "n". A
     * SQLException is logged, stored in _primaryException so that ensureHealth will run
     * primaryRecover, and reported as false. The method locks the same monitor as becomePrimary,
     * so the connection cannot be replaced during the call.
     */
    public synchronized boolean upsertDevice(String deviceName, String deviceType, int heartbeat, String serverName, boolean precommit, String info)
            throws Exception 
    {
        java.sql.PreparedStatement statement = null;
        try {
            statement = _dbconn.prepareStatement("{call ml_set_device( ?, ?, ?, ?, ?, ? )}");
            statement.setString(1, deviceName);
            statement.setString(2, deviceType);
            statement.setInt(3, heartbeat);
            statement.setString(4, serverName);
            statement.setString(5, precommit ? "y" : "n");
            statement.setString(6, info);
            statement.execute();
            sqlCommit();
        } catch (SQLException ex) {
            printErrLn(getManager().stackTraceToString(ex));
            _primaryException = ex;
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return true;
    }

    /**
     * Records a device's address for a medium and commits. With exclAddress, it first deactivates
     * active rows that have the same address and medium but belong to other devices. On error code
     * -440, while the long procedure name is still in use, the static flag is switched and the
     * call is repeated once with the short name. The flag stays set for every instance afterwards,
     * and because it is now true the repeat cannot recurse again.
     */
    public synchronized boolean upsertMedium(String deviceName, String medium, String address, boolean exclAddress, boolean precommit, String info)
            throws Exception 
    {
        java.sql.PreparedStatement statement = null;
        try {
            if (exclAddress) {
                statement = _dbconn.prepareStatement("update ml_device_address set active = 'n' where address = ? and medium = ? and active = 'y' and not device_name = ?");
                statement.setString(1, address);
                statement.setString(2, medium);
                statement.setString(3, deviceName);
                statement.execute();
                // The first statement is closed before the variable is reused, because finally
                // closes only the last statement assigned.
                statement.close();
            }
            statement = _dbconn.prepareStatement(ML_SET_DEVICE_ADDRESS_IS_SHORT ? "{call ml_set_dev_addr( ?, ?, ?, ?, ?, ? )}" :
                    "{call ml_set_device_address( ?, ?, ?, ?, ?, ? )}");
            statement.setString(1, deviceName);
            statement.setString(2, medium);
            statement.setString(3, address);
            statement.setString(4, exclAddress ? "y" : "n");
            statement.setString(5, precommit ? "y" : "n");
            statement.setString(6, info);
            statement.execute();
            sqlCommit();
        } catch (SQLException ex) {
            if (ex.getErrorCode() == -440 && !ML_SET_DEVICE_ADDRESS_IS_SHORT) {
                ML_SET_DEVICE_ADDRESS_IS_SHORT = true;
                return upsertMedium(deviceName, medium, address, exclAddress, precommit, info);
            }
            printErrLn(getManager().stackTraceToString(ex));
            _primaryException = ex;
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return true;
    }

    /**
     * Runs the listening procedure and commits. The local recipient map is changed only after the
     * commit succeeds: enabling maps the recipient to the device, and disabling removes the
     * recipient.
     */
    public synchronized boolean upsertRecipient(String recipient, String deviceName, boolean enableNotifier, boolean precommit, String info)
            throws Exception 
    {
        java.sql.PreparedStatement statement = null;
        try {        
            statement = _dbconn.prepareStatement("{call ml_set_listening( ?, ?, ?, ?, ? )}");
            statement.setString(1, recipient);
            statement.setString(2, deviceName);
            statement.setString(3, enableNotifier ? "y" : "n");
            statement.setString(4, precommit ? "y" : "n");
            statement.setString(5, info);
            statement.execute();
            sqlCommit();
            if (enableNotifier) {
                _recipientDeviceMap.put(recipient, deviceName);
            } else {
                _recipientDeviceMap.remove(recipient);
            }
        } catch (SQLException ex) {
            printErrLn(getManager().stackTraceToString(ex));
            _primaryException = ex;
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return true;
    }

    /**
     * In the primary role, health means only that no database failure has been recorded since the
     * last successful becomePrimary.
     */
    private boolean isHealthy() {
        if (isPrimary()) {
            return _primaryException==null;
        } else {
            // no command stream: the proxy did not begin
            return _psCmd != null && _psPush.isHealthy() && _psCmd.isHealthy() && _proxyPushThread.isAlive();
        }
    }

    /**
     * Returns true without action when healthy; otherwise returns the result of the recovery for
     * the current role.
     */
    public boolean ensureHealth() {
        if (isHealthy()) {
            printInfoLn(3, "Is healthy");
            return true;
        }
        printInfoLn(3, "Recovering...");
        if (isPrimary()) {
            return primaryRecover();
        } else {
            return secondaryRecover();
        }
    }

    /**
     * Returns false after fini. It also fails, through beginProxy, once becomePrimary has ever
     * run.
     */
    private boolean secondaryRecover() {
        if (_shutdown) {
            return false;
        }
        return beginProxy();
    }

    /**
     * Reconnects to the database in a loop until becomePrimary succeeds or shutdown is set. A
     * failure while reading the attribute sets _shutdown, so this call and later calls stop.
     */
    private boolean primaryRecover() {
        int nRetries = 0;
        int nextReport = 2;
        try {
            // Take no recovery action unless connection attribute 1209 reports 1.
            if (_dbconn.getNumAttr(1209) != 1) {
                return true;
            }
        }
        catch( Exception ex )
        {
            printErrLn(getManager().stackTraceToString(ex));
            _shutdown = true;
            _primaryException = ex;
            return false;
        }

        printInfoLn(0,
                    IResource.getString("RECONNECTING_TO_DB") );

        // Failures are reported after attempts 2, 4, 8 and so on up to 512. After that the gap
        // becomes 360 attempts, so reports follow at 872, 1232 and so on. An interrupted sleep
        // ends recovery with false and records the last becomePrimary exception.
        while( ! _shutdown )
        {
            ++nRetries;
            try {
                becomePrimary();
                return true;
            } catch( Exception ex ) {
                try {
                    // Retry every two seconds for the first 30 attempts,
                    // then every ten seconds.
                    Thread.sleep( nRetries<30? 2000 : 10000 );
                } catch( Exception ex2 ) {
                    printErrLn(getManager().stackTraceToString(ex2));
                    _primaryException = ex;
                    return false;
                }
                if (nRetries>=nextReport) {
                    printErrLn(IResource.getString("FAILED_TO_RECONNECT", String.valueOf(nRetries)));
                    if (nextReport<=256) {
                        nextReport*=2;
                    } else {
                        nextReport+=60*6; //every hour
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens a stream to the primary through _jsFactory, using the type and parameters parsed by
     * waitForParsePrimaryConnInfo, so those fields must be set before construction. If the system
     * property is set, a log file name ending in the stream name is added to the parameters. A
     * failed open destroys the stream and rethrows. Types starting with "http" get the HTTP
     * liveness task factory; all other types get the TCP one.
     */
    private class SISProxyStream extends ProtocolStream {
        public SISProxyStream(String name) throws Exception {
            super(name);
            String serverName = _primaryConnParam;
            String logFile = System.getProperty("welredex.ml.notifier.proxy.streamlog");
            if (logFile != null) {
                serverName+=";_logfile="+logFile+"."+name;
            }
            printInfoLn(1, "Connecting "+name+" to: "+_primaryConnType+"("+serverName+")");
            _js = (JNIStream)_jsFactory.createStream(_primaryConnType, serverName);
            try {
                _js.openConnection();
            } catch (Exception e) {
                _jsFactory.destroyStream(_js);
                throw e;
            }
            if (_primaryConnType.startsWith("http")) {
                this.setStream(_js, LivenessTaskFactory.createJNIHTTPTaskFactory(_js));
            } else {
                this.setStream(_js, LivenessTaskFactory.createJNITCPTaskFactory(_js));
            }
        }

        /**
         * Flush errors are logged rather than thrown.
         */
        public synchronized void twowayFlush() throws Exception {
            try {
                sendFlush();
                flush();
            } catch (Exception e) {
                printErrLn(getManager().stackTraceToString(e));
            }
        }

        // A failure reaches the caller, so that a broken channel is not taken for a working one.
        public synchronized void processResponses() throws Exception {
            twowayFlush();
            getResponses();
        }

        /**
         * The connection is closed before the stream is handed back to the factory.
         */
        public void destroy() throws Exception {
            closeConnection();
            if (_js != null) {
                _jsFactory.destroyStream(_js);
            }
        }

        JNIStream _js;
    }

    private class SISProxyPushStream extends SISProxyStream {
        public SISProxyPushStream() throws Exception {
            super("SISProxyPushStream");
        }

        /**
         * Errors are logged rather than thrown, so beginProxy's handshake carries on to
         * processResponses.
         */
        public synchronized void sendEngage(String key) {
            ProtocolCommand cmd;
            try {
                cmd = new ProtocolCommand(31);
                cmd.appendUInt8( (short) 100 );
                cmd.appendVerySmallString( key );
                sendCommand(cmd);
            } catch (Exception e) {
                printErrLn(getManager().stackTraceToString(e));
            }
        }

        /**
         * Keeps the command's handle so that processSISAnyOrderResponse can fetch the replies that
         * belong to this request.
         */
        public synchronized void sendNotifyMe() {
            ProtocolCommand cmd;
            try {
                cmd = new ProtocolCommand(30003);
                cmd.appendUInt8( (short) 101 );
                _sisAnyOrderCmdHandle = cmd.getHandle();
                sendCommand(cmd, null);
            } catch (Exception e) {
                printErrLn(getManager().stackTraceToString(e));
            }
        }

        /**
         * Reads one reply to the notify-me command and acts on it. Only id 18 carries a payload: a
         * selector byte followed by strings written with DataOutput's length-prefixed UTF format.
         * Selector 1 pushes to the local context for the device. Selectors 2 to 4 buffer an empty
         * note, a note with a URL, or a note with a URL and a publication. Selector 5 commits the
         * device's buffered notes.
         */
        public void processSISAnyOrderResponse() throws IOException {
            ProtocolResponse resp = getAnyOrderResponseNoProcess(_sisAnyOrderCmdHandle, 30003);
            int id = resp.getId();
            if (id==18) {
                ByteArrayInputStream bais = new ByteArrayInputStream(resp.getBody());
                DataInputStream dais = new DataInputStream(bais);
                int mlCmd = dais.readByte();
                switch (mlCmd) {
                    case 1: {
                        String targetDevice = dais.readUTF();
                        String recipient = dais.readUTF();
                        ListenerContext ctx = getListenerContext(targetDevice);
                        if (ctx == null) {
                            printErrLn(IResource.getString("SYNC_DEVICE_NOT_CONNECTED", targetDevice));
                            break;
                        }
                        ctx.proxyPush(recipient);
                    } break;
                    case 2: {
                        String targetDevice = dais.readUTF();
                        String recipient = dais.readUTF();
                        bufferNote(targetDevice, recipient, LPNote.EMPTY);
                    } break;
                    case 3: {
                        String targetDevice = dais.readUTF();
                        String recipient = dais.readUTF();
                        String urlText = dais.readUTF();
                        bufferNote(targetDevice, recipient, new LPNote(urlText, null));
                    } break;
                    case 4: {
                        String targetDevice = dais.readUTF();
                        String recipient = dais.readUTF();
                        String urlText = dais.readUTF();
                        String publicationName = dais.readUTF();
                        bufferNote(targetDevice, recipient, new LPNote(urlText, publicationName));
                    } break;
                    case 5: {
                        String targetDevice = dais.readUTF();
                        commitNotes(targetDevice);
                    } break;
                    default: {
                        printErrLn("Invalid MLRESP_SIS response");
                    }
                }
            } else {
                printErrLn("Cannot process response with id equals "+id);
            }
        }

        /**
         * Stays -1 until sendNotifyMe has run.
         */
        long _sisAnyOrderCmdHandle = -1;
    }

    private class SISProxyCmdStream extends SISProxyStream {
        public SISProxyCmdStream() throws Exception {
            super("SISProxyCmdStream");
        }

        /**
         * Uses a different engage code from the push stream. Unlike the push stream's version,
         * this method is not synchronized.
         */
        public void sendEngage(String key) {
            ProtocolCommand cmd;
            try {
                cmd = new ProtocolCommand(31);
                cmd.appendUInt8( (short) 110 );
                cmd.appendVerySmallString( key );
                sendCommand(cmd);
            } catch (Exception e) {
                printErrLn(getManager().stackTraceToString(e));
            }
        }

        public void sendDisengage() {
            ProtocolCommand cmd;
            try {
                cmd = new ProtocolCommand(31);
                cmd.appendUInt8( (short) 111 );
                sendCommand(cmd);
            } catch (Exception e) {
                printErrLn(getManager().stackTraceToString(e));
            }
        }
    }

    /**
     * Reads push-stream replies one after another on its own thread. The loop tests only the
     * manager's shutdown flag between reads. An exception ends the thread; an EOFException ends it
     * without a log entry.
     */
    private class ProxyPushThread extends java.lang.Thread {
        public void run() {
            Manager m = getManager();
            try {
                for (;!m.isShutdownRequested();) {
                    _psPush.processSISAnyOrderResponse();
                }
            } catch (Exception e) {
                if (!(e instanceof EOFException)) {
                    printErrLn("<ProxyPushTread Exception>: "+m.stackTraceToString(e));
                }
            }
        }
    }

    /**
     * The device, medium and recipient sends queue a command on the command stream without reading
     * replies; processResponsesOnCommandChannel reads them later. If there is no proxy, _psCmd is
     * null and the resulting exception is only logged. Each send locks the same monitor as
     * beginProxy and endProxy, so the stream cannot be swapped mid-send.
     */
    synchronized public void sendEngageDevice( String deviceName, String deviceType, int heartbeat, String serverName) {
        try {
            ProtocolCommand cmd = new ProtocolCommand(31);
            cmd.appendUInt8( (short) 112 );
            cmd.appendVerySmallString( deviceName );
            cmd.appendVerySmallString( deviceType );
            cmd.appendUInt16( heartbeat );
            cmd.appendSmallString( serverName );
            _psCmd.sendCommand(cmd);
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    synchronized public void sendDisengageDevice( String deviceName ) {
        try {
            ProtocolCommand cmd = new ProtocolCommand(31);
            cmd.appendUInt8( (short) 113 );
            cmd.appendVerySmallString( deviceName );
            _psCmd.sendCommand(cmd);
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    synchronized public void sendUpsertMedium( String deviceName, String medium, String address, int upsertFlag ) {
        try {
            ProtocolCommand cmd = new ProtocolCommand(31);
            cmd.appendUInt8( (short) 114 );
            cmd.appendVerySmallString( deviceName );
            cmd.appendVerySmallString( medium );
            cmd.appendVerySmallString( address );
            cmd.appendUInt8( (short) upsertFlag );
            _psCmd.sendCommand(cmd);
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    synchronized public void sendUpsertRecipient( String recipient, String deviceName, int upsertFlag) {
        try {
            ProtocolCommand cmd = new ProtocolCommand(31);
            cmd.appendUInt8( (short) 115 );
            cmd.appendVerySmallString( recipient );
            cmd.appendVerySmallString( deviceName );
            cmd.appendUInt8( (short) upsertFlag );
            _psCmd.sendCommand(cmd);
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    /**
     * Unlike the queued sends, this one reads the command stream's replies at once.
     */
    synchronized public void immediateSendConfirm( String mluser, String deviceName, int notifierId, int notificationId, int ackCode, String target, String reason ) {
        try {
            ProtocolCommand cmd = new ProtocolCommand(31);
            cmd.appendUInt8( (short) 116 );
            cmd.appendVerySmallString( mluser );
            cmd.appendVerySmallString( deviceName );
            cmd.appendInt32( notifierId );
            cmd.appendInt32( notificationId );
            cmd.appendInt32( ackCode );
            cmd.appendVerySmallString( target );
            cmd.appendSmallString( reason );
            _psCmd.sendCommand(cmd);
            _psCmd.processResponses();
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    /**
     * Also reads the replies at once after sending.
     */
    synchronized public void immediateSendPollNow( String notifierName ) {
        try {
            ProtocolCommand cmd = new ProtocolCommand(31);
            cmd.appendUInt8( (short) 117 );
            cmd.appendSmallString( notifierName );
            _psCmd.sendCommand(cmd);
            _psCmd.processResponses();
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    synchronized public void processResponsesOnCommandChannel() {
        try {
            _psCmd.processResponses();
        } catch (Exception e) {
            printErrLn(getManager().stackTraceToString(e));
        }
    }

    /**
     * Returns the notes last committed for the device, keyed by recipient, or null.
     */
    public Map<String, LPNote> getBroadcastedNotes( String deviceName )
    {
        return _broadcastedNotesMap.get(deviceName);
    }

    /**
     * A later note for the same recipient replaces the earlier one until commitNotes runs. Neither
     * note map is synchronized.
     */
    public void bufferNote( String deviceName, String recipient, LPNote note )
    {
        Map bufferedNotes = (Map)_bufferredNotesMap.get(deviceName);
        if (bufferedNotes == null) {
            bufferedNotes = new HashMap();
            bufferedNotes.put(recipient, note);
            _bufferredNotesMap.put(deviceName, bufferedNotes);
        } else {
            bufferedNotes.put(recipient, note);
        }
    }

    /**
     * Moves the device's buffered notes into the broadcast map, replacing the previous set. With
     * nothing buffered, null is stored, and getBroadcastedNotes then returns null.
     */
    public void commitNotes( String deviceName )
    {
        Map bufferedNotes = (Map)_bufferredNotesMap.remove(deviceName);
        _broadcastedNotesMap.put(deviceName, bufferedNotes);
    }

    /**
     * Device name to ListenerContext; written through put and remove and read by the push thread
     * for selector 1.
     */
    private Map _deviceContextMap         = Collections.synchronizedMap( new HashMap() );
    /**
     * Recipient to device name; kept in step with successful upsertRecipient calls.
     */
    private Map _recipientDeviceMap       = Collections.synchronizedMap( new HashMap() );
    /**
     * Contexts that get every note buffered or committed through the proxyBufferNote and
     * proxyCommitNotes methods.
     */
    private Map<String,ListenerContext> _proxyPushContextMap = Collections.synchronizedMap(new HashMap<String,ListenerContext>() );
    private Map<String,Map<String,LPNote>> _broadcastedNotesMap = new HashMap<String,Map<String,LPNote>>();
    private Map<String,Map<String,LPNote>> _bufferredNotesMap = new HashMap<String,Map<String,LPNote>>();
    private IConnection                 _dbconn;
    private boolean                     _shutdown             = false;
    private boolean                     _autoCommit;
    /**
     * Starts as primary, so isHealthy checks the database state until beginProxy sets it to false.
     */
    private boolean                     _isPrimary            = true;
    private ProxyPushThread             _proxyPushThread      = null;
    private Exception                   _primaryException     = null;
    /**
     * Set by becomePrimary and never cleared, so the secondary role cannot be resumed afterwards.
     */
    private boolean                     _noMoreSecondaryRecover = false;
    JNIStreamFactoryImpl                _jsFactory            = null;
    SISProxyPushStream _psPush                = null;
    SISProxyCmdStream _psCmd                 = null;
    String                              _primaryConnType;
    String                              _primaryConnParam;
    /**
     * Also the loop condition in waitForParsePrimaryConnInfo; beginProxy sends it to both streams.
     */
    byte[]                              _primaryAuthKey       = null;
    /**
     * Static, so a switch to the short procedure name made by one instance applies to all
     * instances.
     */
    public static boolean               ML_SET_DEVICE_ADDRESS_IS_SHORT=false;
}
