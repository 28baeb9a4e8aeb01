/*
 * Draws a four-seat bridge table for the Player stored at app.seatPlayers[activity.tableId] and
 * turns touches and swipes into card plays. onDraw recomputes each screen position's card spacing
 * and origin into cardSpacing and handOrigins, then draws the centre trick box and labels, the
 * turn marker, the four hands and, in solo games, the hint icon. findCardAt hit-tests against
 * those stored arrays, so a tap is matched against the last drawn frame. onTouchEvent hands events
 * to the GestureDetector, which calls onDown to select or play a tapped card and onFling to
 * autoPlay with a hint code. Both end in playCard, which routes to the network player in mode 1 or
 * the solo controller in mode 0. setActivity sets mode and renderer, and renderer must be set
 * before onDraw can draw any hand.
 */
package net.syribex.android.bridge;

import app.util.BridgeConstants;
import app.util.ByteUtils;
import app.util.UiHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import bridge.bidding.Deal2;

import app.ui.Player;
import app.ui.GameActivity;
import app.ui.NetBridgePlayer;
import app.ui.SoloController;

import app.render.CardImages;

import net.syribex.android.free.bridge.R;

/**
 * The view is its own OnGestureListener; the constructor passes it to the GestureDetector, so
 * onDown, onFling and the other callbacks below run only for events forwarded by onTouchEvent.
 */
