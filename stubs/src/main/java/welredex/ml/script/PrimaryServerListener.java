// Stand-in for the sync server's script interface: called when this server is the primary of a farm.
package welredex.ml.script;

public interface PrimaryServerListener
{
    public void serverIsPrimary(ServerContext sc, String primaryName);
}
