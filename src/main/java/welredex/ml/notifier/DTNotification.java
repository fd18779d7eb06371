package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

/**
 * This class implements a Notification that can fall back to another
 * address when it is not acknowledged.
 */
public class DTNotification extends Notification
{
    public String _udpAddress;
    public String _emailAddress;
    public String _msisdn;
    public int _protocol;

    private DTNotification() { }

    public DTNotification(Notifier notifier, int id, Gateway gateway,
                            String subject, String content, String address,
                            long resendInterval, long timeToLive, long createTime)
    {
        super(notifier, id, gateway, subject, content, address, resendInterval, timeToLive, createTime);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Section: Properties
    //
    //////////////////////////////////////////////////////////////////////
    /**
     * The responding <code>device</code> is valid if no device is set
     * or it is the same as the device set here.
     */
    public boolean isValidRespondingDevice(String device)
    {
        return _device == null || _device.equals(device);
    }

    /**
     * Deactivate the current UDP address, if any, and send the notification
     * again. Does nothing without an email address to fall back to.
     */
    public void fallBackSend()
    {
        // Do not wait for more acknowledgements
        _ackTimeout = 0;

        // Do nothing once the last resort has been used
        if (_state == STATE_DONE_LAST_RESORT)
        {
            return;
        }

        if (_emailAddress == null)
        {
            return;
        }

        if (_udpAddress != null)
        {
            _notifier.printInfoLn(10, IResource.getString("NOTIFIER_DEACTIVATE_UDP_ADDRESS", _address, _udpAddress));
            _notifier.getScheduler().deactivateAddress(_device, Notifier.MEDIUM_UDP, _udpAddress);
            _udpAddress = null;
        }
        send();
    }

    public String getUDPAddress()
    {
        return _udpAddress;
    }

    public String getEmailAddress()
    {
        return _emailAddress;
    }

    public String getTCPAddress()
    {
        return _device;
    }

    public String getMSISDN()
    {
        return _msisdn;
    }

    public String getAttributes() throws Exception
    {
        return getAttributes(_protocol);
    }
}
