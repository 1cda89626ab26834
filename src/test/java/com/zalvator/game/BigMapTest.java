/*
 * Feeds the big map a legend and a zone through engine calls, opens it with M, and taps its
 * drawing view directly to check that a zone tap sets no waypoint, a ground tap sets one and a
 * second tap there clears it; then it filters the legend, hides a category and resets the radar
 * tuner's size.
 */
package com.zalvator.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalvator.game.ui.HypeRadarTuner;
import com.zalvator.game.ui.HypeWorldMap;
import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The big map (key M), its legend and zones from the engine, waypoints, and the radar tuner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class BigMapTest {
    private final Screen screen = new Screen();

    /**
     * Down and up 50 ms apart at the same view-local point form a single tap, dispatched straight
     * to the view.
     */
    private void tapAt(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        screen.settle(0);
    }

    /** The big map's drawing view on screen. */
    private static View map(View v) {
        // Depth-first; returns the first HypeMapView that is shown, so a hidden one is passed
        // over.
        if (v instanceof com.zalvator.game.ui.HypeMapView && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View m = map(((android.view.ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        return null;
    }

    @Test
    public void legendZonesAndWaypointOnTheBigMap() throws Exception {
        screen.game();
        screen.hudUpdate();
        // Three entries with distinct names, counted as "3 categorias" once the map opens.
        screen.engine("deliverMapLegend", "{\"b\":[{\"n\":\"Hospital\",\"x\":1172,\"y\":-1323,\"s\":22},{\"n\":\"Banco\",\"x\":100,\"y\":-200,\"s\":52},{\"n\":\"Oficina\",\"x\":-500,\"y\":300,\"s\":27}]}".getBytes(UTF_8));
        // One zone centred on world 0,0 with radius 400.
        screen.engine("deliverMapZones", "{\"z\":[{\"i\":1,\"s\":0,\"c\":-65536,\"n\":\"Favela\",\"d\":\"Zona de guerra\",\"x\":0,\"y\":0,\"r\":400}]}".getBytes(UTF_8));
        screen.key(KeyEvent.KEYCODE_M); // on foot: the big map
        screen.settle(300);
        assertTrue(Screen.texts().containsAll(Arrays.asList("Hospital", "Banco", "Oficina", "3 categorias")));
        View map = map(screen.top().getWindow().getDecorView());
        // Tap points are relative to the map view: its centre, then 100 px to the right of it.
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        tapAt(map, cx, cy); // inside the zone at the world's centre: its balloon, no waypoint
        assertFalse(HypeWorldMap.hasWaypoint);
        tapAt(map, cx + 100, cy); // ground: a waypoint the radar hands the engine
        assertTrue(HypeWorldMap.hasWaypoint);
        tapAt(map, cx + 100, cy); // near it: cleared
        assertFalse(HypeWorldMap.hasWaypoint);
        // Filtering by "banc" leaves only Banco's category.
        screen.type("banc");
        assertTrue(Screen.texts().contains("1 categorias"));
        assertFalse(Screen.texts().contains("Hospital"));
        screen.tap("Ícones de Banco no mapa");
        // Only the hidden category is stored, as false.
        assertEquals("{Banco=false}", String.valueOf(screen.top().getSharedPreferences("hype_map_legend_visibility", 0).getAll()));
        screen.tap("Fechar mapa");
        HypeRadarTuner.open(); // the radar's long-press (the stand-in engine reports no radar rectangle to press)
        screen.settle(0);
        screen.tap("Restaurar padrão");
        // Restaurar padrão stores size 0.85; the 0 fallback would fail the check if nothing were
        // written.
        assertEquals(0.85f, screen.top().getSharedPreferences("hype_radar3d", 0).getFloat("size", 0), 0.001f);
    }
}
