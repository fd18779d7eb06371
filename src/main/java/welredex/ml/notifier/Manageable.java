package welredex.ml.notifier;

import welredex.ml.script.MLServerContext;

import java.util.Properties;

/**
 * An object that the Manager creates by name from the setup, hands its
 * properties and context to, and then initializes and finishes.
 */
public interface Manageable
{
    public void setName(String name);

    public String getName();

    public void setProperties(Properties properties);

    public Properties getProperties();

    public void setServerContext(MLServerContext serverContext);

    public void setManager(Manager manager);

    public void init() throws Exception;

    public void fini() throws Exception;
}
