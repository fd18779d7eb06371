/*
 * Sends notifications as text messages by posting a text-format request body over HTTP with basic
 * authentication. init checks the property names, requires account, login and password, and builds
 * the target URL and authorization value that send uses for each request. send opens a fresh
 * connection per notification, treats only a 200 response as success, and always reports the
 * outcome through afterSend. The medium it reports matches the _generic_ medium for which the
 * scheduler stores a device's raw address as its MSISDN, and that MSISDN is what send puts in the
 * request.
 */
package welredex.ml.notifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

//
// This class/gateway support sending text messages through Sybase's
// Mobileway service via HTTP protocol, using an account and login
// with that service.
//
public class Sybase365HttpGateway extends Gateway {
    private final String PROP_NAME_URL = "url";
    private final String PROP_NAME_ACCOUNT = "account";
    private final String PROP_NAME_LOGIN = "login";
    private final String PROP_NAME_PWORD = "password";
    private final String PROP_DEFAULT_URL = "https://messaging.mobileway.com";

    public boolean isCompoundGateway() {
        return false;
    }
    
    public String getDefaultAckTimeout() {
        return "1m";
    }

    public String getMedium() {
        return "_generic_";
    }
    public String getPrintLabel() {
        return "SYBASE365H";
    }

    /**
     * Uses the same name check as the other gateways but returns the properties, so init reads
     * them without a second call; an unknown name throws with the gateway label.
     */
    private Properties verifyAllPropertyNames() throws Exception {
        final Properties properties = getProperties();
        for (final Enumeration names = properties.propertyNames();
                names.hasMoreElements(); ) { 
            final String name = (String)names.nextElement();
            if (name.equals(PROP_NAME_URL) 
                || name.equals(PROP_NAME_ACCOUNT) 
                || name.equals(PROP_NAME_LOGIN)
                || name.equals(PROP_NAME_PWORD)) {
                continue;
            } else if (verifyCommonPropertyName(name)) {
                continue;
            }
            throw new Exception("Invalid property name '"+ name +"' for "+ getPrintLabel());
        }
        return properties;
    }
        
    public void init() throws Exception {
        final Properties properties = verifyAllPropertyNames();

        String url = properties.getProperty(PROP_NAME_URL, PROP_DEFAULT_URL);
        printInfoLn(1, "url: " + url);

        String account = properties.getProperty(PROP_NAME_ACCOUNT);
        if (account == null) {
            throw new Exception("The account is not specified.");
        }
        printInfoLn(1, "account: " + account);

        // The account appears twice in the path, so base B and account A give B/A/A.sms. The URL
        // is built before login and password are checked, so a missing account is reported first.
        url += "/" + account + "/" + account + ".sms";        
        _url = new URL(url);

        String login = properties.getProperty(PROP_NAME_LOGIN);
        if (login == null) {
            throw new Exception("The login is not specified.");
        }
        printInfoLn(1, "login: " + login);

        String pword = properties.getProperty(PROP_NAME_PWORD);
        if (pword == null) {
            throw new Exception("The password is not specified.");
        }
        printInfoLn(1, "password: ************");
        // Computed once here and reused for every request as the Basic authorization header value.
        _authorization =
            Base64.encodeString(
                (login + ":" + pword).getBytes());

        loadCommonProperties(properties);
    }

    public void fini() {
    }

    /**
     * Each call opens and closes its own HTTP connection, so nothing is shared between sends.
     */
    public void send(Notification n) {
        boolean result = false;
        // _resendInterval and _timeToLive are divided by 1000, so they are held in milliseconds
        // and printed as second-based time strings.
        printInfoLn(1, "Sending notification\n"
                    + "    Request id: " + n._id + "\n"
                    + "    Notifier id: " + n._notifier.getId() + "\n"
                    + "    Subject: " + n._subject + "\n"
                    + "    Content: " + n._content + "\n"
                    + "    Address: " + n._address + "\n"
                    + "    Resend interval: " 
                    + Manager.secondToTimeString(
                    (n._resendInterval / 1000L)) + "\n"
                    + "    Time to live: " 
                    + Manager.secondToTimeString(
                    (n._timeToLive / 1000L)));

        HttpURLConnection con = null;
        OutputStream out = null;
        OutputStreamWriter writer = null;
        InputStream in = null;

        try {
            con = (HttpURLConnection)_url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Authorization", "Basic " + _authorization);
            out = con.getOutputStream();
            writer = new OutputStreamWriter(out);
            
            // Request body in the service's text format.
            writer.write(
                "Version=2.0\n" 
                + "Subject=" + n._notifier.getId() + "\n"
                + "[MSISDN]\n"
                + "List=" + n.getMSISDN() + "\n"
                + "[MESSAGE]\n"
                + "Text=[" + n._subject + "]" + n._content 
                + n.getAttributes() + "\n"
                + "[END]"
            );
            // Flushing pushes the body onto the connection before getResponseCode, which completes
            // the request and waits for the reply.
            writer.flush();

            int code = con.getResponseCode();
            // Only status 200 counts as success. The reply body is read and logged only when
            // verbosity is above 2, so at lower levels it is never read.
            if (code == 200) {
                result = true;
                if (getManager().getVerbosity() > 2) {
                    StringBuffer strBuffer = new StringBuffer();
                    in = con.getInputStream();
                    int ch;
                    while ((ch = in.read()) != -1) {
                        strBuffer.append((char) ch);
                    }
                    printInfoLn(2, "Send is successfully requested:\n" 
                        + strBuffer);
                }
            } else {
                printErrLn("Send failed: " + con.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        finally {
            // Resources are closed in reverse order of opening, each in its own try so one failed
            // close does not skip the rest; disconnect comes last.
            if (in != null) {
                try {
                    in.close();
                }
                catch(IOException ioe) {
                }
                in = null;
            }
            if (writer != null) {
                try {
                    writer.close();
                }
                catch(IOException ioe) {
                }
                writer = null;
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch(IOException ioe) {
                }
                out = null;
            }
            if (con != null) {
                con.disconnect();
            }
        }
        n.afterSend(result, this);
    }
        
    private URL _url;
    private String _authorization;
}
