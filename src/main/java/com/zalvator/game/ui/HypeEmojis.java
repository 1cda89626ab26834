/*
 * The emoji set shared by the keyboard's emoji panel, the local chat and the engine's chat
 * renderer. ITEMS holds every emoji once; CATEGORIES names the panel's tabs and GROUPS gives each
 * tab its {start, count} slice of ITEMS. encode turns each emoji of a message into one Private Use
 * character, U+E000 + its index in ITEMS (3 UTF-8 bytes instead of 4 or more), which the engine
 * draws from the atlas: renderAtlas paints ITEMS in order into a 1024x1024 ARGB image of 64 px
 * cells, 16 to a row, so the cell of index i is at column i % 16, row i / 16.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class HypeEmojis {
    private HypeEmojis() {}

    public static final int ATLAS_SIZE = 1024, CELL = 64, PRIVATE_BASE = 0xE000;

    public static final String[] CATEGORIES = {"Rostos", "Gestos", "Corações", "Animais", "Comida", "Objetos"};

    public static final int[][] GROUPS = {{0, 60}, {60, 30}, {90, 30}, {120, 30}, {150, 30}, {180, 30}};

    public static final String[] ITEMS = {
            // Rostos
            "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "🙃", "😉", "😌", "😍",
            "🥰", "😘", "😋", "😛", "😜", "🤪", "😝", "🤑", "🤗", "🤔", "🤐", "😐", "😑", "😶", "😏",
            "😒", "🙄", "😬", "😴", "😷", "🤒", "🤕", "🤢", "🤮", "🥵", "🥶", "😎", "🤓", "😕", "😟",
            "😮", "😲", "😳", "🥺", "😢", "😭", "😱", "😤", "😡", "😠", "🤬", "😈", "💀", "💩", "🤡",
            // Gestos
            "👍", "👎", "👌", "✌", "🤞", "🤟", "🤘", "🤙", "👈", "👉", "👆", "👇", "☝", "✋", "🤚",
            "🖐", "🖖", "👋", "👏", "🙌", "👐", "🤲", "🤝", "🙏", "✍", "💪", "👀", "👄", "🧠", "👑",
            // Corações
            "❤", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎", "💔", "💕", "💞", "💓", "💗", "💖",
            "💘", "💝", "💟", "💯", "💢", "💥", "💫", "💦", "💨", "🔥", "⭐", "🌟", "✨", "⚡", "💤",
            // Animais
            "🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐷", "🐸", "🐵",
            "🙈", "🙉", "🙊", "🐔", "🐧", "🐦", "🦅", "🦉", "🐴", "🦄", "🐝", "🦋", "🐍", "🐢", "🐬",
            // Comida
            "🍏", "🍎", "🍐", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🍍", "🥥", "🥑", "🍅",
            "🌽", "🥕", "🍞", "🧀", "🍳", "🥓", "🍔", "🍟", "🍕", "🌭", "🌮", "🍩", "🍪", "🍺", "☕",
            // Objetos
            "🚗", "🚕", "🚓", "🚑", "🚒", "🏍", "🚲", "✈", "🚁", "⛽", "🏠", "🏥", "🏦", "💰", "💵",
            "💳", "💎", "🔫", "🔪", "💣", "📱", "💻", "🎮", "🎧", "🎵", "🎉", "🎁", "🏆", "⚽", "🏀",
    };

    /** Replaces each emoji of ITEMS in text by its atlas character; everything else stays. */
    public static String encode(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int found = -1;
            for (int k = 0; k < ITEMS.length; k++) if (text.startsWith(ITEMS[k], i)) { found = k; break; }
            if (found >= 0) {
                out.append((char) (PRIVATE_BASE + found));
                i += ITEMS[found].length();
                // A variation selector after the emoji only asks for the colour form: the atlas is it.
                if (i < text.length() && text.charAt(i) == '\uFE0F') i++;
            } else {
                out.append(text.charAt(i++));
            }
        }
        return out.toString();
    }

    /** The atlas the engine draws chat emojis from (pixels row by row, ATLAS_SIZE wide). */
    public static int[] renderAtlas() {
        Bitmap bitmap = Bitmap.createBitmap(ATLAS_SIZE, ATLAS_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(CELL * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        int columns = ATLAS_SIZE / CELL;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < ITEMS.length; i++) {
            float x = (i % columns) * CELL + CELL / 2f;
            float y = (i / columns) * CELL + CELL / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(ITEMS[i], x, y, paint);
        }
        int[] pixels = new int[ATLAS_SIZE * ATLAS_SIZE];
        bitmap.getPixels(pixels, 0, ATLAS_SIZE, 0, 0, ATLAS_SIZE, ATLAS_SIZE);
        bitmap.recycle();
        return pixels;
    }
}
