/*
 * Represents one outgoing message sent through a Gateway and tracks its send attempts, resend
 * timing and acknowledgements. send counts an attempt and hands the object to the gateway.
 * afterSend, given the outcome and the gateway actually used, records the send time, arms an ack
 * timeout for tracked messages, and on failure asks the Notifier for an action. receiveAck only
 * queues incoming acks; handleAckIfAny drains the queue and maps each ack code, and whether the
 * respondent is valid, to a Notifier internal action. getSendData builds the outgoing text from
 * subject, content and protocol-dependent attributes.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.util.ArrayList;

//
// Notification holds the message data and statistical information.
//
public class Notification
{
//----------------------------------------------------------------------ctor
//----------------------------------------------------------------------ctor
//----------------------------------------------------------------------ctor
//
// Ctor
//
public Notification( Notifier notifier, int _id, Gateway _gateway
                   , String _subject, String _content
                   , String _address, long _resendInterval
                   , long _timeToLive, long createTime )
{
    // The Notifier reference is used for logging, for the ack and error handlers, and for carrying
    // out internal actions.
    this._notifier				= notifier;
    this._id                    = _id;
    this._gateway               = _gateway;
    this._subject               = _subject;
    this._content               = _content;
    this._address               = _address;
    // Intervals are in milliseconds: toString divides them by 1000 to print seconds, and afterSend
    // stamps times with System.currentTimeMillis.
    this._resendInterval        = _resendInterval;
    this._timeToLive            = _timeToLive;
    // createTime is the base for both resend scheduling and isAlive, not the time of the first
    // send.
    this._createTime            = createTime;

    // Zero marks that no send has happened yet; afterSend overwrites it on every send result.
    this._lastSendTime			= 0;    //never
    this._inQueryResult			= true;
    // The tracking flags are copied once here, so later changes on the gateway do not reach this
    // notification; either flag makes a successful send arm an ack timeout.
    this._isTrackingDelivery    = _gateway.isTrackingDelivery();
    this._isTrackingAction      = _gateway.isTrackingAction();

    this._state                 = STATE_NORMAL;
    // _ackTimeout is not set here and stays 0, so isWaitingForAck is false until a tracked send
    // succeeds.
    this._lastSendFailed        = false;
}

/**
 * Leaves every field at its default except those with initializers (_acks, _ackIdx, _sendAttempt);
 * whoever uses this must fill the rest before calling send or the timing methods.
 */
protected Notification() {};

//---------------------------------------------------------------ack handling
//---------------------------------------------------------------ack handling
//---------------------------------------------------------------ack handling
public synchronized void receiveAck( int code, String device
                                   , String respondent, String actionReturn
                                   , String action)
{
    Ack ack;

    // Only queues and logs the ack; the handler and any internal action run later in
    // handleAckIfAny. Both methods lock this object, so an ack that arrives while the queue is
    // drained waits and is not lost by the clear.
    ack = new Ack( code, device, respondent, actionReturn, action);
    _acks.add( ack);

    _notifier.printInfoLn( 2
                         , IResource.getString( "NOTIFIER_RECEIVE_CONFIRM"
                              , String.valueOf( _id), respondent, device ));
    _notifier.printInfoLn( 2
                         , ack.getDescription() );
}

/**
 * Treats every device as the right respondent, so handleAck always takes its first branch here. A
 * subclass that returns false routes the ack to the wrong-respondent branch, which defaults to
 * fallback delivery.
 */
public boolean isValidRespondingDevice( String device)
{
    return true;
}

//------------------------------------------------------------------send()
//------------------------------------------------------------------send()
//------------------------------------------------------------------send()
public void fallBackSend()
{
    //set _ackTimeout=0 so we don't wait on a Notification
    //                    that won't be acked
    _ackTimeout = 0;
}

