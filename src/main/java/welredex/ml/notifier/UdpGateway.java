/*
 * Delivers notifications as UDP datagrams through a single socket that init opens and fini closes.
 * init checks the property names, reads the sender, sender_port and listener_port settings, opens
 * the socket, and fails if no socket was opened. The public send builds a "[subject]content"
 * message plus attributes in a shared buffer. The private send parses the target address, uses the
 * listener port when none is given, transmits the packet, and the result is reported back to the
 * notification.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

/**
 * UdpGateway sends notifications to clients via UDP.
 *
 * <pre>
 * Properties:
 *    sender
 *    sender_port
 *    listener_port
 *    ack_timeout (in the form like "10s", "5m")
 * </pre>
 */
public final
class UdpGateway extends Gateway {
   //------
   // Init
   //------

   public static final String  LISTENER_PORT_DEFAULT  = String.valueOf(5001);

   public static final String  MEDIUM     = "_UDP_";

   public UdpGateway() { }

   // Return true if other gateways have been specified to constitute this
   // gateway.
   public boolean isCompoundGateway() { return false; }


   public static final String  ACK_TIMEOUT_DEFAULT    = "1m";
   public String getDefaultAckTimeout() { return ACK_TIMEOUT_DEFAULT; }

   // Ensure we're only processing values in the standard categories.
   public void verifyAllPropertyNames() throws Exception
   {
      for (Enumeration e = getProperties().propertyNames(); e.hasMoreElements();) {
         String prop = (String) e.nextElement();
         // Any name other than the three UDP tags, or one accepted by verifyCommonPropertyName,
         // rejects the whole configuration.
         if (       ! prop.equals(UdpGateway.SENDER_TAG)
                    && ! prop.equals(UdpGateway.SENDER_PORT_TAG)
                    && ! prop.equals(UdpGateway.LISTENER_PORT_TAG)
                    && ! verifyCommonPropertyName(prop) ) {
            throw new Exception(IResource.getString("UDP_INVALID_TAG", prop));
         }
      }
   }

   public void init() throws Exception {
      verifyAllPropertyNames();
      Properties props = getProperties();
      int port = 0;
      String sender = props.getProperty(SENDER_TAG);
      String p = props.getProperty(SENDER_PORT_TAG);

      // This is parsed before the socket opens, so a non-numeric value throws
      // NumberFormatException out of init.
      _listenerPort = Integer.parseInt
         (props.getProperty(LISTENER_PORT_TAG, LISTENER_PORT_DEFAULT));

      try {
         // With no sender_port, only an absent sender or "localhost" is accepted. The socket binds
         // to a free port, and the sender and port that get logged come from that socket.
         if (p == null) {
            if (sender != null && ! sender.equals(SENDER_DEFAULT))
               throw new Exception(IResource.getString("UDP_MISSING_SENDER_PORT"));
            _dgSocket = new DatagramSocket();
            sender = _dgSocket.getLocalAddress().getHostName();
            port = _dgSocket.getLocalPort();
         } else {
            port = Integer.parseInt(p);
            // Without a sender, the given port is bound on all local addresses.
            if (sender == null) {
               _dgSocket = new DatagramSocket(port);
               sender = _dgSocket.getLocalAddress().getHostName();
            } else {
               _dgSocket = new DatagramSocket(port, InetAddress.getByName(sender));
            }
         }
      } catch (java.io.IOException e) {
         // An I/O failure is only printed here. The null check at the end of init turns it into an
         // exception, after the settings are logged and the common properties are loaded.
         e.printStackTrace();
      }

      printInfoLn(1, SENDER_TAG + ": " + sender);
      printInfoLn(1, SENDER_PORT_TAG + ": " + port);
      printInfoLn(1, LISTENER_PORT_TAG + ": " + _listenerPort);

      loadCommonProperties(props);

      if (_dgSocket == null)
         throw new Exception(IResource.getString("UDP_SOCKET_OPEN_FAILED"));
   }

   public void fini() {
      // Requires a socket opened by init. The field is cleared, so further use needs init to run
      // again.
      _dgSocket.close();
      _dgSocket = null;
   }

   public String getMedium() { return "UDP"; }


   //--------
   // Senders
   //--------

   // Send the look-up item to the given address.  Return true if the send
   // succeeded.
   private final synchronized boolean send(Notifier notifier,
                                           String addr, DatagramPacket dgram)
   {
      String host;
      int port;
      // For example, "host:6000" sends to port 6000, while "host" alone uses the listener port,
      // 5001 by default. A non-numeric port after the colon fails the send.
      int i = addr.indexOf(':');
      if (i == -1) {
         host = addr;
         port = _listenerPort;
      } else {
         host = addr.substring(0, i);
         try {
            port = Integer.parseInt(addr.substring(i + 1));
         } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return false;
         }
      }

      // Only the first _msgLen characters are logged, which is the subject and content without the
      // attributes.
      printInfoLn(2, notifier.getPrintLabel(), 
                  IResource.getString("UDP_SEND", host, String.valueOf(port),
                                     _msg.substring(0, _msgLen)));

      // The all-zero address is refused before any name lookup.
      if (host.equals("0.0.0.0")) {
         printErrLn(IResource.getString("UDP_UNUSABLE_ADDRESS"));
         return false;
      }

      try {
         dgram.setAddress(InetAddress.getByName(host));
         dgram.setPort(port);
         _dgSocket.send(dgram);
         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   // Send a notification using this gateway and report the outcome to it.
   public final synchronized void send(Notification notif) {
      _msg.setLength(0);
      _msg.append("[").append(notif._subject).append("]").append(notif._content);
      // Marks where the attributes begin, so the send log can leave them out.
      _msgLen = _msg.length();
      try {
         _msg.append(notif.getAttributes());
      } catch (Exception ex) {
         ex.printStackTrace();
         // A failure to read the attributes is reported as an unsuccessful send, and nothing
         // reaches the socket.
         notif.afterSend(false, this);
         return;
      }
      // getBytes() uses the platform default charset.
      byte[] buf = _msg.toString().getBytes();
      notif.afterSend
         (send(notif._notifier, notif.getUDPAddress(),
               new DatagramPacket(buf, buf.length)), this);
   }


   //---------
   // Instance
   //---------

   public static final String  SENDER_TAG          = "sender";
   public static final String  SENDER_DEFAULT      = "localhost";
   public static final String  SENDER_PORT_TAG     = "sender_port";
   public static final String  LISTENER_PORT_TAG   = "listener_port";

   private StringBuffer  _msg                  = new StringBuffer(100);
   private int           _msgLen;
   private int           _listenerPort;
   private DatagramSocket _dgSocket;
}
