/*
 * Adds one text overlay to the bottom-end corner of an activity, showing an optional player id, a
 * fixed label and up to 12 characters of the hardware id. init creates the view once on the UI
 * thread, and setPlayerId, show and hide post updates there. Those three do nothing until the view
 * exists.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvator.game.DeviceSerial;
import com.zalvator.game.R;

public final class HypeWatermark {
    private static TextView view;
    private static String playerId;
    private static Activity activity;

    private HypeWatermark() {}

    /**
     * The view is created once; a later init replaces the stored activity, but the view stays
     * attached to the first one. Any failure is swallowed, which leaves view null.
     */
    public static void init(Activity a) {
        activity = a;
        a.runOnUiThread(() -> {
            try {
                if (view == null) {
                    view = (TextView) LayoutInflater.from(a)
                            .inflate(R.layout.hype_watermark, null);
                    view.setText(buildText(a));
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM | Gravity.END);
                    a.addContentView(view, lp);
                }
            } catch (Throwable ignored) {}
        });
    }

    private static String buildText(Activity a) {
        String serial = DeviceSerial.getHardwareId(a);
        // A null id shows as "--"; a 20-character id is cut to its first 12.
        String serialShort = serial == null ? "--" : serial.substring(0, Math.min(12, serial.length()));
        return (playerId != null ? "ID: " + playerId + "  " : "")
                + "Hype Online  \u00b7  1.1.604  \u00b7  build 20261128-1910  \u00b7  SN " + serialShort;
    }

    public static void setPlayerId(String id) {
        // The id must be 1 to 9 digits; anything else is ignored and the previous id is kept.
        if (id == null || !id.matches("[0-9]{1,9}")) return;
        playerId = id;
        if (view != null && activity != null)
            activity.runOnUiThread(() -> view.setText(buildText(activity)));
    }

    public static void show()  {
        if (view != null && activity != null)
            activity.runOnUiThread(() -> view.setVisibility(View.VISIBLE));
    }

    public static void hide()  {
        if (view != null && activity != null)
            activity.runOnUiThread(() -> view.setVisibility(View.GONE));
    }
}