public void send()
{
    // The attempt is counted before the gateway send so timeToSendFromNow schedules from it: after
    // the first send _sendAttempt is 1, and the next send falls due at _createTime +
    // _resendInterval.
    _sendAttempt++;
    _gateway.send( this);
}

public String getUDPAddress()
{
    // All address getters return the same _address; the getter name only reflects the medium the
    // caller is addressing.
    return _address;
}

public String getEmailAddress()
{
    return _address;
}

public String getTCPAddress()
{
    return _address;
}

public String getMSISDN()
{
    return _address;
}

public String getAddress()
{
    return _address;
}

//--------------------------------------------------------------------do ack
//--------------------------------------------------------------------do ack
//--------------------------------------------------------------------do ack
public synchronized void handleAckIfAny()
{
    int i;

    // Acks are handled in arrival order, and each one can trigger its own internal action on the
    // Notifier.
    for(i=0; i < _acks.size(); i++)
    {
        handleAck( (Ack)_acks.get(i) );
    }

    // Emptying the queue after the loop keeps an ack from being handled twice.
    _acks.clear();
}

private void handleAck( Ack ack)
{
    // Zero means no action chosen yet; the branches below replace it with a default when the ack
    // handler also returns 0.
    int utAction = 0;

    _notifier.printInfoLn( 2
                    , IResource.getString( "NOTIFIER_HANDLING_ACK"
                         , String.valueOf( _id), ack._respondent) );
    if (isValidRespondingDevice( ack._device) )
    {
        switch( ack._code)
        {
        case Ack.ACCEPTED:
            _notifier.printInfoLn( 2
                    , IResource.getString( "NOTIFIER_MSG_ACCEPTED"
                                         , String.valueOf( _id) ));
            utAction = _notifier.callAckHandler( this, ack, ERR_NONE);
            // With action tracking on, an accepted ack leaves utAction at 0 instead of requesting
            // deletion, so the notification is not deleted here and can still receive an action
            // result; without action tracking, acceptance is final.
            if ((utAction == 0) && ! _isTrackingAction)
                utAction = Notifier.INTERNAL_DELETE_REQUEST;
            break;

        case Ack.REJECTED:
            _notifier.printErrLn( IResource.getString( "NOTIFIER_MSG_REJECTED"
                         , String.valueOf( _id), ack._respondent) );
            utAction = _notifier.callAckHandler( this, ack
                                               , ERR_RIGHT_RESPONDENT_REJECTED);
            // Rejection, action success and action failure are all final: if the handler picks
            // nothing, the notification is deleted.
            if (utAction == 0)
                utAction = Notifier.INTERNAL_DELETE_REQUEST;
            break;

        case Ack.ACTION_SUCCEED:
            _notifier.printInfoLn( 2
                    , IResource.getString( "NOTIFIER_MSG_ACTION_SUCCEED"
                                         , String.valueOf( _id) ));
            utAction = _notifier.callAckHandler( this, ack, ERR_NONE);
            if (utAction == 0)
                utAction = Notifier.INTERNAL_DELETE_REQUEST;
            break;

        case Ack.ACTION_FAILED:
            _notifier.printErrLn( IResource.getString( "NOTIFIER_MSG_ACTION_FAILED"
                         , String.valueOf( _id), ack._actionReturn) );
            utAction = _notifier.callAckHandler( this, ack, ERR_RIGHT_RESPONDENT_ACTION_FAILED);
            if (utAction == 0)
                utAction = Notifier.INTERNAL_DELETE_REQUEST;
            break;
        }
    }
    else
    {
        // Acks from a device that is not the valid respondent get the wrong-respondent error
        // codes; accepts and action successes are logged as errors, while rejections and action
        // failures are logged only as info.
        switch( ack._code)
        {
        case Ack.ACCEPTED:
            _notifier.printErrLn( IResource.getString( "NOTIFIER_MSG_ACCEPTED_IR"
                         , String.valueOf( _id), ack._respondent) );
            utAction = _notifier.callAckHandler( this, ack, ERR_WRONG_RESPONDENT_ACCEPTED);
            break;

        case Ack.REJECTED:
            _notifier.printInfoLn( 2
                    , IResource.getString( "NOTIFIER_MSG_REJECTED_IR"
                         , String.valueOf( _id), ack._respondent) );
            utAction = _notifier.callAckHandler( this, ack, ERR_WRONG_RESPONDENT_REJECTED);
            break;

        case Ack.ACTION_SUCCEED:
            _notifier.printErrLn( IResource.getString( "NOTIFIER_MSG_ACTION_SUCCEED_IR"
                         , String.valueOf( _id), ack._respondent) );
            utAction = _notifier.callAckHandler( this, ack, ERR_WRONG_RESPONDENT_ACTION_SUCCEED);
            break;

        case Ack.ACTION_FAILED:
            _notifier.printInfoLn( 3
                    , IResource.getString( "NOTIFIER_MSG_ACTION_FAILED_IR"
                         , String.valueOf( _id), ack._respondent, ack._actionReturn) );
            utAction = _notifier.callAckHandler( this, ack, ERR_WRONG_RESPONDENT_ACTION_FAILED);
            break;
        }

        // Any code on this branch, including one matched by no case above, ends in fallback
        // delivery unless the handler chose an action.
        if (utAction == 0)
            utAction = Notifier.INTERNAL_FALLBACK_DELIVERY;

    }   //isValidRespondingDevice( ack)

    // On the valid-device branch, an unrecognised code reaches this call with utAction still 0.
    _notifier.internalAction( utAction, this);
}

