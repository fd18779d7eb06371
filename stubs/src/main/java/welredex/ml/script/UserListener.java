// Stand-in for the sync server's script interface: the Java side of a listener connection.
package welredex.ml.script;

public interface UserListener
{
    public boolean handleInOrderCommand(int commandHandle, byte[] command);

    public boolean handleAnyOrderCommand(int commandHandle, byte[] command);

    public void closeJavaSide();
}
