/*
 * Creates and upgrades one of two SQLite databases, both at schema version 1. With type 0,
 * onCreate builds the single bidding-rule table. Any other type builds the game tables: decks,
 * duplicate results, events, players, solo results and solo player events. SQLiteOpenHelper calls
 * onCreate when the file is first opened. It calls onUpgrade when an older stored version is
 * found.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * 1 selects the game file, and onCreate and onUpgrade build its tables for any value other
	 * than 0. 0 selects the bidding-rule file and its table.
	 */
	public final int dbType;

	public DatabaseHelper(Context context, int dbType) {
		super(context, dbType == 1 ? "bridge_game.db" : "bridge_bid_rule.db", null, 1);
		this.dbType = dbType;
	}

	/**
	 * Static, so a caller can add this table to an already open database. IF NOT EXISTS makes
	 * repeated calls harmless, and the key allows one row per player and event.
	 */
	public static void createSoloPlayerEventTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS bridge_solo_player_event (player text NOT NULL,event integer NOT NULL,join_datetime timestamp,level smallint NOT NULL DEFAULT 0,board_played smallint DEFAULT 0,board_played_local smallint DEFAULT 0,board_played_unsyn smallint DEFAULT 0,max_mp integer DEFAULT 0,mp_percentage real DEFAULT 0,rank smallint,rank_percentage real DEFAULT 0,CONSTRAINT bridge_solo_player_event_pk PRIMARY KEY (player, event))");
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		switch (dbType) {
		case 0:
			// The key on (sys_id, bid_i, bid_o) allows several bid_o rows for the same bid_i
			// within one sys_id.
			db.execSQL("CREATE TABLE bridge_bid_rule (sys_id integer NOT NULL DEFAULT 0,bid_i text NOT NULL,bid_o text NOT NULL DEFAULT 'P',rules text NOT NULL DEFAULT 'T',priority smallint DEFAULT 0,alert text NOT NULL DEFAULT 'N',alert_des text,last_update timestamp,CONSTRAINT bridge_bid_rule_pk PRIMARY KEY (sys_id, bid_i, bid_o));");

			break;

		default:
			// The deck and duplicate-result tables use plain CREATE TABLE and would fail if they
			// already existed. onUpgrade drops exactly these two before calling onCreate.
			db.execSQL("CREATE TABLE bridge_deck (deck_set integer NOT NULL DEFAULT -1000,deck_no integer NOT NULL,spade character(13),heart character(13),diamond character(13),club character(13),dealer smallint,vul smallint,game_played smallint DEFAULT 0,create_datetime timestamp,CONSTRAINT bridge_deck_pk PRIMARY KEY (deck_set, deck_no));");

			db.execSQL("CREATE TABLE bridge_dup_result (deck_set integer NOT NULL DEFAULT -1000,deck_no integer NOT NULL,play_datetime timestamp NOT NULL,player0 text,player1 text,player2 text,player3 text,declarer smallint,contract smallint,double_info smallint,win_tricks smallint,score smallint,ns_mp smallint,ew_mp smallint,bid text,play text,CONSTRAINT bridge_dup_result_pk PRIMARY KEY (deck_set, deck_no, play_datetime))");

			db.execSQL("CREATE TABLE IF NOT EXISTS bridge_event (id integer NOT NULL,game_type integer NOT NULL DEFAULT 1,code text,des text,event_startdate timestamp,event_enddate timestamp,remarks text,game_sub_type integer DEFAULT 2,deck_set integer,qty integer,posted character(1) NOT NULL DEFAULT 'N',CONSTRAINT bridge_event_pk PRIMARY KEY (id))");

			db.execSQL("CREATE TABLE IF NOT EXISTS bridge_player (player text NOT NULL,pwd_digest text,last_online_datetime long DEFAULT 0,solo_level smallint,solo_title text DEFAULT 'Unrated',location text DEFAULT '--' NOT NULL,master_point integer DEFAULT 0,solo_class_percentage real DEFAULT 0,solo_percentage real DEFAULT 0,CONSTRAINT bridge_player_pk PRIMARY KEY (player))");

			// The solo result key is (deck_set, play_datetime) and includes neither deck_no nor
			// player.
			db.execSQL("CREATE TABLE IF NOT EXISTS bridge_solo_result (deck_set integer NOT NULL DEFAULT -1000,deck_no integer NOT NULL,play_datetime timestamp NOT NULL,player text NOT NULL,seat tinyint NOT NULL DEFAULT 2,sent_to_server character(1) NOT NULL DEFAULT 'N',same_as_server character(1) NOT NULL DEFAULT 'N',percentage real DEFAULT 50,CONSTRAINT bridge_solo_result_pk PRIMARY KEY (deck_set, play_datetime))");

			createSoloPlayerEventTable(db);
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (dbType) {
		case 0:
			Log.w("BridgeBidRuleDBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

			// The rule table is dropped and rebuilt, so every stored rule is lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS bridge_bid_rule");
			db.execSQL("CREATE TABLE bridge_bid_rule (sys_id integer NOT NULL DEFAULT 0,bid_i text NOT NULL,bid_o text NOT NULL DEFAULT 'P',rules text NOT NULL DEFAULT 'T',priority smallint DEFAULT 0,alert text NOT NULL DEFAULT 'N',alert_des text,last_update timestamp,CONSTRAINT bridge_bid_rule_pk PRIMARY KEY (sys_id, bid_i, bid_o));");

			break;

		default:
			Log.w("BridgeGameDBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

			// Only these two tables are dropped. The others are created with IF NOT EXISTS, so
			// their rows survive the upgrade.
			db.execSQL("DROP TABLE IF EXISTS bridge_deck");
			db.execSQL("DROP TABLE IF EXISTS bridge_dup_result");

			onCreate(db);
		}
	}
}
