/*
 * Draws a full-screen incapacitation overlay on a 1920×1080 design canvas that is uniformly scaled
 * and centred into the view, then handles touches on one or two action buttons. Callers push state
 * through the setters: countdown seconds, paragraph lines, killer, weapon, motive and button mode.
 * Each setter stores its value and calls invalidate, and onDraw repaints everything from those
 * fields. onDraw schedules its own repaint about every 33 ms to animate the heartbeat sweep,
 * unless a fixed sweep is set. onTouchEvent maps touches to button 1 or 2 through the same
 * coordinate transform used for drawing, and fires the matching listener only when press and
 * release land on the same button.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public final class HypeDeathView476 extends View {

    /**
     * Callback used for both buttons; the first button reports through onMedicClick and the second
     * through second.
     */
    public interface OnMedicClick { void onMedicClick(); }

    /**
     * Horizontal text stretch factors passed to Paint.setTextScaleX for bold labels, the countdown
     * and the button captions.
     */
    private static final float SX_BOLD = 1.05f;
    private static final float SX_COUNT = 1.08f;
    private static final float SX_CAPS = 1.055f;

    private static final String PARAGRAPH_L1 =
            "Você está desacordado, sua comunicação foi cortada e você tem apenas o tempo acima antes de perder";
    private static final String PARAGRAPH_L2 =
            "totalmente sua consciência. Você tem direito a chamar um paramédico clicando no botão abaixo";

    private final Paint img = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint rect = new Paint();
    private final RectF dst = new RectF();
    private final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * Each bitmap is loaded once in the constructor and may be null if its asset failed to load;
     * image() skips null bitmaps, so a missing asset only leaves that element undrawn.
     */
    private Bitmap overlay, grid, beatL, beatR, panel, button, weapon, avatar;
    private OnMedicClick onMedicClick;
    /**
     * Design-to-screen transform, recomputed at the start of every onDraw and also read by the hit
     * tests in onTouchEvent.
     */
    private float scale = 1f, offX, offY;
    /**
     * Never negative, because setRemaining clamps its input to zero.
     */
    private int remaining;
    private String paragraph1 = PARAGRAPH_L1;
    private String paragraph2 = PARAGRAPH_L2;
    private String killerName = "Ambiente";
    private String weaponName = "Ambiente";
    /**
     * A negative id means there is no numbered killer: the label then omits the " #id" suffix and
     * the avatar shows a weapon glyph instead of initials.
     */
    private int killerId = -1;
    private int weaponId = 0;
    private String buttonLabel = "CHAMAR PARAMÉDICOS";
    private String secondLabel = "";
    private String motive = "";
    private boolean ready = true;
    private boolean visible = true;
    private boolean dual = false;
    private boolean pressed;
    /**
     * 0 means no button is held, 1 means the first button and 2 means the second; pressed mirrors
     * pressedWhich == 1 for single-button mode.
     */
    private int pressedWhich;
    private OnMedicClick second;
    /**
     * Negative values animate the sweep from the clock. Values of zero or more freeze the sweep at
     * that fraction of its full width and stop the self-scheduled repaints.
     */
    private float fixedSweep = -1f;
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path iconPath = new Path();

    public HypeDeathView476(Context context) {
        super(context);
        overlay = read("death_overlay.png");
        grid = read("heartbeat_grid.png");
        beatL = read("heartbeat_left.png");
        beatR = read("heartbeat_right.png");
        panel = read("info_panel.png");
        button = read("medic_button.png");
        weapon = read("weapon_icon.png");
        avatar = read("killer_avatar.png");
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Switches to two side-by-side buttons at design x 690 and 970. When disabled, any held press
     * is cleared so neither button stays drawn as pressed.
     */
    public void setDual(String a, String b, boolean enabled) {
        dual = true;
        buttonLabel = a;
        secondLabel = b;
        visible = true;
        ready = enabled;
        if (!enabled) { pressed = false; pressedWhich = 0; }
        invalidate();
    }

    public void setOnSecondClick(OnMedicClick listener) { second = listener; }

    /**
     * Loads a bitmap from the assets folder. inScaled is false so the bitmap keeps its pixel size
     * with no density scaling, because final sizing happens in image(). Any failure returns null.
     */
    private Bitmap read(String name) {
        try (InputStream input = getContext().getAssets().open("hype_death474/" + name)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Throwable error) {
            return null;
        }
    }

    public void setRemaining(int seconds) {
        remaining = Math.max(0, seconds);
        invalidate();
    }

    public void setParagraph(String line1, String line2) {
        paragraph1 = line1;
        paragraph2 = line2;
        invalidate();
    }

    public void setOriginalParagraph() {
        setParagraph(PARAGRAPH_L1, PARAGRAPH_L2);
    }

    public void setKiller(String name, int id) {
        killerName = name == null || name.isEmpty() ? "Ambiente" : name;
        killerId = id;
        invalidate();
    }

    public void setWeapon(String name, int id) {
        weaponName = name == null || name.isEmpty() ? "Ambiente" : name;
        weaponId = id;
        invalidate();
    }

    /**
     * Returns to single-button mode. Hiding or disabling the button clears the single-button
     * pressed flag.
     */
    public void setButton(String label, boolean show, boolean enabled) {
        dual = false;
        buttonLabel = label;
        visible = show;
        ready = enabled;
        if (!show || !enabled) pressed = false;
        invalidate();
    }

    public void setOnMedicClick(OnMedicClick listener) { onMedicClick = listener; }

    public void setMotive(String value) {
        motive = value == null ? "" : value;
        invalidate();
    }

    public void setFixedSweep(float value) {
        fixedSweep = value;
        invalidate();
    }

    /**
     * Maps a design x to screen pixels. Design x 15 lands at offX, so every layout coordinate in
     * this class is offset by 15 on the horizontal axis.
     */
    private float sx(float x) { return offX + (x - 15f) * scale; }
    private float sy(float y) { return offY + y * scale; }
    private float ss(float s) { return s * scale; }

    private void image(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height, int alpha) {
        if (bitmap == null) return;
        img.setAlpha(alpha);
        // Edges are rounded to whole pixels so the scaled bitmaps line up without blurred seams.
        dst.set(Math.round(sx(x)), Math.round(sy(y)), Math.round(sx(x + width)), Math.round(sy(y + height)));
        canvas.drawBitmap(bitmap, null, dst, img);
    }

    /**
     * An alignment of 0 left-aligns at x. Any other value centres within width, so x 15 with width
     * 1920 centres on the screen.
     */
    private void text(Canvas canvas, String value, float x, float y, float width, float height, int color, float size, Typeface typeface, float scaleX, int alignment) {
        txt.setTypeface(typeface);
        txt.setTextSize(ss(size));
        txt.setTextScaleX(scaleX);
        txt.setColor(color);
        // Approximate vertical centring within the box, with the same factor used for every text
        // size. For example, at scale 1 a 50-size line at y 535 with height 65 gets a baseline of
        // 535 + 32.5 + 17.3 = 584.8.
        float baseline = sy(y) + ss(height) / 2f + ss(size) * 0.3465f;
        if (alignment == 0) {
            txt.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(value, sx(x), baseline, txt);
        } else {
            txt.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value, sx(x) + ss(width) / 2f, baseline, txt);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        // Letterboxing fit. For a 2400×1080 view, scale = min(1.25, 1) = 1, so offX = (2400 −
        // 1920) / 2 = 240 and offY = 0.
        scale = Math.min(width / 1920f, height / 1080f);
        offX = (width - 1920f * scale) / 2f;
        offY = (height - 1080f * scale) / 2f;
        // The overlay alone stretches to the whole view, ignoring the aspect-preserving transform,
        // so it also covers the letterbox bars.
        if (overlay != null) {
            img.setAlpha(255);
            dst.set(0, 0, width, height);
            canvas.drawBitmap(overlay, null, dst, img);
        }
        if (!motive.isEmpty()) {
            // Draws eight copies offset by one design unit in each direction with translucent
            // black, forming an outline around the main text drawn next.
            for (int i = -1; i <= 1; i++)
                for (int j = -1; j <= 1; j++)
                    if (i != 0 || j != 0)
                        text(canvas, motive, 15 + i, 226 + j, 1920, 52, 0x40000000, 30, bold, SX_BOLD, 1);
            text(canvas, motive, 15, 226, 1920, 52, 0xFFF2C2C2, 30, bold, SX_BOLD, 1);
        }
        drawHeartbeat(canvas);
        drawCountdown(canvas);
        drawInfo(canvas);
        if (visible) drawMedic(canvas);
        // Requests the next frame only while the view is actually shown, so a hidden view stops
        // the animation loop.
        if (fixedSweep < 0f && isShown()) postInvalidateDelayed(33);
    }

    private void drawHeartbeat(Canvas canvas) {
        image(canvas, grid, 672f, 291f, 607f, 336.04f, 235);
        image(canvas, beatL, 812.5f, 411.78f, 160f, 84.01f, 62);
        image(canvas, beatR, 960f, 411.78f, 162.5f, 84.01f, 62);
        // The sweep completes one cycle every 1800 ms of uptime. At 900 ms, progress is 0.5 and
        // sweep is 161.25.
        float progress = fixedSweep >= 0f ? fixedSweep : (SystemClock.uptimeMillis() % 1800L) / 1800f;
        // 322.5 equals the left trace width (160) plus the right trace width (162.5), so the sweep
        // covers both bright traces end to end.
        float sweep = progress * 322.5f;
        if (sweep <= 0f) return;
        int save = canvas.save();
        // During the first 160 units only the bright left trace is revealed through a clip. After
        // that the left trace is drawn in full and the right trace is clipped to sweep − 160 past
        // x 960; for example, 161.25 reveals 1.25 units of it.
        if (sweep <= 160f) {
            canvas.clipRect(sx(812.5f), sy(411.78f), sx(812.5f + sweep), sy(495.79f));
            image(canvas, beatL, 812.5f, 411.78f, 160f, 84.01f, 245);
        } else {
            image(canvas, beatL, 812.5f, 411.78f, 160f, 84.01f, 245);
            canvas.clipRect(sx(960f), sy(411.78f), sx(sweep - 160f + 960f), sy(495.79f));
            image(canvas, beatR, 960f, 411.78f, 162.5f, 84.01f, 245);
        }
        // Restores the clip so later drawing in this frame is not cut to the heartbeat strip.
        canvas.restoreToCount(save);
    }

    private void drawCountdown(Canvas canvas) {
        // Uses the singular word only when exactly one second remains. Zero uses the plural.
        String value = remaining + (remaining == 1 ? " SEGUNDO" : " SEGUNDOS");
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++)
                if (i != 0 || j != 0)
                    text(canvas, value, 15 + i, 535 + j, 1920, 65, 0x23DDE4FF, 50, bold, SX_COUNT, 1);
        text(canvas, value, 15, 535, 1920, 65, 0xFFDDE4FF, 50, bold, SX_COUNT, 1);
        rect.setColor(0xFFD9D9D9);
        // Divider line that stays at least one screen pixel thick even when scale shrinks ss(2)
        // below 1.
        canvas.drawRect(sx(718f), sy(604f), sx(1195f), sy(604f) + Math.max(1f, ss(2f)), rect);
        text(canvas, paragraph1, 545f, 605.5f, 830f, 64f, 0xFFE2E2E2, 20f, regular, 1f, 1);
        text(canvas, paragraph2, 545f, 628.5f, 830f, 64f, 0xFFE2E2E2, 20f, regular, 1f, 1);
    }

    private void drawInfo(Canvas canvas) {
        text(canvas, "Informações", 28.386f, 922f, 220f, 42f, 0xFFFFFFFF, 24f, bold, 1f, 0);
        image(canvas, panel, 27f, 980f, 519f, 84f, 255);
        drawAvatar(canvas);
        text(canvas, "Quem me matou?", 90.602f, 993f, 190f, 31f, 0xFFAAAAAA, 18f, regular, 1f, 0);
        // Killer label, for example "Name #12" when the id is zero or more, or just the name
        // otherwise.
        String killer = killerId >= 0 ? killerName + " #" + killerId : killerName;
        text(canvas, killer, 91.232f, 1020f, 220f, 34f, 0xFFFFFFFF, 21f, bold, SX_BOLD, 0);
        image(canvas, weapon, 332f, 1013f, 23f, 23f, 255);
        text(canvas, "Qual arma foi usada?", 365.602f, 992f, 195f, 32f, 0xFFAAAAAA, 18f, regular, 1f, 0);
        text(canvas, weaponName, 366.232f, 1019.5f, 190f, 34f, 0xFFFFFFFF, 21f, bold, SX_BOLD, 0);
    }

    private void drawMedic(Canvas canvas) {
        if (dual) {
            drawButtonAt(canvas, 690f, buttonLabel, pressedWhich == 1);
            drawButtonAt(canvas, 970f, secondLabel, pressedWhich == 2);
            return;
        }
        // A press only shows while the button is enabled. Alpha 166 dims disabled text, and 220
        // marks the pressed state.
        boolean pressedNow = pressed && ready;
        image(canvas, button, 845f, 990f, 260f, 58f, pressedNow ? 190 : 255);
        int alpha = !ready ? 166 : pressedNow ? 220 : 255;
        // Builds a white ARGB colour from the alpha. For example, 166 gives 0xA6FFFFFF.
        text(canvas, buttonLabel, 845f, 991.5f, 260f, 58f, (alpha << 24) | 0xFFFFFF, 18f, regular, SX_CAPS, 1);
    }

    /**
     * Draws a 17.5-unit circular badge: red with the killer's initials when killerId is zero or
     * more, otherwise grey with a small glyph picked by weaponId.
     */
    private void drawAvatar(Canvas canvas) {
        float cx = sx(65.5f), cy = sy(1021.5f), r = ss(17.5f);
        icon.setStyle(Paint.Style.FILL);
        icon.setColor(killerId >= 0 ? 0xFFB23A3A : 0xFF3B414B);
        canvas.drawCircle(cx, cy, r, icon);
        icon.setColor(0xFFF4F4F4);

        if (killerId >= 0) {
            centered(canvas, initials(killerName), cx, cy, r * 0.82f);
            return;
        }

        // Only the listed ids get dedicated shapes; every other id falls through to an exclamation
        // mark.
        int damage = weaponId;
        icon.setStrokeCap(Paint.Cap.ROUND);
        icon.setStrokeJoin(Paint.Join.ROUND);
        iconPath.reset();

        if (damage == 54) {
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(r * 0.18f);
            canvas.drawLine(cx, cy - r * 0.50f, cx, cy + r * 0.42f, icon);
            iconPath.moveTo(cx - r * 0.36f, cy + r * 0.08f);
            iconPath.lineTo(cx, cy + r * 0.45f);
            iconPath.lineTo(cx + r * 0.36f, cy + r * 0.08f);
            canvas.drawPath(iconPath, icon);
        } else if (damage == 49 || damage == 50) {
            icon.setStyle(Paint.Style.FILL);
            // Allocates two rectangles per frame for this branch while it is drawn.
            RectF body = new RectF(cx - r * 0.58f, cy - r * 0.06f, cx + r * 0.58f, cy + r * 0.30f);
            canvas.drawRoundRect(body, r * 0.10f, r * 0.10f, icon);
            RectF head = new RectF(cx - r * 0.30f, cy - r * 0.36f, cx + r * 0.30f, cy);
            canvas.drawRoundRect(head, r * 0.10f, r * 0.10f, icon);
            // Switches to the badge's background grey so the two circles read as holes over the
            // filled shape.
            icon.setColor(0xFF3B414B);
            canvas.drawCircle(cx - r * 0.30f, cy + r * 0.32f, r * 0.15f, icon);
            canvas.drawCircle(cx + r * 0.30f, cy + r * 0.32f, r * 0.15f, icon);
        } else if (damage == 53) {
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(r * 0.13f);
            // Two stacked S-shaped strokes, 0.34r apart, each built from two quadratic curves.
            for (int line = 0; line < 2; line++) {
                float y = cy - r * 0.12f + line * r * 0.34f;
                iconPath.reset();
                iconPath.moveTo(cx - r * 0.55f, y);
                iconPath.quadTo(cx - r * 0.28f, y - r * 0.22f, cx, y);
                iconPath.quadTo(cx + r * 0.28f, y + r * 0.22f, cx + r * 0.55f, y);
                canvas.drawPath(iconPath, icon);
            }
        } else if (damage == 51 || damage == 16 || damage == 35 || damage == 36 || damage == 39) {
            icon.setStyle(Paint.Style.FILL);
            // Sixteen vertices alternate between radii 0.62r and 0.28r starting straight up, which
            // gives an eight-pointed star.
            for (int point = 0; point < 16; point++) {
                double angle = -Math.PI / 2 + point * 2 * Math.PI / 16;
                float radius = point % 2 == 0 ? r * 0.62f : r * 0.28f;
                float px = cx + (float) Math.cos(angle) * radius;
                float py = cy + (float) Math.sin(angle) * radius;
                if (point == 0) iconPath.moveTo(px, py);
                else iconPath.lineTo(px, py);
            }
            iconPath.close();
            canvas.drawPath(iconPath, icon);
        } else {
            centered(canvas, "!", cx, cy, r * 1.05f);
        }
        // Leaves the shared paint filled, since earlier branches may have left it in stroke mode.
        icon.setStyle(Paint.Style.FILL);
    }

    private void centered(Canvas canvas, String value, float cx, float cy, float size) {
        icon.setStyle(Paint.Style.FILL);
        icon.setTypeface(bold);
        icon.setTextSize(size);
        icon.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = icon.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent + descent moves the baseline down and
        // centres the glyphs on cy.
        canvas.drawText(value, cx, cy - (metrics.ascent + metrics.descent) / 2f, icon);
    }

    /**
     * Turns underscores into spaces, then takes uppercase first characters of up to two words. For
     * example, "red_fox runner" gives "RF". A word starting with a non-alphanumeric character adds
     * nothing, and an empty result gives "?".
     */
    private static String initials(String value) {
        StringBuilder result = new StringBuilder();
        String cleanValue = value == null ? "" : value.replace('_', ' ');
        for (String part : cleanValue.trim().split("\\s+")) {
            if (!part.isEmpty() && result.length() < 2) {
                char first = part.charAt(0);
                if (Character.isLetterOrDigit(first)) result.append(Character.toUpperCase(first));
            }
        }
        return result.length() == 0 ? "?" : result.toString();
    }

    private boolean insideButton(float x, float y) {
        return insideAt(845f, x, y);
    }

    private void drawButtonAt(Canvas canvas, float x, String label, boolean isPressed) {
        boolean pressedNow = isPressed && ready;
        image(canvas, button, x, 990f, 260f, 58f, pressedNow ? 190 : 255);
        int alpha = !ready ? 166 : pressedNow ? 220 : 255;
        text(canvas, label, x, 991.5f, 260f, 58f, (alpha << 24) | 0xFFFFFF, 18f, regular, SX_CAPS, 1);
    }

    /**
     * Hit test on the same 260×58 design box that drawButtonAt uses, converted through the current
     * transform. Before the first onDraw, scale is 1 and both offsets are 0.
     */
    private boolean insideAt(float x, float touchX, float touchY) {
        return touchX >= sx(x) && touchX <= sx(x + 260f) && touchY >= sy(990f) && touchY <= sy(1048f);
    }

    /**
     * Returns 0 whenever buttons are hidden or disabled, so no press can start then. In single
     * mode the only possible hit is 1.
     */
    private int which(float x, float y) {
        if (!visible || !ready) return 0;
        if (!dual) return insideButton(x, y) ? 1 : 0;
        if (insideAt(690f, x, y)) return 1;
        if (insideAt(970f, x, y)) return 2;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed by returning true, so the view keeps receiving the rest of the
        // gesture.
        int target = which(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedWhich = target;
                pressed = target == 1;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging off the held button, or onto the other button, cancels the press for
                // the rest of the gesture.
                if (pressedWhich != 0 && pressedWhich != target) {
                    pressedWhich = 0;
                    pressed = false;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A listener fires only if the release lands on the same button the press started
                // on. The state is then cleared whether or not it fired.
                if (pressedWhich != 0 && pressedWhich == target) {
                    if (target == 1 && onMedicClick != null) onMedicClick.onMedicClick();
                    else if (target == 2 && second != null) second.onMedicClick();
                }
                pressedWhich = 0;
                pressed = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedWhich = 0;
                pressed = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
