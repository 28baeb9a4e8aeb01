/*
 * Groups chat users under one numbered, named entry whose rank starts from the first user's rank
 * and whose member list begins with that user.
 */
package app.ui;

import java.util.LinkedList;

public final class ClubEntry
{
    public final int index;
    public final String name;
    public int rank;
    public final LinkedList members;
    
    public ClubEntry(final int index, final String name, final ChatUser first)
    {
        this.index = index;
        this.name = name;
        this.rank = first.rank;

        members = new LinkedList();
        members.add(first);
    }
}
