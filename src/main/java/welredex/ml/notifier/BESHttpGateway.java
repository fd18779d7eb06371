/*
 * Sends each notification as an HTTP POST to a push endpoint on the server named by the bes and
 * port properties. init checks the property names, requires bes and port, defaults client_port,
 * and builds a base URL ending in DESTINATION=. send then appends the notification's address, the
 * client port and a request URI, and writes a sectioned text body holding the notifier id, the
 * MSISDN and the content. The outcome goes back through the notification's afterSend. send needs
 * init to have run first, since it reads the base URL and client port that init sets.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class BESHttpGateway extends Gateway
{
    /**
     * These are the gateway's own property keys; any other name must pass
     * verifyCommonPropertyName. bes and port are required, while client_port may be left out.
     */
    final private String PROP_NAME_BES_ADDRESS = "bes";
    final private String PROP_NAME_BES_PORT = "port";
    final private String PROP_NAME_CLIENT_PORT = "client_port";

    // default client port used when client_port is not configured
    private final String PUSH_PORT = "4400";

    /**
     * Set once by init and shared by every send. Each request copies it before appending, so
     * addresses from earlier sends never pile up in it.
     */
    private StringBuffer urlString;
    private URL _url;
    /**
     * When non-null, it is sent as the Basic Authorization header value on each request.
     */
    private String _authorization;
    private String client_port;
    public static final String MEDIUM = "_generic_";

    public BESHttpGateway()
    {
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Section: child - parent relationship
    //

    public boolean isCompoundGateway()
    {
        return false;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Section: configuration properties
    //

    /**
     * Defaults to 1 minute.
     */
    public String getDefaultAckTimeout()
    {
        return "1m";
    }

    public String getMedium()
    {
        return MEDIUM;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Section: lifetime
    //

    public String getPrintLabel()
    {
        return "BESHTTP";
    }

    /**
     * Throws on the first name that is neither one of the three keys above nor a common gateway
     * key, naming it in the message. It returns the same Properties object so init reads values
     * from what it checked.
     */
    private Properties verifyAllPropertyNames() throws Exception
    {
        Properties props = getProperties();
        Enumeration allPropNames = props.propertyNames();

        while (allPropNames.hasMoreElements())
        {
            String name = (String)allPropNames.nextElement();

            if (!name.equals(PROP_NAME_BES_ADDRESS) && !name.equals(PROP_NAME_BES_PORT) && !name.equals(PROP_NAME_CLIENT_PORT) && !verifyCommonPropertyName(name))
            {
                throw new Exception( IResource.getString("BESHTTP_INVALID_TAG", name) );
            }
        }

        return props;
    }

    public void init() throws Exception
    {
        // Names are checked before any value is read, so a misspelled key fails init even when bes
        // and port are set.
        Properties props = verifyAllPropertyNames();

        String besAddress = props.getProperty(PROP_NAME_BES_ADDRESS);
        if (besAddress == null)
        {
            throw new Exception( IResource.getString("BESHTTP_MISSING_BES") );
        }
        printInfoLn(1, PROP_NAME_BES_ADDRESS + ": " + besAddress);

        String besPort = props.getProperty(PROP_NAME_BES_PORT);
        if (besPort == null)
        {
            throw new Exception( IResource.getString("BESHTTP_MISSING_BES_PORT") );
        }
        printInfoLn(1, PROP_NAME_BES_PORT + ": " + besPort);

        client_port = props.getProperty(PROP_NAME_CLIENT_PORT);
        if (client_port == null)
		{
			client_port = PUSH_PORT;
		}
        printInfoLn(1, PROP_NAME_CLIENT_PORT + ": " + client_port);

        urlString = new StringBuffer("http://");
        urlString.append(besAddress).append(":").append(besPort).append("/push?DESTINATION=");

        // Common properties load only after the bes and port checks pass.
        loadCommonProperties(props);
    }

    public void fini()
    {
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Section: business
    //

    public void send(Notification singleNotification)
    {
        boolean success = false;

        // Resend interval and time to live are held in milliseconds and divided by 1000 for
        // formatting, so 90000 becomes 90 seconds.
        printInfoLn(2, getPrintLabel(),
                IResource.getString("BESHTTP_SEND",
                    "Request id: " + singleNotification._id +
                    " Notifier id: " + singleNotification._notifier.getId() +
                    " Subject: " + singleNotification._subject +
                    " Content: " + singleNotification._content +
                    " Address: " + singleNotification._address +
                    " Resend interval: " + Manager.secondToTimeString(singleNotification._resendInterval / 1000) +
                    " Time to live: " + Manager.secondToTimeString(singleNotification._timeToLive / 1000) ) );

        OutputStream os = null;
        OutputStreamWriter writer = null;
        HttpURLConnection connection = null;

        try
        {
            // build the request URL per notification on a copy of the base URL
            StringBuffer requestUrl = new StringBuffer(urlString.toString());
            // With bes=host, port=8080, no client_port and address 5551234, the request URL ends
            // in push?DESTINATION=5551234&PORT=4400&REQUESTURI=/.
            requestUrl.append(singleNotification._address).append("&PORT=").append(client_port).append("&REQUESTURI=/");

            _url = new URL( requestUrl.toString() );
            connection = (HttpURLConnection)_url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            if (_authorization != null)
            {
                connection.setRequestProperty("Authorization", "Basic " + _authorization);
            }
            os = connection.getOutputStream();
            writer = new OutputStreamWriter(os);

            // The body is line-based: a version line, the notifier id as Subject, then [MSISDN],
            // [MESSAGE] and [END] sections, with the number written after a plus sign.
            writer.write("Version=2.0");
            writer.write("\nSubject=" + singleNotification._notifier.getId());
            writer.write("\n[MSISDN]");
            writer.write("\nList=+" + singleNotification.getMSISDN());
            writer.write("\n[MESSAGE]");
            writer.write("\nText=" + singleNotification._content);
            writer.write("\n[END]");
            writer.flush();
            // Only status 200 counts as success. Any other code logs the server's response message
            // and leaves success false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                success = true;
                // The response body is read and logged only above verbosity 2.
                if (getManager().getVerbosity() > 2)
                {
                    InputStream is = null;
                    try
                    {
                        is = connection.getInputStream();
                        // getContentLength returns -1 when the length is unknown, and a negative
                        // StringBuffer capacity would throw, so it is clamped to 0.
                        StringBuffer responseString = new StringBuffer(Math.max(connection.getContentLength(), 0));
                        int ch;
                        while ((ch = is.read()) != -1)
                        {
                            // Each byte read becomes one char, so the logged text is treated as
                            // single-byte characters.
                            responseString.append((char)ch);
                        }
                        printInfoLn(2, getPrintLabel(), IResource.getString("BESHTTP_SEND_SUCCEEDED", responseString.toString()));
                    }
                    finally
                    {
                        if (is != null)
                        {
                            try
                            {
                                is.close();
                            }
                            catch (IOException e)
                            {
                            }
                            is = null;
                        }
                    }
                }
            }
            else
            {
                printErrLn(IResource.getString("BESHTTP_SEND_FAILED", connection.getResponseMessage()));
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a malformed URL or a refused connection, is printed and
            // counted as a failed send instead of being thrown.
            e.printStackTrace();
            success = false;
        }
        finally
        {
            // Close failures are swallowed so they cannot change the result already held in
            // success.
            if( writer != null )
            {
                try
                {
                    writer.close();
                }
                catch(IOException e)
                {
                }
                writer = null;
            }
            if( os != null )
            {
                try
                {
                    os.close();
                }
                catch(IOException e)
                {
                }
                os = null;
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // Runs once per send, after the streams and connection are released, on both the success
        // and the caught-exception paths.
        singleNotification.afterSend(success, this);
    }

}
