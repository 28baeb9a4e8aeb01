/*
 * Holds one channel's seat table as twelve parallel slot arrays indexed by seat, along with its
 * type, capacity, occupancy and a waiting or busy state. Members are counted up to the capacity
 * under the members lock, and state changes accept only 0, 1 or 2.
 */
package app.ui;

/**
* 
* Bridge channel entity.  
* 
*/
public final class Channel {
	
    public byte type = -1;
    public byte limit = 0; // the limit of channel size 
    public byte size = 0;
    
    public final byte[] slotTimes = new byte[12];
    public final ChatUser[] members = new ChatUser[12];
    public final byte[] slotStates = new byte[12];
    public final String[] slotNames = new String[12];
    public byte state = 0; // 1=Waiting, 2=Busy
    
    public final int id;
    
    public Channel(int channelId) {
    	this.id = channelId;
    }
    
    public final void clearSlotByName(String username) {
    	
    	if (username == null) return;
    	
    	// Only slots in state 2 are cleared; a matching name in any other slot state is left in
    	// place.
    	for (int i = 0; i < slotStates.length; i++) 
    		if (username.equals(slotNames[i]) && slotStates[i] == 2) {
    			slotStates[i] = 0; slotNames[i] = null;
    	}
    }
    
    public final byte countMembers() {
    	byte count = 0;
        synchronized (members) {
    	for (byte i = 0; i < limit; i++)
    		if (members[i] != null) count++;
        }
    	return count;
    }

    public final void setState(byte state2) 
    {
        switch (state2) {
        case 0: case 1: case 2: state = state2; break;
        }
    }
}
