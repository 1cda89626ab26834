/*
 * Builds the retail creator camera overlay on a FrameLayout: a panel of three sliders (rotation,
 * zoom, height) and a transparent touch area that turns one-finger drags into rotation and pinches
 * into zoom. Both paths end in HypeAppearanceEditor.retailCamera(index, value), and the sliders
 * take their starting values from HypeAppearanceEditor.retailCameraValue. The bars array is the
 * shared state: the touch area clamps and writes into it, and each slider's listener refreshes its
 * readout. When barber is true, rotation is locked on both the slider and the drag gesture.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class HypeRetailCamera {
    static void mount(Activity activity, FrameLayout root, boolean barber) {
        // Scale that fits a 1600×720 reference layout into the root; every size below is in
        // reference units and goes through px. Example: a 2400×1080 root gives min(1.5, 1.5) =
        // 1.5.
        float s = Math.min(root.getWidth()/1600f, root.getHeight()/720f);
        if (s <= 0f) {
            // An unmeasured root gives 0, so mounting is retried on a later UI-thread pass, and
            // only while root still has a parent.
            root.post(() -> { if (root.getParent() != null) mount(activity, root, barber); });
            return;
        }
        LinearLayout panel = new LinearLayout(activity);
        panel.setTag("retail-creator-camera");
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setPadding(px(14, s), px(8, s), px(14, s), px(4, s));
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xcc11151b);
        g.setStroke(Math.max(1, px(1, s)), 0x24ffffff);
        panel.setBackground(g);
        final SeekBar[] bars = new SeekBar[3];
        String[] labels = {"GIRAR", "ZOOM", "ALTURA"};
        for (int columnIndex = 0; columnIndex < 3; columnIndex++) {
            LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = label(activity, labels[columnIndex], s), value = label(activity, "", s);
            label.setTextColor(0xffffffff);
            // A missing or unreadable font asset leaves the default typeface in place.
            try { label.setTypeface(Typeface.createFromAsset(activity.getAssets(), "hype_novo/fonts/montserrat_bold.ttf")); } catch (Exception ignored) {}
            row.addView(label, new LinearLayout.LayoutParams(0, px(22, s), 1f));
            row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(22, s)));
            column.addView(row);
            final int i = columnIndex;
            SeekBar bar = new SeekBar(activity); bars[i] = bar;
            // Ranges are rotation 0–360, zoom 0–100 and height 0–40; readout maps them to display
            // units.
            bar.setMax(i == 0 ? 360 : i == 1 ? 100 : 40);
            bar.setProgress(HypeAppearanceEditor.retailCameraValue(i));
            bar.setContentDescription(i == 0 ? "Rotação do personagem" : i == 1 ? "Zoom da câmera" : "Altura da câmera");
            HypePreviewWidgets.style(bar, s);
            // The drag path also checks barber, so rotation is locked both here and on the touch
            // area.
            if (barber && i == 0) { bar.setEnabled(false); bar.setAlpha(.35f); }
            value.setText(readout(i, bar.getProgress()));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int p, boolean user) {
                    value.setText(readout(i, p));
                    // setProgress calls made by the touch area's set arrive with user false, so
                    // only hand-dragged changes are forwarded here; set forwards its own value.
                    if (user && root.isAttachedToWindow()) HypeAppearanceEditor.retailCamera(i, p);
                }
                @Override public void onStartTrackingTouch(SeekBar sb) {}
                @Override public void onStopTrackingTouch(SeekBar sb) {}
            });
            column.addView(bar, new LinearLayout.LayoutParams(-1, px(34, s)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i == 0) p.rightMargin = px(18, s);
            if (i == 2) p.leftMargin = px(18, s);
            panel.addView(column, p);
        }
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(px(400, s), px(72, s));
        // The panel is 400×72 at reference position (713, 540).
        panelParams.leftMargin = px(713, s); panelParams.topMargin = px(540, s);
        View touch = new View(activity) {
            private final ScaleGestureDetector det = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // The zoom step is 60·ln(scale factor), rounded: a factor of 1.1 adds round(5.72)
                // = 6, and a factor below 1 subtracts. Setting pinched blocks rotation for the
                // rest of the gesture.
                @Override public boolean onScale(ScaleGestureDetector d) { pinched = true; set(1, bars[1].getProgress() + Math.round((float) Math.log(d.getScaleFactor()) * 60f)); return true; }});
            // px is the last pointer X; carry holds the fractional degrees left over from earlier
            // moves.
            private float px; private float carry; private boolean pinched;
            // Clamps to the bar's range. Because setProgress reaches the listener with user false,
            // the value is forwarded to the editor here.
            private void set(int i, int v) { SeekBar b = bars[i]; if (b == null) return; int c = Math.max(0, Math.min(b.getMax(), v)); b.setProgress(c); HypeAppearanceEditor.retailCamera(i, c); }
            @Override public boolean onTouchEvent(MotionEvent ev) {
                // Returning false while hidden or detached lets the event go to other views.
                if (!isShown() || !root.isAttachedToWindow()) return false;
                det.onTouchEvent(ev);
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: px = ev.getX(); carry=0f; pinched=false; return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!barber && ev.getPointerCount() == 1 && !det.isInProgress() && !pinched) {
                            // The full view width maps to 360 degrees, and the fraction is kept in
                            // carry: on an 810 px view, a 1 px move gives 0.44 and changes nothing
                            // until carry passes 1, while 4.5 px gives exactly 2.
                            float d = (ev.getX() - px) / Math.max(1, getWidth()) * 360f + carry;
                            int w = (int) d; carry = d - w;
                            // The modulo keeps rotation in 0–360 and wraps past either end: 360 +
                            // 1 becomes 0, and 0 − 1 becomes 360.
                            if (w!=0) set(0, (bars[0].getProgress() + w + 361) % 361);
                        }
                        px = ev.getX(); return true;
                    // Lifting one of several fingers stops rotation until every finger is up, so
                    // the finger left after a pinch does not spin the model.
                    case MotionEvent.ACTION_POINTER_UP: pinched=true; return true;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: carry=0f; pinched=false; return true;
                }
                return true;
            }
        };
        touch.setContentDescription(barber ? "Use dois dedos para aproximar ou afastar"
                : "Arraste para girar o personagem. Use dois dedos para aproximar ou afastar.");
        FrameLayout.LayoutParams touchParams = new FrameLayout.LayoutParams(px(810, s), px(440, s));
        touchParams.leftMargin = px(480, s); touchParams.topMargin = px(130, s);
        // Index 0 puts the touch area below the root's existing children, so they take touches
        // first; the panel goes on top.
        root.addView(touch, 0, touchParams); root.addView(panel, panelParams);
    }
    private static int px(float v, float s) { return Math.round(v * s); }
    private static String readout(int index, int value) {
        // Rotation is shown centred on 180 (0 → −180°). Height is shown at 6 cm per step from 15
        // (0 → −90 cm, 40 → 150 cm).
        if (index == 0) return (value - 180) + "°";
        if (index == 1) return value + "%";
        return ((value - 15) * 6) + " cm";
    }
    private static TextView label(Activity a, String s, float r) {
        TextView t = new TextView(a); t.setText(s); t.setTextColor(0xffa8a8a8);
        try { t.setTypeface(Typeface.createFromAsset(a.getAssets(), "hype_novo/fonts/montserrat_regular.ttf")); } catch (Exception ignored) {}
        // The size is in raw pixels, 10 reference units scaled by r.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * r); return t;
    }
}
