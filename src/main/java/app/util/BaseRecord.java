/*
 * Abstract base that holds one public int value; its toString is final, so subclasses cannot
 * override it.
 */
package app.util;

import java.util.LinkedList;
import java.util.Vector;

public abstract class BaseRecord
{
    public int value;

    static
    {
        new LinkedList<>();
    }

    public BaseRecord()
    {
        new Vector<>();
    }

    @Override
    public final String toString()
    {
        return null;
    }
}
