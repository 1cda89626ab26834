package com.zalvator.harness;

import android.app.Activity;
import android.view.KeyEvent;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.rockstargames.oswrapper.GameThread;
import com.rockstargames.oswrapper.NativeHost;

import stubs.signin.GoogleAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays a steps file (-Dsteps=FILE) against the app under Robolectric, from the
 * manifest's launcher activity, and after each step prints the top activity and every visible
 * text, and writes a PNG of the screen to target/screens/. Run by run.sh, not by mvn test.
 * Steps, one a line (# comments): tap TEXT · type TEXT · back · wait MS · shot NAME ·
 * signin EMAIL · engine METHOD ARG… · game · key NAME (a key pressed on the device's keyboard, e.g. K) ·
 * account NICK · touch X Y (a finger's tap at a point of the screen, in the PNGs' pixels: the topmost window there gets
 * it in its own coordinates, whatever view is there, canvas views too) · hold TEXT or hold X Y (a finger
 * held past the long-press timeout on the view showing TEXT, or at a point) · allow (the device's
 * permission prompt answered "Allow": what the app asked for is granted and the result handed back) ·
 * ring (a second player calls this player's phone through the services stand-in's phone service)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {

    static final String LAUNCHER = "com.zalvator.launcher.activity.SplashActivity";

    private final Screen screen = new Screen();
    private final File shots = new File(System.getProperty("screens", "target/screens"));
    private int n;

    @Test
    public void play() throws Exception {
        NativeHost.install();
        Services.up();
        Screen.noPlayStore();
        String steps = System.getProperty("steps");
        if (steps == null) throw new IllegalArgumentException("give the steps file: -Dsteps=FILE");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LAUNCHER);
        screen.start(launch);
        report("start");
        for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            try {
                step(s);
            } catch (Throwable t) {
                System.out.println("step failed: " + s + " -> " + t);
            }
            report(s);
        }
    }

    private void step(String s) throws Exception {
        String[] w = s.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": screen.tap(arg); break;
            case "type": screen.type(arg); break;
            case "swipe": screen.swipeUp(arg); break;
            case "back": screen.back(); break;
            case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.trim())); break;
            case "wait": screen.settle(Long.parseLong(arg.trim())); break;
            case "shot": Screen.shot(new File(shots, arg.trim() + ".png")); break;
            case "engine": engine(arg); break;
            case "signin": screen.answer(GoogleAccounts.PICKER, Activity.RESULT_OK, GoogleAccounts.pick(arg)); break;
            case "game": game(); break;
            case "account": account(arg.trim()); break;
            case "touch": { String[] p = arg.trim().split("\\s+"); screen.touch(Float.parseFloat(p[0]), Float.parseFloat(p[1])); break; }
            case "hold":
                if (arg.trim().matches("[0-9.]+\\s+[0-9.]+")) { String[] p = arg.trim().split("\\s+"); screen.hold(Float.parseFloat(p[0]), Float.parseFloat(p[1])); }
                else screen.hold(arg);
                break;
            case "allow": screen.allow(); break;
            case "ring": ring(); break;
            default: throw new IllegalArgumentException("unknown step: " + w[0]);
        }
    }

    /**
     * game: opens SAMP as the launcher does once its gates passed. The gates stay in the product;
     * this sets what a passed content-key gate leaves behind (HypeContentKey.installBeforeEngine
     * installed the key), and the start is a plain server connection (no character-selection entry,
     * so no entry ticket is due).
     */
    private void game() throws Exception {
        screen.game();
    }

    /**
     * account NICK: what the create-account screen (behind the device check, which refuses here)
     * leaves on the server: the signed-in Google account's launcher account on server-1.
     */
    private void account(String nick) throws Exception {
        Activity top = screen.top();
        com.zalvator.launcher.api.HypeApiClient.CreateResult made = com.zalvator.launcher.api.HypeApiClient.create(
                com.zalvator.launcher.auth.HypeGoogleAuth.readGoogleId(top), "server-1", com.zalvator.game.DeviceSerial.getHardwareId(top),
                nick, "Senha123x", 1, 0, GoogleAccounts.current().getIdToken());
        System.out.println("account <- " + (made.success ? made.account.uuid : made.error));
    }

    /** engine METHOD ARG…: SAMP's METHOD (or Class.method of a bridge), on the engine's thread. */
    private void engine(String arg) throws Exception {
        List<String> words = words(arg);
        String name = words.remove(0);
        Activity top = screen.top();
        Class<?> cls;
        Object target = null;
        if (name.contains(".")) {
            String c = name.substring(0, name.lastIndexOf('.'));
            cls = Class.forName(c.contains(".") ? c : "com.zalvator.game.ui." + c);
            name = name.substring(name.lastIndexOf('.') + 1);
        } else {
            cls = Class.forName("com.zalvator.game.SAMP");
            if (cls.isInstance(top)) target = top;
        }
        Method m = null;
        for (Class<?> k = cls; k != null && m == null; k = k.getSuperclass())
            for (Method x : k.getDeclaredMethods())
                if (x.getName().equals(name) && x.getParameterCount() == words.size()) m = x;
        if (m == null) throw new NoSuchMethodException(cls.getName() + "." + name + " with " + words.size() + " arguments");
        Object[] values = new Object[words.size()];
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < values.length; i++) values[i] = value(types[i], words.get(i));
        m.setAccessible(true);
        final Method call = m;
        final Object self = Modifier.isStatic(m.getModifiers()) ? null : target;
        Object result = GameThread.call(() -> call.invoke(self, values));
        if (result != null) System.out.println("engine <- " + describe(result));
        screen.settle(200);
    }

    /**
     * ring: a second player (another Google account, with an ID token the stand-in accepts) starts a
     * call to this player's phone number, as HypePhoneTest's other player does; the phone service
     * numbers this player's character on the app's first call poll.
     */
    private void ring() throws Exception {
        String me = "google:" + GoogleAccounts.current().getId(), other = "9" + System.nanoTime();
        File characters = new File(System.getProperty("stubs.services.data", "target/services"), "phone/characters.json");
        for (int i = 0; i < 40 && !(characters.isFile() && new String(Files.readAllBytes(characters.toPath()), StandardCharsets.UTF_8).contains(me)); i++) screen.settle(250);
        String number = new org.json.JSONObject(new String(Files.readAllBytes(characters.toPath()), StandardCharsets.UTF_8)).getJSONObject(me).getString("phone");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://api.example/api/phone/call").openConnection();
        c.setRequestProperty("X-Google-Id-Token", stubs.services.IdTokens.mint(other, other + "@example.com", "Outro"));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"op\":\"start\",\"phone\":\"" + number + "\"}").getBytes(StandardCharsets.UTF_8));
        System.out.println("ring " + number + " <- " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        screen.settle(0);
    }

    /** key NAME: pressed and released on the device's keyboard, delivered to the top activity. */
    private void key(int code) {
        Activity top = screen.top();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        screen.settle(400);
    }

    private static String describe(Object r) {
        if (r instanceof int[]) return "int[" + ((int[]) r).length + "]";
        if (r instanceof byte[]) return "byte[" + ((byte[]) r).length + "]";
        return String.valueOf(r);
    }

    private static Object value(Class<?> t, String w) throws Exception {
        if (w.startsWith("@")) {
            byte[] b = Files.readAllBytes(new File(w.substring(1)).toPath());
            return t == byte[].class ? b : new String(b, StandardCharsets.UTF_8);
        }
        if (t == int.class || t == Integer.class) return Integer.parseInt(w);
        if (t == long.class || t == Long.class) return Long.parseLong(w);
        if (t == float.class || t == Float.class) return Float.parseFloat(w);
        if (t == double.class || t == Double.class) return Double.parseDouble(w);
        if (t == boolean.class || t == Boolean.class) return Boolean.parseBoolean(w);
        if (t == byte[].class) return w.getBytes(StandardCharsets.UTF_8);
        return w;
    }

    /** Words split on blanks; 'single quoted' words keep their blanks. */
    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : s.toCharArray()) {
            if (c == '\'') { quoted = !quoted; any = true; }
            else if (Character.isWhitespace(c) && !quoted) { if (any) out.add(b.toString()); b.setLength(0); any = false; }
            else { b.append(c); any = true; }
        }
        if (any) out.add(b.toString());
        return out;
    }

    private void report(String step) {
        n++;
        Activity top = screen.top();
        System.out.println("== " + n + ". " + step);
        System.out.println("top: " + (top == null ? "(none)" : top.getClass().getName()));
        for (String t : Screen.texts()) System.out.println("  " + t);
        File png = new File(shots, String.format("%02d.png", n));
        try {
            Screen.shot(png);
            System.out.println("screen: " + png.getPath());
        } catch (RuntimeException e) {
            System.out.println("screen: not drawn (" + e + ")");
        }
    }
}
