/*
 * Polls a database for notification requests on a schedule, turns them into sends through gateways
 * and tracks each request until it is deleted. init reads and checks the properties, can build a
 * Swing control window, and registers with Scheduler. connectDB then prepares every configured SQL
 * statement on the given connection, and disconnectDB closes them. Each due work call runs
 * begin_poll, the shutdown query, the request cursor, the sends and end_poll in that order, then
 * sets the next due time. The request cursor's column count picks the mode: one to three columns
 * buffer notes for a virtual device, and four to seven columns build Notification objects that are
 * kept in a map across polls.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Fields are used both by work and by the listeners of the control window; only pollNow and
 * setIntervalAndUpdateDueTime are synchronized, and _dueMillis is volatile.
 */
public final class Notifier extends ManagedObject
{
    /**
     * Ids come from a counter shared by all instances that starts at 0, so init succeeds only for
     * ids 0 to 127; the counter advances on every init call, including calls that fail.
     */
    public static final int MAX_NOTIFIER = 128;
    
    /**
     * Action codes that the confirmation and error handler procedures return. internalAction acts
     * only on 2 and 3, and processRequests turns a 0 from the error handler on a confirmation
     * timeout into 3.
     */
    public static final int INTERNAL_DEFAULT = 0;
    public static final int INTERNAL_NONE = 1;
    public static final int INTERNAL_DELETE_REQUEST = 2;
    public static final int INTERNAL_FALLBACK_DELIVERY = 3;
    
    public static final String ISO_NONE = "NONE";
    public static final String ISO_READ_UNCOMMITTED = "READ UNCOMMITTED";
    public static final String ISO_READ_COMMITTED = "READ COMMITTED";
    public static final String ISO_REPEATABLE_READ = "REPEATEABLE READ";
    public static final String ISO_SERIALIZABLE = "SERIALIZABLE";
    public static final String ISO_UNKNOWN = "UNKNOWN";
    

    /**
     * Property names that verifyAllPropertyNames accepts; any other key in the properties makes
     * init fail.
     */
    public static final String CONNECT_STRING_TAG = "connect_string";
    public static final String SHARED_DATABASE_CONNECTION_TAG = "shared_database_connection";
    public static final String ISOLATION_TAG = "isolation";
    public static final String POLL_EVERY_TAG = "poll_every";
    public static final String GUI_TAG = "gui";
    public static final String BEGIN_CONNECTION_TAG = "begin_connection";
    public static final String BEGIN_POLL_TAG = "begin_poll";
    public static final String SHUTDOWN_QUERY_TAG = "shutdown_query";
    public static final String REQUEST_CURSOR_TAG = "request_cursor";
    public static final String REQUEST_DELETE_TAG = "request_delete";
    public static final String CONFIRM_HANDLER_TAG = "confirmation_handler";
    public static final String ERR_HANDLER_TAG = "error_handler";
    public static final String END_POLL_TAG = "end_poll";
    public static final String END_CONNECTION_TAG = "end_connection";
    public static final String DESCRIPTION_TAG = "description";

    public static final String MEDIUM_UDP = "_UDP_";

    /**
     * Used when a property is absent: on/off values go through Manager.yesNoOrThrow, poll_every
     * through Manager.parseTimeToSecond and isolation through Integer.parseInt.
     */
    public static final String SHARED_DATABASE_CONNECTION_DEFAULT = "off";
    public static final String ISOLATION_DEFAULT = "1";
    public static final String POLL_EVERY_DEFAULT = "30";
    public static final String GUI_DEFAULT = "on";
    
    /**
     * -1 means the request cursor's shape is unknown; connectDB resets it, and the next
     * gatherRequests reads the column count from the result set metadata and fills the column
     * indices below.
     */
    private int _requestCursorColumnCount = -1;

    //////////////////////////////////////////////////////////////////////
    // PRIVATE INTERNAL COLUMN INDICES OF REQUEST CURSORS
    //////////////////////////////////////////////////////////////////////

    private int _requestCursorCidxNoteKey;

    /**
     * Integer request id column, present only in the five- and seven-column shapes; rows without
     * it are keyed by their Notification text instead.
     */
    private int _requestCursorCidxId;
    
    private int _requestCursorCidxGateway;
    private int _requestCursorCidxSubject;
    private int _requestCursorCidxContent;
    private int _requestCursorCidxAddress;

    /**
     * Resend interval and time-to-live columns, present only in the six- and seven-column shapes;
     * readNotification reads them only when the resend index is positive.
     */
    private int _requestCursorCidxResendMinute;
    private int _requestCursorCidxMinuteToLive;

    
    /**
     * Parameter of the request_delete statement that receives the request id.
     */
    public final static int REMOVE_PIDX_REQUEST_ID = 1;


    /**
     * Synchronized so that two concurrent init calls cannot receive the same id.
     */
    private static synchronized int getNextId()
    {
        return _nextId++;
    }

    private static int _nextId = 0;
    private int _id;
    

    public int getId() { return _id; }


    /**
     * Message prefix; a notifier named sales gives "Notifier(sales): ".
     */
    public String getFriendlyLabel()
    {
        return "Notifier(" + getName() + "): ";
    }


    /**
     * Prefix naming a property or step; sales with isolation gives "Notifier(sales).isolation: ".
     */
    public String getFriendlyLabel(String s)
    {
        return "Notifier(" + getName() + ")." + s + ": ";
    }

                   
    /**
     * Walks every key, including defaults in the Properties chain as propertyNames returns them,
     * and throws on the first key that matches none of the fifteen tags. description is accepted
     * even though init never reads it.
     */
    public void verifyAllPropertyNames() throws Exception
    {
        Properties p = getProperties();
        Enumeration pn = p.propertyNames();
        while (pn.hasMoreElements()) {
            String s = (String)pn.nextElement();
            if ( ! s.equals(CONNECT_STRING_TAG))
                if ( ! s.equals(SHARED_DATABASE_CONNECTION_TAG))
                    if ( ! s.equals(ISOLATION_TAG))
                        if ( ! s.equals(POLL_EVERY_TAG))
                            if ( ! s.equals(GUI_TAG))
                                if ( ! s.equals(BEGIN_CONNECTION_TAG))
                                    if ( ! s.equals(BEGIN_POLL_TAG))
                                        if ( ! s.equals(SHUTDOWN_QUERY_TAG))
                                            if ( ! s.equals(REQUEST_CURSOR_TAG))
                                                if ( ! s.equals(REQUEST_DELETE_TAG))
                                                    if ( ! s.equals(CONFIRM_HANDLER_TAG))
                                                        if ( ! s.equals(ERR_HANDLER_TAG))
                                                            if ( ! s.equals(END_POLL_TAG))
                                                                if ( ! s.equals(END_CONNECTION_TAG))
                                                                    if ( ! s.equals(DESCRIPTION_TAG))
                                                                        throw
                                                                            new Exception(getFriendlyLabel() +
                                                                                          IResource.getString("NOTIFIER_INVALID_TAG", s));
        }
    }


