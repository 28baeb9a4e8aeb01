/*
 * Holds one board number, zero until set, on a BaseRecord.
 */
package bridge.bidding;

import app.util.BaseRecord;

public final class Board extends BaseRecord {
	public int boardNo;

	public Board() {
		boardNo = 0;
	}
}
