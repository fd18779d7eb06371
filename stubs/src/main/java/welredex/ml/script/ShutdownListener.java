// Stand-in for the sync server's script interface: called when the server shuts down.
package welredex.ml.script;

public interface ShutdownListener
{
    public void shutdownPerformed(ServerContext sc);
}