    /**
     * Must run before connectDB and work. It copies the properties into fields, resets the poll
     * state, takes an id, builds the window when gui is on, and only then hands itself to
     * Scheduler, so a failure at any earlier step leaves the notifier unregistered.
     */
    public void init() throws Exception
    {
        verifyAllPropertyNames();

        Properties p = getProperties();
        _connectString = p.getProperty(CONNECT_STRING_TAG);

        String w = p.getProperty(SHARED_DATABASE_CONNECTION_TAG, SHARED_DATABASE_CONNECTION_DEFAULT);
        // Throws for a value that Manager does not accept as yes or no.
        _isSharedConn = Manager.yesNoOrThrow(getName(), SHARED_DATABASE_CONNECTION_TAG, w);

        // A non-numeric isolation throws NumberFormatException here; the 0-to-3 range is checked
        // only after the settings are logged.
        _isolation = Integer.parseInt(p.getProperty(ISOLATION_TAG, ISOLATION_DEFAULT));
        
        _pollEvery = (int)Manager.parseTimeToSecond(p.getProperty(POLL_EVERY_TAG, POLL_EVERY_DEFAULT));
        
        _gui = p.getProperty(GUI_TAG, GUI_DEFAULT);
        
        _beginConnection = p.getProperty(BEGIN_CONNECTION_TAG);
        _beginPoll = p.getProperty(BEGIN_POLL_TAG);
        _shutdownQuery = p.getProperty(SHUTDOWN_QUERY_TAG);
        _requestCursor = p.getProperty(REQUEST_CURSOR_TAG);
        _requestDelete = p.getProperty(REQUEST_DELETE_TAG);  // OPTIONAL.  Only if request cursor has request_id
        _ackHandler = p.getProperty(CONFIRM_HANDLER_TAG);
        _errHandler = p.getProperty(ERR_HANDLER_TAG);
        _endPoll = p.getProperty(END_POLL_TAG);
        _endConnection = p.getProperty(END_CONNECTION_TAG);


        // request_cursor is the only required statement; when any other SQL property is absent,
        // its step is skipped.
        if (_requestCursor == null)
            throw new Exception(getFriendlyLabel() +
                                IResource.getString("NOTIFIER_MISSING_REQ_CURSOR", getName()));


        // Poll state starts fresh. _dueMillis 0 makes the first work call with a positive time
        // poll at once, and _minResendMillis at Long.MAX_VALUE leaves the interval unshortened
        // until processRequests lowers it.
        _shutdown = false;
        _lastPollBeginMillis = 0;
        _minResendMillis = Long.MAX_VALUE;
        _dueMillis = 0;
        _nextPollLabel = null;

        // An existing map is kept, so requests already tracked survive another init on the same
        // object.
        if (_notificationIdMap == null)
            _notificationIdMap = Collections.synchronizedMap(new TreeMap());

        _beginPollStmt = null;
        _requestCursorStmt = null;
        _requestDeleteStmt = null;
        _endPollStmt = null;
        
        // The id is taken before the range check, so the 129th init call receives 128 and then
        // throws.
        _id = Notifier.getNextId();
        // the id is counted from 0
        if (_id >= MAX_NOTIFIER)
            throw new Exception(getFriendlyLabel() + IResource.getString("NOTIFIER_TOO_MANY"));

        printInfoLn(1, "id: " + _id);
        // the connect string may carry a password
        printInfoLn(1, CONNECT_STRING_TAG + ": " + (_connectString == null ? null : "<hidden>"));
        printInfoLn(1, SHARED_DATABASE_CONNECTION_TAG + ": " + w);
        printInfoLn(1, ISOLATION_TAG + ": " + _isolation);
        printInfoLn(1, POLL_EVERY_TAG + ": " +
                                       Manager.secondToTimeString(_pollEvery));
        printInfoLn(1, GUI_TAG + ": " + _gui);
        printInfoLn(1, BEGIN_CONNECTION_TAG + ": " + _beginConnection);
        printInfoLn(1, BEGIN_POLL_TAG + ": " + _beginPoll);
        printInfoLn(1, SHUTDOWN_QUERY_TAG + ": " + _shutdownQuery);
        printInfoLn(1, REQUEST_CURSOR_TAG + ": " + _requestCursor);
        printInfoLn(1, REQUEST_DELETE_TAG + ": " + _requestDelete);
        printInfoLn(1, CONFIRM_HANDLER_TAG + ": " + _ackHandler);
        printInfoLn(1, ERR_HANDLER_TAG + ": " + _errHandler);
        printInfoLn(1, END_POLL_TAG + ": " + _endPoll);
        printInfoLn(1, END_CONNECTION_TAG + ": " + _endConnection);

        // Only 0 to 3 pass, and Scheduler.add receives the value unchanged.
        if (_isolation < 0 || _isolation > 3)
            throw new Exception(getFriendlyLabel(ISOLATION_TAG) +
                                IResource.getString("NOTIFIER_INVALID_ISO", String.valueOf(_isolation)));

        // Runs before registration, so an invalid gui value fails init before this notifier is
        // scheduled.
        createGui();

        // Last step; hands Scheduler the sharing flag, connect string and isolation level read
        // above.
        Scheduler.add(this, _isSharedConn, _connectString, _isolation);
    }


