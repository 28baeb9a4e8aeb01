/*
 * Describes a tournament schedule: the party type and count, rounds, boards, movement and
 * estimated time.
 */
package bridge.bidding;

public final class ScheduleInfo {
	 public int schedule;//赛制
	 public byte partyType;//牌局类型
	 public int partyQty;//局数数量
	 public String description;//赛制描述
	 public int roundQty;//轮数
	 public int boardQty;//牌数
	 public int boardPerRound;//每轮组数
	 public String movement;//走位
	 public int estimateTime;//预计时间
	  
	 @Override
	 public final String toString() {
		 String i = "";
		 
		 // Prints every field as name=value pairs and puts the description last.
		 i += "sch=" + schedule + ",partyType=" + partyType + ",partyQty=" + partyQty + ",roundQty=" + roundQty + ",boardPerRound=" + boardPerRound + ",boardQty=" + boardQty + ",movement=" + movement + ",estimateTime=" + estimateTime + ",des=" + description;
		 
		 i += "";
		 
		 return i;
	 }
}
