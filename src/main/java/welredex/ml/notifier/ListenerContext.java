/*
 * Decodes binary commands from one native-side channel, applies them through a
 * ListenerContextManager or forwards them to another server, and writes notification replies back
 * through the server context's replyNotify. An instance starts in normal mode; engage commands
 * move it to proxy mode (when the manager is not primary), proxy push host or proxy command host,
 * and the mode decides whether device, medium, recipient and confirm commands are applied here or
 * forwarded. A "notify me" command stores the command handle that send, proxyPush, sendBufferNote
 * and sendCommitNotes later reply on, and closeNativeSide sends one empty final reply on it. Every
 * parser shares the _command buffer and _pos cursor, so each entry point resets both before
 * reading.
 */
package welredex.ml.notifier;

import welredex.ml.script.UserListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * This class manages a native-side listener's state,
 * which contains a list of devices, and their corresponding
 * confirmation callback. It is also responsible for
 * pushing notifications, it receives from the
 * ServerContext class over the native sides and send
 * it down.
 *
 */

public class ListenerContext implements UserListener {
    /**
     * Captures the process-wide listener context manager and marks the native side open,
     * overriding the field default of true; debug logging is switched on only when the default
     * Manager's verbosity is above 2.
     */
    public ListenerContext(long lHandle, String mluser) {
        _nativeHandle = lHandle;
        _nativeSideIsClosed = false;
        _mluser = mluser;
        _manager = Manager.getDefaultInstance().getListenerContextManager();
        _logPrefix = "ListenerContext()";
        if (Manager.getDefaultInstance().getVerbosity() > 2) {
            _debug = true;
        }        
        log("Creation: " + this.toString());        
    }

    /**
     * Writes to standard output only in debug mode, tagged with the current prefix, which engage
     * commands replace with the mode, user, device or server name.
     */
    public final void log(String str) {
        if (_debug) {
            System.out.println("<SISI><" + _logPrefix + ">: " + str);
        }
    }

    /**
     * Masks the signed byte to 0..255 and advances the cursor by one, so a byte 0xC8 reads as 200
     * rather than -56.
     */
    private int readUint8() {
        return (0xff & _command[_pos++]);
    }
    
    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234 = 4660, and the cursor moves by two; a
     * buffer that is too short raises an index exception, which the command handlers catch and
     * turn into a false result.
     */
    private int readUint16() {
        int i = (0xff & _command[_pos+1]) << 8;
        i |= (0xff & _command[_pos]);
        _pos += 2;
        return i;
    }            
            
    /**
     * Little-endian signed 32-bit value: four 0xFF bytes give -1 because the top byte lands in the
     * sign bit.
     */
    private int readInt32() {
        int i = (0xff & _command[_pos+3]) << 24;
        i |= (0xff & _command[_pos+2]) << 16;
        i |= (0xff & _command[_pos+1]) << 8;
        i |= (0xff & _command[_pos]);
        _pos += 4;
        return i;
    }                        
                    
    /**
     * Reads a one-byte length and that many ASCII bytes as a charset name, which then decodes
     * every later string on this instance and encodes outgoing text in send and proxyPush.
     */
    private void readCharset() throws Exception {
        int len = readUint8();
        _charset = new String(_command,_pos,len,"US-ASCII");
        _pos += len;
    }
                
    /**
     * One-byte length prefix, so at most 255 bytes, decoded with the current charset; a zero
     * length yields an empty string, not null.
     */
    private String readVerySmallString() throws Exception {
        int len = readUint8();
        String rv = new String(_command,_pos,len,_charset);
        _pos += len;
        return rv;
    }
            
    /**
     * Same as the one-byte form but with a two-byte little-endian length, allowing up to 65535
     * bytes.
     */
    private String readSmallString() throws Exception {
        int len = readUint16();
        String rv = new String(_command,_pos,len,_charset);
        _pos += len;
        return rv;
    }            