    /**
     * Runs begin_connection once and commits it, then prepares each configured statement on
     * dbconn; those statements stay bound to this connection until disconnectDB closes them.
     * Prepare failures are wrapped with the failing statement's tag, except those of
     * begin_connection and begin_poll, which propagate unwrapped.
     */
    public void connectDB(Connection dbconn) throws Exception
    {
        if (_beginConnection != null) {
            Statement s = dbconn.createStatement();
            try {
                Fortify.checkedExecute(s, _beginConnection);
            } finally {
                s.close();
            }
            // Committed before any prepare below runs, so its effect stays even if a later step
            // throws.
            dbconn.commit();
        }

        if (_beginPoll != null) {
            _beginPollStmt = Fortify.checkedPrepareStatement(dbconn, _beginPoll);
        }

        if (_shutdownQuery != null) {
            try {
                _shutdownQueryStmt = Fortify.checkedPrepareStatement(dbconn, _shutdownQuery);
            } catch (SQLException e) {
                throw new Exception(getFriendlyLabel(SHUTDOWN_QUERY_TAG), e);
            }
        }
        
        try {
            _requestCursorStmt = Fortify.checkedPrepareStatement(dbconn, _requestCursor);
        } catch (SQLException e) {
            throw new Exception(getFriendlyLabel(REQUEST_CURSOR_TAG) +
                                IResource.getString("REQ_CUR_PREPARE_FAILED"), e);
        }

        // Forgets the cursor shape, so the first gatherRequests on this connection re-reads the
        // column count and remaps the indices.
        _requestCursorColumnCount = -1;

        if (_requestDelete != null) {
            // The id index is -1 only after a gather mapped a shape without a request id;
            // request_delete binds the id at parameter 1 and has nothing to bind without it.
            if (_requestCursorCidxId == -1)
                throw new Exception(getFriendlyLabel(REQUEST_DELETE_TAG) + 
                                    IResource.getString("NOTIFIER_IDLESS_CANT_HAVE_RQ_DELETE"));
            
            try {
                _requestDeleteStmt = Fortify.checkedPrepareStatement(dbconn, _requestDelete);
            } catch (SQLException e) {
                throw new Exception(getFriendlyLabel(REQUEST_DELETE_TAG), e);
            }
        }

        if (_ackHandler != null) {
            try {
                _ackHandlerStmt = Fortify.checkedPrepareCall(dbconn, _ackHandler);
                // Parameter 1 is the integer out value that callAckHandler reads back as an action
                // code, so the inputs start at parameter 2.
                _ackHandlerStmt.registerOutParameter(1, java.sql.Types.INTEGER);
            } catch (SQLException e) {
                throw new Exception(getFriendlyLabel(CONFIRM_HANDLER_TAG), e);
            }
            
            // The count includes the out marker at parameter 1; for example, four markers let
            // callAckHandler bind parameters 2 to 4: duration, request id and ack code.
            _ackHandlerParamCount = countParameters(_ackHandler);
        }

        if (_errHandler != null) {
            try {
                _errHandlerStmt = Fortify.checkedPrepareCall(dbconn, _errHandler);
                _errHandlerStmt.registerOutParameter(1, java.sql.Types.INTEGER);
            } catch (SQLException e) {
                throw new Exception(getFriendlyLabel(ERR_HANDLER_TAG), e);
            }
            
            // As with the ack handler, the count includes parameter 1; for example, three markers
            // bind the error code at 2 and the request id at 3.
            _errHandlerParamCount = countParameters(_errHandler);
        }
        if (_endPoll != null) {
            try {
                _endPollStmt = Fortify.checkedPrepareStatement(dbconn, _endPoll);
            } catch (SQLException e) {
                throw new Exception(getFriendlyLabel(END_POLL_TAG), e);
            }
        }
    }

    /**
     * Marks the stop as coming from fini before shutting down, so a later disconnectDB skips
     * asking the manager to remove this notifier.
     */
    public void fini()
    {
        _finiing = true;
        shutdown();
    }

    public String getPrintLabel()
    {
        return "Notifier(" + getName() + ")";
    }

