package app.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.Deck;

import net.syribex.android.free.bridge.R;

/**
 * The card renderer: card faces and back, suit icons, and the card sizes shared by the play
 * screens. Cards are numbered as in app.util.Deck (S 0-12, H 13-25, C 26-38, D 39-51, each A,2..K);
 * suits of the icons and colours as in Deck.suitIndex (0 clubs, 1 diamonds, 2 hearts, 3 spades).
 */
public class CardImages {

    /** Colour of each suit: clubs dark green, diamonds orange, hearts red, spades dark blue. */
    public static final int[] suitColors = {Color.rgb(0, 110, 0), Color.rgb(230, 110, 0),
        Color.rgb(210, 0, 0), Color.rgb(0, 0, 150)};

    /** Face drawable of each card, by card number. */
    public static final int[] cardResIds = {
        R.drawable.card_sa, R.drawable.card_s2, R.drawable.card_s3, R.drawable.card_s4, R.drawable.card_s5,
        R.drawable.card_s6, R.drawable.card_s7, R.drawable.card_s8, R.drawable.card_s9, R.drawable.card_st,
        R.drawable.card_sj, R.drawable.card_sq, R.drawable.card_sk,
        R.drawable.card_ha, R.drawable.card_h2, R.drawable.card_h3, R.drawable.card_h4, R.drawable.card_h5,
        R.drawable.card_h6, R.drawable.card_h7, R.drawable.card_h8, R.drawable.card_h9, R.drawable.card_ht,
        R.drawable.card_hj, R.drawable.card_hq, R.drawable.card_hk,
        R.drawable.card_ca, R.drawable.card_c2, R.drawable.card_c3, R.drawable.card_c4, R.drawable.card_c5,
        R.drawable.card_c6, R.drawable.card_c7, R.drawable.card_c8, R.drawable.card_c9, R.drawable.card_ct,
        R.drawable.card_cj, R.drawable.card_cq, R.drawable.card_ck,
        R.drawable.card_da, R.drawable.card_d2, R.drawable.card_d3, R.drawable.card_d4, R.drawable.card_d5,
        R.drawable.card_d6, R.drawable.card_d7, R.drawable.card_d8, R.drawable.card_d9, R.drawable.card_dt,
        R.drawable.card_dj, R.drawable.card_dq, R.drawable.card_dk};

    /** Card faces with their rank and suit index, by card number; built by the constructor. */
    public static final Bitmap[] bitmaps = new Bitmap[52];
    /** The two sort-order pictures: [0] a high card (spade ace), [1] a low card (spade two). */
    public static final Bitmap[] arrowBitmaps = new Bitmap[2];

    /** Unscaled card size and card offset in dp (the faces' own size); index 0 is the set in use. */
    public static final int[] cardWidths = {40}, cardHeights = {56}, cardOffsets = {60};
    public static float cardScale = 1.0f;
    /** Scaled card size and card offset in px, set by BridgeApp.updateCardSizes. */
    public static int cardWidth = 40, cardHeight = 56, cardOffsetPx = 60;
    /** How far a selected card is raised: a quarter of the scaled card height, set by setScale. */
    public static int selectedOffset = 14;
    /** [0][0] is the spacing of the hand being drawn, set by the view before each hand. */
    public static final int[][] cardSizes = {{14}};
    /** Half the play view's height: a hand below it raises its selected card upward. */
    public static int halfHeight = 0;
    /** Small cards (scale up to 1.05, the faces' own size) are drawn sharp; larger ones smoothed. */
    public static boolean useSmallCards = true;

    public Bitmap cardBack;
    private final float density;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect target = new Rect();

