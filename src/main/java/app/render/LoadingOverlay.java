/*
 * Builds a loading overlay: a full-screen half-transparent FrameLayout holding a centered rounded
 * card with a large spinner above a message, added to the activity's content view in the GONE
 * state. The views are exposed as public fields, and dpToPx turns dp sizes into pixels using the
 * density read at construction.
 */
package app.render;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading overlay (semi-transparent full screen + centered spinner).
 *
 * <p>Attached hidden to the root content ({@code android.R.id.content}).
 * The overlay captures touches while visible.
 */
public final class LoadingOverlay {
    public final FrameLayout container;
    public final ProgressBar spinner;
    public final TextView messageView;
    public float density = 1f;

    /**
     * Creates the overlay hierarchy and attaches it hidden to the Activity.
     * @param activity owner activity
     */
    public LoadingOverlay(Activity activity) {
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // density must be set before any dpToPx call below, otherwise sizes would use the default
        // 1.
        density = activity.getResources().getDisplayMetrics().density;

        container = new FrameLayout(activity);
        // Being clickable lets the full-screen container take touches instead of the views
        // underneath.
        container.setClickable(true); // consume touches
        container.setFocusable(true);
        container.setOnTouchListener(new OverlayTouchListener());
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        container.setBackgroundColor(Color.parseColor("#80000000")); // 50% black

        // Content
        spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        messageView = new TextView(activity);
        messageView.setText("Loading...");
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, dpToPx(12), 0, 0);
        messageView.setMaxWidth(dpToPx(600));
        messageView.setSingleLine(false);
        messageView.setMaxLines(5);
        messageView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        card.setLayoutParams(cardLp);
        int basePadding = dpToPx(40);
        // Centers a 600dp column on wide screens: at density 2 and 2560 px width the padding is
        // (2560 - 1200) / 2 = 680, while at density 2.625 and 1080 px width the result is
        // negative, so basePadding (105) is used.
        int cardHorizontalMargin = Math.max(basePadding, (activity.getResources().getDisplayMetrics().widthPixels - dpToPx(600)) / 2);
        // dpToPx(24) never exceeds dpToPx(40) for a positive density, so this always resolves to
        // basePadding.
        int cardVerticalMargin = Math.max(basePadding, dpToPx(24));
        card.setPadding(cardHorizontalMargin, cardVerticalMargin, cardHorizontalMargin, cardVerticalMargin);
        // Rounded rect background compat
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#DD000000"));
        bg.setCornerRadius(dpToPx(16));
        // setBackground exists from API 16; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            card.setBackground(bg);
        } else {
            card.setBackgroundDrawable(bg);
        }

        card.addView(spinner);
        card.addView(messageView);
        container.addView(card);
        // While GONE the overlay takes no layout space and gets no touches.
        container.setVisibility(View.GONE);

        // Added last with MATCH_PARENT, so it covers the content and draws above it.
        root.addView(container, rootParams);
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel, e.g. 12dp at
        // density 2.625 gives 31.5 + 0.5 = 32.
        return (int) (dp * density + 0.5f);
    }
}
