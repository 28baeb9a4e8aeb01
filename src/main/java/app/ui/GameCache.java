/*
 * Keeps the chat users of one table in a map keyed by user id, with lookup by id or by label, plus
 * a fixed array of Channel slots. put, get and findByName are synchronized on the instance, and
 * each successful lookup stamps the user's createdTime with the current time. getSlot is not
 * synchronized and only reads the array.
 */
package app.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds the users of a table, looked up by id or by name.
 */
public final class GameCache
{
	// -------------------------------------------- FIELDS ---------------------------------------------------
	public String northName, southName;
	/**
	 * Keys are Integer user ids and values are ChatUser objects.
	 */
	public final HashMap entries;
	public final int tableId;
	public TournamentState owner;
	public final LinkedList log = new LinkedList();
	public byte dealer = 0;
	
	public final Channel[] slots;
    
	// ----------------------------------------- C'TOR -------------------------------------------------------
	public GameCache(int tableId, int slotSize)
	{
		this.tableId = tableId;
		entries = new HashMap();
		owner = null;
		
		// upper limit check
		if (slotSize < 0 || slotSize > 128)
			slotSize = 128;
		// A negative size or one over 128 becomes 128, so the 7-bit mask in getSlot always falls
		// within that largest size.
		slots = new Channel[slotSize];
	}
	
	public final synchronized void put(ChatUser user)
	{
		// Users with negative ids are not stored.
		if (user.id <= -1)
			return;
		
		Integer userId = new Integer(user.id);
		entries.put(userId, user);
		// Besides this table's map, the user is also passed to ChatUser.putUser.
		ChatUser.putUser(user);
	}
	
	public final synchronized ChatUser get(int id)
	{
		if (id <= -1)
			return null;
		
		Integer userId = new Integer(id);
		ChatUser user = (ChatUser)entries.get(userId);
		
		// refresh access time
		if (user != null)
			user.createdTime = System.currentTimeMillis();
		
		return user;
	}
	
	public final synchronized ChatUser findByName(String name)
	{
		Iterator entryIt = entries.entrySet().iterator();
		while (entryIt.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry)entryIt.next();
			ChatUser user = (ChatUser)mapEntry.getValue(); 
			
			// Returns the first label match in HashMap iteration order, so with duplicate labels
			// which user is found is not fixed.
			if (user.label.equals(name))
			{
				user.createdTime = System.currentTimeMillis();
				return user;
			}
		}
		
		return null;
	}
    
    public final Channel getSlot(int index)
    {
        // Negative indexes give null; others are masked to 7 bits before the bounds check, so 130
        // reads slot 2 when there are at least three slots.
        if (slots == null || index < 0 || (index & 0x7F) < 0 || (index & 0x7F) >= slots.length)
            return null;
        
        return slots[index & 0x7F];
    }
}
