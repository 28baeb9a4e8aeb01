/*
 * Renders a bridge deal as text into a table layout of four hand zones, four played-card zones and
 * three info cells. Either constructor supplies the layout, then bindViews resolves the zones,
 * maps seats to screen positions and, when suit rendering is off, builds suit image spans. render
 * needs game set: displayMode 0 shows the dealt hands with dealer, vulnerability and contract,
 * while mode 1 shows the current hands, the cards of the current trick, trick counts and a turn
 * arrow. Changing viewSeat needs computeSeatIndices before the next render.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import app.render.CardImages;
import app.util.Deck;
import bridge.bidding.Deal2;
import net.syribex.android.bridge.BridgeApp;
import net.syribex.android.free.bridge.R;

public final class BoardView
{
    public final Context context;
    public Deal2 game = null;

    public TableLayout boardLayout = null;
    /**
     * Indexed by screen position: 0 top, 1 right, 2 bottom, 3 left, in the order bindViews fills
     * them.
     */
    public final TextView[] topCardZones = new TextView[4]; // each text view id: boardViewXXXCardZone
    public final TextView[] playCardZones = new TextView[4]; // each text view id: boardViewXXXPlayCard
    /**
     * Maps each seat to its screen position index, filled by computeSeatIndices.
     */
    public final byte[] seatCardIndex = new byte[4];
    public final byte[] seatPlayIndex = new byte[4];
    /**
     * Per screen position, whether that zone gets the highlight background instead of the plain
     * one.
     */
    public final boolean[] highlightedCards = new boolean[4];
    public final boolean[] highlightedPlayCards = new boolean[4];

    public final boolean[] visibleSeats = new boolean[] {true, true, true, true};
    public boolean showAllHands = true;
    public boolean showDeckNumber = true;
    public boolean showPlayInfo = true;
    /**
     * Seat drawn at the bottom; it must be 0 to 3 for the seat mapping to stay in range.
     */
    public byte viewSeat = 2;

    /**
     * 0 shows the original deal with a contract summary, and 1 shows live play state; any other
     * value leaves the shown hands and the info cells empty.
     */
    public byte displayMode = 0;
    /**
     * Index into the two-entry color arrays: 1 gives black text on white with light gray
     * highlights, and 0 gives white on black with dark gray highlights.
     */
    public byte colorScheme = 1;

    /**
     * Ordered like the screen positions, so arrowSymbols[position] points from the centre toward
     * that zone.
     */
    public static final String[] arrowSymbols = new String[] {"\u2191", "\u2192", "\u2193", "\u2190"};

    public static final int[] blackOnWhiteColors = new int[] {Color.BLACK, Color.WHITE};
    public static final int[] whiteOnBlackColors = new int[] {Color.WHITE, Color.BLACK};
    public static final int[] highlightColors = new int[] {Color.DKGRAY, Color.LTGRAY};

    /**
     * One suit image span per suit, created by bindViews and passed to colorSuitSymbols; the
     * entries stay null while suit rendering is on.
     */
    public final ImageSpan cardSpans[] = new ImageSpan[4];

    public BoardView (Context context)
    {
        this.context = context;

        LayoutInflater inflater =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller must attach boardLayout to a view hierarchy.
        boardLayout = (TableLayout)inflater.inflate(R.layout.boardview, null);
        bindViews ();
    }

    public BoardView (Context context, TableLayout layout)
    {
        this.context = context;
        this.boardLayout = layout;
        bindViews ();
    }

    /**
     * Builds the seat name followed by one line per suit, from suit 3 down to 0, listing that
     * suit's ranks in the order left by sortCards; entries of -1 are skipped, rank T is written as
     * 10 and a void suit as a dash.
     */
    public final SpannableStringBuilder buildSeatText (byte seat, byte[] cards)
    {
        byte currentSuit;
        StringBuilder builder = new StringBuilder ();
        Deal2.sortCards (cards, false);
        builder.append (Deal2.seatName (seat));

        for (byte i=3; i>=0; i--)
        {
            currentSuit = i;
            builder.append ("\n" + Deal2.SUIT_SYMBOLS[currentSuit]);

            int cardCount = 0;
            for (int j=0; j<cards.length; j++)
            {
                if (cards[j] != -1 && Deal2.suitOf (cards[j]) == currentSuit)
                {
                    cardCount++;
                    if (Deck.rankChar (cards[j]) == 'T')
                    {
                        builder.append (" 10");
                    }
                    else
                    {
                        builder.append (" " +
                                        Character.toString (Deck.rankChar (cards[j])));
                    }
                }
            }

            if (cardCount == 0)
            {
                builder.append (" -");
            }
        }

        return BridgeApp.colorSuitSymbols (builder.toString (), cardSpans);
    }

    public final void bindViews ()
    {
        View tempView = null;
        tempView = (TextView) boardLayout.findViewById (R.id.boardViewTopCardZone);
        topCardZones[0] = (TextView)tempView;

        tempView = (TextView) boardLayout.findViewById (R.id.boardViewRightCardZone);
        topCardZones[1] = (TextView)tempView;

        tempView = (TextView) boardLayout.findViewById (R.id.boardViewBottomCardZone);
        topCardZones[2] = (TextView)tempView;

        tempView = (TextView) boardLayout.findViewById (R.id.boardViewLeftCardZone);
        topCardZones[3] = (TextView)tempView;

        tempView = (TextView) boardLayout.findViewById (R.id.boardViewTopPlayCard);
        playCardZones[0] = (TextView)tempView;

        tempView = (TextView) boardLayout.findViewById (R.id.boardViewRightPlayCard);
        playCardZones[1] = (TextView)tempView;

        tempView = (TextView) boardLayout.findViewById (R.id.boardViewBottomPlayCard);
        playCardZones[2] = (TextView)tempView;

        tempView = (TextView) boardLayout.findViewById (R.id.boardViewLeftPlayCard);
        playCardZones[3] = (TextView)tempView;

        // render depends on the seat indices, so they are recomputed on every bind.
        computeSeatIndices ();

        if (!BridgeApp.suitRendering) {
            // Suit bitmaps are 80% of the top zone's text size times viewerTextScale; for example,
            // 20 px text at scale 1.5 gives 24 px square images.
            int height = (int) (topCardZones[0].getTextSize() *
                BridgeApp.viewerTextScale * 0.8f);

            // Spans that already exist are kept, so a later bind does not resize them; the four
            // zones double as the suit count.
            for (byte i=0; i<topCardZones.length; i++) {
                if (cardSpans[i] == null) {
                    cardSpans[i] = new ImageSpan(context, CardImages.createSuitBitmap(i, height, height, CardImages.suitColors[i]), ImageSpan.ALIGN_BASELINE);
                }
            }
        }
    }

    public final void computeSeatIndices ()
    {
        for (int i=0; i<4; i++)
        {
            // Rotates seats so viewSeat lands on position 2, the bottom: with viewSeat 0, seats 0
            // to 3 map to 2, 3, 0, 1, and with viewSeat 2 each seat keeps its own index. Adding 6
            // keeps the sum non-negative for viewSeat up to 3.
            seatCardIndex[i] = (byte)((i+6-viewSeat) % 4);
            // With viewSeat 2 this is (i + 8) % 4 = i; with viewSeat 1, seat 0 maps to 3.
            seatPlayIndex[i] = (byte)((i+6+viewSeat) % 4);
        }
    }

    public final void render ()
    {
        // Without a game nothing is cleared, so the previous contents stay on screen.
        if (game == null) return;

        final int backgroundColor = blackOnWhiteColors[colorScheme];
        final int playCardBkg = highlightColors[colorScheme];
        final int frontColor = whiteOnBlackColors[colorScheme];

        if (boardLayout != null) {
            boardLayout.setBackgroundColor (backgroundColor);
        }

        // card texts:
        for (byte i=0; i<topCardZones.length; i++)
        {
            if (topCardZones[i] != null) {
                topCardZones[i].setText ("");

                if (highlightedCards[i]) {
                    topCardZones[i].setBackgroundColor(playCardBkg);
                }
                else {
                    topCardZones[i].setBackgroundColor(backgroundColor);
                }

                topCardZones[i].setTextColor(frontColor);
            }
        }

        for (byte i=0; i<playCardZones.length; i++)
        {
            if (playCardZones[i] != null) {
                playCardZones[i].setText ("");

                if (highlightedPlayCards[i]) {
                    playCardZones[i].setBackgroundColor(playCardBkg);
                }
                else {
                    playCardZones[i].setBackgroundColor(backgroundColor);
                }
                playCardZones[i].setTextColor(frontColor);
            }
        }

        // The info cells are looked up by id, and in this clearing pass each one is skipped if the
        // layout lacks it.
        TextView textView = (TextView) boardLayout.findViewById (
                                                    R.id.boardViewTopLeftZone);
        if (textView != null) {
            textView.setText("");
            textView.setBackgroundColor(backgroundColor);
            textView.setTextColor(frontColor);
        }

        textView = (TextView) boardLayout.findViewById (
                                              R.id.boardViewBottomLeftZone);
        if (textView != null) {
            textView.setText("");
            textView.setBackgroundColor(backgroundColor);
            textView.setTextColor(frontColor);
        }

        textView = (TextView) boardLayout.findViewById (
                                              R.id.boardViewCenterCell);
        if (textView != null) {
            textView.setText("");
            textView.setBackgroundColor(backgroundColor);
            textView.setTextColor(frontColor);
        }

        // Zero-based trick number from playIndex: plays 0 to 3 give 0, plays 4 to 7 give 1, and -1
        // gives -1.
        byte currentTurn = (byte)((game.playIndex + 4) / 4 - 1);
        for (byte i=0; i<4; i++)
        {
            // A hand is drawn only when its seat is visible and one of these holds: all hands are
            // shown, one of the partner or declarer conditions, or it is the viewer's own seat;
            // otherwise the zone shows the direction label.
            if (visibleSeats[i] == true &&
                (showAllHands || (game.isPartnerTurn (i) == true && game.playIndex >= 0) ||
                 (game.isPartnerTurn (viewSeat) && game.isDeclarer(i) == true) ||
                 (game.isPartnerTurn (i) && game.isDeclarer(viewSeat) == true) ||
                 i == viewSeat)) {
                // Mode 0 draws deal.hands and mode 1 draws game.hands.
                if (displayMode == 0) {
                    topCardZones[seatCardIndex[i]].setText(buildSeatText (i,
                                                                          game.deal.hands[i]));
                }
                else if (displayMode == 1) {
                    topCardZones[seatCardIndex[i]].setText(buildSeatText (i,
                                                                          game.hands[i]));
                }
            }
            else {
                topCardZones[seatCardIndex[i]].setText (Deal2.DIRECTIONS[i]);
            }

            try {
                // Shows this seat's card in the current trick, hidden on a finished board unless
                // showPlayInfo is set; any exception from the lookup leaves the zone empty.
                if (displayMode == 1) {
                    playCardZones[seatCardIndex[i]].setText (
                        (showPlayInfo || !game.isBoardFinished()) ? BridgeApp.colorSuitSymbols (
                                                         Deal2.cardName (game.playedCardAt (i,
                                                                                            currentTurn)), cardSpans) : "");
                }
            }
            catch (Exception e)
            {
                playCardZones[seatCardIndex[i]].setText ("");
            }
        }

        textView = (TextView) boardLayout.findViewById (
                                                    R.id.boardViewTopLeftZone);
        // In mode 0, contract -1 adds no play line, 99 adds All Pass, and any other value adds the
        // bid and the first letter of the declarer's seat name.
        if (displayMode == 0) {
            textView.setText (BridgeApp.colorSuitSymbols ((showDeckNumber ?
                                "Deck #" + Integer.toString (game.deal.deckNo) + "\n" : "") +
                            context.getString (R.string.dealer) + ": " + Deal2.seatName (game.dealerSeat ()) + "\n" +
                            context.getString (R.string.vul) + ": " + game.vulnerabilityText () +
                            ((game.contract == -1) ?
                            "" : ((game.contract == 99 ?
                                        "\nResult: All Pass" :
                                        "\nPlay: " + Deal2.describeBid (game.contract, game.contractModifier) + " by " +
                                        Deal2.seatName (game.declarer).substring (0, 1)))), cardSpans));
        }
        else if (displayMode == 1) {
            // Mode 1 always prints a contract and a declarer, and shortens the dealer to its first
            // character.
            final String vul = (showDeckNumber ?
                "Deck #" + Integer.toString (game.deal.deckNo) + "\n" : "") +
                "D/V: " + Deal2.seatName (game.dealerSeat ()).charAt (0) + "/" + game.vulnerabilityText () +
                "\nPlay: " + Deal2.describeBid (game.contract, game.contractModifier) +
                "\nBy: " + Deal2.seatName (game.declarer);
            textView.setText (BridgeApp.colorSuitSymbols (vul, cardSpans));
        }

        textView = (TextView) boardLayout.findViewById (
                                                    R.id.boardViewBottomLeftZone);

        if (displayMode == 1)
        {
            // The turn number is one-based: playIndex 5 gives (5 + 4) / 4 = 2. trickCounts index 0
            // is NS and index 1 is EW.
            textView.setText ("\nTurn: " + Integer.toString ((game.playIndex +
                                    4)/4) +  "\nNS won: " + Integer.toString (game.trickCounts[0]) + "\nEW won: " +
                               Integer.toString (game.trickCounts[1]));

            final TextView center = (TextView) boardLayout.findViewById (
                                                    R.id.boardViewCenterCell);
            // When any claim is recorded, the centre shows the declarer side's claim, read at
            // declarer % 2 so seats 0 and 2 use index 0. Otherwise it shows an arrow toward the
            // current player's zone: player 1 with viewSeat 2 gives position 1 and a right arrow,
            // and any exception blanks the cell.
            if (game.claimCounts[0] + game.claimCounts[1] > 0)
            {
                center.setText ("Claim " + Integer.toString (game.claimCounts[game.declarer % 2]));
            }
            else
            {
                try
                {
                    center.setText (arrowSymbols[seatCardIndex[game.currentPlayer()]]);
                }
                catch (Exception e)
                {
                    center.setText ("");
                }
            }
        }
    }

    public final void resetColors()
    {
        // Scheme 1 is black on white; the board is redrawn at once.
        colorScheme = 1;
        render();
    }

    public final void setDisplayMode(byte mode)
    {
        // Redraws at once, which does nothing while game is null.
        displayMode = mode;
        render();
    }
}