    /**
     * Returns false without parsing if startup does not finish; otherwise the first byte selects
     * the command, and any exception, including a truncated buffer or an unknown charset, is
     * printed and turned into false.
     */
    public boolean handleInOrderCommand(int commandHandle, byte[] command) {
        if (!Manager.getDefaultInstance().waitForStartupFinish())
            return false;
        
        // Runs before parsing so the manager is checked on every in-order command.
        _manager.ensureHealth();

        try {
            _command = command;
            _pos = 0;
            int cmd = readUint8();
            switch (cmd) {
            // Device engage must carry the charset first, because every string after it, here and
            // in later commands on this channel, is decoded with it.
            case 1: { // engage device
                readCharset();
                _deviceName = readVerySmallString();
                String deviceType = readVerySmallString();
                int heartbeat = readUint16();
                String otherServerName = readSmallString();
                // Only a non-primary manager switches this channel to proxy mode; on a primary one
                // the mode is left as it is, so a channel already in a host mode reaches the
                // default branch below and fails.
                if (_manager.isPrimary())
                    _logPrefix = "ListenerContext(" + _mluser + "," + _deviceName + ")";
                else {
                    _mode = MODE_PROXY;
                    _logPrefix = "ListenerProxy(" + _deviceName + ")";
                }
                log("Engage device: " + _deviceName + ", " +
                    deviceType + ", " +
                    heartbeat + ", " +
                    otherServerName);
                switch (_mode) {
                case MODE_NORMAL:
                    _manager.upsertDevice(_deviceName,
                                          deviceType,
                                          heartbeat,
                                          otherServerName,
                                          false,
                                          "tracking");
                    break;
                case MODE_PROXY:
                    _manager.sendEngageDevice(_deviceName,
                                              deviceType,
                                              heartbeat,
                                              otherServerName);
                    break;
                default:
                    throw new Exception("SISCMD_ENGAGE_DEVICE should not appear on proxy channels");                        
                }
                // Registers this instance as the listener for the device; a listener the map held
                // before for that name is sent its end-of-stream reply.
                ListenerContext prev = _manager.put(_deviceName,this);
                if (prev != null) {
                    // a previous listener for the same device gets terminated
                    prev.closeNativeSide();                        
                }
                break;
            }
            case 2: { // disengage device
                disengage();
                break;
            }
            // Only a flag value of exactly 1 becomes true when applied locally, while proxy mode
            // forwards the raw byte unchanged.
            case 3: { // upsert medium
                String medium = readVerySmallString();
                String address = readVerySmallString();
                int upsertFlag = readUint8();
                log("Upsert medium: " + _deviceName +
                    ", " + medium +
                    ", " + address +
                    ", " + upsertFlag);
                switch (_mode) {
                case MODE_NORMAL:
                    _manager.upsertMedium(_deviceName,
                                          medium,
                                          address,
                                          (upsertFlag == 1),
                                          false,
                                          "tracking");
                    break;
                case MODE_PROXY:
                    _manager.sendUpsertMedium(_deviceName,
                                              medium,
                                              address,
                                              upsertFlag);
                    break;
                default:
                    throw new Exception("SISCMD_UPSERT_MEDIUM should not appear on proxy channels");
                }
                break;
            }
            // Binds the recipient to the device name recorded by command 1 on this same instance.
            case 4: { // upsert recipient
                String user = readVerySmallString();
                int upsertFlag = readUint8();
                log("Upsert recipient: " + user +
                    ", " + _deviceName + 
                    ", " + upsertFlag);
                switch (_mode) {
                case MODE_NORMAL:
                    _manager.upsertRecipient(user,
                                             _deviceName,
                                             (upsertFlag == 1),
                                             false,
                                             "tracking");
                    break;
                case MODE_PROXY:
                    _manager.sendUpsertRecipient(user,
                                                 _deviceName, 
                                                 upsertFlag);
                    break;
                default:
                    throw new Exception("SISCMD_UPSERT_RECIPIENT should not appear on proxy channels");                        
                }
                break;
            }
            // Reads three little-endian 32-bit integers, then a one-byte-length target and a
            // two-byte-length reason; normal mode hands them to the static Manager, proxy mode
            // forwards them at once.
            case 5: { // confirm
                int notifierId = readInt32();
                int notificationId = readInt32();
                int ackCode = readInt32();
                String target = readVerySmallString();
                String reason = readSmallString();
                log("Confirm: " + _mluser +
                    ", " + _deviceName +  
                    ", " + notifierId +
                    ", " + notificationId +
                    ", " + ackCode +
                    ", " + target +
                    ", " + reason);
                switch (_mode) {
                case MODE_NORMAL:
                    Manager.receiveInStreamConfirmation(_mluser,
                                                        _deviceName,
                                                        notifierId,
                                                        notificationId,
                                                        ackCode,
                                                        target,
                                                        reason);
                    break;
                case MODE_PROXY:
                    _manager.immediateSendConfirm(_mluser,
                                                  _deviceName,
                                                  notifierId,
                                                  notificationId,
                                                  ackCode,
                                                  target,
                                                  reason);
                    break;
                default:
                    throw new Exception("SISCMD_CONFIRM should not appear on proxy channels");                        
                }
                break;   
            }
            // In normal mode the stored handle also sets the flag that send requires; proxy mode
            // stores the handle for proxyPush, which does not check that flag, and then lets the
            // manager process responses on its command channel.
            case 6: { // notify me
                log("Notify me");
                switch (_mode) {
                case MODE_NORMAL:
                    _commandHandleNotifyMe = commandHandle;
                    _hasNotifyMeHandle = true;
                    break;
                case MODE_PROXY:
                    _commandHandleNotifyMe = commandHandle;
                    _manager.processResponsesOnCommandChannel();
                    break;
                default:
                    throw new Exception("SISCMD_NOTIFY_ME should not appear on proxy channels");                                              
                }
                break;                                
            }
            // Polling is registered as a recipient of a virtual device, so poll "mail" becomes
            // device "_reserved_.poll.mail" for the given target.
            case 7: { // register polling
                String poll = readVerySmallString();
                String target = readVerySmallString();
                int upsertFlag = readUint8();
                log("Register polling: " + poll +
                    ", " + target +
                    ", " + upsertFlag);
                String virtualDevice = "_reserved_.poll." + poll;
                switch (_mode) {
                case MODE_NORMAL:
                    _manager.upsertRecipient(target,
                                             virtualDevice,
                                             (upsertFlag == 1),
                                             false,
                                             "tracking");
                    break;
                case MODE_PROXY:
                    _manager.sendUpsertRecipient(target,
                                                 virtualDevice, 
                                                 upsertFlag);
                    break;
                default:
                    throw new Exception("SISCMD_REGISTER_POLLING should not appear on proxy channels");                        
                }
                break;                
            }
            // for proxy host
            //
            case 100: { // proxy push engage
                // Turns this channel into the push channel for a secondary server; no charset is
                // read here, so the name is decoded with whatever charset this instance already
                // holds, US-ASCII by default.
                _mode = MODE_PROXY_PUSH_HOST;
                _secondaryServerName = readVerySmallString();
                _logPrefix = "ListenerProxyPush(" + _secondaryServerName + ")";
                log("Engage");
                // A push channel registered earlier under the same server name is replaced and
                // sent its end-of-stream reply.
                ListenerContext prev = _manager.putProxyPushContext(_secondaryServerName, this);
                if (prev != null) {
                    // does not conform to expectation, drop it
                    prev.closeNativeSide();
                }
                break;
            }
            // Accepted only after command 100 on the same instance.
            case 101: { // proxy push notify me
                if (_mode != MODE_PROXY_PUSH_HOST)
                    throw new Exception("SISCMD_PROXY_PUSH_NOTIFY_ME can only appear on proxy push channels");
                _commandHandleNotifyMe = commandHandle;
                _hasNotifyMeHandle = true;
                break;
            }
            // A command channel requires the push channel of the same secondary server to be
            // registered first, so command 100 must precede command 110; otherwise the command
            // fails.
            case 110: { // proxy command engage
                _mode = MODE_PROXY_CMD_HOST;
                _secondaryServerName = readVerySmallString();
                _logPrefix = "ListenerProxyCmd(" + _secondaryServerName + ")";
                log("Engage");
                // get proxy push listener
                _proxyPushContext = _manager.getProxyPushContext(_secondaryServerName);
                if (_proxyPushContext == null) {
                    throw new Exception("Proxy push context for " + _secondaryServerName + " is missing");                    
                }
                break;
            }
            // Closes the paired push channel, which ends notifications for every device routed
            // through it.
            case 111: { // proxy command disengage
                if (_mode != MODE_PROXY_CMD_HOST) {
                    throw new Exception("SISCMD_PROXY_CMD_DISENGAGE can only appear on proxy command channels");
                }
                log("Disengage");
                _proxyPushContext.closeNativeSide();
                break;
            }
            // Devices engaged on the secondary server are mapped to the push channel, so send on
            // that channel wraps each notification with its device name.
            case 112: { // proxy command engage device
                if (_mode != MODE_PROXY_CMD_HOST) {
                    throw new Exception("SISCMD_PROXY_CMD_ENGAGE_DEVICE can only appear on proxy command channels");
                }
                String deviceName = readVerySmallString();
                String deviceType = readVerySmallString();
                int heartbeat = readUint16();
                String serverName = readSmallString();
                log("Engage device: " + deviceName + ", " +
                    deviceType + ", " +
                    heartbeat + ", " +
                    serverName);
                _manager.upsertDevice(deviceName,
                                      deviceType,
                                      heartbeat,
                                      serverName,
                                      false,
                                      "tracking");
                // Only a previous listener in normal mode is closed; a replaced proxy or push
                // entry is overwritten without a final reply.
                ListenerContext prev = _manager.put(deviceName,_proxyPushContext);
                if ((prev != null) && (prev._mode == MODE_NORMAL)) {
                    // this is a violation. this device is already engaged by direct
                    // that it is not proxied by other server. This is a configuration
                    // error.
                    prev.closeNativeSide();
                }
                break;                    
            }
            case 113: { // proxy command disengage device
                if (_mode != MODE_PROXY_CMD_HOST) {
                    throw new Exception("SISCMD_PROXY_CMD_DISENGAGE_DEVICE can only appear on proxy command channels");
                }
                String deviceName = readVerySmallString();
                log("Disengage device: " +  deviceName);
                if (deviceName != null) {
                    _manager.remove(deviceName);
                }
                break;
            }
            // Unlike the proxy-side command 3, the raw flag is decoded here, and again only the
            // value 1 means true.
            case 114: { // proxy command upsert medium
                if (_mode != MODE_PROXY_CMD_HOST) {
                    throw new Exception("SISCMD_PROXY_CMD_UPSERT_MEDIUM can only appear on proxy command channels");
                }
                String deviceName = readVerySmallString();
                String medium = readVerySmallString();
                String address = readVerySmallString();
                int upsertFlag = readUint8();
                log("Upsert medium: " + deviceName +
                    ", " + medium +
                    ", " + address +
                    ", " + upsertFlag);
                _manager.upsertMedium(deviceName,medium,address,(upsertFlag == 1),false,"tracking");
                break;
            }
            case 115: { // proxy command upsert recipient
                if (_mode != MODE_PROXY_CMD_HOST) {
                    throw new Exception("SISCMD_PROXY_CMD_UPSERT_RECIPIENT can only appear on proxy command channels");
                }
                String user = readVerySmallString();
                String deviceName = readVerySmallString();
                int upsertFlag = readUint8();
                log("Upsert recipient: " + user +
                    ", " + deviceName + 
                    ", " + upsertFlag);                    
                _manager.upsertRecipient(user,deviceName,(upsertFlag == 1),false,"tracking");
                break;
            }
            // The user comes from the message rather than this instance, because one command
            // channel carries confirmations for many users on the secondary server.
            case 116: { // proxy command confirm
                if (_mode != MODE_PROXY_CMD_HOST) {
                    throw new Exception("SISCMD_PROXY_CMD_CONFIRM can only appear on proxy command channels");
                }
                String mluser = readVerySmallString();
                String deviceName = readVerySmallString();
                int notifierId = readInt32();
                int notificationId = readInt32();
                int ackCode = readInt32();
                String target = readVerySmallString();
                String reason = readSmallString();
                log("Confirm: " + mluser +
                    ", " + deviceName +
                    ", " + notifierId +
                    ", " + notificationId +
                    ", " + ackCode +
                    ", " + target +
                    ", " + reason);
                Manager.receiveInStreamConfirmation(mluser,deviceName,notifierId,notificationId,ackCode,target,reason);
                break;
            }
            // The poller name uses a two-byte length, and the named notifier is polled at once.
            case 117: { // proxy command poll now
                if (_mode != MODE_PROXY_CMD_HOST) {
                    throw new Exception("SISCMD_PROXY_CMD_POLLNOW can only appear on proxy command channels");
                }
                String poller = readSmallString();
                log("Poll now: " + poller);
                Manager.getDefaultInstance().getNotifier(poller).pollNow();
                break;
            }
            // Any unknown code fails the command, so a caller sees false rather than a silently
            // ignored message.
            default: {
                throw new Exception("Invalid in order SISCMD code:" + cmd);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached only when no exception was raised, so true means the command was fully read and
        // applied.
        log("Reply Ok");
        
        return true;
    }

    /**
     * Unlike the in-order path, this neither waits for startup nor checks manager health, and each
     * case returns its own result.
     */
    public boolean handleAnyOrderCommand(int commandHandle, byte[] command) {
        try {
            _command = command;
            _pos = 0;
            int cmd = readUint8();
            switch (cmd) {
            // Same handling as in-order command 101, letting the push channel's notify-me arrive
            // without waiting for order.
            case 101: { // proxy push notify me
                if (_mode != MODE_PROXY_PUSH_HOST)
                    throw new Exception("SISCMD_PROXY_PUSH_NOTIFY_ME can only appear on proxy push channels");
                log("Notify me");
                _commandHandleNotifyMe = commandHandle;
                _hasNotifyMeHandle = true;
                return true;
            }                
            // Light poll reads its own charset, then user and poller with two-byte lengths; with
            // no stored note the reply is the single byte 200, otherwise the note's response
            // encoded in that charset.
            case 200: { // light poll
                readCharset();
                String user = readSmallString();
                String poller = readSmallString();                
                log("Light poll: " + user + ", " + poller);
                LPNote note = Manager.getNote(user,poller);
                byte[] out;
                if (note == null) {
                    out = new byte [1];
                    out[0] = (byte) 200;                        
                } else {
                    out = note.makeResponse(_charset);
                }
                // The result of the reply call is returned directly, so a failed reply also
                // reports false.
                return _manager.getServerContext().replyNotify(_nativeHandle,commandHandle,true,true,out,out.length);
            }
            default: {
                throw new Exception("Invalid any order SISCMD code:" + cmd);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }            
    }

    /**
     * The closed flag makes the empty reply happen at most once; it is sent on whatever notify-me
     * handle is stored, which is 0 if none was received.
     */
    private void closeNativeSide() {
        byte[] dummy = new byte[0];
        // send end of stream on the first notify me
        if (!_nativeSideIsClosed) {
            _manager.getServerContext().replyNotify(_nativeHandle, _commandHandleNotifyMe, true, true, dummy, 0);
            _nativeSideIsClosed = true;
        }
    }

    /**
     * Only a proxy-mode channel may push; the text is encoded with the channel's charset, and
     * failures are printed and swallowed, so the caller cannot tell if anything was sent.
     */
    public synchronized void proxyPush(String dump) {
        try {
            if (_mode != MODE_PROXY) {
                throw new Exception("Invalid proxyPush on non-proxy");
            }
            byte[] param = dump.getBytes(_charset);
            log("proxyPush raw: '" + dump + "'");
            log("proxyPush raw len: " + param.length);
            if (!_nativeSideIsClosed) {
                _manager.getServerContext().replyNotify(_nativeHandle, _commandHandleNotifyMe, true, false, param, param.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }                    
    }

    /**
     * Returns false until a notify-me handle has been stored, and also when the native side is
     * closed; writeUTF errors, such as text over 65535 encoded bytes, propagate to the caller.
     */
    public synchronized boolean send(Notification note) throws Exception {
        // until this listener is explicitly 'engaged', don't expect any notification to be sent
        if (!_hasNotifyMeHandle) {
            log("!!!!! NotifyMe command handle not set !!!!!");
            return false;
        }
        
        switch (_mode) {
        case MODE_NORMAL: {
            // Normal mode sends the note's text at protocol level 2, encoded in the channel
            // charset.
            String rep = note.getSendData(2); // protocol level
            byte[] param = rep.getBytes(_charset);
            log("replyNotify raw: '" + rep + "'");
            log("replyNotify raw len: " + param.length);
            if (!_nativeSideIsClosed) {
                return _manager.getServerContext().replyNotify(_nativeHandle, _commandHandleNotifyMe, true, false, param, param.length);
            }
            break;
        }
        case MODE_PROXY_PUSH_HOST: {
            // setup the rep
            ByteArrayOutputStream strmRep = new ByteArrayOutputStream();
            DataOutputStream drep = new DataOutputStream(strmRep);
            drep.writeByte(1);
            drep.writeUTF(note._device);                    
            drep.writeUTF(note.getSendData(2)); // protocol level
            byte[] param = strmRep.toByteArray();
            log("replyNotify: " + note._device);
            if (!_nativeSideIsClosed) {
                return _manager.getServerContext().replyNotify(_nativeHandle,_commandHandleNotifyMe,true,false,param,param.length);
            }
            break;
        }
        // These modes have no notify-me channel for notes, so sending on them is treated as an
        // error.
        case MODE_NOTES_POLL:
            throw new Exception("Should not call send on notes poll");
        case MODE_PROXY_CMD_HOST:
            throw new Exception("Should not call send on ListenerProxyCmd");
        case MODE_PROXY:
            throw new Exception("Should not call send on ListenerProxy");
        }
        
        // Reached when the native side is closed in normal or push host mode, or when the mode
        // matches no case.
        return false;
    }
    
    // this function is only for proxy channel
    public synchronized void sendBufferNote(String device, String user, LPNote note) {
        try {
            if (_mode != MODE_PROXY_PUSH_HOST) {
                throw new Exception("Should not send buffer notes key over non-ListenerProxyPush connection");
            }
            // setup the rep
            ByteArrayOutputStream strmRep = new ByteArrayOutputStream();
            DataOutputStream drep = new DataOutputStream(strmRep);
            if (note._content != null) {
                drep.writeByte(4);
                drep.writeUTF(device);
                drep.writeUTF(user);
                drep.writeUTF(note._subject);
                drep.writeUTF(note._content);
            } else if (note._subject != null) {
                drep.writeByte(3);
                drep.writeUTF(device);
                drep.writeUTF(user);
                drep.writeUTF(note._subject);
            } else {    
                drep.writeByte(2);
                drep.writeUTF(device);
                drep.writeUTF(user);
            }
            byte[] param = strmRep.toByteArray();
            log("sendBufferNote: " + device + ", " + user + ", " + note._subject + "," + note._content);
            if (!_nativeSideIsClosed) {
                // Unlike send and the commit frame, this passes false as the third replyNotify
                // argument.
                _manager.getServerContext().replyNotify(_nativeHandle,_commandHandleNotifyMe,false,false,param,param.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }                            
    }

    // this function is only for proxy channel
    public synchronized void sendCommitNotes(String device) {
        try {
            if (_mode != MODE_PROXY_PUSH_HOST) {
                throw new Exception("Should not commit notes over non-ListenerProxyPush connection");
            }
            ByteArrayOutputStream strmRep = new ByteArrayOutputStream();
            DataOutputStream drep = new DataOutputStream(strmRep);
            drep.writeByte(5);
            drep.writeUTF(device);
            byte[] param = strmRep.toByteArray();
            log("sendCommitNotes: " + device);
            if (!_nativeSideIsClosed) {
                _manager.getServerContext().replyNotify(_nativeHandle,_commandHandleNotifyMe,true,false,param,param.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }        
    }

    /**
     * With a device name, the device mapping is removed; proxy mode also forwards the disengage
     * and uses the moment to process pending responses from the proxy host.
     */
    private void disengage() {
        if (_deviceName != null) {
            log("Disengage device");
            switch (_mode) {
            case MODE_NORMAL:
                _manager.remove(_deviceName);
                break;
            case MODE_PROXY: {
                _manager.remove(_deviceName);
                _manager.sendDisengageDevice(_deviceName);
                // no response needed for this, but take this opportunity
                // to process commands from proxy host
                _manager.processResponsesOnCommandChannel();                    
                break;
            }
            default:
                // The mapping is still removed and the stack trace printed, but the exception is
                // caught here, so the disengage command itself still reports success.
                _manager.remove(_deviceName);
                try {
                    throw new Exception("Disengaging device should not happen on proxy channels");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }        
        } else {
            log("Disengage");
            // Without a device name, only a push host channel unregisters itself and its
            // server-name entry; other modes only log.
            if (_mode == MODE_PROXY_PUSH_HOST) {
                _manager.remove(this);
                _manager.removeProxyPushContext(_secondaryServerName);
            }
        }
    }

    // When device disengage is received, the map to ListenerContext is removed
    // but be aware that the same object may actually be a value of another key
    // in the map. Ensure that is the case before clearing the key.
    public void closeJavaSide() {
        // The manager removes the device key only when it still maps to this instance; marking the
        // side closed and zeroing the handle makes every later reply attempt skip replyNotify.
        log("Disengage from native-side");
        _manager.removeMapping(_deviceName,this);
        _nativeSideIsClosed = true;
        _nativeHandle = 0;                
    }

    /**
     * Null until device engage (command 1) has been handled on this instance.
     */
    public String getDeviceName() {
        return _deviceName;
    }

    //-----------------------------------------------------------------
    // state
    // -----------------------------------------------------------------
    private ListenerContextManager _manager;
    /**
     * Constructed instances start open; once set true by closeNativeSide or closeJavaSide it is
     * never reset.
     */
    private boolean _nativeSideIsClosed = true;
    private long _nativeHandle;
    /**
     * Set by notify-me commands 6 and 101; every outgoing reply is addressed to this handle.
     */
    private int _commandHandleNotifyMe;
    /**
     * Only send checks this flag; it is set by command 6 in normal mode and by command 101.
     */
    private boolean _hasNotifyMeHandle;
    /**
     * Buffer and cursor shared by all read helpers; each entry point resets the cursor to 0 before
     * reading.
     */
    private byte[] _command;
    private int _pos;
    /**
     * Replaced by the charset carried in commands 1 and 200, and then used both for decoding and
     * for encoding outgoing text.
     */
    private String _charset = "US-ASCII";
    private String _deviceName;
    private String _secondaryServerName = null; // only applicable in proxy host mode
    private String _mluser;
    private String _logPrefix; // for debug
	private boolean _debug = false; //  for console log dumps, switched on by a verbosity above 2.

    /**
     * Looked up by command 110 and used by commands 111 and 112.
     */
    private ListenerContext _proxyPushContext = null; // only applicable in proxy host mode
        
    /**
     * Modes select how every command and send call behaves; only the engage commands 1, 100 and
     * 110 change the mode.
     */
    private static final int MODE_NORMAL                 = 0;
    private static final int MODE_PROXY_PUSH_HOST        = 1;
    private static final int MODE_PROXY_CMD_HOST         = 2;
    private static final int MODE_PROXY                  = 3;
    private static final int MODE_NOTES_POLL             = 4;

    // default to normal mode 
    private int _mode = MODE_NORMAL;
                        
}