    /**
     * Closes every prepared statement and nulls its field, then runs end_connection and commits
     * through the scheduler. One catch wraps all of this, so a failed close skips the remaining
     * closes and end_connection. A failure of end_connection alone is reported, and its statement
     * is still closed.
     */
    public void disconnectDB(Connection dbconn)
    {
        try {
            if (_beginPollStmt != null) {
                _beginPollStmt.close();
                _beginPollStmt = null;
            }

            if (_shutdownQueryStmt != null) {
                _shutdownQueryStmt.close();
                _shutdownQueryStmt = null;
            }

            if (_requestCursorStmt != null) {
                _requestCursorStmt.close();
                _requestCursorStmt = null;
            }

            if (_requestDeleteStmt != null) {
                _requestDeleteStmt.close();
                _requestDeleteStmt = null;
            }

            if (_ackHandlerStmt != null) {
                _ackHandlerStmt.close();
                _ackHandlerStmt = null;
            }

            if (_errHandlerStmt != null) {
                _errHandlerStmt.close();
                _errHandlerStmt = null;
            }

            if (_endPollStmt != null) {
                _endPollStmt.close();
                _endPollStmt = null;
            }
            
            if (_endConnection != null) {
                Statement s = dbconn.createStatement();
                try {
                    Fortify.checkedExecute(s, _endConnection);
                } catch (SQLException ee) {
                    // report and go on; the connection may already be closed
                    (new Exception(getFriendlyLabel(END_CONNECTION_TAG), ee)).printStackTrace();
                }
                s.close();
                _scheduler.sqlCommit();
            }
                
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Only a disconnect that fini did not start asks the manager to drop this notifier by
        // name.
        if ( ! _finiing)
            getManager().removeNotifier(getName());
    }

    /**
     * Returns true, after calling shutdown, only when the first column of the first row is a yes
     * value. A no value, an unrecognized value (which is also reported) or an empty result returns
     * false. Without a shutdown_query it returns false without touching the database.
     */
    private boolean isToldByDatabaseToShutdown() throws Exception
    {
        ResultSet rs = null;
        if (_shutdownQueryStmt == null)
            return false;

        printInfoLn(3, IResource.getString("NOTIFIER_EXEC_SHUTDOWN_QUERY"));
        
        try {
            rs = _shutdownQueryStmt.executeQuery();
            // Commits right after executing the query, before the row is read.
            _scheduler.sqlCommit();
        } catch (SQLException e) {
            // Re-prepares the statement on the scheduler's current connection before rethrowing,
            // so the next poll has a statement to run. If the re-prepare itself throws, that error
            // propagates instead and the field stays null, after which this check returns false.
            _shutdownQueryStmt.close();
            _shutdownQueryStmt = null;
            _shutdownQueryStmt =
                    Fortify.checkedPrepareStatement(_scheduler.getDbConn(), _shutdownQuery);
            throw e;
        }
        
        if (rs != null && rs.next()) {
            String s = rs.getString(1);
            rs.close();
            if (Manager.isYes(s)) {
                shutdown();
                return true;
            } else if (Manager.isNo(s))
                return false;
            else {
                printErrLn(IResource.getString("MGR_INVALID_YES_NO_VALUE",
                                             SHUTDOWN_QUERY_TAG, getName()));
                return false;
            }
        }
        rs.close();
        return false;
    }
    

    /**
     * Takes the current time and does nothing once shut down or before _dueMillis has passed. A
     * due call records the poll start, then runs begin_poll, the shutdown query, gatherRequests,
     * the one-time virtual device setup, processRequests and end_poll, and finally schedules the
     * next poll. A step that throws skips the rest of the poll and the rescheduling, so with
     * _dueMillis unchanged the next call polls again.
     */
    public void work(long currentMillis) throws Exception
    {
        if (_shutdown)
            return;

        // A call at exactly the due time still waits for the next one.
        if (currentMillis <= _dueMillis)
            return;

        printInfoLn(3, IResource.getString("NOTIFIER_POLL"));

        // Set before any SQL runs, so readNotification, isAlive, timeToSendFromNow and
        // ackTimeoutFromNow all measure from the same instant.
        _lastPollBeginMillis = currentMillis;

        if (_beginPollStmt != null) {
            printInfoLn(3, IResource.getString("NOTIFIER_EXEC_BEGIN_POLL"));
            try {
                // Same recovery as the shutdown query: re-prepare on the scheduler's connection,
                // then rethrow so this poll stops.
                _beginPollStmt.execute();
            } catch (SQLException e) {
                _beginPollStmt.close();
                _beginPollStmt = null;
                _beginPollStmt =
                        Fortify.checkedPrepareStatement(_scheduler.getDbConn(), _beginPoll);
                throw e;
            }
            _scheduler.sqlCommit();
        }

        // A shutdown ordered by the database ends this poll before the request cursor runs.
        if (isToldByDatabaseToShutdown())
            return;

        // Must come before the device check, because isCachingNotifier throws until gatherRequests
        // has set the column count.
        gatherRequests();

        // Done once per notifier object; the flag is also set for non-caching notifiers, so the
        // check is not repeated.
        if (!_virtualDeviceCreated) {
            if (isCachingNotifier()) {
                // Registers a device and then its address through stored procedures with fixed
                // values, and commits both together.
                String vdevName = "_reserved_.poll." + getName();
                printInfoLn(3, "Caching notifier is setting up virtual device '" + vdevName + "'");
                PreparedStatement deviceStmt = _scheduler.getDbConn().prepareStatement("{call ml_set_device(?,?,?,?,?,?)}");
                try {
                    deviceStmt.setString(1, vdevName);
                    deviceStmt.setString(2, "poll");
                    deviceStmt.setInt(3, 0);
                    deviceStmt.setString(4, "poll");
                    deviceStmt.setString(5, "y");
                    deviceStmt.setString(6, "notifier");
                    deviceStmt.execute();
                } finally {
                    deviceStmt.close();
                }
                
                PreparedStatement deviceAddrStmt;
                // The static flag is shared by all notifiers. Once any of them sees error -440 on
                // the long procedure name, later setups go straight to ml_set_dev_addr; any other
                // error code still tries the short name, but only for this call.
                if (ListenerContextManager.ML_SET_DEVICE_ADDRESS_IS_SHORT) {
                    deviceAddrStmt = _scheduler.getDbConn().prepareStatement("{call ml_set_dev_addr(?,?,?,?,?,?)}");
                } else {
                    try {
                        deviceAddrStmt = _scheduler.getDbConn().prepareStatement("{call ml_set_device_address(?,?,?,?,?,?)}");
                    } catch (SQLException e) {
                        if (e.getErrorCode() == -440) {
                            // cannot find procedure, fall back to the short name
                            ListenerContextManager.ML_SET_DEVICE_ADDRESS_IS_SHORT = true;
                        }
                        deviceAddrStmt = _scheduler.getDbConn().prepareStatement("{call ml_set_dev_addr(?,?,?,?,?,?)}");
                    }
                }
                try {
                    deviceAddrStmt.setString(1, vdevName);
                    deviceAddrStmt.setString(2, "poll");
                    deviceAddrStmt.setString(3, "poll");
                    deviceAddrStmt.setString(4, "y");
                    deviceAddrStmt.setString(5, "y");
                    deviceAddrStmt.setString(6, "notifier");
                    deviceAddrStmt.execute();
                } finally {
                    deviceAddrStmt.close();
                }
                
                _scheduler.sqlCommit();
            }
            _virtualDeviceCreated = true;
        }
        
        // Sends and deletes run only after the cursor has flagged which tracked requests are still
        // present.
        processRequests();

        printInfoLn(5, "Notification map size: " + _notificationIdMap.size());

        if (_endPollStmt != null) {
            printInfoLn(3, IResource.getString("NOTIFIER_EXEC_END_POLL"));
            try {
                // Any exception here, not only an SQL one, re-prepares end_poll before rethrowing;
                // the commit is inside the try as well.
                _endPollStmt.execute();
                _scheduler.sqlCommit();
            } catch (Exception e) {
                _endPollStmt.close();
                _endPollStmt = null;
                _endPollStmt =
                        Fortify.checkedPrepareStatement(_scheduler.getDbConn(), _endPoll);
                throw e;
            }
        }

        // The next due time is the poll interval, shortened to the nearest resend or confirmation
        // timeout that processRequests found. For example, poll_every 30 gives 30000 ms, a resend
        // due in 12000 ms lowers that to 12000, and with currentMillis 1000000 the due time
        // becomes 1000000 + 12000 - 200 = 1011800.
        long nextDelta = _pollEvery * 1000;
        if (nextDelta > _minResendMillis)
            nextDelta = _minResendMillis;
        _dueMillis = currentMillis + nextDelta - 200; // polling beginning time shouldn't be too late
        updateNextPollLabel();
    }


    /**
     * When gui is yes, builds and shows a window with a poll-now button, the interval label and
     * slider, the next poll time and a stop button. With gui off it only records that no window is
     * shown, and _nextPollLabel stays null, so updateNextPollLabel just logs.
     */
    private void createGui() throws Exception
    {
        boolean b = Manager.yesNoOrThrow(getName(), GUI_TAG, _gui);

        if ( ! b) {
            _guiShown = false;
            return;
        }

        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // keep the current look and feel
        }
        
        final JButton stopButton = new JButton(IResource.getString("NOTIFIER_GUI_STOP"));
        final JButton checkNowButton = new JButton(IResource.getString("NOTIFIER_GUI_POLL_NOW"));

        final JLabel intervalLabel = new JLabel(IResource.getString("NOTIFIER_GUI_POLL_INTERVAL") +
                                                   ": " +
                                                   Manager.secondToTimeString(_pollEvery));
                
        // The range is 1 to 10000 seconds. The slider's model rejects a starting _pollEvery
        // outside it with IllegalArgumentException, which then fails init while gui is on.
        final JSlider intervalSlider =
            new JSlider(1, 10000, _pollEvery);

        _nextPollLabel = new JLabel();

        // One listener serves both buttons, the slider and the window; it tells sources apart by
        // comparing them with the captured final components.
        class GuiListener extends WindowAdapter
            implements ActionListener,
                       ChangeListener {
            private Notifier _notifier;
            
            GuiListener(Notifier notifier)
            {
                _notifier = notifier;
            }

            public void actionPerformed(ActionEvent e)
            {
                Object source = e.getSource();
                if (source.equals(stopButton))
                    _notifier.shutdown();
                else if (source.equals(checkNowButton))
                    _notifier.pollNow();
            }
        
            /**
             * Each slider move shifts the due time by the change in interval and rewrites the
             * interval label.
             */
            public void stateChanged(ChangeEvent e)
            {
                Object source = e.getSource();
                if (source.equals(intervalSlider)) {
                    int pollEvery = intervalSlider.getValue();
                    _notifier.setIntervalAndUpdateDueTime(pollEvery);
                    intervalLabel.setText(IResource.getString("NOTIFIER_GUI_POLL_INTERVAL") +
                                          ": " +
                                          Manager.secondToTimeString(pollEvery));
                }
            }

            /**
             * shutdownWithoutGui clears _guiShown first, so shutdown skips dispose for a window
             * that is already closing.
             */
            public void windowClosing(WindowEvent e)
            {
                _notifier.shutdownWithoutGui();
            }
        }

        GuiListener guiListener = new GuiListener(this);

        stopButton.addActionListener(guiListener);
        checkNowButton.addActionListener(guiListener);
        intervalSlider.addChangeListener(guiListener);

        intervalLabel.setLabelFor(intervalSlider);

        JPanel panel = new JPanel();
        // GridLayout(0, 1) stacks the five components in a single column of equal rows.
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.setLayout(new GridLayout(0, 1));

        panel.add(checkNowButton);
        panel.add(intervalLabel);        
        panel.add(intervalSlider);
        panel.add(_nextPollLabel);        
        panel.add(stopButton);
        // end of panel setup

        _guiFrame = new JFrame(IResource.getString("MOBILINK_NOTIFIER_TITLE") +
                               "(" + getName() + ")");
        _guiFrame.setIconImage(Images.getNotifier());
        _guiShown = true;

        _guiFrame.getContentPane().add(panel, BorderLayout.CENTER);

        _guiFrame.addWindowListener(guiListener);

        // pack runs first so that getSize returns the real frame size used for centering; for
        // example, a 1920x1080 screen and a 300x200 frame place the frame at (810, 440).
        _guiFrame.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = _guiFrame.getSize();
        _guiFrame.setLocation((screenSize.width - frameSize.width) / 2,
                              (screenSize.height - frameSize.height) / 2);
        _guiFrame.setVisible(true);
    }
    
