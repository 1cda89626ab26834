package com.zalvator.game.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** HUD pieces as SAMP drives them: status HUD (hudUpdate values, op 121 fuel), top HUD, watermark (op 149), safe-zone badge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HypeGameHudTest {

    @Test
    public void valuesFromHudUpdateAndFuelShowOnTheHud() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        HypeStatusHud.init(a);
        HypeStatusHud.show();
        HypeStatusHud.update(73, 40, 55, 60, 100, 0, 0, 0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, HypeStatusHud.getStatusBlock().getVisibility());
        assertEquals(View.GONE, HypeStatusHud.getSpeedoBlock().getVisibility());
        assertEquals("73", byDescription(HypeStatusHud.getStatusBlock(), "Vida").getText().toString());

        HypeStatusHud.update(73, 40, 55, 60, 100, 87, 50, 1, 3, 1, 1);
        HypeStatusHud.receiveFuel("62.5");
        HypeStatusHud.receiveFuel("250"); // outside the 0..100 L tank: ignored
        ShadowLooper.idleMainLooper();
        assertEquals(true, HypeStatusHud.isInVehicleNow());
        assertEquals(View.VISIBLE, HypeStatusHud.getSpeedoBlock().getVisibility());
        List<String> texts = new ArrayList<>();
        collect(HypeStatusHud.getSpeedoBlock(), texts);
        assertEquals(true, texts.contains("87 km/h"));
        assertEquals(true, texts.contains("63 L"));
        assertEquals(true, texts.contains("Trancado"));

        HypeStatusHud.hide();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, HypeStatusHud.getStatusBlock().getVisibility());
    }

    @Test
    public void voiceRangeTapIsSavedAndWatermarkTakesThePlayerId() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        HypeTopHud.init(a);
        HypeTopHud.show();
        ShadowLooper.idleMainLooper();
        HypeTopHud.getVoiceBlock().performClick();
        assertEquals(3, a.getSharedPreferences("hype_game_cfg", 0).getInt("voice_range_level", 0));

        HypeWatermark.init(a);
        ShadowLooper.idleMainLooper();
        HypeWatermark.setPlayerId("1234");  // op 149
        HypeWatermark.setPlayerId("12a");   // not an id: ignored
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), texts);
        assertEquals(true, texts.stream().anyMatch(t -> t.startsWith("ID: 1234 ")));
    }

    @Test
    public void safeZoneBadgeFollowsTheServerState() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        HypeLogo.init(a);
        HypeLogo.show();
        HypeLogo.setSafeZone(true);   // deliverGarageMenu {"kind":"safeState","active":true}
        ShadowLooper.idleMainLooper();
        View badge = badge(a.findViewById(android.R.id.content));
        assertEquals(View.VISIBLE, badge.getVisibility());
        HypeLogo.setSafeZone(false);  // reconnect or leaving the zone
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, badge.getVisibility());
    }

    private static View badge(View v) {
        if (v instanceof HypeSafeBadge) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View b = badge(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    private static TextView byDescription(View v, String d) {
        if (v instanceof TextView && d.contentEquals(String.valueOf(v.getContentDescription()))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = byDescription(((ViewGroup) v).getChildAt(i), d);
            if (t != null) return t;
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