//--------------------------------------------------------------alive status
//--------------------------------------------------------------alive status
//--------------------------------------------------------------alive status

public boolean isAlive( long timeNow)
{
    //check on _state before doing any other computing
    if (_state != STATE_NORMAL)
        return false;

    //500: just to make it round up
    return (timeNow <= (_createTime + _timeToLive + 500)); 
        //return true if right on "the edge"
}

public boolean requireConfirmation()
{
    // Confirmation is wanted when either delivery or action tracking was copied from the gateway.
    return _isTrackingDelivery || _isTrackingAction;
}

public boolean isWaitingForAck()
{
    // True only after a successful tracked send; afterSend first resets the timeout to 0 on every
    // result.
    return (_ackTimeout > 0);
}

public long timeToSendFromNow( long now)
{
    // Example: _createTime 10000, _sendAttempt 2 and _resendInterval 3000 at now 14000 give 10000
    // + 6000 - 14000 = 2000 ms to wait. A negative result means the next send is overdue.
    return (_createTime + (_sendAttempt * _resendInterval) - now);
}

public long ackTimeoutFromNow( long now)
{
    // Example: _lastSendTime 5000 and _ackTimeout 2000 give a deadline of 7000; at now 6500 this
    // returns 500, and from now 7000 on it returns 0.
    long timeoutTime = _lastSendTime + _ackTimeout;

    if (now >= timeoutTime)
        return 0;           //sure no ack
    else
        return timeoutTime - now;
}

public String toString()
{
    // Intervals are printed through integer division by 1000, so fractions of a second are
    // dropped; for example, 1500 ms prints as 1 second.
    return ( "\n\tid: " + _id
                   + "\n\tgateway: " + _gateway.getName()
                   + "\n\tsubject: " + _subject
                   + "\n\tcontent: " + _content
                   + "\n\taddress: " + _address
                   + "\n\tresend interval: " +
                   Manager.secondToTimeString( _resendInterval / 1000)
                   + "\n\ttime to live: " +
                   Manager.secondToTimeString( _timeToLive / 1000)
                   + "\n\tconfirm delivery: " + _isTrackingDelivery
                   + "\n\tconfirm action: " + _isTrackingAction);
}

