/*
 * Holds the name, properties, server context and Manager that a Manageable is handed, through
 * plain getters and setters. Info and error lines are routed to the Manager tagged with the
 * subclass's print label. Every print method dereferences the Manager, so setManager must come
 * before any of them.
 */
package welredex.ml.notifier;

import welredex.ml.script.MLServerContext;

import java.util.Properties;

/**
 * Holds what the Manager hands a Manageable, and prints through the Manager
 * under the object's print label.
 */
public abstract class ManagedObject implements Manageable
{
    public void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setProperties(Properties properties)
    {
        _properties = properties;
    }

    public Properties getProperties()
    {
        return _properties;
    }

    public void setServerContext(MLServerContext serverContext)
    {
        _serverContext = serverContext;
    }

    public MLServerContext getServerContext()
    {
        return _serverContext;
    }

    public void setManager(Manager manager)
    {
        _manager = manager;
    }

    public Manager getManager()
    {
        return _manager;
    }

    public abstract String getPrintLabel();

    /**
     * The label is asked of the subclass on each call, so a label built from the name, as Gateway
     * builds it, follows later setName calls.
     */
    public void printInfoLn(int verbosity, String line)
    {
        _manager.printInfoLn(verbosity, getPrintLabel(), line);
    }

    public void printInfoLn(int verbosity, String sublabel, String line)
    {
        _manager.printInfoLn(verbosity, getPrintLabel(), sublabel, line);
    }

    /**
     * Error lines take no verbosity level, unlike the info lines above.
     */
    public void printErrLn(String line)
    {
        _manager.printErrLn(getPrintLabel(), line);
    }

    public void printErrLn(String sublabel, String line)
    {
        _manager.printErrLn(getPrintLabel(), sublabel, line);
    }

    private String _name;
    private Properties _properties;
    private MLServerContext _serverContext;
    private Manager _manager;
}
