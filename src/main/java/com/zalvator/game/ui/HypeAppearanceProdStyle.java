/*
 * Restyles already-built creator panels to one dark, red-accented look and scales every size from
 * a 1080p design to the real screen. init() must run first, because it sets scale and the
 * typefaces that u(), bg(), text(), action(), picker() and restyle() all read. restyle() walks a
 * view tree. It treats a horizontal ‹ label › row as one picker and styles each other leaf by its
 * type, recording every handled view in a weak set. Color sliders also get a tappable swatch grid
 * built from a palette image, and refreshSwatches() repaints the grids still shown.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

/**
 * Design tokens for the character-creator skin: bundled Montserrat type, a red accent, flat dark
 * cards. {@link #restyle} walks existing panels in place (the walk is idempotent via
 * {@code styled}).
 */
final class HypeAppearanceProdStyle {

    /**
     * Layout scale vs a 1920x1080 baseline — sizes below are authored in 1080p pixels.
     */
    static float scale = 1f;
    static final int ACCENT = 0xFFDB0202, WHITE = 0xFFFFFFFF, EXIT = 0xFFFACC15;
    static final int DIM = 0xFF848484, GREEN = 0xFF1DBF63;
    static Typeface regular = Typeface.DEFAULT, bold = Typeface.DEFAULT_BOLD;
    /**
     * Holds the views already restyled. Weak keys let detached views be collected, and add()
     * returning false is what makes a repeated restyle() skip a view.
     */
    private static final Set<View> styled =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private HypeAppearanceProdStyle() {
    }

