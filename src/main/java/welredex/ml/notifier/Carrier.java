/*
 * Holds one carrier's settings, read from its properties by init: a required network provider id,
 * plus an email prefix and domain that turn a phone number into an SMS email address. init first
 * rejects any unknown property name, then loads and logs the values. The getters return what init
 * stored, so they return null or stale values until init succeeds.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.util.Enumeration;
import java.util.Properties;

/**
 * @exclude
 */
public final class Carrier extends ManagedObject
{
    static public final String NETWORK_PROVIDER_ID_TAG = "network_provider_id";
    static public final String SMS_EMAIL_USER_PREFIX_TAG = "sms_email_user_prefix";
    static public final String SMS_EMAIL_DOMAIN_TAG = "sms_email_domain";
    static public final String DESCRIPTION_TAG = "description";

    private String _networkProviderID;
    private String _smsEmailUserPrefix;
    private String _smsEmailDomain;

    /**
     * Only the four tag constants are accepted. The first other name throws, with that name in the
     * message.
     */
    public void verifyAllPropertyNames() throws Exception
    {
        Enumeration allPropNames = getProperties().propertyNames();

        while (allPropNames.hasMoreElements())
        {
            String name = (String)allPropNames.nextElement();

            if (!name.equals(NETWORK_PROVIDER_ID_TAG) &&
                !name.equals(SMS_EMAIL_USER_PREFIX_TAG) &&
                !name.equals(SMS_EMAIL_DOMAIN_TAG) &&
                !name.equals(DESCRIPTION_TAG))
               throw new Exception( IResource.getString("CARRIER_INVALID_TAG", name) );
        }
    }

    public void init() throws Exception
    {
        verifyAllPropertyNames();

        Properties prop = getProperties();

        _networkProviderID = prop.getProperty(NETWORK_PROVIDER_ID_TAG);
        // Missing prefix and domain default to empty strings, so getSMSEmailAddress never inserts
        // null.
        _smsEmailUserPrefix = prop.getProperty(SMS_EMAIL_USER_PREFIX_TAG, "");
        _smsEmailDomain = prop.getProperty(SMS_EMAIL_DOMAIN_TAG, "");

        // The id is read before this check, so the field may hold null when init throws.
        if (_networkProviderID == null)
        {
            throw new Exception( IResource.getString("CARRIER_MISSING_NETWORK_PROVIDER_ID") );
        }

        printInfoLn(1, NETWORK_PROVIDER_ID_TAG + ": " + _networkProviderID);
        printInfoLn(1, SMS_EMAIL_USER_PREFIX_TAG + ": " + _smsEmailUserPrefix);
        printInfoLn(1, SMS_EMAIL_DOMAIN_TAG + ": " + _smsEmailDomain);
    }

    public void fini()
    {
    }

    public String getPrintLabel()
    {
        return "Carrier(" + getName() + ")";
    }

    public String getNetworkProviderID()
    {
        return _networkProviderID;
    }

    public String getSMSEmailAddress(String msisdn)
    {
        // With prefix "sms", msisdn "5551234" and domain "d", this gives sms5551234@d. With both
        // defaults it gives 5551234@.
        return _smsEmailUserPrefix + msisdn + "@" + _smsEmailDomain;
    }
}
