// Stand-in for the sync server (the host) that loads the notifier as its start
// class. Settings are system properties: ml.connect (connect string of the
// consolidated database), ml.port (the stream port it listens on, on loopback,
// default 2439) and, on a secondary server of a farm only, ml.primary (the
// primary's address, e.g. tcpip(host=localhost;port=2439)).
//
// Stream frames (DataOutputStream, big-endian). Client to host: int id, int
// handle, int length, bytes. Host to client: int id, int handle, boolean last,
// int length, bytes.
package welredex.ml.script;

import welredex.ml.jdbcodbc.jdbc4.IDriver;
import welredex.ml.notifier.Manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class MLServerContext implements ServerContext
{
    public static final int STREAM_PORT_DEFAULT = 2439;

    public static final int FRAME_HELLO = 1;
    public static final int FRAME_FLUSH = 2;
    public static final int FRAME_GOODBYE = 3;
    public static final int FRAME_SERVER_AUTH = 4;
    public static final int FRAME_SET_TIMEOUT = 5;
    public static final int FRAME_SIS_REPLY = 18;
    public static final int FRAME_SIS_IN_ORDER = 31;
    public static final int FRAME_SIS_ANY_ORDER = 30003;

    public Connection makeConnection() throws SQLException
    {
        return new IDriver().connect(IDriver.PREFIX + _connectString, new Properties());
    }

    public Iterator getPropertySetNames(String component)
    {
        List<String> names = new ArrayList<String>();
        for (String[] row : queryProperties(component, null)) {
            if (!names.contains(row[0])) {
                names.add(row[0]);
            }
        }
        return names.iterator();
    }

    public Properties getProperties(String component, String propertySet)
    {
        Properties properties = new Properties();
        for (String[] row : queryProperties(component, propertySet)) {
            properties.setProperty(row[1], row[2]);
        }
        return properties;
    }

    // Rows of set name, property name and value from ml_property.
    private List<String[]> queryProperties(String component, String propertySet)
    {
        List<String[]> rows = new ArrayList<String[]>();
        try (Connection c = makeConnection();
             PreparedStatement s = c.prepareStatement("select property_set_name, property_name, "
                + "property_value from ml_property where component_name = ? "
                + "and (cast(? as varchar) is null or property_set_name = ?) and property_value is not null")) {
            s.setString(1, component);
            s.setString(2, propertySet);
            s.setString(3, propertySet);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    public void addShutdownListener(ShutdownListener listener)
    {
        _shutdownListeners.add(listener);
    }

    public void addServerStartedListener(ServerStartedListener listener)
    {
        _serverStartedListeners.add(listener);
    }

    public void addPrimaryServerListener(PrimaryServerListener listener, String component)
    {
        _primaryServerListeners.add(listener);
    }

    public void setSISListenerFactory(UserListenerFactory factory)
    {
        _sisFactory = factory;
    }

    public void setPollNAListenerFactory(UserListenerFactory factory)
    {
        _pollNAFactory = factory;
    }

    public String getServerName()
    {
        return "tcpip(host=localhost;port=" + _port + ")";
    }

    // Fills in the primary's address and whether this server is the primary,
    // and returns the key that the primary's farm is joined with.
    public byte[] findPrimaryServerInfo(String[] info, boolean[] isPrimary, int[] pollInterval)
    {
        isPrimary[0] = _primary == null;
        info[0] = isPrimary[0] ? getServerName() : _primary;
        return info[0].getBytes(StandardCharsets.UTF_8);
    }

    // Writes a SIS reply frame to the connection of the native handle.
    public boolean replyNotify(long nativeHandle, int commandHandle, boolean flush, boolean last,
                               byte[] bytes, int length)
    {
        DataOutputStream out = _connections.get(nativeHandle);
        if (out == null) {
            return false;
        }
        try {
            writeFrame(out, FRAME_SIS_REPLY, commandHandle, last, bytes, length, flush);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeFrame(DataOutputStream out, int id, int handle, boolean last,
                                   byte[] bytes, int length, boolean flush) throws IOException
    {
        synchronized (out) {
            out.writeInt(id);
            out.writeInt(handle);
            out.writeBoolean(last);
            out.writeInt(length);
            out.write(bytes, 0, length);
            if (flush) {
                out.flush();
            }
        }
    }

    private void listen() throws IOException
    {
        _serverSocket = new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread(() -> {
            try {
                for (;;) {
                    Socket socket = _serverSocket.accept();
                    new Thread(() -> serve(socket), "stream " + socket.getPort()).start();
                }
            } catch (IOException e) {
                // the endpoint is closed
            }
        }, "stream endpoint");
        accepter.setDaemon(true);
        accepter.start();
    }

    // One connection: the first SIS command allocates its listener, with the
    // user named by the connection's HELLO.
    private void serve(Socket socket)
    {
        long nativeHandle = _nextHandle.getAndIncrement();
        UserListener listener = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            _connections.put(nativeHandle, out);
            _sockets.put(nativeHandle, socket);
            String user = null;
            for (;;) {
                int id = in.readInt();
                int handle = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                switch (id) {
                case FRAME_HELLO:
                    user = new String(body, StandardCharsets.UTF_8);
                    break;
                case FRAME_FLUSH:
                    writeFrame(out, FRAME_FLUSH, handle, true, body, 0, true);
                    break;
                case FRAME_GOODBYE:
                    return;
                case FRAME_SERVER_AUTH:
                case FRAME_SET_TIMEOUT:
                    break;
                case FRAME_SIS_IN_ORDER:
                case FRAME_SIS_ANY_ORDER:
                    if (listener == null) {
                        if (_sisFactory == null) {
                            return;
                        }
                        listener = _sisFactory.allocUserListener(nativeHandle, user);
                    }
                    if (id == FRAME_SIS_IN_ORDER) {
                        listener.handleInOrderCommand(handle, body);
                    } else {
                        listener.handleAnyOrderCommand(handle, body);
                    }
                    break;
                default:
                    throw new IOException("Unknown frame " + id);
                }
            }
        } catch (IOException e) {
            // the connection has ended
        } finally {
            _connections.remove(nativeHandle);
            _sockets.remove(nativeHandle);
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (listener != null) {
                listener.closeJavaSide();
            }
        }
    }

    private synchronized void shutdown()
    {
        if (_isShutDown) {
            return;
        }
        _isShutDown = true;
        for (ShutdownListener listener : _shutdownListeners) {
            listener.shutdownPerformed(this);
        }
        try {
            _serverSocket.close();
            for (Socket socket : _sockets.values()) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    // The host's part: settings, endpoint, the notifier's Manager, the
    // server-started and primary callbacks, and the shutdown callbacks when
    // standard input closes or the process is stopped.
    public static void main(String[] args) throws Exception
    {
        MLServerContext sc = new MLServerContext();
        sc.listen();
        new Manager(sc, args.length > 0 ? args[0] : null);
        for (ServerStartedListener listener : sc._serverStartedListeners) {
            listener.serverStarted(sc);
        }
        if (sc._primary == null) {
            for (PrimaryServerListener listener : sc._primaryServerListeners) {
                listener.serverIsPrimary(sc, sc.getServerName());
            }
        }
        Thread hook = new Thread(sc::shutdown);
        Runtime.getRuntime().addShutdownHook(hook);
        while (System.in.read() != -1) {
        }
        sc.shutdown();
        Runtime.getRuntime().removeShutdownHook(hook);
    }

    private final String _connectString = System.getProperty("ml.connect");
    private final int _port = Integer.getInteger("ml.port", STREAM_PORT_DEFAULT);
    private final String _primary = System.getProperty("ml.primary");
    private final List<ShutdownListener> _shutdownListeners = new CopyOnWriteArrayList<ShutdownListener>();
    private final List<ServerStartedListener> _serverStartedListeners = new CopyOnWriteArrayList<ServerStartedListener>();
    private final List<PrimaryServerListener> _primaryServerListeners = new CopyOnWriteArrayList<PrimaryServerListener>();
    private final Map<Long, DataOutputStream> _connections = new ConcurrentHashMap<Long, DataOutputStream>();
    private final Map<Long, Socket> _sockets = new ConcurrentHashMap<Long, Socket>();
    private final AtomicLong _nextHandle = new AtomicLong(1);
    private volatile UserListenerFactory _sisFactory;
    private UserListenerFactory _pollNAFactory;
    private ServerSocket _serverSocket;
    private boolean _isShutDown = false;
}
