package com.zalvator.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The chat keyboard, opened as HypeLocalChat opens it (HypeLocalChat itself needs HypeCrosshair). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HypeKeyboardChatTest {
    @Test
    public void typesLettersAndAnEmojiFromThePanelAndSendsThemButNotABlankLine() {
        Activity a = Robolectric.setupActivity(Activity.class);
        Screen s = new Screen();
        List<String> sent = new ArrayList<>();
        HypeKeyboard.open(a, "Fale algo…", "", InputType.TYPE_CLASS_TEXT, new InputFilter[0], null, sent::add, null, true);
        s.settle(0);
        s.tap("o");
        s.tap("i");
        // A long press on the space bar opens the emoji panel in chat.
        View space = Screen.find("ESPAÇO");
        long t = SystemClock.uptimeMillis();
        space.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        s.settle(600);
        space.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 2, 2, 0));
        assertTrue(Screen.texts().contains(HypeEmojis.CATEGORIES[1]));
        s.tap(HypeEmojis.ITEMS[0]);
        s.tap("Enviar");
        assertEquals(List.of("oi" + HypeEmojis.ITEMS[0]), sent);
        // What reaches the engine's chat: the emoji as its atlas character.
        assertEquals("oi\uE000", HypeEmojis.encode(sent.get(0)));
        // A blank line closes the keyboard and is not sent.
        HypeKeyboard.open(a, "Fale algo…", "", InputType.TYPE_CLASS_TEXT, new InputFilter[0], null, sent::add, null, true);
        s.settle(0);
        s.type("   ");
        s.tap("Enviar");
        assertEquals(1, sent.size());
    }
}