    static void init(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int long_edge = Math.max(metrics.widthPixels, metrics.heightPixels);
        int short_edge = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Takes the tighter of the two axis ratios so a 1080p layout fits both ways, whatever the
        // orientation: a 2400x1080 screen gives min(1.25, 1.0) = 1.0, and a 1280x720 screen gives
        // min(0.667, 0.667), about 0.667.
        scale = Math.min(long_edge / 1920f, short_edge / 1080f);
        // If either font asset fails to load, both fall back to system faces, so regular and bold
        // stay a matching pair.
        try {
            regular = Typeface.createFromAsset(
                    activity.getAssets(), "fonts/hype_creator189_montserrat_regular.ttf");
            bold = Typeface.createFromAsset(
                    activity.getAssets(), "fonts/hype_creator189_montserrat_bold.ttf");
        } catch (RuntimeException ignored) {
            regular = Typeface.DEFAULT;
            bold = Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * Converts a 1080p design size to device pixels, rounded to nearest; at scale 0.667, u(6) = 4.
     */
    static int u(float size) {
        return Math.round(size * scale);
    }

    static GradientDrawable bg(int fill, int radius, int stroke) {
        return bg(fill, radius, stroke, false);
    }

    /**
     * A selected shape always gets a 4-unit accent border and ignores stroke; otherwise a stroke
     * of 0 means no border. Radius is scaled, and border widths never fall below 1 px, so they
     * stay visible at small scales.
     */
    static GradientDrawable bg(int fill, int radius, int stroke, boolean selected) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(u(radius));
        if (selected) {
            shape.setStroke(Math.max(1, u(4)), ACCENT);
        } else if (stroke != 0) {
            shape.setStroke(Math.max(1, u(1)), stroke);
        }
        return shape;
    }

    static TextView text(Activity activity, String content, int textDp, boolean isBold, int color) {
        TextView view = new TextView(activity);
        view.setText(content);
        view.setTextColor(color);
        // textDp is treated as a 1080p pixel size, multiplied by scale and set in raw pixels, so
        // it does not follow the user's font-size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDp * scale);
        view.setTypeface(isBold ? bold : regular);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Styles an action button: black bold text on the given fill.
     */
    static void action(Button button, int fill) {
        button.setAllCaps(false);
        button.setTextColor(0xFF000000);
        button.setTypeface(bold);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
        button.setBackground(bg(fill, 5, 0));
        button.setPadding(u(6), 0, u(6), 0);
        // Clearing the state list animator drops the default press elevation, and zeroing both
        // min-height setters lets the button shrink to its text and padding.
        button.setStateListAnimator(null);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
    }

    /**
     * True only for a Button whose text equals the glyph exactly; contentEquals compares it
     * against the CharSequence from getText().
     */
    private static boolean arrow(View view, String glyph) {
        return view instanceof Button && glyph.contentEquals(((Button) view).getText());
    }

    /**
     * Relies on restyle() having checked the row's shape (Buttons at 0 and 2, a TextView at 1),
     * since the casts below throw otherwise. Arrows get fixed 58x50-unit boxes, and the label
     * takes the remaining width through weight 1.
     */
    static void picker(LinearLayout row) {
        View prev = row.getChildAt(0);
        View label = row.getChildAt(1);
        View next = row.getChildAt(2);
        row.setBackground(bg(0xFF1C1C1C, 5, 0xFF848484));
        row.setPadding(u(6), u(5), u(6), u(5));
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Margins change only when the parent supplied MarginLayoutParams; other params are left
        // as they are.
        ViewGroup.LayoutParams carrier = row.getLayoutParams();
        if (carrier instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) carrier).setMargins(0, u(4), 0, u(8));
        }
        for (View arrow : new View[] {prev, next}) {
            Button arrow_button = (Button) arrow;
            arrow_button.setBackground(bg(0xFF202020, 4, 0xFF848484));
            arrow_button.setTextColor(0xFFFFFFFF);
            arrow_button.setTypeface(bold);
            arrow_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * scale);
            arrow_button.setPadding(0, 0, 0, u(3));
            arrow_button.setStateListAnimator(null);
            arrow_button.setMinHeight(0);
            arrow_button.setMinimumHeight(0);
            arrow_button.setMinWidth(0);
            arrow_button.setMinimumWidth(0);
            arrow_button.setLayoutParams(
                    new LinearLayout.LayoutParams(u(58), u(50)));
        }
        TextView value = (TextView) label;
        value.setTypeface(regular);
        value.setTextColor(0xFFFFFFFF);
        // A label allowing two or more lines gets a smaller 13-unit font and a taller 58-unit row;
        // a one-line label gets 15 and 50.
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, (value.getMaxLines() >= 2 ? 13f : 15f) * scale);
        value.setLayoutParams(new LinearLayout.LayoutParams(
                0, u(value.getMaxLines() >= 2 ? 58 : 50), 1f));
        value.setPadding(u(6), 0, u(6), 0);
    }

    /**
     * Walks depth-first and returns on null. Containers are never added to styled, so every call
     * walks them again, but their leaves are styled only once.
     */
    static void restyle(View root) {
        if (root == null) {
            return;
        }
        if (root instanceof LinearLayout
                && ((LinearLayout) root).getOrientation() == LinearLayout.HORIZONTAL
                && ((LinearLayout) root).getChildCount() == 3
                && arrow(((LinearLayout) root).getChildAt(0), "‹")
                && arrow(((LinearLayout) root).getChildAt(2), "›")
                && ((LinearLayout) root).getChildAt(1) instanceof TextView) {
            // picker() runs only the first time this row is seen, but the return happens either
            // way, so its arrows and label are never restyled as plain buttons or text.
            if (styled.add(root)) {
                picker((LinearLayout) root);
            }
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) root;
            for (int index = 0; index < container.getChildCount(); index++) {
                restyle(container.getChildAt(index));
            }
        } else if (styled.add(root)) {
            if (root instanceof SeekBar) {
                SeekBar slider = (SeekBar) root;
                slider.setProgressTintList(ColorStateList.valueOf(ACCENT));
                slider.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
                slider.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF848484));
                slider.setMinimumHeight(u(44));
                // May insert a swatch grid after the slider. Because the slider is already in
                // styled, a later walk never adds a second grid.
                swatches(slider);
            } else if (root instanceof CompoundButton) {
                CompoundButton toggle = (CompoundButton) root;
                toggle.setButtonTintList(ColorStateList.valueOf(ACCENT));
                toggle.setTextColor(WHITE);
                toggle.setTypeface(bold);
                toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
            } else if (root instanceof Button) {
                Button button = (Button) root;
                button.setAllCaps(false);
                button.setTextColor(WHITE);
                button.setTypeface(bold);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
                button.setBackground(bg(0xFF202020, 5, 0xFF848484));
                button.setStateListAnimator(null);
                button.setMinHeight(u(50));
                button.setMinimumHeight(u(50));
            } else if (root instanceof TextView) {
                // Text is classed by its current look. Bold text of at least 14.5 sp becomes an
                // uppercase accent heading, and other bold text becomes white. For example, a bold
                // label measuring 54 px at scaledDensity 3.0 is 18 sp, so it becomes a heading.
                TextView title = (TextView) root;
                Typeface face = title.getTypeface();
                boolean strong = face != null && face.isBold();
                int color = title.getCurrentTextColor();
                float pixel_size = title.getTextSize();
                float density =
                        title.getResources().getDisplayMetrics().scaledDensity;
                // The sizes set below are raw pixels, so reading them back here would not give the
                // original sp. The styled set keeps a view from being judged a second time.
                float sp = pixel_size / density;
                if (strong && sp >= 14.5f) {
                    title.setTypeface(bold);
                    title.setTextColor(ACCENT);
                    title.setAllCaps(true);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * scale);
                    title.setPadding(0, u(14), 0, u(6));
                } else if (strong) {
                    title.setTypeface(bold);
                    title.setTextColor(WHITE);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * scale);
                    title.setPadding(0, u(10), 0, u(4));
                } else {
                    // The exact match with opaque white decides face, color and size together. Any
                    // other color, including near-white, takes the grey 13-unit style and keeps
                    // its padding.
                    title.setTypeface(color == 0xFFFFFFFF ? bold : regular);
                    title.setTextColor(color == 0xFFFFFFFF ? 0xFFFFFFFF : 0xFFA1A1A1);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (color == 0xFFFFFFFF ? 15f : 13f) * scale);
                    if (color == 0xFFFFFFFF) {
                        title.setPadding(0, u(8), 0, u(2));
                    }
                }
            }
        }
    }

    /**
     * Directory holding hair-palette.png and makeup-palette.png for the swatch grids under color
     * sliders.
     */
    static File paletteDir;
    /**
     * Cache of decoded palettes by file name; each holds 64 opaque colors.
     */
    private static final Map<String, int[]> palettes = new HashMap<>();
    /**
     * Fired with the new slider value after a swatch tap.
     */
    static final Map<SeekBar, IntConsumer> onPick = new WeakHashMap<>();
    /**
     * Weak references to every grid made by swatches(); refreshSwatches() prunes the cleared ones.
     */
    private static final List<WeakReference<View>> swatchViews = new ArrayList<>();

    /**
     * Samples 64 colors down one column three quarters across the image. It returns null,
     * uncached, when the file is missing, undecodable or under 64 px tall. For example, a 40x640
     * image samples x = min(39, 30) = 30 at rows 0, 10, ..., 630.
     */
    private static int[] palette(String name) {
        int[] cached = palettes.get(name);
        if (cached != null) {
            return cached;
        }
        int[] colors = null;
        try {
            Bitmap bitmap =
                    BitmapFactory.decodeFile(new File(paletteDir, name).getPath());
            if (bitmap != null && bitmap.getHeight() >= 64) {
                colors = new int[64];
                int x = Math.min(bitmap.getWidth() - 1, bitmap.getWidth() * 3 / 4);
                for (int i = 0; i < 64; i++) {
                    // OR-ing in full alpha makes transparent image pixels still draw as solid
                    // colors.
                    colors[i] = 0xFF000000 | bitmap.getPixel(x, bitmap.getHeight() * i / 64);
                }
                bitmap.recycle();
            }
        } catch (RuntimeException ignored) {
        }
        if (colors != null) {
            palettes.put(name, colors); // only good maps cached; a failed decode retries later
        }
        return colors;
    }

    /**
     * Adds a grid only to sliders whose lower-cased content description contains "cor" and whose
     * max is 63 or 64, while paletteDir is set and the parent is a LinearLayout. A description
     * containing one of the makeup words picks makeup-palette.png, otherwise hair-palette.png.
     */
    private static void swatches(SeekBar slider) {
        CharSequence raw = slider.getContentDescription();
        String name = raw == null ? "" : raw.toString().toLowerCase(Locale.ROOT);
        if (!name.contains("cor") || (slider.getMax() != 63 && slider.getMax() != 64)
                || paletteDir == null || !(slider.getParent() instanceof LinearLayout)) {
            return;
        }
        boolean makeup = name.contains("maquiagem") || name.contains("blush")
                || name.contains("batom") || name.contains("lipstick");
        int[] colors = palette(makeup ? "makeup-palette.png" : "hair-palette.png");
        if (colors == null) {
            return;
        }
        // With max 64, swatch i maps to progress i + 1; with max 63 it maps to i. Progress 0 under
        // max 64 gives selected = -1, so no cell is outlined.
        int first_index = slider.getMax() == 64 ? 1 : 0;
        View strip = new View(slider.getContext()) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec);
                // Height is the offered width rounded down to a multiple of 8, so the 8x8 grid of
                // square cells fills roughly a square.
                int height = width / 8 * 8;
                setMeasuredDimension(width, height);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // Cells are square and a width/8 wide, with a gap of 6% of a cell (at least 1 px)
                // on each side. On a 400 px grid each cell is 50 px and the gap is 3 px.
                float cell = getWidth() / 8.0f;
                float gap = Math.max(1f, cell * 0.06f);
                int selected = slider.getProgress() - first_index;
                for (int i = 0; i < 64; i++) {
                    float x = (i % 8) * cell;
                    float y = (i / 8) * cell;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colors[i]);
                    canvas.drawRoundRect(x + gap, y + gap, x + cell - gap, y + cell - gap, 0, 0, paint);
                    if (i == selected) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(Math.max(2f, cell * 0.10f));
                        paint.setColor(ACCENT);
                        canvas.drawRoundRect(x + gap, y + gap, x + cell - gap, y + cell - gap, 0, 0, paint);
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // While the slider is disabled the grid returns false, so it neither consumes
                // touches nor changes the value.
                if (!slider.isEnabled()) {
                    return false;
                }
                // Only the lift picks a color; other actions are consumed so the gesture stays
                // here. Column and index are clamped, so on a 400 px grid, x=399 and y=120 give
                // col 7, row 2, index 23.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float cell = getWidth() / 8.0f;
                    int col = Math.min(7, (int) (event.getX() / cell));
                    int row = (int) (event.getY() / cell);
                    int index = Math.min(63, row * 8 + col);
                    // The onPick callback, when one is registered, receives the same value right
                    // after setProgress, then the grid redraws its outline.
                    slider.setProgress(first_index + index);
                    IntConsumer callback = onPick.get(slider);
                    if (callback != null) {
                        callback.accept(first_index + index);
                    }
                    invalidate();
                }
                return true;
            }
        };
        strip.setContentDescription("Cores: " + raw);
        strip.setBackground(bg(0xFF202020, 6, 0x66888888));
        int pad = u(6);
        strip.setPadding(pad, pad, pad, pad);
        LinearLayout row = (LinearLayout) slider.getParent();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, u(4), 0, u(10));
        // Inserted directly below the slider in the same row.
        row.addView(strip, row.indexOfChild(slider) + 1, params);
        swatchViews.add(new WeakReference<View>(strip));
    }

    /**
     * Repaints every grid that is still alive and shown so its outline follows its slider's
     * current progress, and drops references whose views were collected.
     */
    static void refreshSwatches() {
        for (Iterator<WeakReference<View>> it = swatchViews.iterator(); it.hasNext(); ) {
            View view = it.next().get();
            if (view == null) {
                it.remove();
            } else if (view.isShown()) {
                view.invalidate();
            }
        }
    }
}
