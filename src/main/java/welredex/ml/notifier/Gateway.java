/*
 * Base for notification gateways. loadCommonProperties reads the delivery and action confirmation
 * switches and, for a gateway not made of others, the acknowledgement timeout, taking each missing
 * property from the subclass defaults. Subclasses supply the medium, the sending and the default
 * timeout, and createNotification binds a new Notification to this gateway. The parsed flags and
 * timeout stay on the instance, so they read false and 0 until loadCommonProperties has run.
 */
package welredex.ml.notifier;

import java.util.Properties;

/**
 * A way to deliver notifications. Each gateway reads the common properties
 * below beside its own, sends a Notification and reports the outcome to it
 * with afterSend.
 */
public abstract class Gateway extends ManagedObject
{
    /**
     * Property keys shared by every gateway; verifyCommonPropertyName accepts exactly these four,
     * matched case-sensitively.
     */
    public static final String CONFIRM_DELIVERY_TAG = "confirm_delivery";
    public static final String CONFIRM_ACTION_TAG = "confirm_action";
    public static final String ACK_TIMEOUT_TAG = "ack_timeout";
    public static final String DESCRIPTION_TAG = "description";

    // listener protocol level of the attributes appended to a message
    public static final int PROTOCOL_DEFAULT = 2;

    // Return true if other gateways constitute this gateway.
    public abstract boolean isCompoundGateway();

    // in the form like "10s", "5m"
    protected abstract String getDefaultAckTimeout() throws Exception;

    /**
     * Both confirmation switches default to "no" unless a subclass overrides them, and the default
     * goes through Manager.yesNoOrThrow like a configured value, so it must be one that method
     * accepts.
     */
    protected String getDefaultConfirmDelivery()
    {
        return "no";
    }

    protected String getDefaultConfirmAction()
    {
        return "no";
    }

    public abstract String getMedium();

    public abstract void send(Notification notification);

    public String getPrintLabel()
    {
        return getClass().getSimpleName() + "(" + getName() + ")";
    }

    /**
     * Lets a caller tell the shared keys from a subclass's own when checking a configured property
     * name.
     */
    public boolean verifyCommonPropertyName(String name)
    {
        return name.equals(CONFIRM_DELIVERY_TAG) || name.equals(CONFIRM_ACTION_TAG)
            || name.equals(ACK_TIMEOUT_TAG) || name.equals(DESCRIPTION_TAG);
    }

    public void loadCommonProperties(Properties props) throws Exception
    {
        // The getName() passed first lets the parser name this gateway in its message when a value
        // is rejected.
        _isTrackingDelivery = Manager.yesNoOrThrow(getName(), CONFIRM_DELIVERY_TAG,
            props.getProperty(CONFIRM_DELIVERY_TAG, getDefaultConfirmDelivery()));
        _isTrackingAction = Manager.yesNoOrThrow(getName(), CONFIRM_ACTION_TAG,
            props.getProperty(CONFIRM_ACTION_TAG, getDefaultConfirmAction()));
        printInfoLn(1, CONFIRM_DELIVERY_TAG + ": " + _isTrackingDelivery);
        printInfoLn(1, CONFIRM_ACTION_TAG + ": " + _isTrackingAction);

        // A compound gateway reads no ack_timeout at all, so _ackTimeout keeps its initial 0.
        if (!isCompoundGateway()) {
            long seconds = Manager.parseTimeToSecond(
                props.getProperty(ACK_TIMEOUT_TAG, getDefaultAckTimeout()));
            // Kept in milliseconds: 10 seconds are stored as 10000, while the log line below shows
            // the seconds again as time text.
            _ackTimeout = seconds * 1000;
            printInfoLn(1, ACK_TIMEOUT_TAG + ": " + Manager.secondToTimeString(seconds));
        }
    }

    public boolean isTrackingDelivery()
    {
        return _isTrackingDelivery;
    }

    public boolean isTrackingAction()
    {
        return _isTrackingAction;
    }

    /**
     * The new Notification gets this gateway as its sender; all the other arguments pass through
     * unchanged.
     */
    public Notification createNotification(Notifier notifier, int id, String subject,
                                           String content, String address,
                                           long resendInterval, long timeToLive,
                                           long createTime)
    {
        return new Notification(notifier, id, this, subject, content, address,
                                resendInterval, timeToLive, createTime);
    }

    /**
     * Acknowledgement timeout in milliseconds, written only by loadCommonProperties and only for
     * gateways that are not compound.
     */
    public long _ackTimeout;
    public int _protocol = PROTOCOL_DEFAULT;

    /**
     * Both flags are written only by loadCommonProperties.
     */
    private boolean _isTrackingDelivery;
    private boolean _isTrackingAction;
}
