// Stand-in for the sync server's script interface: called once the server has started.
package welredex.ml.script;

public interface ServerStartedListener
{
    public void serverStarted(ServerContext sc);
}
