/*
 * Holds one round's table assignment: the table and the player id at each of the four seats.
 */
package bridge.bidding;

public final class RoundDetail {
	public int detailId;
	public int round;
	public int tableId;
	public int playerN;
	public int playerS;
	public int playerE;
	public int playerW;
	
	@Override
	 public final String toString() {
		 String i = "";
		 
		 // Match and board range are always printed as 0, since this class holds no such fields.
		 i += "dtl=(id:" + detailId + ",round=" + round + ",tableId=" + tableId + ",match=" + 0 + ",boardFr=" + 0 + ",boardTo=" + 0 + ",playerN=" + playerN + ",playerS=" + playerS + ",playerE=" + playerE + ",playerW=" + playerW;
		 
		 i += "";
		 
		 return i;
	 }
}
