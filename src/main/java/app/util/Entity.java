/*
 * Abstract base holding an id (-1 until set), a label, and its creation time in milliseconds.
 */
package app.util;

public abstract class Entity
{
    public int id = -1;
    public String label = null;
    public long createdTime = System.currentTimeMillis();
}
