/*
 * Delivers notifications over a device's live synchronization listener connection. send maps the
 * notification's address to a device name and then to a listener context, both through the
 * manager's listener context manager, and hands the notification to that context. init accepts
 * only the common gateway properties.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;

import java.util.Enumeration;
import java.util.Properties;

public final class SyncGateway extends Gateway {
    public boolean isCompoundGateway() {
        return false;
    }
    
    public String getDefaultAckTimeout() {
        return ACK_TIMEOUT_DEFAULT;
    }


    /**
     * Only common gateway property names are allowed; the first other name aborts init.
     */
    public void verifyAllPropertyNames() throws Exception {
        final Properties properties = getProperties();
        for (final Enumeration names = properties.propertyNames();
                names.hasMoreElements(); ) {
            final String name = (String)names.nextElement();
            if (!verifyCommonPropertyName(name)) {
                throw new Exception(IResource.getString("SYNC_INVALID_TAG", name));
            }
        }
    }
    
    public void init() throws Exception {
        verifyAllPropertyNames();
        loadCommonProperties(getProperties());
    }   
    
    public void fini() throws Exception {
    }
    
    public String getMedium() { 
        return "SYNC"; 
    }
    
    /**
     * The address is a listener name. It is mapped to a device, and the device to a live listener
     * context. An unknown name fails without a message, a device without a context fails with an
     * error, and otherwise the context's own send result is reported. afterSend runs exactly once
     * on every path, including exceptions.
     */
    public final synchronized void send(final Notification n) {
        try {
            final String sslistener = n.getAddress();
            final ListenerContextManager slcMgr =
                getManager().getListenerContextManager();
            final String device = slcMgr.getDeviceName(sslistener);
            if (device == null) {
                n.afterSend(false, this);
                return;
            }
            // The device is recorded on the notification before the context lookup, so it is set
            // even when delivery fails for lack of a connected listener.
            n._device = device;
            ListenerContext slc = slcMgr.getListenerContext(device);
            if (slc == null) {
                printErrLn(IResource.getString("SYNC_DEVICE_NOT_CONNECTED", device));
                n.afterSend(false, this);
                return;
            }
            printInfoLn(2, n._notifier.getPrintLabel(), 
                    IResource.getString("SYNC_SEND", device, "[" 
                    + n._subject + "]" + n._content));
            n.afterSend(slc.send(n), this);
        }
        catch (Exception e) {
            e.printStackTrace();
            n.afterSend(false, this);
        }
    } 
    
    public static final String MEDIUM = "_SYNC_";
    public static final String ACK_TIMEOUT_DEFAULT = "1m";
}
