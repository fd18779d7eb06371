/*
 * Routes each notification through up to four other gateways, whose names come from this gateway's
 * properties and are looked up through the manager in init. init has to run before send: it checks
 * every property name, resolves each named gateway into a field, logs the names and then loads the
 * common properties. send tries the sync gateway first. If no sync gateway is configured, or the
 * notification's failure flag is set after the sync attempt, it asks the notifier's scheduler to
 * fill in tracked addresses. It then hands the notification to the first of the UDP, SMTP or HTTP
 * gateways that is configured and has a matching address, and reports a failed send when none is.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.util.Enumeration;
import java.util.Properties;

final
public class DeviceTracker extends Gateway {

    /**
     * Returns true; actual delivery is handed to the gateways held in the fields below.
     */
    @Override
    public boolean isCompoundGateway() { return true; }

    /**
     * Each field stays null unless its tag is present in the properties; init fills it, and send
     * skips any path whose field is null.
     */
    private SyncGateway _syncGateway;
    private UdpGateway  _udpGateway;
    private SmtpGateway _smtpGateway;
    private Sybase365HttpGateway _sybase365hGateway;

    public DeviceTracker() {
    }

    // properties
    public  static  final   String  SYNC_GATEWAY_TAG = "sync_gateway";
    public  static  final   String  UDP_GATEWAY_TAG = "udp_gateway";
    public  static  final   String  SMTP_GATEWAY_TAG = "smtp_gateway";
    public  static  final   String  SYBASE365H_GATEWAY_TAG = "sybase365h_gateway";
    
    @Override
    protected String    getDefaultConfirmDelivery()
    {
        return "yes";
    }

    @Override
    protected String    getDefaultConfirmAction()
    {
        return "no";
    }

    @Override
    protected String    getDefaultAckTimeout() throws Exception
    {
        // Any call fails with an exception, so this gateway offers no default acknowledgement
        // timeout.
        throw new Exception( "Shouldn't reach here" );
    }

    //
    // Verify that all property names are legal. In other words, each one
    // must be one of the gateway tags or a common property name.
    //
    public  void    verifyAllPropertyNames()    throws Exception
    {
        // Keys are compared with equals, so case matters: "SYNC_GATEWAY" is rejected unless it is
        // a common property name. The first invalid key ends the scan with an exception naming it.
        Properties      props = getProperties();
        Enumeration     enum_ = props.propertyNames();

        while ( enum_.hasMoreElements() )
        {
            String  tag = ( String ) enum_.nextElement();

            if (
                 !tag.equals( SYNC_GATEWAY_TAG )    &&
                 !tag.equals( UDP_GATEWAY_TAG )     &&
                 !tag.equals( SMTP_GATEWAY_TAG )    &&
                 !tag.equals( SYBASE365H_GATEWAY_TAG )    &&                 
                 !verifyCommonPropertyName( tag )
               )
            { throw new Exception( IResource.getString( "DT_INVALID_TAG", tag ) ); }
        }
    }

    @Override
    public void init() throws Exception
    {
        // Validation comes first, so a misspelled tag fails init before any gateway lookup or
        // logging.
        verifyAllPropertyNames();

        Properties      props = getProperties();

        // Get the gateway names
        String  syncGName = props.getProperty( SYNC_GATEWAY_TAG );

        String  udpGName = props.getProperty( UDP_GATEWAY_TAG );
        String  smtpGName = props.getProperty( SMTP_GATEWAY_TAG );
        String  sybase365hGName = props.getProperty( SYBASE365H_GATEWAY_TAG );

        if ( syncGName != null )
        {
            // If the name belongs to a gateway of another type, the cast throws
            // ClassCastException. An unknown name gives null and the exception below, which stops
            // init before the remaining lookups.
            _syncGateway = ( SyncGateway ) getManager().getGateway( syncGName );
            if ( _syncGateway == null )
            { throw new Exception( IResource.getString( "DT_NO_SYNC_GATEWAY", getName(), syncGName ) ); }
        }

        if ( udpGName != null )
        {
            _udpGateway = ( UdpGateway ) getManager().getGateway( udpGName );
            if ( _udpGateway == null )
            { throw new Exception( IResource.getString( "DT_NO_UDP_GATEWAY", getName(), udpGName ) ); }
        }

        if ( smtpGName != null )
        {
            _smtpGateway = ( SmtpGateway ) getManager().getGateway( smtpGName );
            if ( _smtpGateway == null )
            { throw new Exception( IResource.getString( "DT_NO_SMTP_GATEWAY", getName(), smtpGName ) ); }
        }

        if ( sybase365hGName != null )
        {
            _sybase365hGateway = ( Sybase365HttpGateway ) getManager().getGateway( sybase365hGName );
            if ( _sybase365hGateway == null )
            { throw new Exception( IResource.getString( "DT_NO_SYBASE365H_GATEWAY", getName(), sybase365hGName ) ); }
        }        
        

        // Every tag is logged, configured or not.
        printInfoLn
            ( 
                1, 
                SYNC_GATEWAY_TAG + ": " + syncGName 
            );

        printInfoLn
            ( 
                1, 
                UDP_GATEWAY_TAG + ": " + udpGName 
            );

        printInfoLn
            ( 
                1, 
                SMTP_GATEWAY_TAG + ": " + smtpGName 
            );

         printInfoLn
             (
                 1, 
                 SYBASE365H_GATEWAY_TAG + ": " + sybase365hGName 
             );

        // Common properties are loaded only after all the lookups have succeeded.
        loadCommonProperties( props );
    }

    @Override
    public  void    fini()  { }

    @Override
    public  String  getMedium() { return "DeviceTracker"; }

    //
    // Send the message by some path or another. Synchronized on
    // <code>this</code>.
    //
    @Override
    public  final   synchronized    void    send( Notification notification ) 
    {
        // A notification of any other subtype throws ClassCastException here.
        DTNotification  dtNotification = ( DTNotification ) notification;

        // Reset so the check after the sync attempt reads only what that attempt left in the flag.
        dtNotification._lastSendFailed = false;

        // first try the sync gateway
        if ( _syncGateway != null )
        {
            _syncGateway.send( dtNotification );

            // Success on the sync path ends the send; no other gateway is tried.
            if ( !dtNotification._lastSendFailed )   { return; }
        }


        // sync gateway unavailable or failed. look up tracked addresses and try the other gateways
        try { dtNotification._notifier.getScheduler().fillTrackedAddresses( dtNotification ); }
        catch (Exception e ) {  e.printStackTrace(); }

        // The order is fixed: UDP, then SMTP, then HTTP. For example, with a UDP gateway
        // configured but _udpAddress null and an email address set, SMTP is used. If the address
        // lookup above fails, its exception is only printed, so the addresses may still be null
        // and the send falls through to failure.
        if ( _udpGateway != null  &&  dtNotification._udpAddress != null )
        {                    
            _udpGateway.send( dtNotification );
            return;
        }
        else if ( _smtpGateway != null && dtNotification._emailAddress != null )
        {
            // The SMTP and HTTP paths mark the notification STATE_DONE_LAST_RESORT before sending;
            // the UDP path leaves its state unchanged.
            dtNotification._state = Notification.STATE_DONE_LAST_RESORT;
            _smtpGateway.send( dtNotification );
            return;
        }
        else if ( _sybase365hGateway != null && dtNotification._msisdn != null )
        {
            dtNotification._state = Notification.STATE_DONE_LAST_RESORT;
            _sybase365hGateway.send( dtNotification );
            return;
        }

        // no delivery path. give up
        printErrLn
            (
                dtNotification._notifier.getPrintLabel(),
                IResource.getString( "DT_NO_DELIVERY_PATH", dtNotification._address )
            );

        // Reports the failed attempt to the notification, naming this gateway as the sender.
        dtNotification.afterSend( false, this );
    }

    @Override
    public  Notification    createNotification
        (
            Notifier        notifier,
            int                     id,
            String                  subject,
            String                  content,
            String                  address,
            long                    resendInterval,
            long                    timeToLive,
            long                    createTime
        )
    {
        // Notifications built here are DTNotification instances, which is what the cast in send
        // requires.
        return new  DTNotification
            (
                notifier, id, this,
                subject, content,
                address, resendInterval,
                timeToLive,
                createTime
            );
    }

}
