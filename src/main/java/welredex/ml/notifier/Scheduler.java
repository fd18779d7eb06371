/*
 * Runs a background thread that, once a second, has each attached notifier do its work over one
 * database connection. It also offers that connection plus two prepared statements for looking up
 * and deactivating device addresses. Schedulers are made only through add, which either reuses a
 * shared scheduler keyed by connect string and isolation or makes a new one, and then links
 * scheduler and notifier both ways; remove unlinks them and stops the scheduler once no notifier
 * is left. The expected call order is init, then start, after which run connects, loops until
 * _shutdown is set, and finally cleanUp disconnects the notifiers and closes the connection. A
 * notifier failure with an SQL error leads to handleSQLException, which checks for a dropped
 * connection and reconnects with growing waits and thinning error reports.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IConnection;
import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class Scheduler extends ManagedObject implements Runnable {
    /**
     * Builds the key under which shared schedulers are stored, so notifiers with the same connect
     * string and isolation land on one scheduler; for example connect string abc and isolation 2
     * give [abc][2].
     */
    private static String makeSignature(final String connectString,
                                         final int isolation) {
        return "[" + connectString + "][" + String.valueOf(isolation) + "]";
    }

    private String makeSignature() {
        return makeSignature(_connectString, _isolation);
    }

    public String getPrintLabel() {
        return "Scheduler(" + getName() + ")";
    }
        
    /**
     * Private, so schedulers are only created through add. The name joins id and isolation with a
     * colon, so the first scheduler made with isolation 1 is named 0:1. Registration with the
     * manager comes last, once the fields are set.
     */
    private Scheduler(final Manager manager, final String connectString,
                       final int isolation) {
        _connectString =  connectString;
        _isolation = isolation;
        _id = getNextId();
        setName(String.valueOf(_id) + ":" + String.valueOf(isolation));
        manager.add(this);
    }
    
    /**
     * Attaches a notifier to a scheduler and points the notifier back at it. With shared set, an
     * existing scheduler under the same signature is reused and a new one is stored only when none
     * is found; without it every call makes its own scheduler.
     */
    public static void add(final Notifier notifier, final boolean shared,
                            final String connectString, final int isolation) {
        Scheduler scheduler;
        // If the schedulers are shared, look up the set of valid schedulers.
        // Otherwise just make a new one every time.
        //
        if (shared) {
            String signature = makeSignature(connectString, isolation);
            scheduler = (Scheduler)_sharedSchedulers.get(signature);
            if (scheduler == null) {
                scheduler = new Scheduler(notifier.getManager(), 
                                          connectString, isolation);
                _sharedSchedulers.put(signature, scheduler);
            }
        } else {
            scheduler = new Scheduler(notifier.getManager(), 
                                      connectString, isolation);
        }
        // Add the notifier to the scheduler's notifier set.
        scheduler._notifiers.add(notifier);
        // Set scheduler of notifier
        notifier.setScheduler(scheduler);
    }
    
    /**
     * Detaches a notifier, first letting it release its hold on this scheduler's connection. When
     * the set becomes empty the run loop is told to stop, and the two-argument remove drops the
     * shared entry only while it still maps to this scheduler, so a newer scheduler under the same
     * signature stays in place.
     */
    public void remove(final Notifier notifier) {
        // Disconnect notifier from this scheduler's DB.
        notifier.disconnectDB(_dbconn);
        _notifiers.remove(notifier);
        // If this is the last user of the scheduler we can stop the scheduler.
        // A stopped scheduler is no longer shared: a later notifier gets a new one.
        if (_notifiers.isEmpty()) {
            _shutdown = true;
            _sharedSchedulers.remove(makeSignature(), this);
        }
    }
    
    public Connection getDbConn() {
        return _dbconn;
    }

    /**
     * Synchronized so concurrent constructions get distinct ids; ids start at 0 and rise by one
     * per scheduler.
     */
    static private synchronized int getNextId() { return _nextId++; }
    
    public int getId() { return _id; }
    
    /**
     * Must run before start, because the daemon flag can only be set on a thread that has not
     * started; as a daemon the thread does not keep the JVM alive, and it is named after the print
     * label, for example Scheduler(0:1).
     */
    public void init() throws Exception {
        _thread.setDaemon(true);
        _thread.setName(getPrintLabel());
    }
    
    public void start() throws Exception {
        _thread.start();
    }
    
    /**
     * Delegates to shutdown, which can block for about ten seconds while the thread finishes.
     */
    public void fini() {
        shutdown();
    }
    
    // Connect to the DB, either through the connect string or through the
    // server context, and prepare the statements used by this scheduler.
    //
    private void connectDB() throws Exception {
        if (_dbconn != null) {
            // a reconnect: the dropped connection and its statements go first
            try {
                _dbconn.close();
            } catch (SQLException e) {
            }
        }
        // The connect string takes precedence over the server context; the driver class is loaded
        // by name before DriverManager is asked for the jdbc:odbc: URL built from that string.
        if (_connectString != null) {
            Class.forName("welredex.ml.jdbcodbc.jdbc4.IDriver");
            _dbconn = (IConnection) DriverManager.getConnection(
                                "jdbc:odbc:" + _connectString);
        } else if (getServerContext() != null) {
            _dbconn = (IConnection) getServerContext().makeConnection();
        } else {
            throw new Exception(IResource.getString("SCHEDULER_MISSING_CONNECT_STR", getName()));
        }
        // Either source may hand back null instead of throwing; turning that into an exception
        // lets run and handleSQLException treat it as a failed connect.
        if (_dbconn == null) {
            throw new Exception(IResource.getString("DB_CONN_FAILED"));
        }
        printInfoLn(1, IResource.getString("CONNECTED_TO_DB"));
        // Microsoft SQL Server gets special handling: no concurrent
        // statements, and xact_abort is turned off.
        //
        String dbproduct = _dbconn.getMetaData().getDatabaseProductName();
        printInfoLn(1, "Database vendor: " + dbproduct);
        if (dbproduct.indexOf("Microsoft") != -1) {
            _dbSupportConcurStmt = false;
            Statement stmt = _dbconn.createStatement();
            stmt.execute("set xact_abort off");
            stmt.close();
            _dbconn.commit();
        }
        // Isolation is set before the auto-commit mode is read and before notifiers and statements
        // use the connection, so all of them work under the chosen level; _autoCommit later
        // decides whether sqlCommit commits.
        setIsolation();
        _autoCommit = _dbconn.getAutoCommit();
        // Notifiers are attached over a copy of the set because remove can change the set from
        // another thread while this loop runs.
        Iterator i = new ArrayList(_notifiers).iterator();
        while (i.hasNext()) {
            Notifier n = (Notifier)i.next();
            n.connectDB(_dbconn);
        }
        // Both statements are prepared again on every connect or reconnect because any earlier
        // ones belonged to the closed connection; fillTrackedAddresses and deactivateAddress
        // depend on them.
        _recipientTrackingStmt = _dbconn.prepareStatement(
                RECIPIENT_TRACKING_CURSOR);
        _addressDeactivationStmt = _dbconn.prepareStatement(
                ADDRESS_DEACTIVATION_CURSOR);
    }
    
    /**
     * Maps the configured _isolation number to a JDBC level and applies it. It then reads back the
     * level the driver actually set and logs a message when the two differ.
     */
    private void setIsolation() throws Exception {
        String desiredLevel = Notifier.ISO_UNKNOWN;
        
        _dbconn.setAllowTransactionControl(true);
        
        try {
            int dbType;
            
            switch (_isolation) {
                case 0: dbType = Connection.TRANSACTION_READ_UNCOMMITTED;
                        desiredLevel = Notifier.ISO_READ_UNCOMMITTED;
                        break;
                // The default label falls through into case 1, so any value other than 0, 2 or 3,
                // for example 5 or -1, gets READ COMMITTED.
                default: //All other levels default to READ COMMITTED
                case 1: dbType = Connection.TRANSACTION_READ_COMMITTED;
                        desiredLevel = Notifier.ISO_READ_COMMITTED;
                        break;
                case 2: dbType = Connection.TRANSACTION_REPEATABLE_READ;
                        desiredLevel = Notifier.ISO_REPEATABLE_READ;
                        break;
                case 3: dbType = Connection.TRANSACTION_SERIALIZABLE;
                        desiredLevel = Notifier.ISO_SERIALIZABLE;
                        break;
            }
            _dbconn.setTransactionIsolation(dbType);
        }
        catch (SQLException e) {
            // Not fatal; the actual level is reported below.
            e.printStackTrace();
        }
         
        String actlev; 
        // Translates the driver's reported level back to the Notifier names so it can be compared
        // with desiredLevel as a string.
        switch (_dbconn.getTransactionIsolation()) {
            default: actlev = Notifier.ISO_UNKNOWN; break;
            case Connection.TRANSACTION_NONE:
                     actlev = Notifier.ISO_NONE;
                     break;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                     actlev = Notifier.ISO_READ_UNCOMMITTED;
                     break;
            case Connection.TRANSACTION_READ_COMMITTED:
                     actlev = Notifier.ISO_READ_COMMITTED;
                     break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                     actlev = Notifier.ISO_REPEATABLE_READ;
                     break;
            case Connection.TRANSACTION_SERIALIZABLE:
                     actlev = Notifier.ISO_SERIALIZABLE;
                     break;
        }
        // desiredLevel is assigned before setTransactionIsolation is called, so a driver that
        // refused the change with an exception is still reported here as a mismatch.
        if (!desiredLevel.equals(actlev)) {
            printInfoLn(1,
                IResource.getString("UNEXPECTED_ISOLATION", actlev, desiredLevel));
        }
    }
    
    // The main thread entry point.  Initialization and execution, etc.
    public void run() {
        // A failed initial connect sets _shutdown, so the loop is skipped and cleanUp runs
        // straight away.
        try {
            connectDB();
            printInfoLn(1, IResource.getString("START_OK"));
        } catch (Exception e) {
            e.printStackTrace();
            _shutdown = true;
        }
        while (!_shutdown) {
            long startTime = System.currentTimeMillis();
                        
            work(startTime);
            
            long endTime = System.currentTimeMillis();
            // Keeps a fixed one-second tic. Work that takes 300 ms is followed by a 700 ms sleep,
            // while work that takes 1200 ms starts the next tic at once. An interrupt only cuts
            // the sleep short; the loop ends only when _shutdown is set.
            if (startTime + CLOCK_TIC_MILLIS > endTime) {
                try {
                    Thread.sleep(startTime + CLOCK_TIC_MILLIS - endTime);
                }
                catch (InterruptedException e) {}
            }
        }
        printInfoLn(1, IResource.getString("SHUTDOWN"));
        cleanUp();
    }
    
    /**
     * Returns false when an equal notification was already pended in the current tic, because the
     * set is cleared only at the end of each work pass; callers can use this to skip duplicates
     * within one tic.
     */
    public boolean pendNotification(final Notification n) {
        return _notificationShadow.add(n);
    }

    private void work(final long time) {
        // Each time tic, cause each notifier to do his stuff; on a copy of
        // the set, as remove may be called from another thread.
        //
        Iterator iter = new ArrayList(_notifiers).iterator();
        while (iter.hasNext()) {
            Notifier n = (Notifier)iter.next();
            try {
                n.work(time);
            } catch (Exception e) {
                e.printStackTrace();
                // Only SQL errors trigger the reconnect check; other failures are just printed,
                // and the remaining notifiers still run in this tic.
                if (e instanceof SQLException) {
                    handleSQLException();
                }
            }
        }
        _notificationShadow.clear();
    }
    
    // Reconnects to the DB if the connection was dropped.
    private void handleSQLException() {
        // count is the number of reconnect attempts made so far; nextReport is the attempt count
        // at which the next failure message is printed.
        int count = 0; 
        int nextReport = 2; 

        // check to see if dropped connection
        try {
            // Any value other than 1 from this attribute means the error is not treated as a
            // dropped connection: the thread waits one second and keeps the existing connection.
            if (_dbconn.getNumAttr(1209) != 1) {
                Thread.sleep(1000);
                return;
            }
        }
        catch (Exception e2) {
            e2.printStackTrace();
            _shutdown = true;  // this is the scheduler thread: shutdown() would join it
            return;
        }

        printInfoLn(0, IResource.getString("RECONNECTING_TO_DB"));
        // Retries until a connect succeeds or shutdown is requested; connectDB closes the old
        // connection itself before reopening.
        while (!_shutdown) {
            count++;
            try {
                connectDB();
                return;
            } catch (Exception e3) {
                try {
                    // Wait before the next attempt.
                    if (count < 5) {
                        // Attempts 1 to 4 each wait 12 seconds, and from the fifth attempt on each
                        // wait is 30 seconds.
                        Thread.sleep(12000);
                    }
                    else {
                        Thread.sleep(30000);
                    }
                }
                catch (Exception e4) {
                    
                    e4.printStackTrace();
                    _shutdown = true;
                    return;
                }
                // Failure messages thin out. They print at attempts 2, 4, 8 and so on, doubling
                // through 256 and 512, after which the gap is a fixed 360, giving 872, 1232 and
                // onward.
                if (count >= nextReport) {
                    printErrLn(IResource.getString("FAILED_TO_RECONNECT", 
                            String.valueOf(count)));
                    if(nextReport <= 256) {
                        nextReport *= 2;
                    }
                    else {
                        nextReport += 360;
                    }
                }
            }
        }
    }
    
    /**
     * Sets the flag the run loop checks, then joins the thread up to ten times for one second
     * each. Only if the thread is still alive after that is it interrupted, which cuts short a
     * sleep in run or in the reconnect waits.
     */
    public void shutdown() {
        _shutdown = true;
        int i = 0; 
        try {
            //trying to let the scheduler thread finish 
            //before interuption 
            while (_thread.isAlive() && (i < 10)) {
                printInfoLn(0, "Waiting for internal thread to finish...");
                _thread.join(1000);
                i++;
            }
            if (_thread.isAlive()) {
                printInfoLn(0, 
                    "Giveup waiting. Interrupt the internal thread.");
                _thread.interrupt();
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Runs on the scheduler thread after the loop ends. Statements are closed before the
     * connection, and each notifier is detached and shut down before the connection it used is
     * closed. An SQLException at any step stops the steps after it.
     */
    private void cleanUp() {
        try {
            // Close DB connections
            if (_recipientTrackingStmt != null) { 
                _recipientTrackingStmt.close();
                _recipientTrackingStmt = null;
            }
            if (_addressDeactivationStmt != null) {
                _addressDeactivationStmt.close();
                _addressDeactivationStmt = null;
            }
            if (_dbconn != null) {
                Iterator i = new ArrayList(_notifiers).iterator();
                while (i.hasNext()) {
                    Notifier n = (Notifier)i.next();
                    n.disconnectDB(_dbconn);
                    n.shutdown();
                }
                _dbconn.close();
                printInfoLn(1, IResource.getString("DISCONNECTED_FROM_DB"));
                _dbconn = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Commits only when the connection was in manual-commit mode at connect time; with auto-commit
     * on, each statement is already committed.
     */
    public void sqlCommit() throws SQLException {
        if (!_autoCommit) {
            printInfoLn(10, IResource.getString("DB_COMMIT"));
            _dbconn.commit();
        }
    }
    
    /**
     * Marks one device address inactive. If any of the three values fails the isSafeForSQL check,
     * an error naming it is printed and nothing is updated. SQL errors are printed and not passed
     * on to the caller.
     */
    public void deactivateAddress(String device, String medium, String addr) {
        try {
            // Check for unsafe device names
            if (!Fortify.isSafeForSQL(device)) {
                  printErrLn(
                  "Skipping address deactivation as device name '" 
                  + device + "' contains unsafe character.");
                  return;
            }  
            // Check for unsafe medium names
            if (!Fortify.isSafeForSQL(medium)) {
                  printErrLn(
                  "Skipping address deactivation as medium name '" 
                  + medium + "' contains unsafe character.");
                  return;
            }  
            // Check for unsafe device addresses
            if (!Fortify.isSafeForSQL(addr)) {
                  printErrLn(
                  "Skipping address deactivation as address '" 
                  + addr + "' contains unsafe character.");
                  return;
            }  
            // Parameter positions come from the ADDRESS_DEACTIVATION_PIDX constants, which follow
            // the placeholder order device, medium, address in the update text.
            _addressDeactivationStmt.setString(
                ADDRESS_DEACTIVATION_PIDX_DEVICE, 
                Fortify.makeSafeForSQL(device));
            _addressDeactivationStmt.setString(
                ADDRESS_DEACTIVATION_PIDX_MEDIUM, 
                Fortify.makeSafeForSQL(medium));
            _addressDeactivationStmt.setString(
                ADDRESS_DEACTIVATION_PIDX_ADDRESS, 
                Fortify.makeSafeForSQL(addr));
            _addressDeactivationStmt.executeUpdate();
            sqlCommit();
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }
    
    /**
     * Runs the recipient-tracking query for the notification's address. It fills in device,
     * protocol, UDP address and a delivery address taken from the newest non-UDP row. With several
     * rows, device and protocol come from the last row read, and the UDP address from the last UDP
     * row.
     */
    public void fillTrackedAddresses(final DTNotification n) 
            throws Exception {
        Fortify.checkedSetString(_recipientTrackingStmt, 
            RECIPIENT_TRACKING_PIDX_NAME, n._address); 
        ResultSet rstmt = _recipientTrackingStmt.executeQuery();
        // Both addresses are reset first, so a name with no matching rows leaves them null rather
        // than holding values from an earlier lookup.
        n._udpAddress = null;
        n._emailAddress = null;
        String latestMedium = null;
        String latestAddress = null;
        Timestamp latestAddressTS = null;
        boolean foundDevice = false;
        
        while (rstmt.next()) {
            foundDevice = true;
            n._device = rstmt.getString(RECIPIENT_TRACKING_CIDX_DEVICE);
            if (n._device == null) {
            	printErrLn("Assertion: Device should always "
            			+ "be non-null in map");
            }
             	
            String medium = rstmt.getString(RECIPIENT_TRACKING_CIDX_MEDIUM);
            String address = Fortify.makeSafeForSQL(
                rstmt.getString(RECIPIENT_TRACKING_CIDX_ADDRESS));
            n._protocol = rstmt.getInt(RECIPIENT_TRACKING_CIDX_PROTOCOL);
            Timestamp addrt =
                rstmt.getTimestamp(RECIPIENT_TRACKING_CIDX_ADDRESS_TS);
            // A listener protocol below 2 turns off delivery and action tracking; values of 2 and
            // up leave the existing flags unchanged.
            if (n._protocol < 2) {
                // Heartbeat is off, so delivery and confirm are off
                n._isTrackingDelivery = false;
                n._isTrackingAction = false;
            }
            if (medium.equals(Notifier.MEDIUM_UDP)) {
                n._udpAddress = address;
            } else {
                // Keep the most recently modified non-UDP address.
                if (latestAddressTS == null ||
                        !addrt.before(latestAddressTS)) {
                    // Because the test is not-before, a later row with an equal timestamp replaces
                    // the earlier one; two rows with the same timestamp keep the one read second.
                    latestAddressTS = addrt;
                    latestMedium = medium;
                    latestAddress = address;
                }
            }
        }
        rstmt.close();
        // The newest medium selects a carrier from the manager. With a carrier, the address is
        // converted to that carrier's SMS email address. Without one, a _generic_ medium keeps the
        // raw address as the MSISDN, and an error is printed in every no-carrier case.
        if (latestMedium != null) {
            Carrier c = getManager().getCarrier(latestMedium); 
            if (c == null) {
                // Without a carrier, a generic medium address is still
                // kept as the MSISDN.
                if (latestMedium.equals("_generic_")) {
                    n._msisdn = latestAddress;
                }

                printErrLn(IResource.getString("NOTIFIER_NO_CARRIER", 
                            latestMedium));
            } else {
                n._emailAddress = c.getSMSEmailAddress(latestAddress);
            }
        }
        // No rows at all only prints an error; the notification keeps null addresses and whatever
        // device and protocol it already had.
        if (!foundDevice) {
            printErrLn("Cannot find device with address=" + n._address);
        }
    }

    public boolean _dbSupportConcurStmt = true;  // False when the DB does
                                                 // not support concurrent
                                                 // statements.
    
    private static final int CLOCK_TIC_MILLIS = 1000;
    
    // Finds the active addresses of the devices listening under a name.
    public static final String RECIPIENT_TRACKING_CURSOR =
        "select ml_listening.device_name, ml_device_address.medium, " +
            "ml_device_address.address, ml_device.listener_protocol, " +
            "ml_device_address.last_modified " +
        "from ml_listening, ml_device_address, ml_device " +
        "where ml_listening.name = ? " +
            "and ml_listening.listening = 'y' " +
            "and ml_listening.device_name = ml_device_address.device_name " +
            "and ml_device_address.active = 'y' " +
            "and ml_device.device_name = ml_listening.device_name"; 
    /**
     * Only sets active to n and keeps the row, so the tracking query, which filters on active =
     * 'y', stops returning it.
     */
    public static final String ADDRESS_DEACTIVATION_CURSOR = 
        "update ml_device_address set active = 'n' " +
        "where device_name = ? " +
            "and medium = ? " +
            "and address = ?";
    /**
     * The parameter (PIDX) and column (CIDX) positions are 1-based, as JDBC requires, and must
     * match the placeholder and select-list order of the two SQL texts above.
     */
    public static final int RECIPIENT_TRACKING_PIDX_NAME = 1;
    public static final int RECIPIENT_TRACKING_CIDX_DEVICE = 1;
    public static final int RECIPIENT_TRACKING_CIDX_MEDIUM = 2;
    public static final int RECIPIENT_TRACKING_CIDX_ADDRESS = 3;
    public static final int RECIPIENT_TRACKING_CIDX_PROTOCOL = 4;
    public static final int RECIPIENT_TRACKING_CIDX_ADDRESS_TS = 5;
    public static final int ADDRESS_DEACTIVATION_PIDX_DEVICE = 1;
    public static final int ADDRESS_DEACTIVATION_PIDX_MEDIUM = 2;
    public static final int ADDRESS_DEACTIVATION_PIDX_ADDRESS = 3;
    
    private static int _nextId = 0;
    /**
     * Shared by all schedulers and keyed by makeSignature; add and remove are the only code that
     * reads or changes it.
     */
    private static SortedMap _sharedSchedulers = new TreeMap();
    /**
     * Synchronized sets, because add and remove run on caller threads while the scheduler thread
     * iterates copies of them.
     */
    private Set _notifiers = Collections.synchronizedSet(new HashSet());
    private Set _notificationShadow = Collections.synchronizedSet(new HashSet());
    private String _connectString;
    private int _isolation;
    private String _signature;
    private int _id;
    /**
     * Volatile, so a flag set by shutdown or remove on another thread is seen by the run loop.
     */
    private volatile boolean _shutdown = false;
    /**
     * Created with the scheduler and started once by start; run is its body.
     */
    private Thread _thread = new Thread(this);
    private IConnection _dbconn;
    private boolean _autoCommit;
    private String _addressDeactivation;
    private String _recipientTrackingCursor;    
    private PreparedStatement _recipientTrackingStmt;
    private PreparedStatement _addressDeactivationStmt;
}
