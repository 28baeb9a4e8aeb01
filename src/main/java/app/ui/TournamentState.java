/*
 * Holds the state of one tournament as the client sees it: the creator, the stage, the participant
 * seats, the chosen schedule and the games still open. Each seat is a string: an empty string is a
 * free seat and a fixed marker name is a robot. addGame turns schedule field arrays into open
 * games in incompleteGames and round details in gamesByTime, both keyed by play time. parseEntry
 * turns a percent-separated line into a ScheduleInfo, and toString dumps everything as name=value
 * lines.
 */
package app.ui;

import app.util.ByteUtils;
import app.util.Entity;
import bridge.bidding.Board;
import bridge.bidding.Deal;
import bridge.bidding.Deal2;
import bridge.bidding.RoundDetail;
import bridge.bidding.ScheduleInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class TournamentState
{
    /**
     * Set to 8 by the constructor.
     */
    public final int maxParticipants;

    public String creator = "";
    public String club = "SYRIBEX";
    
    public Board event = null;
    public byte joinUnit = 0;
    public byte partyUnit = 2;
    public final LinkedList participants = new LinkedList();
    public byte stage = 0;
    public LinkedList pending = null;
    public ScheduleInfo settings = null;
    public LinkedList gameSchedule = null;
    public long stageStartTime = 0L;
    public int stageTimeLimit = 0;
    
    public int round = 0;

    public int[] scores = null;

    public int boardsLimit = 6;

    /**
     * Codes outside -1 to 8 give Unknown.
     */
    public static String stageName(int stage)
    {
        switch (stage)
        {
        case 0:
            return "Enrollment";
        case 1:
            return "Select Schedule";
        case 2:
            return "Preparing Games";
        case 3:
            return "Gaming";
        case 4:
            return "Break";
        case 5:
            return "Paused";
        case 6:
            return "Completing Game";
        case 7:
            return "Posting";
        case 8:
            return "Closing";
        case -1:
            return "Uninitialized";
        default:
            return "Unknown";
        }
    } 

    /**
     * Maps each play time to its RoundDetail; addGame keeps the first detail for a time.
     */
    public final HashMap gamesByTime = new HashMap();
    public final LinkedList incompleteGames = new LinkedList();
    /**
     * participantStatus uses this to check whether a human is registered and connected; while it
     * is null, that lookup throws and the status is -1.
     */
    public GameCache registry = null;

    public TournamentState()
    {
        maxParticipants = 8;
        gameSchedule = new LinkedList();
    }

    public final String participantName(final int player)
    {
        try
        {
            // An index out of range or a non-string entry lands in the catch, which returns an
            // empty string instead of throwing.
            final String val = (String) participants.get(player);

            // A free seat shows as Empty and the robot marker as [Robot]; other names are returned
            // unchanged.
            return ByteUtils.isEmpty(val) ? "Empty" : val.equals("ROBOTTOBOR") ? "[Robot]" : val;
        }
        catch (Exception ignored)
        {
        }
        
        return "";
    }

    /**
     * Returns 0 for a free seat, 1 for a robot, 2 for a name not in the registry, 3 for a
     * registered user without a channel, 4 for one with a channel, and -1 if the lookup throws.
     */
    public final byte participantStatus(final int player)
    {
        final boolean empty = (player >= 0) && (player < participants.size()) && "".equals(participants.get(player));

        if (empty)
            return 0;

        final boolean robot = (player >= 0) && (player < participants.size())
                && "ROBOTTOBOR".equals(participants.get(player));

        if (robot)
            return 1;
        
        try
        {
            final ChatUser partner = registry.findByName(participantName(player));

            if (partner == null)
                return 2;

            return partner.channel != null ? (byte) 4 : 3;
        }
        catch (Exception ignored)
        {
        }
        
        return -1;
    }

    public final int countParticipants()
    {
        int count = 0;
        // Robots count as participants; for example, seats [a, "", robot marker] give 2.
        for (int p = 0; p < participants.size(); p++)
        {
            if (!"".equals(participants.get(p)))
                count += 1;
        }

        return count;
    }

    public final int tableCount()
    {
        // Counts whole tables only: 10 seats give 2 tables, and the 2 seats left over are not
        // counted.
        return participants.size() / 4;
    }

    public final boolean isCreator(final Entity e)
    {
        if (e == null)
            return false;

        // A null entity or a null label never counts as the creator.
        String uid = e.label;
        if (uid == null)
            return false;
        
        return uid.equals(creator);
    }

    public final boolean containsParticipant(final String name)
    {
        // Locks this object during the scan, which only excludes other code that also synchronizes
        // on it.
        synchronized(this)
        {
            for (int p = 0; p < participants.size(); p++)
                if (((String) participants.get(p)).equals(name))
                    return true;
        }
        
        return false;
    }
    
    public final Deal2 findGame(final long pdt)
    {
        // Linear scan that returns the first game with this play time, or null.
        for (int g = 0; g < incompleteGames.size(); g++)
            if (((Deal2) incompleteGames.get(g)).playDateTime == pdt)
                return (Deal2) incompleteGames.get(g);
        
        return null;
    }
    
    /**
     * Fields are, in order: play time, deck number, detail id, round, table id, and players N, S,
     * E and W. Parse errors and short arrays are not caught here.
     */
    public final void addGame(final String[] fields)
    {
        if ((fields == null) || (fields.length == 0))
            return;
        
        final long pdt = Long.parseLong(fields[0]);
        // A new game is created only for a play time not yet listed, and its deck set comes from
        // event, which must be set by then.
        if (findGame(pdt) == null)
        {
            final Deal2 game = new Deal2(new Deal());
            game.playDateTime = pdt;
            game.deal.deckNo = Integer.parseInt(fields[1]);
            game.deal.deckSet = event.boardNo;
            incompleteGames.add(game);
        }
        
        // A play time already in the map keeps its first round detail, and that detail is added to
        // gameSchedule only once.
        RoundDetail rd = (RoundDetail) gamesByTime.get(pdt);
        if (rd == null)
        {
            rd = new RoundDetail();
            rd.detailId = Integer.parseInt(fields[2]);
            rd.round    = Integer.parseInt(fields[3]);
            rd.tableId  = Integer.parseInt(fields[4]);
            rd.playerN  = Integer.parseInt(fields[5]);
            rd.playerS  = Integer.parseInt(fields[6]);
            rd.playerE  = Integer.parseInt(fields[7]);
            rd.playerW  = Integer.parseInt(fields[8]);
            
            gamesByTime.put(pdt, rd);
            
            gameSchedule.add(rd);
        }
    }
    
    public final static ScheduleInfo parseEntry(final String value)
    {
        if (ByteUtils.isEmpty(value))
            return null;
        
        // The -1 limit keeps trailing empty fields, so a%b%c%d%e%f%g%h% still splits into nine
        // fields.
        final String[] fields = value.split("%", -1);
        if (fields.length != 9)
            return null;
        
        final ScheduleInfo rez = new ScheduleInfo();
        
        // If a number fails to parse, filling stops at that field, but the partly filled
        // ScheduleInfo is still returned instead of null.
        try
        {
            rez.schedule = Integer.parseInt(fields[0]);
            rez.partyType = Byte.parseByte(fields[1]);
            rez.partyQty = Integer.parseInt(fields[2]);
            rez.roundQty = Integer.parseInt(fields[3]);
            rez.boardPerRound = Integer.parseInt(fields[4]);
            rez.boardQty = Integer.parseInt(fields[5]);
            rez.movement = fields[6];
            rez.estimateTime = Integer.parseInt(fields[7]);
            rez.description = fields[8];
        }
        catch (Exception ignored)
        {
            ;
        }
        
        return rez;
    }

    @Override
    public final String toString()
    {
        final String LF = "\n";

        final LinkedList gs = gameSchedule;

        final StringBuilder buff = new StringBuilder();

        if (null != event)
            buff.append("event=" + event.value + LF);

        buff.append("creator=" + creator + LF);
        buff.append("club=" + club + LF);
        buff.append("joinUnit=" + joinUnit + LF);
        buff.append("partyUnit=" + partyUnit + LF);

        // Formats the participants as [a,b,c]
        final String list;
        if (participants == null)
            list = "null";
        else
        {
            final StringBuilder sb = new StringBuilder("[");
            for (int p = 0; p < participants.size(); p++)
                sb.append((String) participants.get(p) + ",");
            // An empty list gets ']' appended; otherwise the trailing comma is overwritten, giving
            // [a,b].
            if (participants.size() == 0)
                sb.append("]");
            else
                sb.setCharAt(sb.length() - 1, ']');
            list = sb.toString();
        }
        
        buff.append("participants=" + list + LF);

        buff.append("stage=" + stageName(stage) + LF);
        buff.append("stageStartTime=" + stageStartTime + LF);
        buff.append("stageTimeLimit=" + stageTimeLimit + LF);

        buff.append("round=" + round + LF);
        buff.append("boardPerRound=0" + LF);
        buff.append("timePerBoard=0" + LF);

        buff.append("gameSchedule=" + LF);
        if (null != gs)
            for (int n = 0; n < gs.size(); n++)
                buff.append(gs.get(n) + LF);
        
        buff.append("incompleteGames=" + LF);
        // Each open game becomes one line holding its deckSet, deckNo and playDateTime, or null
        // for a null entry.
        for (int d = 0; d < incompleteGames.size(); d += 1)
        {
            final Deal2 ig = (Deal2) incompleteGames.get(d);
            
            if (ig == null)
                buff.append("null");
            else
            {
                buff.append("deckSet=" + ig.deckSetNumber() + ";");
                buff.append("deckNo=" + ig.deckNumber() + ";");
                buff.append("playDateTime=" + ig.playDateTime + ";");
            }
            
            buff.append(LF);
        }

        buff.append("gamesKey=" + LF);
        // HashMap iteration order is unspecified, so these lines need not follow play time order.
        for (Iterator iter = gamesByTime.entrySet().iterator(); iter.hasNext();)
        {
            final Map.Entry me = (Map.Entry) iter.next();
            buff.append("playDateTime=" + me.getKey() + ";");
            
            final RoundDetail rd = (RoundDetail) me.getValue();
            
            if (rd == null)
                buff.append("null");
            else
                buff.append(rd);
            
            buff.append(LF);
        }
        
        return buff.toString();
    }
}
