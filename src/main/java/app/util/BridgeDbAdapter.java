/*
 * Stores and reads bridge deals, duplicate and solo results, events, players and bidding rules in
 * an Android SQLite database, and the same class also serves as a blocking linked queue of Integer
 * values. As a database adapter, the Context constructor picks a DatabaseHelper, open() stores the
 * writable SQLiteDatabase in db, and every query method casts db, so open() must run first. Result
 * loaders fetch the bridge_deck row through loadDeck, then fill a Deal2 with readResult and a
 * Contestant with readDupRow, so a result is only returned when its deck exists. As a queue, the
 * two fields instead hold the head and tail nodes, and put and take synchronize on the instance.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.ui.BadgeRenderer;
import app.ui.DatabaseHelper;
import app.lorvedex.EventRecord;
import bridge.bidding.Contestant;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public final class BridgeDbAdapter {

	/**
	 * On an adapter built with a Context this is the DatabaseHelper; on a queue built with the
	 * no-argument constructor it is the head node, and on a queue node it links to the next node.
	 */
	public Object helper;

	/**
	 * On an adapter this is the SQLiteDatabase once open() has run; on a queue it is the tail
	 * node, and on a queue node it carries the Integer payload that take returns.
	 */
	public Object db;
	
	//empty message queue
	public BridgeDbAdapter() {
		// An empty queue has neither a head nor a tail, and put and take rely on both being null
		// together in that state.
		helper = null;
		db     = null;
	}

	//message queue node
	public BridgeDbAdapter(Integer no) {
		// A node keeps its payload in db and starts with no successor; put links a successor by
		// assigning the tail node's helper.
		db     = no;
		helper = null;
	}
	
	public BridgeDbAdapter(Context context, int dbName) {
		// A dbName of 3 builds the helper with argument 1, and every other value builds it with
		// argument 0. db stays null here, so open() must be called before any query.
		switch (dbName) {
		case 3: {
			helper = new DatabaseHelper(context, 1);
			break;
		}
		default: {
			helper = new DatabaseHelper(context, 0);
			break;
		}
		}
	}

	public void close() {
		// Closing goes through the helper, and an instance without one, such as an empty queue, is
		// skipped; db keeps its old reference afterwards.
		if (helper != null)
			((DatabaseHelper) helper).close();
	}

	public void open() {
		// Must run after the Context constructor and before any other database method, because
		// each of them casts db to SQLiteDatabase.
		db = ((DatabaseHelper) helper).getWritableDatabase();
	}

	/**
	 * The cursor must already sit on a bridge_dup_result row. A null result returns without
	 * reading anything.
	 */
	public static void readResult(Cursor cursor, Deal2 result) {
		if (result == null)
			return;

		result.restoreHands();
		result.setDeclarer((byte) cursor.getInt(cursor.getColumnIndex("declarer")));
		result.contract = (byte) cursor.getInt(cursor.getColumnIndex("contract"));
		result.contractModifier = (byte) cursor.getInt(cursor
				.getColumnIndex("double_info"));
		result.setBidding(cursor.getString(cursor.getColumnIndex("bid")));
		result.setPlay(cursor.getString(cursor.getColumnIndex("play")));
		result.playDateTime = UiHelper.parseTimestamp(cursor.getString(cursor
				.getColumnIndex("play_datetime")));

		// The stored declarer, contract and double_info values only survive while the bidding is
		// unfinished; once isBiddingEnded reports true, they are recomputed from the bid string,
		// so the bid column takes precedence over them.
		if (result.isBiddingEnded()) {
			result.setDeclarer(result.findDeclarer());
			result.contract = result.finalContract();
			result.contractModifier = result.doubledState();
		}
	}

	/**
	 * Fills a Contestant from a cursor row that carries the bridge_dup_result columns. names is
	 * always replaced with a new array of four, taken from player0 to player3, and any of these
	 * can be null.
	 */
	public static void readDupRow(Cursor row, Contestant res) {
		res.deckSet = row.getInt(row.getColumnIndex("deck_set"));
		res.deckNo  = row.getInt(row.getColumnIndex("deck_no"));
		
		// vulnerability comes from the attached deal when there is one and is 0 otherwise. The list
		// loaders pass a null deal and then overwrite vulnerability with the vul column.
		Deal2 ddp = res.deal;
		if(ddp != null)
		{
			res.vulnerability = ddp.vulnerabilityCode();
		}
		else
		{
			res.vulnerability = 0;
		}
		
		// The declarer, contract and double_info columns go to declarer, level and suit respectively.
		res.declarer = (byte) row.getInt(row.getColumnIndex("declarer"));
		res.level   = (byte) row.getInt(row.getColumnIndex("contract"));
		res.suit    = (byte) row.getInt(row.getColumnIndex("double_info"));
		res.tricks  = (byte) row.getInt(row.getColumnIndex("win_tricks"));
		
		// createdAt comes from play_datetime, the same column that readResult puts into
		// playDateTime.
		res.createdAt = UiHelper.parseTimestamp(row.getString(row.getColumnIndex("play_datetime")));
		
		res.names = new String[4];	
		
		res.names[0]= row.getString(row
				.getColumnIndex("player0"));
		
		res.names[1]= row.getString(row
				.getColumnIndex("player1"));

		res.names[2]= row.getString(row
				.getColumnIndex("player2"));

		res.names[3]= row.getString(row
				.getColumnIndex("player3"));
		
		String bidString = row.getString(row.getColumnIndex("bid"));
		String playString = row.getString(row.getColumnIndex("play"));
		// A null bid is never finished, and PPPP is finished without looking at play. A bid such
		// as 1NPPP ends in PPP with something before it, so it counts as finished only when play
		// has length 104 or contains *. A bare PPP is only three characters long, so it falls to
		// the last else and stays unfinished.
		if(bidString == null)
		{
			res.finished = false;
		}
		else if(bidString.equals("PPPP"))
		{
			res.finished = true;
		}
		else if (bidString.endsWith("PPP") && bidString.length() > "PPP".length()) 
		{
			if (playString == null) 
			{
				res.finished = false;
			}
			else if (playString.length() == 104 || playString.contains("*"))
			{
				res.finished = true;
			} 
			else
			{
				res.finished = false;
			}
		}
		else
		{
			res.finished = false;
		}
	}

	/************************************************* bridge_dup_result ***********************************************/
	public void insertDupResult(Deal2 result, String player0, String player1,
			String player2, String player3) {
		
		// REPLACE writes the row whether or not a row with the same key already exists; the 14
		// placeholders below are bound in column order.
		SQLiteStatement stmt = ((SQLiteDatabase) db)
			.compileStatement("Replace INTO bridge_dup_result (deck_set, deck_no, play_datetime, player0, player1, player2, player3, declarer, contract, double_info, win_tricks, score, bid, play) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		stmt.bindLong(1, result.deckSetNumber());
		stmt.bindLong(2, result.deckNumber());
		stmt.bindLong(3, result.playDateTime);
		
		// Player names are optional, and SQLiteStatement.bindString rejects null, so each missing
		// name is bound as SQL NULL.
		if(player0 == null)
			stmt.bindNull(4);
		else
			stmt.bindString(4, player0);
			
		if(player1 == null)
			stmt.bindNull(5);
		else
			stmt.bindString(5, player1);
		
		if(player2 == null)
			stmt.bindNull(6);
		else
			stmt.bindString(6, player2);
		
		if(player3 == null)
			stmt.bindNull(7);
		else
			stmt.bindString(7, player3);
		
		stmt.bindLong(8, result.declarer);
		
		stmt.bindLong(9, result.contract);
		stmt.bindLong(10, result.contractModifier);
		
		// tricksTaken and score are only called when contract is neither 99 nor -1; for either of
		// those two values, win_tricks and score are stored as 0.
		if (result.contract != 99
				&& result.contract != -1) {
			stmt.bindLong(11, result.tricksTaken(result.declarer));
			stmt.bindLong(12, result.score());
		} else {
			stmt.bindLong(11, 0);
			stmt.bindLong(12, 0);
		}
		
		stmt.bindString(13, result.auctionString());
		stmt.bindString(14, result.describePlayed());

		// A failed execute is logged and swallowed, so the caller is not told about it; the
		// finally block closes the statement on both paths.
		try {
			stmt.execute();
		} catch (SQLException e) {
			Log.e("BridgeGameDBAdapter", e.toString());
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Writes the same bridge_dup_result row as insertDupResult plus a bridge_solo_result row, both
	 * inside one transaction. It returns early, writing nothing, when the deal or the names array
	 * is missing.
	 */
	public void saveSoloResult (Contestant result)
	{
		Deal2 dd = result.deal;
		if(dd == null)
			return;
		
		if(result.names == null)
			return;
		
		// index takes the first seat with a non-null name, and any second non-null name returns at
		// once. A result with names only in slot 2 gets index 2, while two or more named seats
		// write nothing.
		int index = -1;
		for(byte i = 0; i < result.names.length; i++)
		{
			if(result.names[i] != null)
			{
				if(index != -1)
					return;
				else
					index = i;
			}
		}
		
		// If the transaction cannot begin, the method returns before any statement is compiled.
		try {
			((SQLiteDatabase) db).beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try 
		{
			SQLiteStatement stmt = ((SQLiteDatabase) db)
					.compileStatement("Replace INTO bridge_dup_result (deck_set, deck_no, play_datetime, player0, player1, player2, player3, declarer, contract, double_info, win_tricks, score, bid, play) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			stmt.bindLong(1, dd.deckSetNumber());
			stmt.bindLong(2, dd.deckNumber());
			stmt.bindLong(3, dd.playDateTime);
			
			// Only the seat at index gets its name in the dup row; the other three player columns
			// are NULL.
			if(index == 0)
				stmt.bindString(4, result.names[0]);
			else
				stmt.bindNull(4);
				
			if(index == 1)
				stmt.bindString(5, result.names[1]);
			else
				stmt.bindNull(5);
			
			if(index == 2)
				stmt.bindString(6, result.names[2]);
			else
				stmt.bindNull(6);
			
			if(index == 3)
				stmt.bindString(7, result.names[3]);
			else
				stmt.bindNull(7);
			
			stmt.bindLong(8, dd.declarer);
			
			stmt.bindLong(9, dd.contract);
			stmt.bindLong(10, dd.contractModifier);
			
			if (dd.contract != 99
					&& dd.contract != -1) {
				stmt.bindLong(11, dd.tricksTaken(dd.declarer));
				stmt.bindLong(12, dd.score());
			} else {
				stmt.bindLong(11, 0);
				stmt.bindLong(12, 0);
			}
			
			stmt.bindString(13, dd.auctionString());
			stmt.bindString(14, dd.describePlayed());

			stmt.execute();
			stmt.close();
			
			
			// The solo row uses the same deck_set, deck_no and play_datetime as the dup row, and
			// stores index as the seat so the seat can be read back together with the player name.
			stmt = ((SQLiteDatabase) db)
					.compileStatement("REPLACE INTO bridge_solo_result (deck_set, deck_no, play_datetime, player, seat, sent_to_server, same_as_server, percentage) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.bindLong(1, dd.deckSetNumber());
			stmt.bindLong(2, dd.deckNumber());
			stmt.bindLong(3, dd.playDateTime);
			stmt.bindString(4, result.names[index]);
			stmt.bindLong(5, index);
			stmt.bindString(6, result.sentToServer);
			stmt.bindString(7, result.sameAsServer);
			stmt.bindDouble(8, result.threshold);
			stmt.execute();	
			stmt.close();
			((SQLiteDatabase) db).setTransactionSuccessful();

		} catch (Exception e) {
			// An exception from either statement is printed and skips setTransactionSuccessful, so
			// endTransaction below discards the dup row as well.
			e.printStackTrace();
		}
		// endTransaction runs on both paths and commits only when setTransactionSuccessful was
		// reached.
		try {
			((SQLiteDatabase) db).endTransaction();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Load deal data and dup_result data.
	 * @return         new Contestant obtained from database, null if not found.
	 */
	public Contestant loadDupResult(int setNo, int deckNo, long nowTime) { 
		// Only the first matching row is used; the loop breaks after one pass, and any further
		// matches are ignored.
		Contestant res = null;
		// The first query compares play_datetime with the Timestamp.toString text for nowTime,
		// which matches rows that hold the time as text.
		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT * FROM bridge_dup_result WHERE deck_set = " + Integer.toString(setNo) 
				+ " AND deck_no = " + Integer.toString(deckNo) + " AND play_datetime = '" + (new Timestamp(nowTime)).toString() + "'", null);

		while (cursor.moveToNext()) {
			Deal deal = new Deal();
			
			// The deck must exist: if its bridge_deck row is missing, the method returns null
			// rather than a Contestant without hands, and it closes the cursor before doing so.
			if(!loadDeck(setNo, deckNo, deal))
			{
				cursor.close(); //must have
				return null;
			}
			
			Deal2 result = new Deal2();
			result.deal = deal;
		
			readResult(cursor, result);	
			res = new Contestant(result);
			readDupRow(cursor, res);
			break;
		}
		cursor.close();
		
		if(res == null) //play_datetime stored as a number
		{
			// This fallback compares with the raw millisecond value and runs only when the text
			// query found nothing.
			cursor = ((SQLiteDatabase) db).rawQuery(
					"SELECT * FROM bridge_dup_result WHERE deck_set = " + Integer.toString(setNo) 
					+ " AND deck_no = " + Integer.toString(deckNo) + " AND play_datetime = " + Long.toString(nowTime), null);
			while (cursor.moveToNext()) {
				Deal deal = new Deal();
				
				if(!loadDeck(setNo, deckNo, deal))
				{
					cursor.close();
					return null;
				}
				
				Deal2 deal2 = new Deal2();
				deal2.deal = deal;
				
				readResult(cursor, deal2);
				res = new Contestant(deal2);
				readDupRow(cursor, res);
				break;
			}
			cursor.close();
		}
		
		return res;
	}

	/**
	 * Load deck + result.
	 * @param setNo
	 * @return    new LinkedList with Contestant nodes. empty if no records found.
	 */
	public LinkedList loadDupResults(int setNo) {
		// The inner join leaves out any result whose deck is missing from bridge_deck; rows come
		// back ordered by deck number, and reading stops after 100000 of them.
		int num         = 0;
		LinkedList res  = new LinkedList();
		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT a.vul, b.* FROM bridge_deck a, bridge_dup_result b WHERE a.deck_set = "
						+ Integer.toString(setNo)
						+ " AND a.deck_set = b.deck_set "
						+ "AND a.deck_no = b.deck_no ORDER BY b.deck_set, b.deck_no", null);

		while (cursor.moveToNext() && num < 100000) {
			Contestant mtmp  = new Contestant(null);
			readDupRow(cursor, mtmp);
			// Replaces the vulnerability set by readDupRow with the deck's vul column.
			mtmp.vulnerability = (byte) cursor.getInt(cursor.getColumnIndex("vul"));
			res.add(mtmp);
			num++;
		}
		cursor.close();

		return res;
	}

	/**
	 * try loading deal data and result data to data pointed by result.
	 * @param setNo
	 * @param deckNo
	 * @param nowTime
	 * @return  true for success, false when nothing was loaded.
	 */
	public boolean fillDupResult(int setNo, int deckNo, long nowTime, Deal2 result) {
		// A null result returns false before any query runs.
		if (result == null)
			return false;

		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT * FROM bridge_dup_result WHERE deck_set = "
						+ Integer.toString(setNo) + " AND deck_no = " + Integer.toString(deckNo)
						+ " AND play_datetime = '"
						+ (new Timestamp(nowTime)).toString() + "'", null);
		
		// moveToNext both tests for a match and positions the cursor, so whichever query succeeds
		// leaves its first row current for readResult below.
		if(!cursor.moveToNext()) //play_datetime stored as a number
		{
			cursor.close();
			cursor = ((SQLiteDatabase) db).rawQuery(
					"SELECT * FROM bridge_dup_result WHERE deck_set = "
							+ Integer.toString(setNo) + " AND deck_no = " + Integer.toString(deckNo)				
							+ " AND play_datetime = " + Long.toString(nowTime), null);
			
			if(!cursor.moveToNext())
			{
				cursor.close();
				return false;
			}
		}

		// A deal already on result is refilled in place; a new Deal is attached only after
		// loadDeck succeeds. loadDeck leaves its argument unchanged when no deck row matches, so a
		// failed load changes nothing on result.
		Deal newDeal;
		if(result.deal != null)
			newDeal = result.deal;
		else
			newDeal = new Deal();
				
		if(!loadDeck(setNo, deckNo, newDeal))
		{
			cursor.close(); //must have	
			return false;
		}
		
		if(result.deal == null)
			result.deal = newDeal;
		readResult(cursor, result);
		cursor.close();

		return true;
	}

	
	/**
	 * Unlike loadDupResult, this only matches play_datetime as a number. It joins
	 * bridge_solo_result on deck_set and play_datetime but not on deck_no, and it keeps only the
	 * first row.
	 */
	public Contestant loadSoloResult(int setNo, int deckNo, long nowTime) {
		Contestant res = null;
		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT a.*, b.sent_to_server, b.same_as_server, b.percentage FROM bridge_dup_result a, bridge_solo_result b WHERE a.deck_set = "
					+ Integer.toString(setNo) + " AND a.deck_no = " + Integer.toString(deckNo) + " AND a.play_datetime = "
					+ Long.toString(nowTime) 
					+ " AND a.deck_set = b.deck_set AND a.play_datetime = b.play_datetime", null);
		
		while (cursor.moveToNext()) {
			Deal deal = new Deal();
			if(!loadDeck(setNo, deckNo, deal))
			{
				cursor.close(); //must have
				return null;
			}
			
			Deal2 result = new Deal2();
			result.deal = deal;
			readResult(cursor, result);
			res = new Contestant(result);
			readDupRow(cursor, res);
			// vulnerability is taken from the loaded deck.
			res.vulnerability = deal.vulnerability;
			res.sentToServer = cursor.getString(cursor.getColumnIndex("sent_to_server"));
			res.sameAsServer = cursor.getString(cursor.getColumnIndex("same_as_server"));
			res.threshold = cursor.getFloat(cursor.getColumnIndex("percentage"));
			break;
		}
		cursor.close();
		
		return res;
	}
	
	/**
	 * The solo table is created when absent, with primary key (deck_set, play_datetime), so the
	 * three-table query below can run on a database that lacks the table.
	 */
	public LinkedList loadSoloResults(int setNo, String player) {
		((SQLiteDatabase) db).execSQL("CREATE TABLE IF NOT EXISTS bridge_solo_result (deck_set integer NOT NULL DEFAULT -1000,deck_no integer NOT NULL,play_datetime timestamp NOT NULL,player text NOT NULL,seat tinyint NOT NULL DEFAULT 2,sent_to_server character(1) NOT NULL DEFAULT 'N',same_as_server character(1) NOT NULL DEFAULT 'N',percentage real DEFAULT 50,CONSTRAINT bridge_solo_result_pk PRIMARY KEY (deck_set, play_datetime))");
		
		int num         = 0;
		LinkedList res  = new LinkedList();
		// player is bound as a query argument, and String.valueOf turns a null player into the
		// text null, which then matches only a row holding that literal name.
		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT a.vul, b.*, c.sent_to_server, c.same_as_server, c.percentage "
				+ "FROM bridge_deck a, bridge_dup_result b, bridge_solo_result c WHERE a.deck_set = "
						+ Integer.toString(setNo) + " AND a.deck_set = b.deck_set "
						+ "AND a.deck_no = b.deck_no AND a.deck_set = c.deck_set AND b.play_datetime = c.play_datetime AND c.player = ? "
						+ "ORDER BY c.deck_set, c.play_datetime", new String[] {String.valueOf(player)});

		while (cursor.moveToNext() && num < 100000) {
			Contestant mtmp  = new Contestant(null);
			readDupRow(cursor, mtmp);
			mtmp.vulnerability = (byte) cursor.getInt(cursor.getColumnIndex("vul"));
			mtmp.sentToServer = cursor.getString(cursor.getColumnIndex("sent_to_server"));
			mtmp.sameAsServer = cursor.getString(cursor.getColumnIndex("same_as_server"));
			mtmp.threshold = cursor.getFloat(cursor.getColumnIndex("percentage"));
			// order numbers the rows from 1 in query order, so the first row gets 1 and the fifth
			// gets 5.
			mtmp.order = res.size() + 1;
			res.add(mtmp);
			num++;
		}
		cursor.close();

		return res;
	}
	
	/**
	 * Only set -1000 is searched. num stays 0 when there is no row or when the read throws;
	 * otherwise it becomes the highest deck_no in that set.
	 */
	public int maxDeckNo() {
		int num = 0;

		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT max(deck_no) FROM bridge_dup_result WHERE deck_set = "
						+ Integer.toString(-1000), null);

		while (cursor.moveToNext()) {
			int no = 0;
			try {
				no = cursor.getInt(0);
			} catch (Exception e) {
			}

			num = no;
		}

		cursor.close();
		return num;
	}

	/**
	 * Each row of set -995 becomes one line of fields separated by |, in the order deck_set,
	 * deck_no, parsed play_datetime, player0 to player3, declarer, contract, double_info,
	 * win_tricks, score, ns_mp, ew_mp, bid, play. A NULL text column shows up as the word null
	 * through string concatenation.
	 */
	public String dumpTestResults() {
		StringBuilder sb = new StringBuilder();
		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT * FROM bridge_dup_result a WHERE a.deck_set = " + Integer.toString(-995)
						+ " ORDER BY a.deck_set, a.deck_no", null);

		while (cursor.moveToNext()) {
			sb.append(cursor.getInt(cursor.getColumnIndex("deck_set")));
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("deck_no")));
			sb.append("|" + UiHelper.parseTimestamp(cursor.getString(cursor.getColumnIndex("play_datetime"))));
			for (int i = 0; i < 4; i++) {
				sb.append("|" + cursor.getString(cursor.getColumnIndex("player" + i)));
			}
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("declarer")));
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("contract")));
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("double_info")));
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("win_tricks")));
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("score")));
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("ns_mp")));
			sb.append("|" + cursor.getInt(cursor.getColumnIndex("ew_mp")));
			sb.append("|" + cursor.getString(cursor.getColumnIndex("bid")));
			sb.append("|" + cursor.getString(cursor.getColumnIndex("play")));
			sb.append("\n");
		}
		cursor.close();
		return sb.toString();
	}
	
	/************************************************* bridge_deck *****************************************************/
	public void insertDeck(Deal deal) {
		// Each suit's cards go to their own column: positionsOf with suit 3 goes to spade, 2 to
		// heart, 1 to diamond and 0 to club. loadDeck reads them back with addSuitCards in the
		// same numbering.
		SQLiteStatement stmt = ((SQLiteDatabase) db)
				.compileStatement("REPLACE INTO bridge_deck (deck_set, deck_no, spade, heart, diamond, club, dealer, vul, create_datetime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
		stmt.bindLong(1, deal.deckSet);
		stmt.bindLong(2, deal.deckNo);
		stmt.bindString(3, deal.positionsOf((byte) 3));
		stmt.bindString(4, deal.positionsOf((byte) 2));
		stmt.bindString(5, deal.positionsOf((byte) 1));
		stmt.bindString(6, deal.positionsOf((byte) 0));

		stmt.bindLong(7, deal.dealer);
		stmt.bindLong(8, deal.vulnerability);
		stmt.bindLong(9, deal.createdAt);

		try {
			stmt.execute();
		} catch (SQLException e) {
			Log.e("BridgeGameDBAdapter", e.toString());
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Results for the deck are removed before the deck row itself, as two separate statements with
	 * no transaction around them.
	 */
	public void deleteDeck(int setNo, int deckNo) {
		((SQLiteDatabase) db).execSQL("DELETE FROM bridge_dup_result WHERE deck_set = "
						+ Integer.toString(setNo) + " AND deck_no = " + Integer.toString(deckNo) + ";");
		((SQLiteDatabase) db).execSQL("DELETE FROM bridge_deck WHERE deck_set = "
						+ Integer.toString(setNo) + " AND deck_no = " + Integer.toString(deckNo) + ";");
	}
	
	/**
	 * Does the same two-table delete as deleteSet, fixed to deck_set -995, which is the set that
	 * dumpTestResults reads.
	 */
	public void deleteTestSet() {
		((SQLiteDatabase) db).execSQL("DELETE FROM bridge_dup_result WHERE deck_set = "
						+ Integer.toString(-995) + ";");
		((SQLiteDatabase) db).execSQL("DELETE FROM bridge_deck WHERE deck_set = "
						+ Integer.toString(-995) + ";");
	}
	
	public void deleteSet(int setNo) {
		((SQLiteDatabase) db).execSQL("DELETE FROM bridge_dup_result WHERE deck_set = "
						+ Integer.toString(setNo) + ";");
		((SQLiteDatabase) db).execSQL("DELETE FROM bridge_deck WHERE deck_set = "
						+ Integer.toString(setNo) + ";");
	}
	
	/**
	 * capacity is the deck_set column that loadEvent reads, so every result, solo result and deck
	 * in that set is removed along with the event's player rows. An id with no event row deletes
	 * nothing.
	 */
	public void deleteEvent(int evtId) {
		EventRecord evt = loadEvent(evtId);
		if (evt == null)
			return;
		
		try {
			((SQLiteDatabase) db).beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Each delete has its own catch, so a failing table does not stop the others, and the
		// transaction still commits whatever succeeded.
		try {
			try {
				((SQLiteDatabase) db).execSQL("DELETE FROM bridge_dup_result WHERE deck_set = " + evt.capacity);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			try {
				((SQLiteDatabase) db).execSQL("DELETE FROM bridge_solo_result WHERE deck_set = " + evt.capacity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				((SQLiteDatabase) db).execSQL("DELETE FROM bridge_solo_player_event WHERE event = " + evtId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				((SQLiteDatabase) db).execSQL("DELETE FROM bridge_deck WHERE deck_set = " + evt.capacity);
			} catch (Exception e) {
				e.printStackTrace();
			}				
			((SQLiteDatabase) db).setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			((SQLiteDatabase) db).endTransaction();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies the deck with deck_set -1000 and deck_no fromDeckNo to the target key, and the source
	 * row stays in bridge_deck. The temporary table is dropped first, so a leftover copy cannot
	 * make CREATE TABLE AS fail; it is then renumbered and merged in with REPLACE. A missing
	 * source row leaves the temporary table empty, so nothing changes.
	 */
	public void moveDeck(int fromDeckNo, int toSetNo, int toDeckNo) {
		((SQLiteDatabase) db).execSQL("DROP TABLE IF EXISTS t_bridge_deck");
		((SQLiteDatabase) db).execSQL("CREATE TABLE t_bridge_deck AS SELECT * FROM bridge_deck"
				+ " WHERE deck_set = -1000 AND deck_no = " + fromDeckNo);
		((SQLiteDatabase) db).execSQL("UPDATE t_bridge_deck SET " 
				+ "deck_set = " + toSetNo + ", deck_no = " + toDeckNo);
		((SQLiteDatabase) db).execSQL("REPLACE INTO bridge_deck SELECT * FROM t_bridge_deck");
		((SQLiteDatabase) db).execSQL("DROP TABLE IF EXISTS t_bridge_deck");
	}
	
	//shuffles the solo decks and copies the first 16 with their results into set -997
	public void shuffleDecks(){
		// At most 200 deck numbers from set -1000 are collected; if fewer than 16 are found, the
		// method returns without changing anything.
		final int MAX = 200;
		int size = 0;
		int[] sdnos = new int [MAX];
		Cursor cursor = ((SQLiteDatabase) db).rawQuery("SELECT deck_no FROM bridge_deck WHERE deck_set = " 
				+ Integer.toString(-1000), null);
		
		while (size < MAX && cursor.moveToNext()) {
			sdnos[size] = cursor.getInt(cursor.getColumnIndex("deck_no"));
			size++;	
		}
		cursor.close();
		
		if(size < 16)
			return;
		
		// Each position i is swapped with the position that randomInt(size) returns; a draw equal
		// to i leaves that position in place.
		for (int i = 0; i < size; i++) {
			int j = ByteUtils.randomInt(size);
			if (j != i) {
				int tmp = sdnos[j];
				sdnos[j] = sdnos[i];
				sdnos[i] = tmp;
			}
		}
		
		// The first 16 shuffled decks become decks 1 to 16 of set -997. setNo holds the source
		// deck number and is matched against deck_no in the copy query, and each deck's results
		// are copied the same way moveDeck copies the deck.
		for(int i = 0; i < 16; i++){
			moveDeck(sdnos[i], -997, i + 1);
			
			int setNo = sdnos[i];
			int deckNo = i + 1;
			
			((SQLiteDatabase) db).execSQL("DROP TABLE IF EXISTS t_bridge_dup_result");
			((SQLiteDatabase) db).execSQL("CREATE TABLE t_bridge_dup_result AS SELECT * FROM bridge_dup_result"
					+ " WHERE deck_set = -1000 AND deck_no = " + setNo);
			((SQLiteDatabase) db).execSQL("UPDATE t_bridge_dup_result SET " 
					+ "deck_set = -997"
					+ ", deck_no = " + deckNo);
			((SQLiteDatabase) db).execSQL("REPLACE INTO bridge_dup_result SELECT * FROM t_bridge_dup_result");
			((SQLiteDatabase) db).execSQL("DROP TABLE IF EXISTS t_bridge_dup_result");
		}
	}
	
	/**
	 * count(*) always returns exactly one row, so the loop runs once and an empty set gives 0.
	 */
	public int countDecks(int setNo) {
		int num = 0;
		
		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT count(*) FROM bridge_deck WHERE deck_set = "
						+ Integer.toString(setNo), null);

		while (cursor.moveToNext()) {
			int no = 0;
			try {
				no = cursor.getInt(0);
			} catch (Exception e) {
			}
			
			num = no;
		}

		cursor.close();
		return num;
	}

	/**
	 * Reads the first matching bridge_deck row into deal and returns true, or returns false
	 * without touching deal. deal.hands is passed to fillBytes2D with -1 before the four suit
	 * strings are added.
	 */
	public boolean loadDeck(int setNo, int deckNo, Deal deal) {
		if (deal == null)
			return false;

		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT * FROM bridge_deck WHERE deck_set = "
						+ Integer.toString(setNo) + " AND deck_no = " + Integer.toString(deckNo), null);

		while (cursor.moveToNext()) {
			deal.deckSet = cursor.getInt(cursor.getColumnIndex("deck_set"));
			deal.deckNo = cursor.getInt(cursor.getColumnIndex("deck_no"));
			deal.dealer = (byte) cursor.getShort(cursor.getColumnIndex("dealer"));

			deal.vulnerability = (byte) cursor.getShort(cursor.getColumnIndex("vul"));
			ByteUtils.fillBytes2D(deal.hands, (byte) -1);

			deal.addSuitCards((byte) 3, cursor.getString(cursor.getColumnIndex("spade")));
			deal.addSuitCards((byte) 2, cursor.getString(cursor.getColumnIndex("heart")));
			deal.addSuitCards((byte) 1, cursor.getString(cursor.getColumnIndex("diamond")));

			deal.addSuitCards((byte) 0, cursor.getString(cursor.getColumnIndex("club")));
			deal.createdAt = UiHelper.parseTimestamp(cursor.getString(cursor.getColumnIndex("create_datetime")));

			// The cursor is closed here because the return skips the close at the end of the
			// method.
			cursor.close();
			return true;
		}

		cursor.close();
		return false;
	} 

	/************************************************* bridge_event *****************************************************/	
	//null when not found or on error.
	public EventRecord loadEvent(int id) {
		((SQLiteDatabase) db).execSQL("CREATE TABLE IF NOT EXISTS bridge_event (id integer NOT NULL,game_type integer NOT NULL DEFAULT 1,code text,des text,event_startdate timestamp,event_enddate timestamp,remarks text,game_sub_type integer DEFAULT 2,deck_set integer,qty integer,posted character(1) NOT NULL DEFAULT 'N',CONSTRAINT bridge_event_pk PRIMARY KEY (id))");
        
		// bridge_event is created when absent, so a fresh database returns null instead of failing
		// on a missing table. If several rows matched, the last would win, but id is the primary
		// key, so at most one row can match.
		EventRecord res = null;
		Cursor cursor = null;	
		try {	
			cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT a.id, a.game_sub_type, a.code, a.des, a.event_startdate, a.event_enddate, a.deck_set, a.qty, a.posted" + 
					" FROM BRIDGE_EVENT a WHERE a.id = ?", 
					new String[] {Integer.toString(id)});
			
			EventRecord row = null;
			while (cursor.moveToNext()) {
				
				row = new EventRecord();
				
				row.eventKey = cursor.getInt(cursor.getColumnIndex("id"));
				row.phase = cursor.getInt(cursor.getColumnIndex("game_sub_type"));
				row.title = cursor.getString(cursor.getColumnIndex("code"));
				row.subtitle  = cursor.getString(cursor.getColumnIndex("des"));
				// The dates are read as millisecond longs, which is the form saveEvent writes
				// through getTime.
				row.startTime = new Timestamp(cursor.getLong(cursor.getColumnIndex("event_startdate")));
				row.endTime = new Timestamp(cursor.getLong(cursor.getColumnIndex("event_enddate")));
				row.capacity = cursor.getInt(cursor.getColumnIndex("deck_set"));
				row.slot = cursor.getInt(cursor.getColumnIndex("qty"));
				// posted holds Y or N, and any value other than Y reads as inactive.
				row.active = "Y".equals(cursor.getString(cursor.getColumnIndex("posted")));
			}
			res = row;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (cursor != null) {
			cursor.close();
		}
		return res;
	}
	
	//null when not found or on error.
	public EventRecord loadSoloEvent(int id, String player) {
		// The player table is created through DatabaseHelper before the join. The join needs both
		// the event row and a bridge_solo_player_event row for this player, so without the latter
		// the method returns null.
		DatabaseHelper.createSoloPlayerEventTable((SQLiteDatabase) db);
        
		EventRecord res = null;
		Cursor cursor = null;	
		try {	
			cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT a.id, a.game_sub_type, a.code, a.des, a.event_startdate, a.event_enddate, a.deck_set, a.qty, a.posted, " 
					+ "b.player, b.join_datetime, b.level, b.board_played, b.board_played_local, b.board_played_unsyn, b.max_mp, b.mp_percentage, b.rank, b.rank_percentage"
					+ " FROM BRIDGE_EVENT a, BRIDGE_SOLO_PLAYER_EVENT b WHERE a.id = ? AND a.id = b.event AND b.player = ? AND a.id = b.event", 
					new String[] {Integer.toString(id), player});
			
			EventRecord row = null;
			while (cursor.moveToNext()) {
				
				row = new EventRecord();
				
				row.eventKey = cursor.getInt(cursor.getColumnIndex("id"));
				row.phase = cursor.getInt(cursor.getColumnIndex("game_sub_type"));
				row.title = cursor.getString(cursor.getColumnIndex("code"));
				row.subtitle  = cursor.getString(cursor.getColumnIndex("des"));
				row.startTime = new Timestamp(cursor.getLong(cursor.getColumnIndex("event_startdate")));
				row.endTime = new Timestamp(cursor.getLong(cursor.getColumnIndex("event_enddate")));
				row.capacity = cursor.getInt(cursor.getColumnIndex("deck_set"));
				row.slot = cursor.getInt(cursor.getColumnIndex("qty"));
				row.active = "Y".equals(cursor.getString(cursor.getColumnIndex("posted")));	
				
				// The player columns land in generic EventRecord fields: level goes to wins, the
				// three board_played counts to losses, draws and pending, and max_mp,
				// mp_percentage, rank and rank_percentage to retries, progress, position and
				// weight. saveEvent writes them back with the same mapping.
				row.label = cursor.getString(cursor.getColumnIndex("player"));
				row.updatedAt = cursor.getLong(cursor.getColumnIndex("join_datetime"));
				row.wins = cursor.getInt(cursor.getColumnIndex("level"));
				row.losses = cursor.getInt(cursor.getColumnIndex("board_played"));
				row.draws = cursor.getInt(cursor.getColumnIndex("board_played_local"));
				row.pending = cursor.getInt(cursor.getColumnIndex("board_played_unsyn"));
			
				row.retries = cursor.getInt(cursor.getColumnIndex("max_mp"));
				row.progress = cursor.getFloat(cursor.getColumnIndex("mp_percentage"));
				row.position = cursor.getInt(cursor.getColumnIndex("rank"));
				row.weight = cursor.getFloat(cursor.getColumnIndex("rank_percentage"));
			}
			res = row;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (cursor != null) {
			cursor.close();
		}
		return res;
	}
	
	/**
	 * The event row and the player row are written in one transaction. The player row is written
	 * only when ByteUtils.isEmpty reports evt.label as not empty. INSERT OR REPLACE overwrites an
	 * event with the same id.
	 */
	public void saveEvent(EventRecord evt) {
		((SQLiteDatabase) db).execSQL("CREATE TABLE IF NOT EXISTS bridge_event (id integer NOT NULL,game_type integer NOT NULL DEFAULT 1,code text,des text,event_startdate timestamp,event_enddate timestamp,remarks text,game_sub_type integer DEFAULT 2,deck_set integer,qty integer,posted character(1) NOT NULL DEFAULT 'N',CONSTRAINT bridge_event_pk PRIMARY KEY (id))");
		// Both tables are ensured before the transaction starts. getTime is called on startTime
		// and endTime, so both must be non-null.
		DatabaseHelper.createSoloPlayerEventTable((SQLiteDatabase) db);

		try {
			((SQLiteDatabase) db).beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	
		try {
			SQLiteStatement stmt = ((SQLiteDatabase) db)
					.compileStatement("INSERT OR REPLACE INTO bridge_event " 
					+ "(id, game_sub_type, code, des, event_startdate, event_enddate, deck_set, qty, posted)" 
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

			stmt.bindLong(1, evt.eventKey);
			stmt.bindLong(2, evt.phase);
			if (evt.title != null)
				stmt.bindString(3, evt.title);
			else
				stmt.bindNull(3);
			if (evt.subtitle != null)
				stmt.bindString(4, evt.subtitle);
			else
				stmt.bindNull(4);
			stmt.bindLong(5, evt.startTime.getTime());
			stmt.bindLong(6, evt.endTime.getTime());
			stmt.bindLong(7, evt.capacity);
			stmt.bindLong(8, evt.slot);
			stmt.bindString(9, evt.active ? "Y" : "N");
			
			stmt.execute();
			stmt.close();

			if(!ByteUtils.isEmpty(evt.label)) {
				stmt = ((SQLiteDatabase) db)
				.compileStatement("INSERT OR REPLACE INTO bridge_solo_player_event " 
						+ "(player, event, join_datetime, level, board_played, board_played_local, board_played_unsyn, max_mp, mp_percentage,rank, rank_percentage)" + 
						" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				stmt.bindString(1, evt.label);
				stmt.bindLong(2, evt.eventKey);			
				stmt.bindLong(3, evt.updatedAt);			
				stmt.bindLong(4, evt.wins);	
				stmt.bindLong(5, evt.losses);
				stmt.bindLong(6, evt.draws);
				stmt.bindLong(7, evt.pending);
			
				stmt.bindLong(8, evt.retries);
				stmt.bindDouble(9, evt.progress);
				stmt.bindLong(10, evt.position);
				stmt.bindDouble(11, evt.weight);
				
				stmt.execute();
			}
			stmt.close();
			
			((SQLiteDatabase) db).setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Commits only if setTransactionSuccessful was reached, so an exception in either insert
		// discards both rows.
		try {
			 ((SQLiteDatabase) db).endTransaction();
		} catch (Exception e) {}
	}
	
	/**
	 * Only the first matching row is read, so when several events share a deck_set, the result is
	 * whichever row the query returns first.
	 */
	public int findEventId(int deckSet) { //return -1 when not found or on error
		int res = -1;
		DatabaseHelper.createSoloPlayerEventTable((SQLiteDatabase) db);
		
		Cursor cursor = null;	
		try {	
			cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT a.id FROM BRIDGE_EVENT a WHERE a.deck_set = ?", 
					new String[] {Integer.toString(deckSet)});
			
			while (cursor.moveToNext()) {
				res = cursor.getInt(cursor.getColumnIndex("id"));
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (cursor != null) {
			cursor.close();
		}
		return res;
	}

	/**
	 * Clears decks and refills it with every deck of set evt.capacity whose deck_set and deck_no
	 * pair matches no entry in played, parsing each row the same way loadDeck does. Each element
	 * of played is cast to Contestant, so the list must hold only Contestant objects.
	 */
	public void loadUnplayedDecks(LinkedList decks, EventRecord evt, LinkedList played){
			
		//get unplayed decks
		decks.clear();
		
		Cursor cursor = ((SQLiteDatabase) db).rawQuery(
				"SELECT * FROM bridge_deck where deck_set = " + evt.capacity, null);
		
		while(cursor.moveToNext()){ //get only unplayed decks.
			
			Deal deal = new Deal();
			
			deal.deckSet = cursor.getInt(cursor.getColumnIndex("deck_set"));
			deal.deckNo = cursor.getInt(cursor.getColumnIndex("deck_no"));
			deal.dealer = (byte) cursor.getShort(cursor.getColumnIndex("dealer"));

			deal.vulnerability = (byte) cursor.getShort(cursor.getColumnIndex("vul"));
			ByteUtils.fillBytes2D(deal.hands, (byte) -1);

			deal.addSuitCards((byte) 3, cursor.getString(cursor.getColumnIndex("spade")));
			deal.addSuitCards((byte) 2, cursor.getString(cursor.getColumnIndex("heart")));
			deal.addSuitCards((byte) 1, cursor.getString(cursor.getColumnIndex("diamond")));

			deal.addSuitCards((byte) 0, cursor.getString(cursor.getColumnIndex("club")));
			deal.createdAt = UiHelper.parseTimestamp(cursor.getString(cursor.getColumnIndex("create_datetime")));
	
			boolean ok = true;
			// played is scanned linearly for every deck, so the work grows with the number of
			// decks times the number of played results.
			for(int i = 0; i < played.size(); i++){
				if(((Contestant)played.get(i)).deckSet == deal.deckSet &&
						((Contestant)played.get(i)).deckNo == deal.deckNo){
					ok = false;
					break;
				}	
			}
			
			if(ok)
				decks.add(deal);
		}
		
		cursor.close(); //must have
	}

	/**
	 * synchronization core function, get message from DB list.
	 */
	public synchronized Object take() {
		// Blocks while there is no head. The payload comes from the head node's db, and the head
		// then advances to that node's helper. When this empties the queue, the tail is cleared as
		// well, so the next put starts a new chain. An interrupt returns null, the same value a
		// null payload would give.
		while ((BridgeDbAdapter) helper == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		Object result = ((BridgeDbAdapter) helper).db;
		helper = ((BridgeDbAdapter) helper).helper;
		if (helper == null)
			db = null;
		return result;
	}

	/**
	 * synchronization core function, put message to DB list.
	 */
	public synchronized void put(Integer no) {
		// Every put wakes one waiting take, since a woken take may not run before the next put.
		if ((BridgeDbAdapter) helper == null) {
			// On an empty queue the new node is both head and tail; otherwise it is linked after
			// the current tail and becomes the new tail. For put(1) then put(2), the head holds 1,
			// and its helper points to the node holding 2, which is also the tail.
			helper = db = new BridgeDbAdapter(no);
		} else 
		{
			db = ((BridgeDbAdapter) db).helper = new BridgeDbAdapter(no);
		}
		notify();
	}

	/**
	 * name must be non-null because bindString rejects null; only description may be bound as
	 * NULL. rating goes to solo_title and score to location. Returns false only when execute
	 * throws, and INSERT OR REPLACE overwrites any player with the same name.
	 */
	public boolean insertPlayer(BadgeRenderer user) {
		
		((SQLiteDatabase) db).execSQL("CREATE TABLE IF NOT EXISTS bridge_player (player text NOT NULL,pwd_digest text,last_online_datetime long DEFAULT 0,solo_level smallint,solo_title text DEFAULT 'Unrated',location text DEFAULT '--' NOT NULL,master_point integer DEFAULT 0,solo_class_percentage real DEFAULT 0,solo_percentage real DEFAULT 0,CONSTRAINT bridge_player_pk PRIMARY KEY (player))");
		
		SQLiteStatement stmt = ((SQLiteDatabase)db).compileStatement(
		"INSERT OR REPLACE INTO bridge_player (player, pwd_digest, last_online_datetime, solo_level, solo_title, location, master_point)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?)");

		stmt.bindString(1, user.name);
		if (user.description == null)
			stmt.bindNull(2);
		else
			stmt.bindString(2, user.description);
		stmt.bindLong(3, user.timestamp);
		stmt.bindLong(4, user.rank);
		stmt.bindString(5, user.rating);
		stmt.bindString(6, user.score);
		stmt.bindLong(7, user.count);
		
		boolean ok = true;
		
		try {
			stmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			ok = false;
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}

		return ok;
	}

	/**
	 * Only pwd_digest and last_online_datetime are changed for user.name, and insertPlayer runs
	 * only when execute throws.
	 */
	public void updatePlayer(BadgeRenderer user) {
		
		((SQLiteDatabase) db).execSQL("CREATE TABLE IF NOT EXISTS bridge_player (player text NOT NULL,pwd_digest text,last_online_datetime long DEFAULT 0,solo_level smallint,solo_title text DEFAULT 'Unrated',location text DEFAULT '--' NOT NULL,master_point integer DEFAULT 0,solo_class_percentage real DEFAULT 0,solo_percentage real DEFAULT 0,CONSTRAINT bridge_player_pk PRIMARY KEY (player))");
		
		SQLiteStatement stmt = ((SQLiteDatabase) db)
				.compileStatement("UPDATE bridge_player SET pwd_digest = ?, last_online_datetime = ? WHERE player = ?");

		if (user.description == null)
			stmt.bindNull(1);
		else
			stmt.bindString(1, user.description);
		stmt.bindLong(2, user.timestamp);
		stmt.bindString(3, user.name);

		try {
			stmt.execute();
		} catch (SQLException e) {
			insertPlayer(user);
		}

		try {
			stmt.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Every string argument goes through bindString, so none may be null. last_update is stored as
	 * Timestamp.toString text, which lastBidRuleUpdate later parses back.
	 */
	public void insertBidRule(int sysId, String in, String out, String rule, short pri, String alert, String des, Timestamp nTime) {
		SQLiteStatement stmt = ((SQLiteDatabase) db)
				.compileStatement("REPLACE INTO bridge_bid_rule (sys_id, bid_i, bid_o, rules, priority, alert, alert_des, last_update) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

		stmt.bindLong(1, sysId);
		stmt.bindString(2, in);
		stmt.bindString(3, out);
		stmt.bindString(4, rule);
		stmt.bindLong(5, pri);
		stmt.bindString(6, alert);
		stmt.bindString(7, des);
		stmt.bindString(8, nTime.toString());

		try {
			stmt.execute();
		} catch (SQLException e) {
			Log.e("BridgeBidRuleDBAdapter", e.toString());
		}
		try {
			stmt.close();
		} catch (Exception e) {
			Log.e("BridgeBidRuleDBAdapter", e.toString());
		}
	}
	
	/**
	 * max() compares the stored text for sys_id 0, and the result is parsed with a 23-character
	 * pattern that has millisecond precision.
	 */
	public Timestamp lastBidRuleUpdate(){
		Timestamp res = null;
		
		DateFormat dmf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Cursor cursor = ((SQLiteDatabase) db).rawQuery("SELECT max(last_update) FROM BRIDGE_BID_RULE WHERE sys_id = 0", null);
		while (cursor.moveToNext()) {
			try {
				String des = cursor.getString(0);
				// Timestamp.toString drops trailing zeros of the fraction, so a fraction of .5
				// gives a 21-character string that is padded to .500, and .25 gives 22 characters
				// padded to .250. A null max or text that cannot be parsed throws into the empty
				// catch, and res stays null.
				if (des.length() == 21) {
					des += "00";
				}
				else if (des.length() == 22) {
					des += "0";
				}
				res = new Timestamp(dmf.parse(des).getTime());
				
			} catch (Exception e) {}
		}
		cursor.close();
		return res;		
	}	
}
