/*
 * Keeps per-seat ranges (minimum and maximum levels, and tricks per seat and strain) and combines
 * them with a Deal2 hand to judge contracts. A seat's score for a strain is its own points, plus
 * shortness points in a suit, plus its partner's level bound. Game needs 27 in a minor and 25
 * otherwise. The update methods only ever narrow a range, while setRange and resetMinLevel
 * overwrite it outright. Out-of-range seat or strain indexes make getters return 0 and setters do
 * nothing.
 */
package bridge.bidding;

public abstract class BridgeBase {

	//变量
	public byte stage;
	public Deal2 cards;
	
	//初始结果集
	public final int[][] minTricks = new int[4][4];
	public final int[][] maxTricks = new int[4][4];
	public final int[] minLevels = new int[4];
	public final int[] maxLevels = new int[4];
	public final int[][][] slamScores = new int[4][4][4];
	public final int[][][] gameScores = new int[4][4][4];
	public final int[][][] partScores= new int[4][4][4];
	public final int[][][] overtrickScores= new int[4][4][4];
	public final int[] fixedBonus = new int[4];
	public final int[][] trickTotals = new int[4][4];
	public final int[][] counts = new int[4][4];
	
	//静态方法
    public static int getBidValue(byte d, byte s) {
		return Deal2.bidStepsBetween(d, s);
	}
	
	//读取值
	public final int getMinScore(byte d, byte s) {
		
		// Sum of d's points (plus shortness points for a suit strain) and the partner's minimum
		// level; an invalid seat gives 0.
		if(!Deal2.isSeat(d)) return 0;

		int r=0;
		if(!Deal2.isSuitIndex(s)) {
			r=cards.pointsOf(d);
			MP:{
				// d becomes the partner only after d's own values are read; moving this earlier
				// would read the partner's points instead.
				d=Deal2.partnerSeat(d);
				r+=getMinLevel(d);
			}
		}
		
		// A given strain passes exactly one of the two isSuitIndex tests, so only one branch sets
		// r.
		if(Deal2.isSuitIndex(s)) {
			r=cards.pointsOf(d)+cards.shortnessPoints(d, s);
			MP:{
				d=Deal2.partnerSeat(d);
				r+=getMinLevel(d);
			}
		}
		
		return r;
		
	}
	public final int getFixedBonus (byte p) {
		if(!Deal2.isSeat(p)) return 0;
		return fixedBonus[p];
	}
	/**
	 * Mirrors getMinScore, adding the partner's maximum level instead of the minimum.
	 */
	public final int getMaxScore(byte d, byte s) {
		
		if(!Deal2.isSeat(d)) return 0;
		
		int r=0;
		if(!Deal2.isSuitIndex(s)) {
			r=cards.pointsOf(d);
			MP:{
				d=Deal2.partnerSeat(d);
				r+=getMaxLevel(d);
			}
		}
		if(Deal2.isSuitIndex(s)) {
			r=cards.pointsOf(d)+cards.shortnessPoints(d, s);
			MP:{
				d=Deal2.partnerSeat(d);
				r+=getMaxLevel(d);
			}
		}
		
		return r;
		
	}
	
	public final int getPointsForTricks(int h) {
		return cards.previousBidScore(h);
	}
	
	public final int getMaxLevel (byte p) {
		if(!Deal2.isSeat(p)) return 0;
		return (int)maxLevels[p];
	}
	
	public final int getMinTricks (byte p, byte seat) {
		if(!Deal2.isSeat(p)) return 0;
		if(!Deal2.isSuitIndex(seat)) return 0;
		return (int)minTricks[p][seat];
	}
	
	/**
	 * Adds p's length in the strain to the partner's minimum tricks there, read through the
	 * checked getter.
	 */
	public final int getMinBonus (byte p, byte seat) {
		if(!Deal2.isSeat(p)) return 0;
		if(!Deal2.isSuitIndex(seat)) return 0;
		int r=cards.suitLength(p, seat);
		MP:{
			p=Deal2.partnerSeat(p);
			r+=getMinTricks(p, seat);
		}
		return r;
	}
	
