// Stand-in for the sync server's script interface: allocates the Java side of each listener connection.
package welredex.ml.script;

public interface UserListenerFactory
{
    public UserListener allocUserListener(long nativeHandle, String user);
}
