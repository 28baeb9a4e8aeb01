/*
 * Static helpers for bidding lists: index arithmetic on Deal2 cards and linked lists, building a
 * list of map rows, and sorting bytes by a key table.
 */
package bridge.bidding;

import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class ListHelper {
	//获取花色
    public static byte strainAt(int p, int c, Deal2 q) {
    	byte w=q.cardAt(p-c);
    	return Deal2.strainOf(w);
    }
    
    /**
     * The position is counted back from the end of l but read from d, so d must be at least as
     * long.
     */
    public static Object getFromEnd(int i, LinkedList<?> l, LinkedList<?> d) {
    	return d.get(l.size()-i);
	}
	
	//更新map
    public static HashMap<String, String> putAndNewMap(HashMap<String, String> m, String k,
	 String v, ArrayList<HashMap<String, String>> a, HashMap<String, String> b) {
		// Stores the pair in m but appends b, then returns a new empty map for the caller's next
		// row.
		m.put(k, v);
		a.add(b);
		m = new HashMap<String, String>();
		return m;
	}
	
	//排序列表
    public static void moveToList(LinkedList<?> l, int p, LinkedList<Byte> d, boolean r,
    		byte[] b) {
    	ByteUtils.sortBytesByKey(d, l.size()-p, r, b);
	}
}
