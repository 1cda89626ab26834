/*
 * Draws an on-screen marker for the current destination: a card whose pin sits on the
 * destination's projected screen point, or, when that point falls outside the usable area, a card
 * held at the screen edge with an arrow turned toward the destination. init builds the view tree
 * once and starts a loop in which update runs and then reschedules itself: every 250 ms while
 * nothing is shown, and every display frame once a marker is active. Each update reads native
 * waypoint data through BigMapBridge and reconciles it with HypeWorldMap's own waypoint. It clears
 * that waypoint on arrival, when a mission route takes over or when a mission ends, and it accepts
 * shared waypoints. It then sets the text, the visibility and the position. All state lives in
 * static fields shared between init and the loop.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvator.game.SAMP;

import java.io.InputStream;
import java.util.Locale;

/** Pino local fixo no ponto projetado ou seta de direção na borda da tela. */
public final class HypeWaypoint3DOverlay {

    private static FrameLayout overlayRoot;
    private static LinearLayout card;
    private static ImageView pinView;
    private static DirectionArrow directionArrow;
    private static TextView nameText;
    private static TextView distText;
    private static Handler handler;
    private static Runnable tick;
    private static Choreographer choreo;
    private static Choreographer.FrameCallback frameCb;
    /**
     * True while a marker is shown; reschedule uses it to choose frame callbacks over 250 ms
     * polling, and going from false to true forces a projection refresh.
     */
    private static boolean wasActive = false;
    /**
     * Mission state from the previous update, used to detect the update on which a mission ends.
     */
    private static boolean wasMissionActive = false;
    /**
     * Previous route mode and mission flag; a change in either counts as projectionChanged.
     */
    private static boolean lastMapRoute = true;
    private static boolean lastWasMission = false;
    /**
     * Last accepted world coordinates; a move of more than 1 unit on either axis counts as a new
     * waypoint.
     */
    private static float lastWx, lastWy;
    /**
     * Last strings shown, so setText only runs when the text actually changes.
     */
    private static String lastName = "", lastDist = "";
    /**
     * Update counter; in mission mode the name is re-read on every 30th update.
     */
    private static int frameN = 0;

    private HypeWaypoint3DOverlay() {}