    /**
     * Builds a Notification from the current row through the column mapping, turning a null
     * subject or content into an empty string. When no gateway matches the gateway column, it logs
     * and returns null, and the caller skips the row.
     */
    private Notification readNotification(int requestId, ResultSet rs) throws Exception
    {

        String carrier = rs.getString(_requestCursorCidxGateway);
        String subject = rs.getString(_requestCursorCidxSubject);
        String content = rs.getString(_requestCursorCidxContent);
        String address = rs.getString(_requestCursorCidxAddress);
        
        if (subject == null)
            subject = "";
        if (content == null)
            content = "";

        long resendSecond = 0;
        long mtlSecond = 0;
        
        // Resend and time to live are used only when both columns exist and are non-null;
        // otherwise both stay 0. The seconds are multiplied by 1000 for the gateway, so 300
        // seconds become 300000 ms.
        if (_requestCursorCidxResendMinute > 0) {
            String rm = rs.getString(_requestCursorCidxResendMinute);
            if (rm != null) {
                String mtl = rs.getString(_requestCursorCidxMinuteToLive);
                if (mtl != null) {
                    // the resend and time-to-live columns are parsed in the unit of minute
                    resendSecond = Manager.parseTimeToSecond(rm, 60);
                    mtlSecond = Manager.parseTimeToSecond(mtl, 60);
                }
            }
        }

        Gateway g = getManager().getGateway(carrier);

        if (g == null) {
            printErrLn(IResource.getString("GATEWAY_NOT_FOUND",
                                         carrier));
            return null;
        }

        return g.createNotification(this, requestId, subject, content, address,
                                    resendSecond * 1000, mtlSecond * 1000, _lastPollBeginMillis);
    }


    /**
     * Throws if called before gatherRequests has read the cursor's column count; one to three
     * columns mean caching mode, so a count of 3 is caching and 4 is not.
     */
    private boolean isCachingNotifier() throws Exception
    {
        if (_requestCursorColumnCount == -1)
            throw new Exception(getFriendlyLabel() + "Call isCachingNotifier prematurely");
        return _requestCursorColumnCount >= 1 && _requestCursorColumnCount <= 3;
    }
    