    public CardImages(Context context) {
        Resources res = context.getResources();
        density = res.getDisplayMetrics().density;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setFakeBoldText(true);
        for (byte card = 0; card < 52; card++) {
            Bitmap face = BitmapFactory.decodeResource(res, cardResIds[card]);
            bitmaps[card] = face.copy(Bitmap.Config.ARGB_8888, true);
            int w = face.getWidth(), size = w * 2 / 5;
            int color = suitColors[Deck.suitIndex(card)];
            Canvas canvas = new Canvas(bitmaps[card]);
            // the index in the top-left corner: rank over suit icon, on white
            text.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(1, 1, size + 3, size * 2 + 4), 3, 3, text);
            text.setColor(color);
            text.setTextSize(size);
            String rank = Deck.rankChar(card) == 'T' ? "10" : String.valueOf(Deck.rankChar(card));
            text.setTextScaleX(rank.length() > 1 ? 0.6f : 1.0f);
            canvas.drawText(rank, 2, size, text);
            canvas.drawBitmap(createSuitBitmap(Deck.suitIndex(card), size, size, color), 2, size + 3, null);
        }
        arrowBitmaps[0] = bitmaps[0];
        arrowBitmaps[1] = bitmaps[1];
        cardBack = BitmapFactory.decodeResource(res, R.drawable.card_0_back1);
    }

    public void setScale(float scale) {
        cardScale = scale;
        selectedOffset = (int) (scale * cardHeights[0] * density) / 4;
    }

    public void setCardBack(Bitmap back) {
        cardBack = back;
    }

    /** Draws a card (face or back) with its top-left corner at x, y; -1 draws nothing. */
    public void drawCard(Canvas canvas, byte card, int x, int y, boolean faceUp) {
        if (card < 0 || card > 51) return;
        paint.setFilterBitmap(!useSmallCards);
        target.set(x, y, x + cardWidth, y + cardHeight);
        canvas.drawBitmap(faceUp ? bitmaps[card] : cardBack, null, target, paint);
    }

    /**
     * Draws a side hand turned on its side, cardHeight wide: side 1 (left) runs down from y,
     * side 2 (right) runs up from y, each card spacing px from the last.
     */
    public void drawVerticalHand(Canvas canvas, byte[] hand, int x, int y, int spacing, byte side,
            boolean faceUp) {
        for (int i = 0; i < hand.length && hand[i] != -1; i++) {
            int top = side == 2 ? y - i * spacing : y + i * spacing;
            canvas.save();
            canvas.translate(x + cardHeight / 2f, top + cardWidth / 2f);
            canvas.rotate(side == 2 ? -90 : 90);
            drawCard(canvas, hand[i], -cardWidth / 2, -cardHeight / 2, faceUp);
            canvas.restore();
        }
    }

    /**
     * Draws a hand left to right from x, cardSizes[0][0] px apart. The card in selection[0] is
     * raised by selectedOffset, toward the table's centre.
     */
    public void drawHorizontalHand(Canvas canvas, byte[] hand, int x, int y, boolean faceUp,
            byte[] selection) {
        for (int i = 0; i < hand.length && hand[i] != -1; i++) {
            int raise = hand[i] != selection[0] ? 0
                    : (y + cardHeight / 2 > halfHeight ? -selectedOffset : selectedOffset);
            drawCard(canvas, hand[i], x + i * cardSizes[0][0], y + raise, faceUp);
        }
    }

    /** A suit symbol (0 clubs, 1 diamonds, 2 hearts, 3 spades) drawn in the given colour. */
    public static Bitmap createSuitBitmap(int suit, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(bitmap.getWidth(), bitmap.getHeight());
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        if (suit == 1) {
            triangle(canvas, fill, 0.5f, 0.02f, 0.88f, 0.5f, 0.12f, 0.5f);
            triangle(canvas, fill, 0.5f, 0.98f, 0.88f, 0.5f, 0.12f, 0.5f);
        } else if (suit == 2) {
            canvas.drawCircle(0.27f, 0.33f, 0.24f, fill);
            canvas.drawCircle(0.73f, 0.33f, 0.24f, fill);
            triangle(canvas, fill, 0.05f, 0.45f, 0.95f, 0.45f, 0.5f, 0.95f);
        } else if (suit == 3) {
            canvas.drawCircle(0.27f, 0.58f, 0.23f, fill);
            canvas.drawCircle(0.73f, 0.58f, 0.23f, fill);
            triangle(canvas, fill, 0.05f, 0.5f, 0.95f, 0.5f, 0.5f, 0.03f);
            triangle(canvas, fill, 0.5f, 0.6f, 0.3f, 0.98f, 0.7f, 0.98f);
        } else {
            canvas.drawCircle(0.5f, 0.27f, 0.21f, fill);
            canvas.drawCircle(0.27f, 0.58f, 0.21f, fill);
            canvas.drawCircle(0.73f, 0.58f, 0.21f, fill);
            canvas.drawCircle(0.5f, 0.5f, 0.12f, fill);
            triangle(canvas, fill, 0.5f, 0.5f, 0.3f, 0.98f, 0.7f, 0.98f);
        }
        return bitmap;
    }

    private static void triangle(Canvas canvas, Paint fill, float x1, float y1, float x2, float y2,
            float x3, float y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        canvas.drawPath(path, fill);
    }
}