public class GamePlayingView
        extends View
        implements android.view.GestureDetector.OnGestureListener
{
    // Card renderer
    public CardImages renderer;
    
    /**
     * Application object cast from the context; seatPlayers, indexed by activity.tableId, supplies
     * the Player, deal and seat maps that every method reads.
     */
    public final BridgeApp app;
    /**
     * Not final because setActivity replaces it and finalize clears it; mode is derived from its
     * runtime type.
     */
    public GameActivity activity;
    
    // 0: solo game, 1: network game
    public byte mode = 0;
    
    /**
     * One-element array so the same mutable holder can be handed to renderer.drawHorizontalHand;
     * it holds a card value taken from deal.hands, or -1 when no card is raised.
     */
    public final byte[] selection = {-1};
    /**
     * Pixel step between neighbouring cards for each screen position (0 top, 1 right, 2 bottom, 3
     * left, as onDraw fills them); the starting 14s apply only until the first onDraw, and
     * findCardAt reaches them through leftSeats[seat].
     */
    public final int[] cardSpacing = {14, 14, 14, 14};
    /**
     * Pixel origin of the first card for each screen position, rewritten on every onDraw; the top
     * entry's y is never assigned and stays 0.
     */
    public final Point[] handOrigins = {new Point(0, 0), new Point(0, 0),
        new Point(0, 0), new Point(0, 0) };
    
    public final Paint labelPaint;
    public final Paint highlightPaint = new Paint();
    public final Paint markerPaint = new Paint();
    /**
     * Line height of labelPaint (descent minus ascent), used as the label band around the centre
     * box and as the gap above the hint icon.
     */
    public final int labelHeight;
    
    public Bitmap background = null;
    public Bitmap hintIcon = null;
    /**
     * Screen rectangle of the hint icon, recorded by drawHintIcon and tested by onDown; it stays
     * all zero until the icon has been drawn once and keeps its last value when the icon is
     * hidden.
     */
    public int hintX = 0, hintY = 0, hintWidth = 0, hintHeight = 0;
    /**
     * Centred white paint used only for the error text drawn by onDraw's catch block.
     */
    public TextPaint messagePaint = null;
    
    public final GestureDetector gestureDetector;
    
    /**
     * Constructs the game playing view to control gameplay
     * @param context
     * @param attributeSet
     */
    public GamePlayingView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        
        // The application context must be a BridgeApp and the context itself a GameActivity;
        // either cast throws ClassCastException otherwise.
        app = (BridgeApp)context.getApplicationContext();
        activity = (GameActivity)context;
        
        // Both bitmaps are decoded together; if either decode throws, background is reset to null
        // so onDraw skips tiling, while hintIcon keeps whatever value it reached.
        try {
            background = BitmapFactory.decodeResource(getResources(),
                    BridgeApp.cardBackDrawables[BridgeApp.playViewBgImgPtr]);
            hintIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.play_icon);
        } catch (Exception exception) {
            background = null;
        }
        

        // The label size starts from the paint default and is multiplied by displayDensity only
        // when densityDpi exceeds 200, since the nested test needs both conditions; it is then
        // multiplied by cardSizeScale. Example: size 12, density 2.0, scale 1.5 gives 36.
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setARGB(255, 0, 0, 0);
        if (BridgeApp.densityDpi > 130)
            if(BridgeApp.densityDpi > 200)
                labelPaint.setTextSize(labelPaint.getTextSize()*BridgeApp.displayDensity);
        
        labelPaint.setTextSize(labelPaint.getTextSize()*BridgeApp.cardSizeScale);
        
        // Measured after the final text size is set, so the height matches the drawn labels;
        // ascent is negative, which makes the difference positive.
        labelHeight = (int)(labelPaint.descent() - labelPaint.ascent());
        
        Path path = new Path();
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.RED);
        markerPaint.setAntiAlias(true);
        
        highlightPaint.setARGB(255, 255, 200, 0);
        highlightPaint.setStyle(Paint.Style.FILL);
        
        messagePaint = new TextPaint();
        messagePaint.setColor(Color.WHITE);
        messagePaint.setTextSize(BridgeApp.defaultTextSize);
        messagePaint.setTextAlign(Paint.Align.CENTER);
        messagePaint.setAntiAlias(true);
        
        // Focusable and clickable so the view receives the touch stream that onTouchEvent
        // forwards.
        setFocusable(true);
        setClickable(true);
        
        gestureDetector = new GestureDetector(this);
    }
    
    /**
     * Can the player play a card?
     * @return boolean
     */
    public final boolean canPlay()
    {
        // Each check below can only refuse; the method returns true only when none fires. It gates
        // both taps (through findCardAt) and autoPlay.
        Deal2 deal = app.seatPlayers[activity.tableId].hand;
        byte currentSeat = deal.currentPlayer();
        
        // A player flagged active does not take input from this view.
        if (app.seatPlayers[activity.tableId].active)
            return false;
        
        if (app.seatPlayers[activity.tableId].finished) // Has the game finished?
            return false;
        
        if (!deal.isInPlay()) // Is the playIndex in appropriate range?
            return false;
        
        // In network games the human may not play while isPartnerTurn holds for the human seat.
        if (mode == 1 && deal.isPartnerTurn(app.seatPlayers[activity.tableId].humanSeat))
            return false;
        
        // Is human partners card?
        if (Deal2.hasOppositeParity(app.seatPlayers[activity.tableId].humanSeat, currentSeat) ||
                ((Deal2.sameParityDifferent(app.seatPlayers[activity.tableId].humanSeat, currentSeat)) &&
                        (deal.isOppositeParity(app.seatPlayers[activity.tableId].humanSeat))))
            return false;
        
        // The distinction on network or offline play is made this point onwards
        if (mode == 0)
        {
            // Player playing from dummy hand
            if(BridgeApp.soloRobotDeclarer && 
                    Deal2.isSameSide(app.seatPlayers[activity.tableId].humanSeat,
                            deal.currentPlayer()) && 
                    deal.isPartnerTurn(app.seatPlayers[activity.tableId].humanSeat))
                return false;
            
            // With the auto-play-single-card option on, a seat holding exactly one playable card
            // is left to play automatically, so touch input is refused.
            if (BridgeApp.soloGameAutoPlaySingleCard) // If it's the only possible play?
                if (deal.countPlayableCards() == 1)
                    return false;
        }
        
        return true;
    }
    
    /**
     * Finds the card of the current player's hand at the given point
     * @param x
     * @param y
     * @return the card, or -1 if none
     */
    public final byte findCardAt(int x, int y)
    {
        // The seat to move is mapped through leftSeats to its screen position, which selects the
        // handOrigins and cardSpacing entries written by the last onDraw.
        Deal2 deal = app.seatPlayers[activity.tableId].hand;
        byte currentSeat = deal.currentPlayer();
        byte orient = app.seatPlayers[activity.tableId].leftSeats[currentSeat];
        
        // Returning -1 when canPlay fails means every caller of findCardAt inherits the canPlay
        // gate.
        if (!canPlay()) return -1;
        
        // Check from the top-most card down
        for (byte i = 12; i >= 0; i--)
        {
            // Slots holding -1 are empty and have no rectangle. Scanning from slot 12 downward
            // means that where rectangles overlap the higher slot wins: with origin x 0, spacing
            // 14 and cardWidth 50, x = 30 lies in slots 0, 1 and 2, and slot 2 is returned.
            if (deal.hands[currentSeat][i] == -1) continue;
            
            // An unselected card is tested at the row's y; the selected card's rectangle is
            // shifted by selectedOffset, upward for the human seat and downward for others.
            // Example: row y 600, offset 20 gives 580 for the human's raised card.
            if (deal.hands[currentSeat][i] != selection[0])
                if (ByteUtils.isInRect(x, y, handOrigins[orient].x + i*cardSpacing[app
                        .seatPlayers[activity.tableId].leftSeats[currentSeat]], handOrigins[orient].y,
                        CardImages.cardWidth, CardImages.cardHeight))
                    return deal.hands[currentSeat][i];
                else ;
            else
                if (ByteUtils.isInRect(x, y, handOrigins[orient].x + i*cardSpacing[app
                        .seatPlayers[activity.tableId].leftSeats[currentSeat]], handOrigins[orient].y +
                                CardImages.selectedOffset * ((currentSeat == app.seatPlayers[activity.tableId]
                                        .humanSeat) ? -1 : 1), CardImages.cardWidth,
                                CardImages.cardHeight))
                    return deal.hands[currentSeat][i];
        }
        
        // No card rectangle contains the point, or the seat has no cards left.
        return -1;
    }
    
    /**
     * Draws the play icon in a solo game while the claim message is shown
     * @param canvas
     * @param centerX
     * @param centerY
     */
    public final void drawHintIcon(Canvas canvas, int centerX, int centerY)
    {
        // offCenter is 0 for any density, so the icon top sits exactly cardHeight + labelHeight
        // below the given centre.
        int offCenter = (int)(BridgeApp.displayDensity * 0.0f);
        
        int labelHeight = this.labelHeight;

        // The instanceof test short-circuits, so the cast to SoloController is only evaluated in
        // solo activities.
        if (activity instanceof SoloGameActivity &&
                ((SoloController)app.seatPlayers[activity.tableId]).claimShown)
        {
            // The rectangle is stored on each draw so onDown can test a tap against the icon's
            // latest position.
            this.hintX = centerX - this.hintIcon.getWidth()/2;
            this.hintY = centerY + (CardImages.cardHeight + offCenter + labelHeight);
            this.hintWidth = this.hintIcon.getWidth();
            this.hintHeight = this.hintIcon.getHeight();
            canvas.drawBitmap(hintIcon, hintX, hintY, null);
        }
    }
    
    /**
     * Draws the triangle pointing at the seat to play
     * @param canvas
     */
    public final void drawTurnMarker(Canvas canvas)
    {
        // After the last card (playIndex 51) the marker points at the winner of trick 12 instead
        // of the seat to move; a seat of -1 draws nothing.
        Deal2 deal = app.seatPlayers[activity.tableId].hand;
        byte currentSeat = deal.currentPlayer();
        
        // After the last card, point at the winner of the last trick
        if (deal.playIndex == 51)
            currentSeat = deal.trickWinnerSeat((byte)12);
        
        // Return for invalid player
        if (currentSeat == -1) return;
        
        // Densities below 1.0 are replaced by cardSizeScale, so small screens are scaled by the
        // card scale instead. Example: density 0.75, scale 1.0 gives factor 8 and side 16.
        float scaleFactor = BridgeApp.displayDensity;
        if (scaleFactor < 1.0f)
            scaleFactor = BridgeApp.cardSizeScale * 1.0f;
        
        // The marker for this player
        byte marker = app.seatPlayers[activity.tableId].leftSeats[currentSeat];
        
        // Marker 0 is anchored above the centre, 1 to the right, 2 below and 3 to the left, each 2
        // px inside the card offset; the two offset pairs after the anchor are mirrored per
        // position.
        int centerX = getWidth()/2;
        int centerY = getHeight()/2;
        int factor = (int)(8 * scaleFactor);
        int side = (int)(16 * scaleFactor);
        
        // Draw the triangle based on the orientation
        Paint paint = markerPaint;
        // A marker value outside 0 to 3 draws no triangle.
        if (marker == 0)
            UiHelper.drawTriangle(canvas, centerX, 
                    centerY - CardImages.cardHeight + 2, 
                    -factor, side, factor, side, paint);
        else if (marker == 1)
            UiHelper.drawTriangle(canvas, centerX + CardImages.cardWidth - 2, 
                    centerY, -side, -factor, -side, factor, paint);
        else if (marker == 2)
            UiHelper.drawTriangle(canvas, centerX, 
                    centerY + CardImages.cardHeight - 2, -factor, -side, 
                    factor, -side, paint);
        else if (marker == 3)
            UiHelper.drawTriangle(canvas, centerX - CardImages.cardWidth + 2, 
                    centerY, side, -factor, side, factor, paint);
    }
    
    /**
     * Draws the table box, the seat labels and the cards of the given round
     * @param canvas
     * @param round
     * @param centerX
     * @param centerY
     */
    public final void drawHand(Canvas canvas, byte round, int centerX, int centerY)
    {
        // For a finished deal the round is stepped back by one, so a round value of 13 becomes 12
        // and passes the range check before the trick cards are drawn.
        Player player = app.seatPlayers[activity.tableId];
        
        if (player.finished)
            round--;
        
        Deal2 deal = player.hand;
        byte[] rightSeats = player.rightSeats;
        byte[] leftSeats = player.leftSeats;
        
        // outerOffset is always 0, and the negative innerOffset pulls the sides inward. Example:
        // cardWidth 50, density 2, labelHeight 20 gives a box half-width of 50 - 8 + 20 = 62.
        int outerOffset = (int)(0 * BridgeApp.displayDensity);
        int innerOffset = (int)(-4 * BridgeApp.displayDensity);
        
        int labelHeight = this.labelHeight;
        
        // Draw the box
        canvas.drawRect(centerX - CardImages.cardWidth - innerOffset - labelHeight, 
                centerY - CardImages.cardHeight - outerOffset - labelHeight, 
                centerX + CardImages.cardWidth + innerOffset + labelHeight, 
                centerY + CardImages.cardHeight + outerOffset + labelHeight, 
                this.highlightPaint);
        
        // Each label is the first letter of the seat's direction name plus the player name in
        // brackets; in network games a slot in state 2 gets "<-" and the slot name inserted before
        // the closing bracket.
        String[] directions = Deal2.DIRECTIONS;
        
        //Draw top player's name
        String direction = directions[rightSeats[0]].substring(0, 1);
        
        String labelText = (deal.isPartnerTurn(rightSeats[0]) ? direction+"" : direction)+
                " ("+app.seatPlayers[activity.tableId].getPlayerName(rightSeats[0])+")";
        
        if (app.seatPlayers[activity.tableId] instanceof NetBridgePlayer)
        {
            NetBridgePlayer netBridgePlayer = (NetBridgePlayer)app.seatPlayers[activity.tableId];
            
            if (netBridgePlayer.seats.slotStates[rightSeats[0]] == 2)
                labelText = labelText.replace(")","<-"+netBridgePlayer.seats.slotNames[rightSeats[0]]+")");
        }
        
        // The top label's baseline is centerY - cardHeight - outerOffset - 2, inside the label
        // band above the card area.
        canvas.drawText(labelText, centerX - 
                labelPaint.measureText(labelText)/2,
                centerY - ((CardImages.cardHeight + outerOffset + labelHeight) - labelHeight) - 2,
                labelPaint);
        
        //Draw right player's name
        direction = directions[rightSeats[1]].substring(0, 1);
        
        labelText = (deal.isPartnerTurn(rightSeats[1]) ? direction+"" : direction)+
                " ("+app.seatPlayers[activity.tableId].getPlayerName(rightSeats[1])+")";
        
        if (app.seatPlayers[activity.tableId] instanceof NetBridgePlayer)
        {
            NetBridgePlayer netBridgePlayer = (NetBridgePlayer)app.seatPlayers[activity.tableId];
            
            if (netBridgePlayer.seats.slotStates[rightSeats[1]] == 2)
                labelText = labelText.replace(")","<-"+netBridgePlayer.seats.slotNames[rightSeats[1]]+")");
        }
        
        // Rotating 90 degrees about the centre maps a point above the centre to the right, so this
        // text runs down the right side; restore undoes the rotation before the next label.
        canvas.save();
        canvas.rotate(90, centerX, centerY);
        
        canvas.drawText(labelText, centerX - 
                labelPaint.measureText(labelText)/2,
                centerY - CardImages.cardWidth - innerOffset - 2, labelPaint);
        canvas.restore();
        
        //Draw left player's name
        direction = directions[rightSeats[3]].substring(0, 1);
        
        labelText = (deal.isPartnerTurn(rightSeats[3]) ? direction+"" : direction)+
                " ("+app.seatPlayers[activity.tableId].getPlayerName(rightSeats[3])+")";
        
        if (app.seatPlayers[activity.tableId] instanceof NetBridgePlayer)
        {
            NetBridgePlayer netBridgePlayer = (NetBridgePlayer)app.seatPlayers[activity.tableId];
            
            if (netBridgePlayer.seats.slotStates[rightSeats[3]] == 2)
                labelText = labelText.replace(")","<-"+netBridgePlayer.seats.slotNames[rightSeats[3]]+")");
        }
        
        canvas.save();
        // Rotating -90 degrees places the same offset on the left side, so the left label uses the
        // same y expression as the right one.
        canvas.rotate(-90, centerX, centerY);
        
        canvas.drawText(labelText, centerX - 
                labelPaint.measureText(labelText)/2,
                centerY - CardImages.cardWidth - innerOffset - 2, labelPaint);
        canvas.restore();
        
        //Draw bottom player's name
        direction = directions[rightSeats[2]].substring(0, 1);
        
        labelText = (deal.isPartnerTurn(rightSeats[2]) ? direction+"" : direction)+
                " ("+app.seatPlayers[activity.tableId].getPlayerName(rightSeats[2])+")";
        
        if (app.seatPlayers[activity.tableId] instanceof NetBridgePlayer)
        {
            NetBridgePlayer netBridgePlayer = (NetBridgePlayer)app.seatPlayers[activity.tableId];
            
            if (netBridgePlayer.seats.slotStates[rightSeats[2]] == 2)
                labelText = labelText.replace(")","<-"+netBridgePlayer.seats.slotNames[rightSeats[2]]+")");
        }
        
        // The bottom label's baseline sits 2 px above the box's bottom edge at centerY +
        // cardHeight + labelHeight.
        canvas.drawText(labelText, centerX - 
                labelPaint.measureText(labelText)/2,
                centerY + ((CardImages.cardHeight + outerOffset + labelHeight) - 2), labelPaint);
        
        // The labels and box are drawn even when the round is outside 0 to 12; only the trick
        // cards are skipped, which keeps trickLeader and playedCardAt within range.
        if (round < 0 || round > 12) return; // Current round is out of range no draw
        
        // Every case draws the same four slots in the cyclic order top, right, bottom, left,
        // starting at the trick leader's screen position, so each later card of the trick is
        // painted over the earlier ones where they overlap.
        switch (leftSeats[deal.trickLeader(round)])
        {
            // Leader at the top: top, right, bottom, left.
            case 0:
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[0],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        - CardImages.cardHeight - outerOffset, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[1],
                        round), centerX + innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[2],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        + outerOffset, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[3],
                        round), centerX - CardImages.cardWidth - innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                break;
            
            // Leader on the right: right, bottom, left, top.
            case 1:
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[1],
                        round), centerX + innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[2],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        + outerOffset, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[3],
                        round), centerX - CardImages.cardWidth - innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[0],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        - CardImages.cardHeight - outerOffset, true);
                
                break;
            
            // Leader at the bottom: bottom, left, top, right.
            case 2:
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[2],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        + outerOffset, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[3],
                        round), centerX - CardImages.cardWidth - innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[0],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        - CardImages.cardHeight - outerOffset, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[1],
                        round), centerX + innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                break;
            
            // Leader on the left: left, top, right, bottom.
            case 3:
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[3],
                        round), centerX - CardImages.cardWidth - innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[0],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        - CardImages.cardHeight - outerOffset, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[1],
                        round), centerX + innerOffset, centerY
                        - CardImages.cardHeight / 2, true);
                
                renderer.drawCard(canvas, deal.playedCardAt(rightSeats[2],
                        round), centerX - CardImages.cardWidth / 2, centerY
                        + outerOffset, true);
                
                break;
        }
    }
    
    /**
     * Autoplay. Play a card based on given hints
     * @param hint
     * @return boolean
     */
    public final boolean autoPlay(byte hint)
    {
        try
        {
            Deal2 deal = app.seatPlayers[activity.tableId].hand;
            byte currentSeat = deal.currentPlayer();
            
            // Not allowed to play now
            if (!canPlay()) return false;
            
            // leaderCard is the suit from currentWinTrickSuit and leaderCardCount is how many of
            // it the seat holds. isSingleton is true when every card in the hand belongs to the
            // suit suitByRank returns for rank 1: with 3 cards left, all in that suit, it is true.
            // A complete trick stops the method unless isSingleton holds or the hint is 4.
            byte leaderCard = deal.currentWinTrickSuit();
            int leaderCardCount = deal.suitLength(currentSeat, leaderCard);
            byte leaderCardSuit = deal.suitByRank(currentSeat, (byte)1);
            boolean isSingleton = Deal2.countCards(deal.hands[currentSeat]) ==
                    deal.suitLength(currentSeat, leaderCardSuit);
            
            // Is this the leader in a new trick?
            if (deal.isTrickComplete() && (!isSingleton && hint != 4))
                return false;
            
            // The branches are tried in order and the first match wins, so holding exactly one
            // card of the trick suit plays it whatever the hint is; if no branch matches, index
            // stays -1 and nothing is played.
            byte index = -1;
            
            // Player has only one card left of this suit
            if (leaderCardCount == 1)
                index = deal.cardOfSuitAt(currentSeat, leaderCard);
            
            // Player has the singleton
            else if (isSingleton && hint == 1)
                index = deal.cardOfSuitAt(currentSeat, leaderCardSuit);
            
            //Singleton and best card requested
            else if (isSingleton && hint == 3)
                index = deal.highestCardOfSuit(currentSeat, leaderCardSuit);
            
            // Player can play multiple cards of leader's suit
            else if (leaderCardCount > 0 && hint == 1)
                index = deal.cardOfSuitAt(currentSeat, leaderCard);
            
            // Need for the best card
            else if (leaderCardCount > 0 && hint == 3)
                index = deal.highestCardOfSuit(currentSeat, leaderCard);
            
            // Player wants the first card in the suit
            else if (hint == 2)
            {
                // Hint 2 takes followCard and falls back to the seat's card of the trick suit when
                // followCard gives -1.
                index = deal.followCard();
                if (index == -1) // Invalid index
                    index = deal.cardOfSuitAt(currentSeat, leaderCard);
            }
            
            // Play a card of a random suit, the contract strain last
            else if (hint == 4 && deal.isInPlay())
            {
                // Hint 4 starts at a random suit and walks all four, skipping the contract strain,
                // taking the first card that isWinningCard accepts. Math.abs of Integer.MIN_VALUE
                // stays negative but is divisible by 4, so baseStrain is always 0 to 3. Example:
                // base 2, strain 3 tries suits 2, 0 and 1.
                byte cardPlayer = deal.currentPlayer(), contractStrain = deal.contractStrain();
                int defaultValue = ByteUtils.DEFAULT_VALUE;
                byte baseStrain = (byte)(Math.abs(BridgeConstants.random.nextInt())%4);
                boolean found = false;
                
                // Loop through the other suits starting at a random one
                for (int strainIndex = 0; strainIndex < 4; strainIndex++)
                {
                    byte alternateStrain = (byte)((baseStrain+strainIndex)%4);
                    if (alternateStrain == contractStrain) continue;
                    
                    index = deal.cardOfSuitAt(cardPlayer, alternateStrain);
                    if (deal.isWinningCard(index, cardPlayer))
                    {
                        found = true;
                        break;
                    }
                }
                
                // Fall back on the contract strain
                if (!found)
                {
                    // Only when no other suit yields a playable card is the contract strain tried;
                    // if that fails too, index becomes -1 and the method returns false.
                    index = deal.cardOfSuitAt(cardPlayer, contractStrain);
                    if (!deal.isWinningCard(index, cardPlayer))
                        index = -1;
                }
            }
            
            // Play the chosen card
            if (index != -1)
            {
                // True means a card was chosen and handed to playCard; in solo mode playCard still
                // drops it while play is blocked.
                playCard(currentSeat, index);
                return true;
            }
        } catch (Exception e)
        {
            // Any exception is printed and the method falls through to return false.
            e.printStackTrace(System.err);
        }
        
        return false;
    }
    
    /** Called when view is about to be garbage collected */
    @Override
    public final void finalize() throws Throwable
    {
        // The activity reference is dropped before the superclass finalizer runs.
        activity = null;
        super.finalize();
    }
    
    /**
     * Plays a card through proper channels based on the game type
     * @param seat
     * @param card
     */
    public final void playCard(byte seat, byte card)
    {
        // The network path passes true as the third argument to NetBridgePlayer.playCard; the solo
        // path casts activity to SoloGameActivity, so mode 0 requires a solo activity.
        if (mode == 1)
            ((NetBridgePlayer)app.seatPlayers[activity.tableId]).playCard(seat, card, true);
        else
        {
            
            // While solo play is blocked the method returns before clearing selection, so a raised
            // card stays raised.
            if(((SoloGameActivity)activity).isPlayBlocked())
            {
            	return;
            }
            
            ((SoloController)app.seatPlayers[activity.tableId]).
                playCard(card);
        }
        // Clearing the selection after the hand-off means the next draw shows no raised card.
        selection[0] = -1;
    }
    
    /** Called on a touch down event on the screen */
    @Override
    public final boolean onDown(MotionEvent event)
    {
        // A solo controller that plays every card itself consumes the touch. A failing cast also
        // lands here and is consumed.
        try
        {
            // On a solo game that plays itself, return right away
            if (mode == 0)
                if (((SoloController)app.seatPlayers[activity.tableId]).autoPlay)
                    return true;
        }
        catch (Exception exception)
        {
            return true;
        }
        
        // Check if the hint icon is pressed
        int touchX = (int)event.getX();
        int touchY = (int)event.getY();
        
        // In a solo game with the end-turn pause on, a tap inside the hint rectangle while the
        // claim is shown hides the icon and resumes the controller instead of being treated as a
        // card tap.
        if (BridgeApp.soloEndTurnPause && mode == 0)
            if (((SoloController)app.seatPlayers[activity.tableId]).claimShown)
                if (ByteUtils.isInRect(touchX, touchY, hintX, hintY, hintWidth, hintHeight))
                {
                    // Hide the message and resume player
                    ((SoloController)app.seatPlayers[activity.tableId]).claimShown = false;
                    ((SoloController)app.seatPlayers[activity.tableId]).resume();
                    // Returning false from onDown makes the detector, and so onTouchEvent, report
                    // the down event unhandled, so the view receives none of the rest of that
                    // gesture and no fling follows.
                    return false;
                }
        
        int x = (int)event.getX();
        int y = (int)event.getY();
        
        byte card = -1;
        
        // A miss, a refused play or a card that isWinningCard rejects returns true, keeping the
        // gesture open so a swipe can still reach onFling.
        try
        {
            // Check if the point falls withing any card
            if ((card = findCardAt(x, y)) == -1) return true;
            byte currentSeat = app.seatPlayers[activity.tableId].hand.currentPlayer();
            if (!app.seatPlayers[activity.tableId].hand.isWinningCard(card, currentSeat)) return true;
            
            // Without play confirmation the card is played at once
            if (!BridgeApp.confirmPlayFlag)
                selection[0] = card;
            
            // Use pressed the current card again, play it
            if (selection[0] == card)
                playCard(currentSeat, selection[0]);
            
            // Raise the selected card
            else
            {
                // With play confirmation on, the first tap on a card only raises it: invalidate
                // redraws so the card appears offset, findCardAt tests it at the offset position,
                // and a second tap on the same card plays it.
                selection[0] = card;
                invalidate();
            }
            
        } catch (Exception e) {
            // Errors are printed and the touch is still consumed.
            e.printStackTrace(System.err);
            return true;
        }
        
        // After a play or a new selection the rest of the gesture is declined, so a tap that plays
        // a card cannot also trigger a fling.
        return false;
    }
    
    /** Redraws the table */
    @Override
    public final void onDraw(Canvas canvas)
    {
        // The Player lookup sits inside the try, so a failure there also leads to the red error
        // screen; a null Player returns before anything is drawn.
        try
        {
            // Get the player for the table id
            Player player = app.seatPlayers[activity.tableId];
            
            // Width & height of the canvas
            int width = getWidth(), height = getHeight();
            
            // The table might not be initialized yet, return for now
            if (player == null)
                return;
            
            // Set the background/clear the screen
            canvas.drawRGB(0, 128, 0);
            boolean[] seatFlags = player.seatFlags;;
            // rightSeats maps screen position (0 top, 1 right, 2 bottom, 3 left) to a seat. The
            // tiling below runs width / bitmap width + 1 columns so the last partial tile is
            // covered: width 1080 with a 256 px bitmap draws 5 columns, 1280 px.
            byte[] rightSeats = player.rightSeats;
            
            // Draw any background image if found
            if (background != null)
                for (int i = 0; i <= (width / background.getWidth()); i++)
                    for (int j = 0; j <= (height / background.getHeight()); j++)
                        canvas.drawBitmap(background, (background.getWidth() * i),
                                (background.getHeight() * j), null);
            
            // For each position count is cards minus one, and spacing is min((space - cardWidth) /
            // count, cardWidth), so cards never step further apart than a whole card; one card or
            // none gives spacing 0. The origin offset then centres the run in the space.
            int availableSpace, count;
            // First set up the average span the distances between the cards
            //TOP
            count = Deal2.countCards(player.hand.hands[
                    rightSeats[0]])-1;
            
            // Too less space to space things out evenly
            if ((player.hand.isPartnerTurn(rightSeats[0])) ||
                    (player.hand.isDeclarer(rightSeats[0])))
            {
                // When the top seat is the partner to play or the declarer, the row uses the full
                // width from x 0; otherwise cardHeight + 10 is kept free at both ends for the side
                // columns. Example: width 1080, cardHeight 120 gives origin 130 and 820 px of
                // space.
                availableSpace = width;
                handOrigins[0].x = 0;
            }
            else
            {
                handOrigins[0].x = CardImages.cardHeight + 10;
                availableSpace = width - CardImages.cardHeight - 10 - handOrigins[0].x;
            }
            
            // Split the available space into equal spans
            if (count < 1)
                cardSpacing[0] = 0;
            else
                cardSpacing[0] = Math.min(((availableSpace - CardImages.cardWidth)/count),
                        CardImages.cardWidth);
            
            // Set up the seat
            handOrigins[0].x += (availableSpace - (count*cardSpacing[0]) -
                    CardImages.cardWidth)/2;
            
            //BOTTOM
            count = Deal2.countCards(player.hand.hands[rightSeats[2]])-1;
            // Bottom example: width 1080, cardWidth 80, 13 cards gives count 12, spacing min(83,
            // 80) = 80 and origin x (1080 - 960 - 80) / 2 = 20.
            if (count < 1)
                cardSpacing[2] = 0;
            else
            {
                // Get the spacing between all the cards
                cardSpacing[2] = Math.min(((width- CardImages.cardWidth)/count),
                        CardImages.cardWidth);
            }
            
            // Find how spaced to keep the cards
            handOrigins[2].x = (width - (count*cardSpacing[2]) -
                    CardImages.cardWidth)/2;
            // The bottom row is placed flush with the lower edge of the view.
            handOrigins[2].y = height - CardImages.cardHeight;
            
            //LEFT
            count = Deal2.countCards(player.hand.hands[
                    rightSeats[3]])-1;
            
            // Too less space to space things out evenly
            if (player.hand.isPartnerTurn(rightSeats[3]))
            {
                // The left column starts at y 0 when its seat is the partner to play; otherwise it
                // starts below a cardHeight + 10 gap, and that gap is also taken off the space.
                // The centring uses cardWidth along the vertical axis too.
                availableSpace = height - CardImages.cardHeight - 10;
                handOrigins[3].y = 0;
            }
            else
            {
                handOrigins[3].y = CardImages.cardHeight + 10;
                availableSpace = height - CardImages.cardHeight - 10 - handOrigins[3].y;
            }
            
            // Split the available space into equal spans
            if (count < 1)
                cardSpacing[3] = 0;
            else
                cardSpacing[3] = Math.min(((availableSpace - CardImages.cardWidth)/count),
                        CardImages.cardWidth);
            
            // Set up the seat
            handOrigins[3].x = 0;
            handOrigins[3].y += (availableSpace - (count*cardSpacing[3]) -
                    CardImages.cardWidth)/2;
            
            //RIGHT
            count = Deal2.countCards(player.hand.hands[
                    rightSeats[1]])-1;
            
            // Too less space to space things out evenly
            int opening;
            // The right column is computed from its far end: y = opening + space - padding -
            // cardWidth. Example: height 720, cardHeight 120, cardWidth 80, 13 cards gives space
            // 460, spacing 31 and padding 4, so the left column starts at 134 and the right at 506
            // = 134 + 12 × 31.
            if (player.hand.isPartnerTurn(rightSeats[1]))
            {
                availableSpace = height - CardImages.cardHeight - 10;
                opening = 0;
            }
            else
            {
                opening = CardImages.cardHeight + 10;
                availableSpace = height - CardImages.cardHeight - 10 - opening;
            }
            
            // Split the available space into equal spans
            if (count < 1)
                cardSpacing[1] = 0;
            else
                cardSpacing[1] = Math.min(((availableSpace - CardImages.cardWidth)/count),
                        CardImages.cardWidth);
            
            // Set up the seat
            handOrigins[1].x = width - CardImages.cardHeight;
            handOrigins[1].y = (opening + availableSpace -
                    ((availableSpace - (count*cardSpacing[1]) -
                            CardImages.cardWidth)/2)) - CardImages.cardWidth;
            
            // Draw the various parts of the screen
            drawHand(canvas, player.hand.currentRound(),
                    width/2, height/2);
            drawTurnMarker(canvas);
            
            boolean isDummy;
            
            // cardSizes[0][0] is a shared static slot set to each position's spacing just before
            // that hand is drawn; the horizontal calls get no spacing argument, so the value left
            // in this slot is the only spacing they are given here.
            CardImages.cardSizes[0][0] = cardSpacing[1];
            // isDummy starts from the seat's flag. In network games an unflagged seat counts only
            // when playState is 3 and the seat is the declarer; in solo games it also counts for
            // the human seat, for the partner to play before the contract is set, or for the
            // declarer of the other same-parity seat.
            isDummy = seatFlags[rightSeats[1]];
            if (mode == 1)
            {
                NetBridgePlayer netPlayer = (NetBridgePlayer)player;
                if (!isDummy)
                {
                    netPlayer.connection.self.label.equals("tester");
                    isDummy = netPlayer.playState == 3 && player.hand.isDeclarer(rightSeats[1]);
                }
            }
            else
                isDummy = isDummy || player.humanSeat == rightSeats[1] ||
                        (player.hand.isPartnerTurn(rightSeats[1]) && !player.hand.isContractSet()) ||
                        (Deal2.sameParityDifferent(player.humanSeat, rightSeats[1]) &&
                                player.hand.isDeclarer(rightSeats[1]));
            
            renderer.drawVerticalHand(canvas, player.hand.hands[rightSeats[1]],
                    handOrigins[1].x, handOrigins[1].y, CardImages.cardSizes[0][0], (byte)2,
                    isDummy);
            
            CardImages.cardSizes[0][0] = cardSpacing[3];
            isDummy = seatFlags[rightSeats[3]];
            if (mode == 1)
            {
                NetBridgePlayer netPlayer = (NetBridgePlayer)player;
                if (!isDummy)
                {
                    netPlayer.connection.self.label.equals("tester");
                    isDummy = netPlayer.playState == 3 && player.hand.isDeclarer(rightSeats[3]);
                }
            }
            else
                isDummy = isDummy || player.humanSeat == rightSeats[3] ||
                        (player.hand.isPartnerTurn(rightSeats[3]) && !player.hand.isContractSet()) ||
                        (Deal2.sameParityDifferent(player.humanSeat, rightSeats[3]) &&
                                player.hand.isDeclarer(rightSeats[3]));
            
            renderer.drawVerticalHand(canvas, player.hand.hands[rightSeats[3]],
                    handOrigins[3].x, handOrigins[3].y, CardImages.cardSizes[0][0], (byte)1,
                    isDummy);

            // For the top and bottom rows in solo games, being the partner to play counts whether
            // or not the contract is set, unlike the side columns.
            CardImages.cardSizes[0][0] = cardSpacing[0];
            isDummy = seatFlags[rightSeats[0]];
            if (mode == 1)
            {
                NetBridgePlayer netPlayer = (NetBridgePlayer)player;
                if (!isDummy)
                {
                    netPlayer.connection.self.label.equals("tester");
                    isDummy = netPlayer.playState == 3 &&
                            netPlayer.hand.isDeclarer(netPlayer.rightSeats[0]);
                }
            }
            else
                isDummy = isDummy || player.humanSeat == rightSeats[0] ||
                        player.hand.isPartnerTurn(rightSeats[0]) ||
                        (Deal2.sameParityDifferent(player.humanSeat, rightSeats[0]) &&
                                player.hand.isDeclarer(rightSeats[0]));
            
                                    // The selection holder is passed so the raised card is drawn
                                    // at its offset, matching the rectangle findCardAt tests.
                                    renderer.drawHorizontalHand(canvas, player.hand.hands[rightSeats[0]],
                                            handOrigins[0].x, handOrigins[0].y, isDummy, selection);
            
            CardImages.cardSizes[0][0] = cardSpacing[2];
            isDummy = seatFlags[rightSeats[2]];
            if (mode == 1)
            {
                NetBridgePlayer netPlayer = (NetBridgePlayer)player;
                if (!isDummy)
                {
                    netPlayer.connection.self.label.equals("tester");
                    isDummy = netPlayer.playState == 3 &&
                            netPlayer.hand.isDeclarer(netPlayer.rightSeats[2]);
                }
            }
            else
                isDummy = isDummy || player.humanSeat == rightSeats[2] ||
                        player.hand.isPartnerTurn(rightSeats[2]) ||
                        (Deal2.sameParityDifferent(player.humanSeat, rightSeats[2]) &&
                                player.hand.isDeclarer(rightSeats[2]));
            
                                    renderer.drawHorizontalHand(canvas, player.hand.hands[rightSeats[2]],
                                            handOrigins[2].x, handOrigins[2].y, isDummy, selection);
            
                                    // Draw the hint icon if solo game
                                    drawHintIcon(canvas, width/2, height/2);
        } catch (Exception exception) {
            // On any drawing failure the screen is filled dark red and a centred error line is
            // drawn 100 px from the top.
            if (canvas == null) return;
            canvas.drawRGB(128, 0, 0);
            canvas.drawText("There is an error ecountered!",
                    getWidth()/2, 100, messagePaint);
        }
    }
    
    /** Called on a down press and just before a scroll or a move event */
    @Override
    public final void onShowPress(MotionEvent event) {}
    
    /** Called when a single tap is released */
    @Override
    public final boolean onSingleTapUp(MotionEvent event)
    {return false;}
    
    /**
     * Handle the swipe/fling action and based on user
     * gestures, maybe perform an action
     */
    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX,
            float velocityY)
    {
        // Is playing by fling enabled?
        if (!BridgeApp.flingPlay)
            return false;
        
        // If swipe is too small for action
        float startX = start.getX(), startY = start.getY(),
                endX = end.getX(), endY = end.getY();
        int minDistance = ByteUtils.DEFAULT_VALUE;
        
        // Swipe length is the straight-line pixel distance divided by densityDpi. Example: 100 px
        // at 160 gives 0.625, which passes the 0.5 threshold below.
        float distance = ((float)Math.sqrt((startY - endY) * (startY - endY) +
                (startX - endX) * (startX - endX)))/BridgeApp.densityDpi;
        // A fling with zero velocity on both axes does nothing.
        if (Math.abs(velocityX) == 0 && Math.abs(velocityY) == 0) return false;
        
        // The dominant axis picks the action and ties count as vertical; autoPlay's result is
        // returned, so a swipe that plays no card reports false.
        if (distance > 0.5)
        {
            if (Math.abs(start.getX() - end.getX()) >
                    Math.abs(start.getY() - end.getY()))
            {
                // Swipe RIGHT play the best card
                if (end.getX() > start.getX())
                    return autoPlay((byte)3);
                
                // Swipe LEFT play a card of a random suit
                else
                    return autoPlay((byte)4);
            }
            
            // Swipe DOWN does nothing
            else if (end.getY() > start.getY());
            
            // Swipe UP play the follow card
            else
                return autoPlay((byte)2);
        }
        
        // Short swipes and downward swipes end here without playing.
        return false;
    }
    
    /** Called when an input moves in the screen */
    @Override
    public final boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY)
    {return false;}
    
    /** Called by the inherited view to measure itself within it's parents */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // If it's a requested size for this view use it
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 200 : MeasureSpec.getSize(widthMeasureSpec);
                // An unspecified height falls back to 200 px, like the width; EXACTLY and AT_MOST
                // both take the full size offered.
                int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                        200 : MeasureSpec.getSize(heightMeasureSpec);
                
                setMeasuredDimension(width, height);
                // Half the measured height is stored in a static field of CardImages, shared by
                // everything that reads it.
                CardImages.halfHeight = height/2;
    }
    
    /** Passes touch events to the gesture detector */
    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // Every touch goes through the detector, and its return value, which for a down event is
        // onDown's result, decides whether the view keeps receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }
    
    /**
     * Set the current activity for the view
     * @param activity
     */
    public void setActivity(GameActivity activity)
    {
        this.activity = activity;
        // Any activity that is not a SoloGameActivity puts the view in network mode 1, where
        // playCard and onDraw cast the Player to NetBridgePlayer.
        mode = this.activity instanceof SoloGameActivity ? (byte)0 : (byte)1;
                // The renderer comes from the application's viewLayout; until this runs renderer
                // is null and onDraw cannot draw the hands.
                renderer = ((BridgeApp)this.activity.getApplicationContext()).viewLayout;
    }
    
    /** Called on a long press */
    @Override
    public final void onLongPress(MotionEvent event) {}
}