    /**
     * Runs the request cursor and, on the first run per connection, maps its columns by count. In
     * caching mode it rebuilds the note set; otherwise it flags tracked requests that appear again
     * and adds new ones to the map. It ends by closing the result set and committing.
     */
    private void gatherRequests() throws Exception
    {
        ResultSet rs = null;
        Map cachedNotes = null;

        try {
            // Any exception from the query re-prepares the cursor before rethrowing, leaving the
            // tracked map untouched for this poll.
            rs = _requestCursorStmt.executeQuery();
        } catch (Exception e) {
            _requestCursorStmt.close();
            _requestCursorStmt = null;
            _requestCursorStmt =
                    Fortify.checkedPrepareStatement(_scheduler.getDbConn(), _requestCursor);
            throw e;
        }
        
        if (rs == null)
            return;

        // Shapes by column count: 1 is the note key, 2 adds a subject, 3 adds content, 4 is
        // gateway, subject, content and address, 5 puts a request id before those four, 6 appends
        // resend and time to live to the four, and 7 does both. Any other count throws.
        if (_requestCursorColumnCount == -1) {
            ResultSetMetaData rm = rs.getMetaData();
            _requestCursorColumnCount = rm.getColumnCount();

            // set the column index mapping
            switch (_requestCursorColumnCount) {
                case 1:
                    _requestCursorCidxNoteKey = 1;
                    
                    _requestCursorCidxId = -1;
    
                    _requestCursorCidxGateway = -1;
                    _requestCursorCidxSubject = -1;
                    _requestCursorCidxContent = -1;
                    _requestCursorCidxAddress = -1;
                    
                    _requestCursorCidxResendMinute = -1;
                    _requestCursorCidxMinuteToLive = -1;
                    break;
                case 2:
                    _requestCursorCidxNoteKey = 1;
                    
                    _requestCursorCidxId = -1;
    
                    _requestCursorCidxGateway = -1;
                    _requestCursorCidxSubject = 2;
                    _requestCursorCidxContent = -1;
                    _requestCursorCidxAddress = -1;
                    
                    _requestCursorCidxResendMinute = -1;
                    _requestCursorCidxMinuteToLive = -1;
                    break;
                case 3:
                    _requestCursorCidxNoteKey = 1;
                    
                    _requestCursorCidxId = -1;
    
                    _requestCursorCidxGateway = -1;
                    _requestCursorCidxSubject = 2;
                    _requestCursorCidxContent = 3;
                    _requestCursorCidxAddress = -1;
                    
                    _requestCursorCidxResendMinute = -1;
                    _requestCursorCidxMinuteToLive = -1;
                    break;
                case 4:
                    _requestCursorCidxNoteKey = -1;
                    
                    _requestCursorCidxId = -1;

                    _requestCursorCidxGateway = 1;
                    _requestCursorCidxSubject = 2;
                    _requestCursorCidxContent = 3;
                    _requestCursorCidxAddress = 4;
                    
                    _requestCursorCidxResendMinute = -1;
                    _requestCursorCidxMinuteToLive = -1;
                    break;
                case 5:
                    _requestCursorCidxNoteKey = -1;
                    
                    _requestCursorCidxId = 1;

                    _requestCursorCidxGateway = 2;
                    _requestCursorCidxSubject = 3;
                    _requestCursorCidxContent = 4;
                    _requestCursorCidxAddress = 5;
                    
                    _requestCursorCidxResendMinute = -1;
                    _requestCursorCidxMinuteToLive = -1;
                    break;                    
                case 6:
                    _requestCursorCidxNoteKey = -1;
                    
                    _requestCursorCidxId = -1;

                    _requestCursorCidxGateway = 1;
                    _requestCursorCidxSubject = 2;
                    _requestCursorCidxContent = 3;
                    _requestCursorCidxAddress = 4;
                    
                    _requestCursorCidxResendMinute = 5;
                    _requestCursorCidxMinuteToLive = 6;
                    break;
                case 7:
                    _requestCursorCidxNoteKey = -1;
                    
                    _requestCursorCidxId = 1;

                    _requestCursorCidxGateway = 2;
                    _requestCursorCidxSubject = 3;
                    _requestCursorCidxContent = 4;
                    _requestCursorCidxAddress = 5;

                    _requestCursorCidxResendMinute = 6;
                    _requestCursorCidxMinuteToLive = 7;
                    break;
                default:
                    throw new Exception(getFriendlyLabel() + IResource.getString("NOTIFIER_RC_INVALID_COLUMN_COUNT"));
            }
        }
        
        // Builds a new note map on each poll and buffers every row under the notifier name. It
        // then adds a reserved note holding the poll interval in seconds and commits the notes. A
        // repeated note key keeps its last row, and _notes switches to the new map only after all
        // rows are read.
        if (isCachingNotifier()) {
            cachedNotes = new HashMap();
            ListenerContextManager lctxm = getManager().getListenerContextManager();
            String vdevName = getName();
            switch (_requestCursorColumnCount) {
                case 1: {
                    while (rs.next()) {
                        String noteKey = rs.getString(_requestCursorCidxNoteKey);
                        printInfoLn(3, "BufferNote(" + noteKey + ")");
                        // One-column rows carry only the key, so each one gets the shared empty
                        // note.
                        cachedNotes.put(noteKey, LPNote.EMPTY);
                        lctxm.proxyBufferNote(vdevName, noteKey, LPNote.EMPTY);
                    }
                }
                break;
                case 2: {
                    while (rs.next()) {
                        String noteKey = rs.getString(_requestCursorCidxNoteKey);
                        String subject = rs.getString(_requestCursorCidxSubject);
                        printInfoLn(3, "BufferNote(" + noteKey + "," + subject + ")");
                        LPNote note = new LPNote(subject, null);
                        cachedNotes.put(noteKey, note);
                        lctxm.proxyBufferNote(vdevName, noteKey, note);
                    }
                }
                break;
                case 3: {
                    while (rs.next()) {
                        String noteKey = rs.getString(_requestCursorCidxNoteKey);
                        String subject = rs.getString(_requestCursorCidxSubject);
                        String content = rs.getString(_requestCursorCidxContent);
                        printInfoLn(3, "BufferNote(" + noteKey + "," + subject + "," + content + ")");
                        LPNote note = new LPNote(subject, content);
                        cachedNotes.put(noteKey, note);
                        lctxm.proxyBufferNote(vdevName, noteKey, note);
                    }
                }
                break;
                default:
                    throw new Exception(getFriendlyLabel() + IResource.getString("NOTIFIER_RC_INVALID_COLUMN_COUNT"));
            }
            // Added after the rows, so a row with this same key is replaced in the map.
            String noteKey = "_reserved_.poll_every";
            LPNote note = new LPNote(String.valueOf(_pollEvery), null);
            cachedNotes.put(noteKey, note);
            _notes = cachedNotes;
            lctxm.proxyBufferNote(vdevName, noteKey, note);
            lctxm.proxyCommitNotes(vdevName);
            printInfoLn(3, "CommitNotes");
        } else {
            // Id rows are keyed by their Integer id and read in full only when new. Id-less rows
            // must be read first because their key is the Notification text, so two rows with
            // identical text count as one request.
            while (rs.next()) {
                Notification notif = null;
                Integer requestId = null;
                Object notifKey = null;

                if (_requestCursorCidxId > 0) {
                    requestId = new Integer( rs.getInt(_requestCursorCidxId) );
                    printInfoLn(10,
                                 IResource.getString("READING_REQUEST", String.valueOf(requestId)));
                    notifKey = requestId;
                } else {
                    printInfoLn(10, IResource.getString("NOTIFIER_READING_IDLESS_REQUEST"));

                    // Id-less rows are read with request id 0.
                    notif = readNotification(0, rs);
                    if (notif == null)
                        continue;
                    
                    // an id-less request is keyed by its text
                    notifKey = notif.toString();
                }
                
                // A request that is already tracked is only flagged as present in this poll; its
                // stored data is not refreshed from the row.
                if (_notificationIdMap.containsKey(notifKey)) {
                    printInfoLn(10, IResource.getString("READ_SEEN_REQUEST"));
                    
                    Notification oldNotif = (Notification)_notificationIdMap.get(notifKey);
                    oldNotif._inQueryResult = true;
                } else {
                    if (notif == null) {
                        // New id rows are read only here, so rows already tracked skip the gateway
                        // lookup.
                        notif = readNotification(requestId.intValue(), rs);
                        if (notif == null)
                            continue;
                    } else {
                        // Delivery and action tracking are turned off for id-less requests.
                        notif._isTrackingDelivery = false;
                        notif._isTrackingAction = false;
                    }
                            
                    printInfoLn(10, IResource.getString("READ_NEW_REQUEST") + notif.toString());
                    
                    _notificationIdMap.put(notifKey, notif);
                }
            }
        }

        rs.close();
        _scheduler.sqlCommit();
    }


