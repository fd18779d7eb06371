package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

/**
 * This class implements message acknowledgment.
 * The acknowledgment code is one of the following:
 * <ul>
 *   <li><code>Ack.NONE</code>: no confirmatuon is needed.
 *   <li><code>Ack.ACCEPTED</code>: positive confirmation that the topic should be processed.
 *   <li><code>Ack.REJECTED</code>: positive confirmation that the topic refuses to be processed.
 *   <li><code>Ack.ACTION_SUCCEED</code>: positive confirmation that the topic was processed as instructed.
 *   <li><code>Ack.ACTION_FAILED</code>: negative confirmation that the topic was not processed as instructed.
 * </ul>
 */
public class Ack
{
    public int _code;
    public String _device;
    public String _respondent;
    public String _actionReturn;
    public String _action;

    // public constants

    /**
     * no confirmatuon is needed
     */
    final static public int NONE = 0;

    /**
     * positive confirmation that the topic should be processed
     */
    final static public int ACCEPTED = 1;

    /**
     * positive confirmation that the topic refuses to be processed
     */
    final static public int REJECTED = 2;

    /**
     * positive confirmation that the topic was processed as instructed
     */
    final static public int ACTION_SUCCEED = 3;

    /**
     * negative confirmation that the topic was not processed as instructed
     */
    final static public int ACTION_FAILED = 4;

    private Ack()
    {
    }

    public Ack(int code, String device, String respondent, String actionReturn, String action)
    {
        _code = code;
        _device = device;
        _respondent = respondent;
        if (actionReturn.equals("NOT APPLICABLE"))
        {
            _actionReturn = null;
        }
        else
        {
            _actionReturn = actionReturn;
        }

        if (!action.equals("NOT APPLICABLE") && !action.equals("RESERVED"))
        {
            _action = action;
        }
        else
        {
            _action = null;
        }
    }

    public String getDescription()
    {
        switch (_code)
        {
        case ACCEPTED:
            return IResource.getString("ACK_ACCEPTED");
        case REJECTED:
            return IResource.getString("ACK_REJECTED");
        case ACTION_SUCCEED:
            return IResource.getString("ACK_ACTION_SUCCEED");
        case ACTION_FAILED:
            return IResource.getString("ACK_ACTION_FAILED", _actionReturn);
        default:
            return IResource.getString("ACK_UNKNOWN_CODE", String.valueOf(_code));
        }
    }

    public static boolean isValidCode(int code) throws Exception
    {
        if (code < ACCEPTED)
        {
            return false;
        }
        if (code > ACTION_FAILED)
        {
            return false;
        }
        return true;
    }
}