//internal action handled here
public void afterSend( boolean sent, Gateway resultingGW)
{
    int utAction = 0;

    // Cleared before branching, so a failed send never leaves the notification waiting for an ack.
    _ackTimeout = 0;
    // Stamped on failure too, so ackTimeoutFromNow always counts from the latest attempt.
    _lastSendTime = System.currentTimeMillis();

    if (sent)
    {
        _lastSendFailed = false;
        // The timeout comes from the gateway that actually sent the message, which may differ from
        // _gateway.
        if (_isTrackingDelivery || _isTrackingAction)
            _ackTimeout = resultingGW._ackTimeout;
    }
    else
    {
        _lastSendFailed = true;

        //if the right medium fails, check the error handler
        if (resultingGW.getMedium().equals(_gateway.getMedium()))
        {
            // Failure on this notification's own medium is logged and offered to the user error
            // handler first.
            _notifier.getManager().printErrLn( _notifier.getPrintLabel()
                , resultingGW.getName()
                , IResource.getString( "SEND_FAILED", String.valueOf( _id)
                         , _address) );
            //check user defined error handler first
            utAction = _notifier.callErrHandler( this, ERR_SEND_FAILED);
        }
        else
        {
            //failure on a SYNC medium needs no action here
            if (resultingGW.getMedium().equals("SYNC"))
                return;

            // Failure on another, non-SYNC medium always requests fallback delivery, so the
            // compound-gateway rules below are skipped.
            utAction = Notifier.INTERNAL_FALLBACK_DELIVERY;
        }

        //no action decided yet:
        //          1- resulting gw is compgw
        //          2- orig gw is compgw
        //          3- neither is compgw
        if (utAction == 0)
        {
            // Reached only when the error handler returned 0. For example, if the own gateway is
            // compound and a member gateway failed, the medium check above already sends control
            // elsewhere; here a compound resulting gateway means no action, and a plain resulting
            // gateway under a compound _gateway means fallback.
            if (resultingGW.isCompoundGateway())
                utAction = Notifier.INTERNAL_NONE;                   //case 1
            else
                if (_gateway.isCompoundGateway())    //case 2
                    utAction = Notifier.INTERNAL_FALLBACK_DELIVERY;
                else
                    utAction = Notifier.INTERNAL_NONE;               //case 3
        }

        // Runs only on failure; a successful send just arms the ack timeout and requests nothing.
        _notifier.internalAction( utAction, this);
    }
}

//-----------------------------------------------------get send data
//-----------------------------------------------------get send data
//-----------------------------------------------------get send data

protected String getAttributes( int protocol) throws Exception
{
    StringBuffer buffer;

    // Protocol 0 returns an empty string, without the trailing protocol value that every other
    // protocol ends with.
    if( protocol == 0)
    {
        //protocol 0 carries no attributes
        return "";
    }


    buffer = new StringBuffer( 10);

    switch( protocol)
    {
    case 2:
    {
        // Flags use bits 0x100 (action) and 0x80 (delivery), and the notifier id is OR-ed into the
        // same integer. Example: both flags with notifier id 5 give 0x100 | 0x80 | 5 = 0x185 =
        // 389.
        int attrib = 0;
        if (_isTrackingAction)
            attrib |= 0x100;

        if (_isTrackingDelivery)
            attrib |= 0x80;

        attrib |= _notifier.getId();
        buffer.append( AlphaNumericWriter.toString( 3
                                                  , attrib) );

        // The notification id follows the flag field, so protocol 2 text is flags, then id, then
        // protocol.
        buffer.append( AlphaNumericWriter.toString( 6, _id) );
        break;
    }

    default:
        break;
    }

    // Protocols other than 0 and 2 carry only this protocol value.
    buffer.append( AlphaNumericWriter.toString( 1, protocol ) );
    return buffer.toString();
}

public String getAttributes() throws Exception
{
    // Uses the protocol of the notification's own gateway, not of any gateway it falls back to.
    return getAttributes( _gateway._protocol);
}

