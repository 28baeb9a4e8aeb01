package app.ui;

import app.util.Entity;
import club.MemberInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
* 
* Bridge user entity.  
* 
*/
public final class ChatUser extends Entity
{
    public Channel channel = null;
    public byte seat = -1;
    public int flags = 0;
    public short level = 0;
    public String info = "--";
    
    public MemberInfo[] badges = null;
    public short rank = 0;
    public String rating = "Unrated";
    public int score = 0;
    public int balance = 0; // own gold in hundredths (SpinnerSelectionListener)
        
    /**
     * Returns the existing user for uid and ignores name, or creates one. Creating needs a
     * non-null name and uid >= 0, else null. Lookup and insert share the users lock so one id
     * never gets two instances.
     */
    public static ChatUser getOrCreateUser(int uid, String name)
    {
        ChatUser val = null;
        synchronized (users) {
            if( !users.containsKey(uid) ) {
                if(name == null || uid < 0) 
                    return null; // can't create
                val = new ChatUser();
                val.id = uid;
                val.label = name;
                
                users.put(uid, val);
            } else {
                val = getUserById(uid);
            }
        }
        return val;
    }
    
    /**
     * Put up to users hash-map
     * 
     * @param user
     */
    public static void putUser(ChatUser user) {
    	synchronized (users) {
    		if (users.contains(user.id)) users.remove(user.id);
    		users.put(user.id, user);
    		user.createdTime = System.currentTimeMillis();
		}
    }
    
    /**
     * No lock; each hit refreshes createdTime, so it tracks last access.
     */
    public static ChatUser getUserById(int id)
    {
        ChatUser val = (ChatUser)users.get(id);
        if( val == null) return null;
        val.createdTime = System.currentTimeMillis();
        return val;
    }
    
    /**
     * Scans all users and returns the first exact label match, or null.
     */
    public static ChatUser findUserByName(String name) 
    {
    	ChatUser val = null; 
    	if (name == null) return null;
    	synchronized (users) {
	    	for(Iterator itor = users.entrySet().iterator();itor.hasNext();)
	        {
	            Map.Entry ent = (Map.Entry)itor.next();
	            ChatUser user = (ChatUser)ent.getValue();
	            if(user.label.equals(name)) { 
	                (val=user).createdTime = System.currentTimeMillis(); 
	                break; 
	            }
	        }
	    }
        return val;
    }
    
    @Override
    public final String toString() {
    	String str = "";
    	// No channel gives "(Free)"; state 0 adds no suffix.
    	if (this.channel == null) { 
    		str = "(Free)"; 
    	} else {
    		switch (this.channel.state) {
    		case 1: str = "(Waiting)"; break; 
    		case 2: str = "(Busy)"; break;
    		}
    	}
    	return "[" + this.id + "] " + this.label  + " " + str;
    }
    
    // -- Query Users Table --
    public static final ConcurrentHashMap users = new ConcurrentHashMap();


}
