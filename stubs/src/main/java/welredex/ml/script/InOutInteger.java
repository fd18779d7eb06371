// Stand-in for the sync server's script interface: an integer passed in and out of a script.
package welredex.ml.script;

public class InOutInteger
{
    public InOutInteger(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    private int _value;
}