    /**
     * Walks every tracked request once per poll, after gatherRequests has flagged those the cursor
     * still returns. It recomputes _minResendMillis from scratch as the nearest future send or
     * confirmation timeout, and removes requests that end up deleted. Caching notifiers return
     * right after the reset; if the mode check throws, the error is printed and the map is
     * processed anyway.
     */
    private void processRequests()
    {
        Iterator iter;
        Notification notif;

        _minResendMillis = Long.MAX_VALUE;
        
        // send if necessary
        try
        {
            if (isCachingNotifier())
                return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        iter = _notificationIdMap.values().iterator();
        while (iter.hasNext()) 
        {
            notif = (Notification)iter.next();
            
            printInfoLn(10, IResource.getString("PROCESSING_REQUEST", String.valueOf(notif._id)));

            // Clearing the flag means the next gather must report the request again, or the next
            // pass deletes it.
            if (notif._inQueryResult) {
                notif._inQueryResult = false;
                notif.handleAckIfAny();

                boolean isAlive = notif.isAlive(_lastPollBeginMillis);

                if (notif._state != Notification.STATE_DELETED) {
                    if (isAlive) {
                        long sendDeltaMillis = notif.timeToSendFromNow(_lastPollBeginMillis);
                        // Anything due within 500 ms is sent now rather than at a later poll; a
                        // delta of 400 sends, while a delta of 600 caps _minResendMillis at 600.
                        if (sendDeltaMillis < 500) {
                            printInfoLn(10, IResource.getString("TIME_TO_SEND"));
                         
                            // Sent only if the scheduler accepts the pending notification.
                            if (_scheduler.pendNotification(notif))
                                notif.send();
                        } else {
                            printInfoLn(10, IResource.getString("NOT_YET_TIME_TO_SEND"));
                            _minResendMillis = Math.min(_minResendMillis, sendDeltaMillis);
                        }
                    }

                    if (notif.requireConfirmation() && notif.isWaitingForAck()) {
                        if (notif.ackTimeoutFromNow(_lastPollBeginMillis) < 500) {
                            // confirmation has timed out
                            printInfoLn(3, IResource.getString("NOTIFIER_CONFIRM_TIMEOUT"));
                            
                            // callErrHandler also returns 0 when there is no handler or the call
                            // fails, so those cases fall back to another delivery as well.
                            int gatewayRt = callErrHandler(notif, Notification.ERR_CONFIRM_TIMEOUT);
                            if (gatewayRt == 0)
                                gatewayRt = INTERNAL_FALLBACK_DELIVERY;
                            
                            internalAction(gatewayRt, notif);
                        } else {
                            printInfoLn(10, IResource.getString("NOTIFIER_WAITING_FOR_ACK"));
                        }
                    } else {
                        // An expired request that is not waiting for a confirmation is deleted;
                        // one still waiting stays until its confirmation times out.
                        if ( ! isAlive) {
                            if ( ! notif._lastSendFailed)
                                printInfoLn(10, IResource.getString("NOTIFIER_DELETE_EXPIRED_REQUEST"));
                            deleteRequestFromDb(notif);
                        }
                    }
                }
            } else {
                // no longer returned by the request cursor
                printInfoLn(10, IResource.getString("NOTIFIER_REQUEST_EXTINGUISHED"));
                deleteRequestFromDb(notif);
            }
            
            // Removing through the iterator avoids a ConcurrentModificationException from the
            // values view.
            if (notif._state == Notification.STATE_DELETED)
            {
                iter.remove();
            } else {
                // Pending confirmation timeouts also shorten the next poll, but only those still
                // in the future.
                if (notif.isWaitingForAck()) {
                    long deltaAt = notif.ackTimeoutFromNow(_lastPollBeginMillis);
                    if (deltaAt > 0) {
                        _minResendMillis = Math.min(_minResendMillis, deltaAt);
                    }
                }
            }
            
        }
    }
        
    /**
     * Marks the request deleted, then runs request_delete with its id and commits; a second call
     * for the same request does nothing. Without a request_delete statement the request is still
     * marked deleted, so processRequests drops it from the map and the database is left unchanged.
     */
    public void deleteRequestFromDb(Notification notif)
    {
        if (notif._state == Notification.STATE_DELETED)
            return;

        // The previous state is saved so that a failed delete can restore it.
        int state = notif._state;
        notif._state = Notification.STATE_DELETED;
        
        if (_requestDeleteStmt != null) {

            printInfoLn(3, IResource.getString("NOTIFIER_REMOVE_REQUEST",
                                                             String.valueOf(notif._id)));
            try {
                _requestDeleteStmt.setInt(REMOVE_PIDX_REQUEST_ID, notif._id);
                _requestDeleteStmt.executeUpdate();
                _scheduler.sqlCommit();
            } catch (SQLException e) {
                e.printStackTrace();
                // the row stays: keep the request, so that a later poll deletes it
                notif._state = state;
                try {
                    _requestDeleteStmt.close();
                    _requestDeleteStmt= null;
                    _requestDeleteStmt =
                            Fortify.checkedPrepareStatement(_scheduler.getDbConn(), _requestDelete);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            printInfoLn(10, IResource.getString("NOT_REMOVE_REQUEST"));
        }
    }


    /**
     * java.sql.Time prints the due time as hh:mm:ss in the local time zone; the label exists only
     * when the window was built.
     */
    private void updateNextPollLabel()
    {
        Time dueTime = new Time(_dueMillis);

        if (_nextPollLabel != null)
            _nextPollLabel.setText(IResource.getString("NOTIFIER_GUI_NEXT_POLL") +
                                   ": " +
                                   dueTime.toString());

        printInfoLn(10, IResource.getString("NEXT_POLL", dueTime.toString()));
    }

    
    /**
     * Shifts the pending due time by the change in interval instead of restarting the wait. Going
     * from 30 to 45 seconds moves it 15000 ms later; going from 30 to 10 moves it 20000 ms
     * earlier, which can make the poll due at once.
     */
    private synchronized void setIntervalAndUpdateDueTime(int pollEvery)
    {
        _dueMillis += (pollEvery - _pollEvery) * 1000;
        _pollEvery = pollEvery;
        updateNextPollLabel();
    }

    public synchronized void pollNow()
    {
        // Zero is below any current time, so the next work call polls regardless of the interval.
        _dueMillis = 0;
    }

    /**
     * Disposes the window if one is shown, then sets the flag that makes every later work call
     * return at once; the statements stay open until disconnectDB.
     */
    public void shutdown()
    {
        if (_guiShown)
            _guiFrame.dispose();
        _shutdown = true;
    }

    private void shutdownWithoutGui()
    {
        _guiShown = false;
        shutdown();
    }


    /**
     * Counts ? markers outside quoted text; a quote opens a string only outside one, and only the
     * same quote character closes it. For example, {? = call h(?, 'a?b', "x'y")} counts 2: the
     * marker inside 'a?b' is skipped, and the single quote inside double quotes changes nothing.
     * An empty string gives 0.
     */
    public static int countParameters(String s)
    {
        char instr = 0; // not in string
        int counter = 0;
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\'':
                case '"':
                    if (instr == 0)
                        instr = ch;
                    else if (instr == ch)
                        instr = 0;
                    break;
                case '?':
                    if (instr == 0)
                        ++counter;
                    break;
            }
        }
        return counter;
    }

    /**
     * Binds as many inputs as the handler text has markers, in fixed order from parameter 2:
     * duration, request id, ack code, device, respondent, action return, action, gateway name,
     * address, subject and content. A count of 5 binds duration, id, code and device. Returns the
     * handler's integer out value, or 0 with no handler or on an SQL failure, after which the call
     * is re-prepared on the scheduler's connection.
     */
    public int callAckHandler(Notification notif, Ack ack, int duration)
    {
        int gatewayRt = 0;

        if (_ackHandlerStmt == null)
            return 0;
        
        try {
            if (_ackHandlerParamCount >= 2)
            {
                _ackHandlerStmt.setInt(2, duration);
                if (_ackHandlerParamCount >= 3)
                {
                    _ackHandlerStmt.setInt(3, notif._id);
                    if (_ackHandlerParamCount >= 4)
                    {
                        _ackHandlerStmt.setInt(4, ack._code);
                        if (_ackHandlerParamCount >= 5)
                        {
                            _ackHandlerStmt.setString(5, ack._device);
                            if (_ackHandlerParamCount >= 6)
                            {
                                _ackHandlerStmt.setString(6, ack._respondent);
                                if (_ackHandlerParamCount >= 7)
                                {
                                    _ackHandlerStmt.setString(7, ack._actionReturn);
                                    if (_ackHandlerParamCount >= 8)
                                    {
                                        _ackHandlerStmt.setString(8, ack._action);
                                        if (_ackHandlerParamCount >= 9)
                                        {
                                            _ackHandlerStmt.setString(9, notif._gateway.getName());
                                            if (_ackHandlerParamCount >= 10)
                                            {
                                                Fortify.checkedSetString(_ackHandlerStmt, 10, notif._address);
                                                if (_ackHandlerParamCount >= 11)
                                                {
                                                    Fortify.checkedSetString(_ackHandlerStmt, 11, notif._subject);
                                                    if (_ackHandlerParamCount >= 12)
                                                    {
                                                        Fortify.checkedSetString(_ackHandlerStmt, 12, notif._content);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        
            _ackHandlerStmt.executeUpdate();
            gatewayRt = _ackHandlerStmt.getInt(1);
            _scheduler.sqlCommit();
        } catch (SQLException e) {
            e.printStackTrace();
            
            try {
                _ackHandlerStmt.close();
                _ackHandlerStmt= null;
                _ackHandlerStmt =
                        Fortify.checkedPrepareCall(_scheduler.getDbConn(), _ackHandler);
                _ackHandlerStmt.registerOutParameter(1, java.sql.Types.INTEGER);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        
        return gatewayRt;
    }


    /**
     * Follows the same pattern as callAckHandler with a shorter list from parameter 2: error code,
     * request id, gateway name, address, subject and content. A count of 3 binds the code and the
     * request id.
     */
    public int callErrHandler(Notification notif, int answer)
    {
        int gatewayRt = 0;
        
        if (_errHandlerStmt == null)
            return 0;

        try {
            if (_errHandlerParamCount >= 2)
            {
                _errHandlerStmt.setInt(2, answer);
                if (_errHandlerParamCount >= 3)
                {
                    _errHandlerStmt.setInt(3, notif._id);
                    if (_errHandlerParamCount >= 4)
                    {
                        _errHandlerStmt.setString(4, notif._gateway.getName());
                        if (_errHandlerParamCount >= 5)
                        {
                            Fortify.checkedSetString(_errHandlerStmt, 5, notif._address);
                            if (_errHandlerParamCount >= 6)
                            {
                                Fortify.checkedSetString(_errHandlerStmt, 6, notif._subject);
                                if (_errHandlerParamCount >= 7)
                                {
                                    Fortify.checkedSetString(_errHandlerStmt, 7, notif._content);
                                }
                            }
                        }
                    }
                }
            }
        
            _errHandlerStmt.executeUpdate();
            gatewayRt = _errHandlerStmt.getInt(1);
            _scheduler.sqlCommit();
        } catch (SQLException e) {
            e.printStackTrace();
            
            try {
                _errHandlerStmt.close();
                _errHandlerStmt= null;
                _errHandlerStmt =
                        Fortify.checkedPrepareCall(_scheduler.getDbConn(), _errHandler);
                _errHandlerStmt.registerOutParameter(1, java.sql.Types.INTEGER);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        
        return gatewayRt;
    }

    // handler return values: 0 = default, 1 = nothing, 2 = delete request, 3 = fallback delivery
    public void internalAction(int action, Notification notif)
    {
        // Codes 0 and 1, and any unknown value, leave the request as it is.
        switch (action)
        {
            case INTERNAL_DELETE_REQUEST:
                deleteRequestFromDb(notif);
                break;
            case INTERNAL_FALLBACK_DELIVERY:
                notif.fallBackSend();
                break;
            case INTERNAL_DEFAULT:
            case INTERNAL_NONE:
            default:
                break;
        }
    }


    /**
     * Finds only id-keyed requests; id-less requests are keyed by their text.
     */
    public Notification getNotification(int requestId)
    {
        return (Notification) _notificationIdMap.get(new Integer(requestId));
    }

    /**
     * The key text is parsed as an integer, so a non-numeric key throws NumberFormatException, and
     * only id-keyed requests can be found.
     */
    public Notification getNotification(String uniqueKey)
    {
        return (Notification) _notificationIdMap.get(new Integer(uniqueKey));
    }

    public void setScheduler(Scheduler scheduler)
    {
        _scheduler = scheduler;
    }

    public Scheduler getScheduler()
    {
        return _scheduler;
    }

    /**
     * Returns null before the first caching gather or for an unknown key; each caching poll
     * replaces the map as a whole.
     */
    public LPNote getNote(String noteKey)
    {
        if (_notes == null)
            return null;
        return _notes.get(noteKey);
    }

  private       String _connectString;
  private       boolean _isSharedConn;
  private       int _isolation;
  private       int _pollEvery;
  private       String _gui;

  private       String _beginConnection;
  private       String _beginPoll;
  private       String _shutdownQuery;
  private       String _requestCursor;
  private       String _requestDelete;
  private       String _ackHandler;
  private       String _errHandler;
  private       String _endPoll;
  private       String _endConnection;
    
  /**
   * Marker counts from countParameters, including the out marker at parameter 1.
   */
  private       int _ackHandlerParamCount;
  private       int _errHandlerParamCount;

  /**
   * Prepared in connectDB on the connection passed there and closed in disconnectDB; null means
   * the step is not configured or a re-prepare failed.
   */
  private       PreparedStatement _beginPollStmt;
  private       PreparedStatement _shutdownQueryStmt;
  private       PreparedStatement _requestCursorStmt;
  private       PreparedStatement _requestDeleteStmt;
  private       CallableStatement _ackHandlerStmt;
  private       CallableStatement _errHandlerStmt;
  private       PreparedStatement _endPollStmt;
  

  private       boolean _shutdown;
  private       JFrame _guiFrame;
  private       JLabel _nextPollLabel;
  private       boolean _guiShown;

  /**
   * Poll start set by work; every time check in a poll measures from it.
   */
  private       long _lastPollBeginMillis;
  /**
   * Written by work and by the window listeners through pollNow and setIntervalAndUpdateDueTime,
   * and read by work without a lock.
   */
  private volatile long _dueMillis;
  /**
   * Nearest future send or confirmation timeout in ms from the last poll start, or Long.MAX_VALUE
   * when there is none.
   */
  private       long _minResendMillis;
  /**
   * Tracked requests, keyed by Integer request id or, for id-less cursors, by Notification text.
   */
  private       Map _notificationIdMap;
  private boolean _finiing = false;
  private Scheduler _scheduler;
  /**
   * Notes from the last caching poll, read by getNote.
   */
  private Map<String, LPNote> _notes = null;
  private boolean _virtualDeviceCreated = false;
}
