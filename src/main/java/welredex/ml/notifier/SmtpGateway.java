/*
 * Sends notifications as email through an SMTP session built from the gateway's properties. init
 * first rejects any property other than server, sender, user, password or the common gateway
 * properties, then reads them with defaults. send opens the session on first use and reuses it,
 * and fini drops it so the next send builds a new one. Every send reports its outcome to the
 * notification through afterSend.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.util.Enumeration;
import java.util.Properties;

public class SmtpGateway extends Gateway {
    public boolean isCompoundGateway() {
        return false;
    }

    public String getDefaultAckTimeout() {
        return ACK_TIMEOUT_DEFAULT;
    }

    /**
     * Any name that is neither one of the four SMTP tags nor accepted by verifyCommonPropertyName
     * aborts with an error naming it, so a misspelt tag makes init fail instead of being ignored.
     */
    public void verifyAllPropertyNames() throws Exception {
        final Properties properties = getProperties();
        for (final Enumeration names = properties.propertyNames();
                names.hasMoreElements(); ) { 
            final String name = (String)names.nextElement();
            if (name.equals(SERVER_TAG) || name.equals(SENDER_TAG) || name.equals(
                USER_TAG) || name.equals(PWORD_TAG)) {
                continue;
            } else if (verifyCommonPropertyName(name)) {
                continue;
            }
            throw new Exception(IResource.getString("SMTP_INVALID_TAG", name));
        }
    } 

    public void init() throws Exception {
        verifyAllPropertyNames();
        final Properties properties = getProperties();
        // Server and sender fall back to defaults, while user and password stay null when unset
        // and are passed to the session as they are.
        _server = properties.getProperty(SERVER_TAG, SERVER_DEFAULT);
        _sender = properties.getProperty(SENDER_TAG, SENDER_DEFAULT);
        _user = properties.getProperty(USER_TAG);
        _pwd = properties.getProperty(PWORD_TAG);        
        printInfoLn(1, "server: " + _server);
        printInfoLn(1, "sender: " + _sender);
        printInfoLn(1, "user: " + _user);
        printInfoLn(1, "password: ******");
        loadCommonProperties(properties);
    }
    
    public void fini() {
        _session = null;
    }

    public String getMedium() { 
        return "SMTP"; 
    }
    
    /**
     * Synchronized, so only one send at a time uses the lazily built session. The mail body is the
     * content followed by the notification attributes. Any exception, including one from
     * getEmailAddress, counts as a failed send, and afterSend runs exactly once either way.
     */
    public final synchronized void send(final Notification n) {
        final String address;
        boolean result;
        try {
            address = n.getEmailAddress();
            if (_session == null) {
                _session = new SMTPSession(
                    _server, _user, _pwd, _sender);
            }
            _session.send(n._subject, n._content + n.getAttributes(), address);
            printInfoLn(2, n._notifier.getPrintLabel(),
                    IResource.getString("SMTP_SEND", address, n._subject, n._content));
            result = true;
        } catch (final Exception e) {
            e.printStackTrace();
            result = false;
        }
        n.afterSend(result, this);
    }
    
    public static final String SERVER_TAG = "server";
    public static final String USER_TAG = "user";
    public static final String PWORD_TAG = "password";
    public static final String SENDER_TAG = "sender";
    public static final String SERVER_DEFAULT = "mail";
    public static final String SENDER_DEFAULT = "anonymous";
    public static final String ACK_TIMEOUT_DEFAULT = "10m";
    
    private String _server = null;
    private String _user = null;   //leave as null if no auth required.
    private String _pwd = null;
    private String _sender = null;
    
    protected SMTPSession _session = null;
}