    public static void init(Activity act) {
        // Later calls for the same activity return without adding a second overlay or a second
        // loop; a new activity gets a fresh overlay and the previous loop is stopped.
        if (card != null && card.getContext() == act) return;
        if (handler != null) {
            handler.removeCallbacks(tick);
            choreo.removeFrameCallback(frameCb);
        }
        lastName = "";
        lastDist = "";
        // Converts dp sizes to pixels, e.g. at density 2.0 the 21 dp arrow becomes 42 px.
        float density = act.getResources().getDisplayMetrics().density;

        card = new LinearLayout(act);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(null);
        card.setVisibility(View.GONE);

        directionArrow = new DirectionArrow(act);
        LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(
                (int) (21 * density), (int) (21 * density));
        arrowLp.setMargins(0, 0, (int) (2 * density), 0);
        directionArrow.setLayoutParams(arrowLp);
        directionArrow.setVisibility(View.GONE);
        card.addView(directionArrow);

        pinView = new ImageView(act);
        LinearLayout.LayoutParams pinLp = new LinearLayout.LayoutParams(
                (int) (40 * density), (int) (40 * density));
        pinLp.setMargins(0, 0, (int) (4 * density), 0);
        pinView.setLayoutParams(pinLp);
        pinView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pinView.setPadding((int) (5 * density), (int) (5 * density),
                (int) (5 * density), (int) (5 * density));
        // A failed asset read is swallowed; the pin then shows no image but keeps its 40 dp slot.
        try {
            InputStream is = act.getAssets().open("hud/status/waypoint_local.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            pinView.setImageBitmap(bmp);
        } catch (Throwable ignored) {}
        card.addView(pinView);

        LinearLayout texts = new LinearLayout(act);
        texts.setOrientation(LinearLayout.VERTICAL);
        nameText = new TextView(act);
        nameText.setTextColor(Color.WHITE);
        nameText.setTextSize(11);
        nameText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        nameText.setSingleLine(false);
        nameText.setHorizontallyScrolling(false);
        nameText.setMaxLines(2);
        // The name wraps onto at most two lines and is capped at 36% of the screen width.
        nameText.setMaxWidth((int) (act.getResources().getDisplayMetrics().widthPixels * 0.36f));
        texts.addView(nameText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        distText = new TextView(act);
        distText.setTextColor(Color.argb(255, 200, 200, 210));
        distText.setTextSize(9);
        distText.setTypeface(Typeface.DEFAULT_BOLD);
        distText.setSingleLine(true);
        texts.addView(distText);
        card.addView(texts, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        overlayRoot = new FrameLayout(act);
        // The root never takes clicks or focus, and -1 is MATCH_PARENT, so its size is the area
        // update uses for placement.
        overlayRoot.setClickable(false);
        overlayRoot.setFocusable(false);
        overlayRoot.addView(card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        act.addContentView(overlayRoot, new FrameLayout.LayoutParams(-1, -1));

        handler = new Handler(Looper.getMainLooper());
        choreo = Choreographer.getInstance();
        frameCb = new Choreographer.FrameCallback() {
            // The frame callback and the runnable do the same work; reschedule decides which of
            // them queues next, so only one chain is ever pending.
            @Override public void doFrame(long fts) { update(); reschedule(); }
        };
        tick = new Runnable() {
            @Override public void run() { update(); reschedule(); }
        };
        handler.post(tick);
    }

    /**
     * Per-frame updates keep an active marker tracking smoothly; without one, a 250 ms poll keeps
     * the cost low.
     */
    private static void reschedule() {
        if (wasActive) {
            choreo.postFrameCallback(frameCb);
        } else {
            handler.postDelayed(tick, 250);
        }
    }

    private static void update() {
        if (HypeWorldMap.hasWaypoint) {
            try {
                float[] radarInfo = BigMapBridge.nativeGetRadarInfo();
                // Indices 0 and 1 are treated as the position to test for arrival only when at
                // least 5 values come back and index 4 is above 0.5.
                if (radarInfo != null && radarInfo.length >= 5 && radarInfo[4] > 0.5f) {
                    HypeWorldMap.clearWaypointIfArrived(radarInfo[0], radarInfo[1]);
                }
            } catch (Throwable ignored) { }
        }

        float[] s = null;
        try { s = BigMapBridge.nativeGetWaypoint3DInfo(); } catch (Throwable ignored) {}

        // s[0] is a mode: below 0.5 means no native marker, 0.5 up to 1.5 means a map-waypoint
        // route, and 1.5 or more means another mission destination. For example, s[0]=2 gives
        // missionActive true and mapWaypointRoute false.
        boolean missionActive = s != null && s.length >= 9 && s[0] >= 0.5f;
        boolean mapWaypointRoute = missionActive && s[0] < 1.5f;
        // A mission destination that is not a map route replaces the player's map waypoint, so it
        // is dropped here and in native code.
        if (missionActive && !mapWaypointRoute && HypeWorldMap.hasWaypoint) {
            HypeWorldMap.hasWaypoint = false;
            HypeWorldMap.gpsRoute = null;
            try { BigMapBridge.nativeSetWaypoint(0f, 0f, false); } catch (Throwable ignored) {}
        }

        // On the update where the mission ends, the waypoint it set is cleared as well, so it does
        // not linger.
        if (!missionActive && wasMissionActive) {
            HypeWorldMap.hasWaypoint = false;
            HypeWorldMap.gpsRoute = null;
            try { BigMapBridge.nativeSetWaypoint(0f, 0f, false); } catch (Throwable ignored) {}
        }
        wasMissionActive = missionActive;

        float[] shared = null;
        try { shared = BigMapBridge.nativeTakeSharedWaypoint(); } catch (Throwable ignored) {}
        // A shared waypoint is fetched on every update but is applied only when no mission is
        // active and HypeWorldMap allows it.
        if (shared != null && shared.length >= 2 && !missionActive
                && HypeWorldMap.canTakeSharedWaypoint()) {
            HypeWorldMap.markWaypoint(shared[0], shared[1]);
            if (card != null) {
                HypeNotify.toast(card.getContext(), "O carona marcou um destino no seu GPS.");
            }
        }

        // With no mission marker, the map waypoint is projected instead; given the missionActive
        // definition, this condition reduces to !missionActive plus a waypoint being set.
        if ((!missionActive || s == null || s.length < 9 || s[0] < 0.5f)
                && HypeWorldMap.hasWaypoint) {
            try { s = BigMapBridge.nativeProjectWaypoint(HypeWorldMap.wpX,
                    HypeWorldMap.wpY, Float.NaN); } catch (Throwable ignored) {}
        }

        // With nothing to show, the card hides and wasActive=false drops the loop back to 250 ms
        // polling.
        if (s == null || s.length < 9 || s[0] < 0.5f) {
            card.setVisibility(View.GONE);
            wasActive = false;
            return;
        }

        float wx = s[1], wy = s[2];
        // The 1-unit threshold ignores jitter: moving from (100, 200) to (100.5, 200) is not a
        // change.
        boolean waypointChanged = Math.abs(wx - lastWx) > 1f || Math.abs(wy - lastWy) > 1f;
        // A map route more than 8 units away is fresh when HypeWorldMap does not already hold
        // exactly that point; markMissionWaypoint then copies the point into the map.
        boolean shouldProjectMapRoute = missionActive && mapWaypointRoute && s[6] > 8.0f;
        boolean freshMapRoute = shouldProjectMapRoute
                && (!HypeWorldMap.hasWaypoint || HypeWorldMap.wpX != wx || HypeWorldMap.wpY != wy);
        boolean projectionChanged = !wasActive || waypointChanged
                || missionActive != lastWasMission
                || mapWaypointRoute != lastMapRoute
                || freshMapRoute;
        lastMapRoute = mapWaypointRoute;
        lastWasMission = missionActive;
        if (projectionChanged) {
            wasActive = true;
            lastWx = wx;
            lastWy = wy;
            if (missionActive && mapWaypointRoute) {
                HypeWorldMap.markMissionWaypoint(wx, wy);
            }
        }
        frameN++;

        String name = "Destino";
        if (!missionActive) {
            if (!"Destino".equals(lastName)) {
                lastName = name;
                nameText.setText(name);
            }
        } else if (projectionChanged || frameN % 30 == 0) {
            try {
                byte[] raw = BigMapBridge.nativeGetWaypoint3DText();
                String n = raw != null ? SAMP.hypeDecode(raw) : "";
                if (!n.isEmpty()) {
                    name = n;
                }
                if (!name.equals(lastName)) {
                    lastName = name;
                    nameText.setText(name);
                }
            } catch (Throwable ignored) {}
        }
        // s[9] above 0.5 hides the card in mission mode but leaves wasActive set, so frame updates
        // continue.
        if (missionActive && s.length >= 10 && s[9] > 0.5f) {
            card.setVisibility(View.GONE);
            return;
        }

        float dist = s[6];

        if (nameText.getVisibility() != View.VISIBLE) nameText.setVisibility(View.VISIBLE);

        // 850.7 becomes "850m" (truncated) and 1234 becomes "1.2km"; Locale.US keeps the dot as
        // the decimal separator.
        String ds = dist < 1000 ? (int) dist + "m" : String.format(Locale.US, "%.1fkm", dist / 1000f);
        if (!ds.equals(lastDist)) {
            lastDist = ds;
            distText.setText(ds);
        }

        int sw = overlayRoot.getWidth();
        int sh = overlayRoot.getHeight();
        // Before the first layout the root has no size, so placement is skipped for this update.
        if (sw <= 0 || sh <= 0) return;

        float dp = overlayRoot.getResources().getDisplayMetrics().density;
        float cx = sw * 0.5f;
        float cy = sh * 0.5f;
        // The margin is at least 38 dp horizontally and 64 dp vertically, or 3.5% / 7.5% of the
        // screen if larger. For example, 1920x1080 at density 2 gives marginX=max(76, 67.2)=76 and
        // marginY=max(128, 81)=128.
        float marginX = Math.max(38f * dp, sw * 0.035f);
        float marginY = Math.max(64f * dp, sh * 0.075f);
        float minX = marginX;
        float maxX = sw - marginX;
        float minY = marginY;
        float maxY = sh - marginY;

        // A usable point needs the s[3] flag and finite s[4], s[5]; it counts as visible only
        // inside the margin rectangle.
        boolean hasProjection = s[3] >= 0.5f
                && Float.isFinite(s[4])
                && Float.isFinite(s[5]);
        boolean projectionVisible = hasProjection
                && s[4] >= minX && s[4] <= maxX
                && s[5] >= minY && s[5] <= maxY;

        float tx;
        float ty;
        if (projectionVisible) {
            tx = s[4];
            ty = s[5];
        } else {
            // Fora da área útil: leva o ponto até a borda na direção do destino
            float dx = hasProjection ? s[4] - cx : (s.length > 7 ? s[7] * cx : 0f);
            float dy = hasProjection ? s[5] - cy : (s.length > 8 ? -s[8] * cy : cy);
            if (Math.abs(dx) + Math.abs(dy) < 0.001f) {
                dy = cy;
            }
            float halfW = Math.max(1f, cx - marginX);
            float halfH = Math.max(1f, cy - marginY);
            // The scale stretches (dx, dy) until it touches the margin rectangle. With halfW=884,
            // halfH=412, dx=1768 and dy=206, the ratios are 2 and 0.5, so scale=0.5 and the target
            // lands at (cx+884, cy+103) on the right edge.
            float scale = 1f / Math.max(Math.abs(dx) / halfW, Math.abs(dy) / halfH);
            tx = cx + dx * scale;
            ty = cy + dy * scale;
            // The arrow path points along +x at rotation 0, so the atan2 angle in screen
            // coordinates turns it toward the target.
            directionArrow.setRotation((float) Math.toDegrees(Math.atan2(dy, dx)));
        }

        boolean showArrow = !projectionVisible;
        directionArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        card.setVisibility(View.VISIBLE);
        int cw = card.getWidth(), ch = card.getHeight();
        // On screen, the card shifts so the pin's centre lands on the projected point. Otherwise
        // the card is centred on the edge target and clamped 4 dp inside the screen.
        if (projectionVisible && pinView.getWidth() > 0 && card.getHeight() > 0) {
            card.setTranslationX(tx - pinView.getLeft() - pinView.getWidth() * 0.5f);
            card.setTranslationY(ty - pinView.getTop() - pinView.getHeight() * 0.5f);
        } else {
            float hw = cw * 0.5f;
            float hh = ch * 0.5f;
            float m = 4f * dp;
            tx = Math.max(hw + m, Math.min(sw - hw - m, tx));
            ty = Math.max(hh + m, Math.min(sh - hh - m, ty));
            card.setTranslationX(tx - hw);
            card.setTranslationY(ty - hh);
        }
    }

    /**
     * A filled amber arrowhead that points right at rotation 0; update rotates it toward
     * off-screen targets.
     */
    private static final class DirectionArrow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        DirectionArrow(Activity activity) {
            super(activity);
            paint.setColor(Color.rgb(255, 195, 54));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // The tip sits at cx+r and the back notch at cx-0.28r, which gives a concave rear;
            // r=37% of the smaller side keeps it inside the view.
            float r = Math.min(getWidth(), getHeight()) * 0.37f;
            Path p = new Path();
            p.moveTo(cx + r, cy);
            p.lineTo(cx - r * 0.65f, cy - r * 0.72f);
            p.lineTo(cx - r * 0.28f, cy);
            p.lineTo(cx - r * 0.65f, cy + r * 0.72f);
            p.close();
            canvas.drawPath(p, paint);
        }
    }
}