	public final int getMinLevel (byte p) {
		if(!Deal2.isSeat(p)) return 0;
		return (int)minLevels[p];
	}
	
	/**
	 * Unlike getMinBonus, this reads the partner's maximum tricks straight from the array.
	 */
	public final int getMaxBonus (byte p, byte seat) {
		if(!Deal2.isSeat(p)) return 0;
		if(!Deal2.isSuitIndex(seat)) return 0;
		int r=cards.suitLength(p, seat);
		MP:{
			p=Deal2.partnerSeat(p);
			r+=maxTricks[p][seat];
		}
		return r;
	}
	
	//方法
	public final boolean isGameMade(byte d, byte s) {
		if(Deal2.isMinor(s)) return (getMinScore(d, s)>=27);
		else return getMinScore(d, s)>=25;
	}
	public final boolean isSmallSlamMade(byte d, byte s) {
		return isLevelMade(d, s, 22);
	}
	/**
	 * True when the game is possible but not certain. For a major with l=22, a minimum of 23 and a
	 * maximum of 26 give true, while a minimum of 25 gives false.
	 */
	public final boolean isLevelMade(byte d, byte s, int l) {
		int gl=Deal2.isMinor(s)?27:25;
		return (getMinScore(d, s)>=l
				&&getMinScore(d, s)<gl
				&& getMaxScore(d, s)>=gl);
	}
	public final boolean isGameFailed(byte d, byte s) {
		return getMaxScore(d, s)<(Deal2.isMinor(s)?27:25);
	}
	public final boolean isSlamMade(byte d, byte s) {
		return isTricksAtLeast(d, s, 32);
	}
	public final boolean isTricksAtLeast(byte d, byte s, int t) {
		return getMinScore(d, s)>=t;
	}

	public final byte getCard(byte loc, int c) {
		return cards.bidAbove(loc, c);
	}

	/**
	 * Only d is range-checked; c indexes the array directly, so a value outside 0..3 throws.
	 */
	public final void setMinTricks(byte d, byte c) {
		if(d<0||d>3) return;
		minTricks[d][c] = 3;
	}
	
	/**
	 * Caps strain 0's maximum at 1 and raises the minimum of strains 1 to 3 to 3, each only where
	 * updateRange accepts the value.
	 */
	public final void initDefaults(byte d) {
		updateRange(d, (byte)0, -1, 1);
		updateRange(d, (byte)1, 3, -1);
		updateRange(d, (byte)2, 3, -1);
		updateRange(d, (byte)3, 3, -1);
	}
	
	/**
	 * A negative bound is skipped. A new minimum counts only if it rises above the old one without
	 * passing the maximum; a maximum can only fall. Example: with [0,13], min 3 and max 8 give
	 * [3,8].
	 */
	public final void updateRange(byte d, byte s, int min, int max) {
		
		if(d<0||d>3) return;
		if(s<0||s>3) return;
		
		if(min>=0&&min>minTricks[d][s]&&min<=maxTricks[d][s]) minTricks[d][s]=min;
		if(max>=0&&max<maxTricks[d][s]) maxTricks[d][s]=max;
		
	}
	public final void setRange(byte d, byte s, int min, int max) {
		if(d<0||d>3) return;
		if(s<0||s>3) return;
		if(min>=0) minTricks[d][s]=min;
		if(max>=0) maxTricks[d][s]=max;
	}
	/**
	 * Narrows levels by the same rules as updateRange does for tricks.
	 */
	public final void updateLevelRange(byte d, int min, int max) {
		if(d<0||d>3) return;
		if(min>=0&&min>minLevels[d]&&min<=maxLevels[d]) minLevels[d]=min;
		if(max>=0&&max<maxLevels[d]) maxLevels[d]=max;
	}
	/**
	 * Sets the minimum to 12 without checking it against maxLevels.
	 */
	public final void resetMinLevel(byte d) {
		if(d<0||d>3) return;
		minLevels[d]=12;
	}

}