public String getSendData( int protocol) throws Exception
{
    // Example: subject "A", content "hi" and protocol 0 give "[A]hi"; any non-zero protocol
    // appends its attribute text after the content.
    return "[" + _subject + "]" + _content + getAttributes( protocol);
}

public String getSendData() throws Exception
{
    return getSendData( _gateway._protocol);
}

public boolean equals( Object o)
{
    Notification notif;

    // Id, timing, tracking flags and state are ignored, so two notifications with the same
    // gateway, subject, content and address compare equal even with different ids; this object's
    // fields must be non-null.
    if (o == null)
        return false;

    if (!(o instanceof Notification))
        return false;

    notif = (Notification) o;

    //subject and content and address and gateway only
    if (!_gateway.equals( notif._gateway))
        return false;

    if (!_subject.equals( notif._subject))
        return false;

    if (!_content.equals( notif._content))
        return false;

    if (!_address.equals( notif._address))
        return false;

    return true;
}


//------------------------------------------------------------data members
//------------------------------------------------------------data members
//------------------------------------------------------------data members

//------------------------------- raw content that makes up the Notification
//------------------------------- raw content that makes up the Notification
//------------------------------- raw content that makes up the Notification

    public int _id;
    public Gateway _gateway;
    public String _subject;
    public String _content;
    public String _address;

        //data for acks handling===================================

        public ArrayList _acks = new ArrayList(2);
        /**
         * Acks waiting for handleAckIfAny; receiveAck adds to the list and handleAckIfAny empties
         * it, both under this object's lock.
         */
        public int _ackIdx = 0;

//-------------------------------------------------------- timing and status
//-------------------------------------------------------- timing and status
//-------------------------------------------------------- timing and status

    public long _resendInterval;
    public long _timeToLive;
    public long _createTime;

    /**
     * Set from the sending gateway in afterSend; ackTimeoutFromNow adds it to _lastSendTime to get
     * the ack deadline.
     */
    public long _ackTimeout; //0 for no ack expected, send and forget
    public long _lastSendTime;   //timestamp (long) of last send

    /**
     * Holds one of the STATE_ constants; isAlive requires STATE_NORMAL.
     */
    public int _state;           //status of this notif
    /**
     * Counts calls to send, failed ones included, and drives the resend schedule in
     * timeToSendFromNow.
     */
    public int _sendAttempt = 0;    //how many times sent. first send = 1
    /**
     * Copied from the gateway; besides arming ack timeouts, these flags set the 0x80 and 0x100
     * bits in protocol 2 attributes.
     */
    public boolean _isTrackingDelivery;
    public boolean _isTrackingAction;
    public boolean _inQueryResult;
    public boolean _lastSendFailed;
    public Notifier _notifier;
    public String _device;

    //confirmation errors
    public static final int ERR_NONE                            =  0;
    /**
     * Negative codes passed to the Notifier's ack handler; ERR_NONE goes with accepts and action
     * successes from the valid respondent.
     */
    public static final int ERR_CONFIRM_TIMEOUT                 = -1;
    public static final int ERR_RIGHT_RESPONDENT_REJECTED       = -2;
    public static final int ERR_RIGHT_RESPONDENT_ACTION_FAILED  = -3;
    public static final int ERR_WRONG_RESPONDENT_ACCEPTED       = -4;
    public static final int ERR_WRONG_RESPONDENT_REJECTED       = -5;
    public static final int ERR_WRONG_RESPONDENT_ACTION_SUCCEED = -6;
    public static final int ERR_WRONG_RESPONDENT_ACTION_FAILED  = -7;

    //misc errors
    public static final int ERR_SEND_FAILED                     = -8;

    /**
     * Only STATE_NORMAL lets isAlive return true; any other state makes the notification dead
     * regardless of time.
     */
    public static final int STATE_NORMAL            = 0;
    public static final int STATE_DONE_LAST_RESORT  = 1;
    public static final int STATE_DELETED           = 2;
}
