/*
 * Builds a fixed-design lobby screen entirely in code, placing every child on a 984 by 441 design
 * canvas that is scaled uniformly to fit the measured size. Each placed child is recorded as a Box
 * holding its size and margins in design units, and each text view's design font size is recorded,
 * so onMeasure can recompute pixel layout params, corner radii and text sizes on every pass. Views
 * are also kept by string name so callers can fetch them and so inflation placeholders can hand
 * over their ids. A live-stream carousel holds up to twenty entries and moves between them on a
 * swipe, a dot tap or a six-second timer. The carousel stops whenever the window is hidden or
 * detached.
 */
package com.zalvator.launcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvator.launcher.util.LobbyLinks;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HypeLobbyLayout extends FrameLayout {
    /**
     * Callback through which bindLive hands an entry's image path and the card's ImageView to the
     * caller, since this layout never loads live images itself.
     */
    public interface ImageLoader { void load(String path, ImageView target); }
    public interface OpenLink { void open(String url); }

    /**
     * Design canvas size. onMeasure sets scale to min(width / W, height / H); for example, 1968 by
     * 1080 gives min(2.0, 2.449) = 2, so every design unit becomes two pixels and the unused
     * height is left over.
     */
    private static final float W = 984f;
    private static final float H = 441f;
    private static final int WHITE = 0xFFFAFAFA;
    private static final int MUTED = 0xFFB5B5BD;
    private static final int RED = 0xFFC93D3D;

    /**
     * Keys registered through id() may also receive a resource id, while keys starting with an
     * underscore are stored directly and only serve lookups from onMeasure and view().
     */
    private final Map<String, View> named = new HashMap<>();
    /**
     * Holds one entry per at() call, in insertion order, and onMeasure replays all of them.
     */
    private final List<Box> boxes = new ArrayList<>();
    /**
     * Maps each text view to its design font size. Popup options are removed right after creation
     * and old dots are removed before replacement, so onMeasure only resizes views that are still
     * shown.
     */
    private final Map<TextView, Float> sizes = new HashMap<>();
    private final List<LobbyLinks.Live> lives = new ArrayList<>();
    private final FrameLayout account;
    private final FrameLayout server;
    private final FrameLayout play;
    private final TextView status;
    private final TextView characterId;

    private final FrameLayout liveSection;
    private final FrameLayout liveCard;
    private final ImageView liveImage;
    private final TextView liveName;
    private final TextView liveTitle;
    private final TextView livePlatform;
    private final LinearLayout dots;
    /**
     * Starts at 1 so that glass() calls made in the constructor get a 6 px radius and a 1 px
     * stroke before the first measure. onMeasure later rewrites the radius of boxed views only.
     */
    private float scale = 1f;
    /**
     * X position of the last ACTION_DOWN in liveCard's own coordinates, compared against the
     * position at ACTION_UP.
     */
    private float touchX;
    /**
     * Index into lives. showLive keeps it in range with floorMod, and setLives resets it to 0.
     */
    private int selected;
    /**
     * True from the start of the outgoing animation until the incoming one ends. showLive ignores
     * every request while it is set, so a swipe made during an automatic rotation is dropped.
     */
    private boolean sliding;
    private ImageLoader imageLoader;
    private OpenLink openLink;
    private Runnable switchAccount;
    private Runnable logout;
    private PopupWindow popup;
    /** Polls the live list while the lobby is attached and visible. */
    private final HypeLobbyLivePoll livePoll = new HypeLobbyLivePoll(this);

    /**
     * Reposts itself only while the view is attached, the window is visible and there is more than
     * one entry. Once any of these fails the chain ends, and only onAttachedToWindow,
     * onWindowVisibilityChanged or setLives start it again.
     */
    private final Runnable rotate = new Runnable() {
        @Override public void run() {
            if (isAttachedToWindow() && getWindowVisibility() == VISIBLE
                    && lives.size() > 1) {
                showLive(selected + 1, 1);
                postDelayed(this, 6000);
            }
        }
    };

    public HypeLobbyLayout(Context context) { this(context, null); }

    /**
     * Children are added in drawing order, so the background and shade sit beneath everything
     * added after them. All sizes passed to at() are in design units, not pixels.
     */
    public HypeLobbyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF06090F);

        ImageView bg = image("hype_novo/lobby/background.webp");
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        id("hype_lobby_background_image", bg);
        // The -1 values mean MATCH_PARENT. onMeasure passes negative sizes through unscaled, so
        // the background and shade always fill the whole layout.
        at(this, bg, -1, -1, Gravity.FILL, 0, 0, 0, 0);
        View shade = new View(context);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x000C0E12, 0x080C0E12, 0x220C0E12}));
        at(this, shade, -1, -1, Gravity.FILL, 0, 0, 0, 0);

        ImageView logo = image("hype_novo/loading/logo.png");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Hype Online");
        at(this, logo, 108, 62, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 6, 0, 0);

        account = frame();
        account.setBackground(glass(0x9911151B));
        account.setContentDescription("Conta Google");
        account.setFocusable(true);
        at(this, account, 160, 40, Gravity.TOP | Gravity.START, 24, 18, 0, 0);
        FrameLayout av = frame();
        id("lobby_google_avatar", av);
        at(account, av, 24, 24, Gravity.START | Gravity.CENTER_VERTICAL, 12, 0, 0, 0);
        ImageView avImg = new ImageView(context);
        avImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        id("lobby_avatar_img", avImg);
        avImg.setBackgroundColor(Color.TRANSPARENT);
        at(av, avImg, -1, -1, Gravity.FILL, 0, 0, 0, 0);
        // Fallback avatar drawn from an icon-font glyph onto a 64 by 64 bitmap. If the font fails
        // to load, drawText is skipped and the bitmap stays fully transparent.
        Bitmap fallback = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas faCanvas = new Canvas(fallback);
        Paint faPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        faPaint.setColor(WHITE);
        faPaint.setTextSize(30);
        faPaint.setTextAlign(Paint.Align.CENTER);
        try {
            faPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    "hype_novo/fonts/hype-icons-solid.ttf"));
            faCanvas.drawText("\uf007", 32, 43, faPaint);
        } catch (Exception ignored) {}
        avImg.setImageBitmap(fallback);
        ImageView badge = image("hype_novo/lobby/google_badge.png");
        at(av, badge, 12, 12, Gravity.END | Gravity.BOTTOM, 0, 0, 0, 0);
        TextView name = text("Jogador", 10, true);
        id("lobby_account_name", name); single(name);
        at(account, name, -1, 15, Gravity.START | Gravity.TOP, 48, 7, 22, 0);
        TextView email = text("Conta Google", 8, false);
        email.setTextColor(0x99FFFFFF);
        at(account, email, -1, 12, Gravity.START | Gravity.TOP, 48, 23, 20, 0);
        TextView chev = icon("\uf078", 10, WHITE, false);
        at(account, chev, 12, 12, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, 10, 0);
        account.setOnClickListener(v -> openAccount());

        FrameLayout settings = frame();
        settings.setBackground(glass(0x9911151B));
        settings.setContentDescription("Configurações");
        settings.setFocusable(true);
        id("lobby_settings_button", settings);
        at(settings, icon("\uf013", 20, WHITE, false), 24, 24, Gravity.CENTER, 0, 0, 0, 0);
        at(this, settings, 40, 40, Gravity.TOP | Gravity.END, 0, 18, 24, 0);

        FrameLayout apps = frame();
        // Bottom-end group stacking a label at top 0, the server picker at top 24 (78 tall, ending
        // at 102) and the play button at top 110 within its 164 design units.
        at(this, apps, 240, 164, Gravity.BOTTOM | Gravity.END, 0, 0, 24, 18);
        TextView legacy = text("Servidor selecionado", 10, false);
        legacy.setTextColor(MUTED); single(legacy); legacy.setGravity(Gravity.CENTER_VERTICAL);
        at(apps, legacy, -1, 16, Gravity.TOP, 0, 0, 0, 0);
        server = frame();
        server.setBackground(glass(0x9911151B)); server.setClipToOutline(true);
        server.setContentDescription("Selecionar servidor"); server.setFocusable(true);
        id("lobby_server_picker", server);
        at(apps, server, -1, 78, Gravity.TOP, 0, 24, 0, 0);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        id("lobby_server_title", row);
        at(server, row, -1, 28, Gravity.TOP, 12, 4, 12, 0);
        ImageView flag = image("hype_novo/lobby/flag_br.png");
        // Stored without id() because only onMeasure looks it up. at() accepts only FrameLayout
        // parents, so the children of this LinearLayout row are not Boxes and get their pixel
        // sizes in onMeasure instead.
        named.put("_flag", flag);
        // The 1 by 1 params are placeholders that onMeasure overwrites with 17 by 13 design units.
        row.addView(flag, new LinearLayout.LayoutParams(1, 1));
        TextView sname = text("Hype Online", 10, true); single(sname); sname.setGravity(Gravity.CENTER_VERTICAL);
        id("lobby_server_name", sname);
        // Zero width with weight 1 lets the name take whatever width the flag, bonus text, status
        // and refresh views leave.
        row.addView(sname, new LinearLayout.LayoutParams(0, -1, 1));
        // Starts empty and hidden, and callers reach it through view("_work_bonus").
        TextView work = text("", 10, true); single(work); work.setGravity(Gravity.CENTER_VERTICAL);
        work.setClickable(true);
        work.setFocusable(true);
        work.setVisibility(GONE);
        named.put("_work_bonus", work);
        row.addView(work, new LinearLayout.LayoutParams(-2, -1));
        // Status dot whose colour and description are later set by setServerState or
        // setServerUnknown.
        status = icon("\uf111", 6, MUTED, false);
        status.setContentDescription("Estado do servidor indisponível");
        row.addView(status, new LinearLayout.LayoutParams(1, -1));
        TextView refresh = icon("\uf021", 12, WHITE, false);
        named.put("_refresh", refresh);
        row.addView(refresh, new LinearLayout.LayoutParams(1, -1));
        TextView nick = text("Personagem indisponível", 11, true); single(nick); nick.setGravity(Gravity.CENTER_VERTICAL);
        id("hype_lobby_character_nick", nick);
        at(server, nick, -1, 28, Gravity.BOTTOM | Gravity.START, 12, 0, 70, 9);
        characterId = text("ID —", 10, false);
        characterId.setTextColor(MUTED); characterId.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        at(server, characterId, 60, 28, Gravity.BOTTOM | Gravity.END, 0, 0, 12, 9);

        play = frame();
        play.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFAE3036, RED}));
        play.setContentDescription("Ação do jogo"); play.setFocusable(true); id("play_button", play);
        at(apps, play, -1, 40, Gravity.TOP, 0, 110, 0, 0);
        TextView label = text("VERIFICANDO…", 12, true);
        label.setGravity(Gravity.CENTER); id("play_label", label);
        at(play, label, -1, -1, Gravity.FILL, 25, 0, 10, 0);
        TextView ico = icon("\uf04b", 14, WHITE, false); id("play_icon", ico);
        at(play, ico, 18, 18, Gravity.START | Gravity.CENTER_VERTICAL, 18, 0, 0, 0);
        TextView notice = text("", 9, false);
        notice.setTextColor(0xFFCACAD0); notice.setMaxLines(2);
        notice.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        id("download_access_notice", notice);
        notice.setVisibility(GONE);
        // Added to the root rather than to apps, so its 310-unit width can extend past the
        // 240-unit group above it.
        at(this, notice, 310, 35, Gravity.BOTTOM | Gravity.END, 0, 0, 24, 0);

        FrameLayout social = frame();
        at(this, social, 128, 41, Gravity.BOTTOM | Gravity.START, 24, 0, 0, 18);
        String[] ids = {"discord_button", "You_button", "tiktok_button", "inst_button"};
        String[] glyphs = {"\uf392", "\uf167", "\ue07b", "\uf16d"};
        String[] desc = {"Discord", "YouTube", "TikTok", "Instagram"};
        int[] colors = {0xFF7289DA, 0xFFFF0033, 0xFFFAFAFA, 0xFFE1306C};
        // Buttons are 28 units wide and placed 32 apart, leaving a 4-unit gap. The fourth button
        // (c = 3) starts at 96 and ends at 124, inside the 128-unit container.
        for (int c = 0; c < ids.length; c++) {
            FrameLayout b = frame(); b.setContentDescription(desc[c]); b.setFocusable(true); id(ids[c], b);
            at(b, icon(glyphs[c], 16, colors[c], true), 18, 18, Gravity.CENTER, 0, 0, 0, 0);
            at(social, b, 28, 32, Gravity.START | Gravity.CENTER_VERTICAL, c * 32, 0, 0, 0);
        }

        // Hidden until setLives receives at least one non-null entry.
        liveSection = frame();
        at(this, liveSection, 260, 114, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 18);
        liveSection.setVisibility(GONE);
        TextView liveEyebrow = text("AO VIVO", 9, true);
        at(liveSection, liveEyebrow, -1, 15, Gravity.TOP, 12, 0, 0, 0);
        TextView liveDot = icon("\uf111", 5, RED, false);
        at(liveSection, liveDot, 6, 6, Gravity.START | Gravity.TOP, 0, 5, 0, 0);
        liveCard = frame();
        liveCard.setBackground(glass(0xCC11151B));
        liveCard.setFocusable(true);
        at(liveSection, liveCard, -1, 70, Gravity.TOP, 0, 22, 0, 0);
        liveImage = new ImageView(context);
        liveImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        at(liveCard, liveImage, 88, 54, Gravity.START | Gravity.CENTER_VERTICAL, 8, 0, 0, 0);
        liveName = text("", 11, true); single(liveName);
        at(liveCard, liveName, -1, 16, Gravity.TOP, 106, 11, 10, 0);
        liveTitle = text("", 9, false); single(liveTitle);
        at(liveCard, liveTitle, -1, 14, Gravity.TOP, 106, 31, 10, 0);
        livePlatform = text("", 8, false); livePlatform.setTextColor(MUTED);
        at(liveCard, livePlatform, -1, 12, Gravity.TOP, 106, 49, 10, 0);
        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        at(liveSection, dots, -1, 18, Gravity.BOTTOM, 0, 0, 0, 0);
        liveCard.setOnClickListener(v -> {
            // Opens the URL of whichever entry is selected when the click fires, and does nothing
            // until setLives has supplied an opener.
            if (!lives.isEmpty() && openLink != null) openLink.open(lives.get(selected).url);
        });
        // Consumes every event, and returning true on ACTION_DOWN is what makes ACTION_UP arrive.
        // A horizontal move beyond 28 design units counts as a swipe (56 px at scale 2); a
        // leftward move (negative dx) advances and a rightward one goes back. Anything shorter, or
        // any release when there is only one entry, is forwarded as a click.
        liveCard.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = e.getX();
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                float dx = e.getX() - touchX;
                if (lives.size() > 1 && Math.abs(dx) > 28 * scale) {
                    showLive(selected + (dx < 0 ? 1 : -1), dx < 0 ? 1 : -1);
                } else {
                    v.performClick();
                }
            }
            return true;
        });

    }

    private FrameLayout frame() { return new FrameLayout(getContext()); }

    /**
     * Adds the child with 1 by 1 placeholder params and records its real geometry. Actual pixel
     * sizes and margins exist only after the next onMeasure.
     */
    private void at(FrameLayout parent, View child, float w, float h, int gravity,
            float left, float top, float right, float bottom) {
        parent.addView(child, new LayoutParams(1, 1, gravity));
        boxes.add(new Box(child, w, h, gravity, left, top, right, bottom));
    }

    /**
     * Rounds to the nearest pixel; at scale 1.5, 17 design units become 25.5 and round to 26.
     */
    private int px(float value) { return Math.round(value * scale); }

    /**
     * Looks up an id resource with the same name in the app package. A result of 0 means no such
     * resource exists, and the view keeps its current id.
     */
    private void id(String name, View view) {
        named.put(name, view);
        int resId = getResources().getIdentifier(name, "id", getContext().getPackageName());
        if (resId != 0) view.setId(resId);
    }

    /**
     * Returns null for names that were never registered.
     */
    public View view(String name) { return named.get(name); }

    /**
     * When the layout is inflated from XML, any child tagged "hype-lobby-id-" plus a registered
     * name gives its id to the built view with that name and is then removed. This lets the XML
     * decide which ids the code-built views carry.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        for (Map.Entry<String, View> item : named.entrySet()) {
            View found = findViewWithTag("hype-lobby-id-" + item.getKey());
            if (found != null) {
                item.getValue().setId(found.getId());
                removeView(found);
            }
        }
    }

    /**
     * The size is recorded in design units only; the pixel text size is applied in onMeasure. If
     * the font asset fails to load, the view silently keeps the default typeface.
     */
    private TextView text(String value, float size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value); view.setTextColor(WHITE); view.setIncludeFontPadding(false);
        sizes.put(view, size);
        try { view.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "hype_novo/fonts/montserrat_" + (bold ? "bold" : "regular") + ".ttf")); }
        catch (Exception ignored) {}
        return view;
    }

    /**
     * Goes through text() so icons are also registered in sizes and scale with the layout, then
     * replaces the typeface with one of the icon fonts.
     */
    private TextView icon(String value, float size, int color, boolean brands) {
        TextView view = text(value, size, false); view.setTextColor(color); view.setGravity(Gravity.CENTER);
        // Icon glyphs are decorative and hidden from accessibility services.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        try { view.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "hype_novo/fonts/hype-icons-" + (brands ? "brands" : "solid") + ".ttf")); }
        catch (Exception ignored) {}
        return view;
    }

    private void single(TextView view) { view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); }

    /**
     * If opening or decoding the asset fails, the ImageView is returned without an image rather
     * than throwing.
     */
    private ImageView image(String path) {
        ImageView view = new ImageView(getContext());
        try { try (InputStream in = getContext().getAssets().open(path)) {
                view.setImageBitmap(BitmapFactory.decodeStream(in)); } }
        catch (Exception ignored) {}
        return view;
    }

    /**
     * The corner radius uses the scale at the time of the call, and the stroke is never thinner
     * than one pixel, even when scale is below 1.
     */
    private GradientDrawable glass(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(6 * scale);
        drawable.setStroke(Math.max(1, px(1)), 0x30FFFFFF); return drawable;
    }


    /**
     * Rewrites every recorded layout param before calling super, so the new pixel values take
     * effect in this same measure pass.
     */
    @Override protected void onMeasure(int width, int height) {
        scale = Math.min(MeasureSpec.getSize(width) / W, MeasureSpec.getSize(height) / H);
        ((GradientDrawable) play.getBackground()).setCornerRadius(6 * scale);
        for (Box box : boxes) {
            LayoutParams lp = (LayoutParams) box.view.getLayoutParams();
            // Negative design sizes are layout constants (-1 fill, -2 wrap) and are kept as they
            // are. Positive sizes are scaled with a floor of one pixel so a tiny scale never
            // collapses a view to zero.
            lp.width = box.w < 0 ? (int) box.w : Math.max(1, px(box.w));
            lp.height = box.h < 0 ? (int) box.h : Math.max(1, px(box.h));
            lp.gravity = box.gravity; lp.setMargins(px(box.l), px(box.t), px(box.r), px(box.b));
            // Every boxed view with a GradientDrawable background, including the full-screen
            // shade, gets its radius reset to 6 design units.
            if (box.view.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) box.view.getBackground()).setCornerRadius(6 * scale);
            }
        }
        for (Map.Entry<TextView, Float> item : sizes.entrySet()) {
            item.getKey().setTextSize(TypedValue.COMPLEX_UNIT_PX, item.getValue() * scale);
        }
        // Row children are not in boxes, so their widths and margins are scaled here by name.
        LinearLayout.LayoutParams flagLp = (LinearLayout.LayoutParams) view("_flag").getLayoutParams();
        flagLp.width = px(17); flagLp.height = px(13); flagLp.rightMargin = px(8);
        LinearLayout.LayoutParams workLp = (LinearLayout.LayoutParams) view("_work_bonus").getLayoutParams();
        workLp.leftMargin = px(7); workLp.rightMargin = px(3);
        status.getLayoutParams().width = px(20);
        view("_refresh").getLayoutParams().width = px(16);
        // Dots were created with pixel sizes from the scale at that moment, so they are resized
        // here whenever the scale changes.
        for (int i = 0; i < dots.getChildCount(); i++) {
            dots.getChildAt(i).getLayoutParams().width = px(20);
            dots.getChildAt(i).getLayoutParams().height = px(18);
        }
        super.onMeasure(width, height);
    }

    /**
     * A null or empty nick shows a placeholder, and any negative id shows a dash; id 0 is shown as
     * "ID 0".
     */
    public void setCharacter(String nick, int id) {
        ((TextView) view("hype_lobby_character_nick")).setText(nick == null || nick.isEmpty()
                ? "Personagem indisponível" : nick);
        characterId.setText(id >= 0 ? "ID " + id : "ID —");
    }

    /**
     * Offline always wins and gives red. Otherwise full (amber) applies only when capacity is
     * positive; for example, 100 of 100 is full, 99 of 100 is online (green), and any player count
     * with capacity 0 is online.
     */
    public void setServerState(boolean online, int players, int capacity) {
        int color = !online ? 0xFFC93D3D : (capacity > 0 && players >= capacity ? 0xFFE8A34B : 0xFF6DD58C);
        status.setTextColor(color);
        status.setContentDescription(!online ? "Servidor offline"
                : (capacity > 0 && players >= capacity ? "Servidor cheio" : "Servidor online"));
    }

    public void setServerUnknown() {
        status.setTextColor(MUTED);
        status.setContentDescription("Estado do servidor indisponível");
    }

    /**
     * Both runnables are read when an option is clicked, so they can be replaced at any time, and
     * a null one makes its option do nothing.
     */
    public void setAccountActions(Runnable switchAccount, Runnable logout) {
        this.switchAccount = switchAccount;
        this.logout = logout;
    }

    /**
     * Builds a new menu each time and dismisses any previous popup first. The options are removed
     * from sizes because their text size is fixed at the current scale, and the popup height of 84
     * units matches the two 42-unit rows.
     */
    private void openAccount() {
        if (popup != null) popup.dismiss();
        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(glass(0xF211151B));
        String[] labels = {"Trocar conta", "Sair da conta"};
        for (int i = 0; i < labels.length; i++) {
            TextView option = text(labels[i], 11, i == 0);
            sizes.remove(option);
            option.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * scale);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(px(14), 0, px(14), 0);
            menu.addView(option, new LinearLayout.LayoutParams(-1, px(42)));
            final int choice = i;
            option.setOnClickListener(v -> {
                // Dismisses the popup before running the action, so the action starts with the
                // menu already closed.
                popup.dismiss();
                Runnable action = choice == 0 ? switchAccount : logout;
                if (action != null) action.run();
            });
        }
        popup = new PopupWindow(menu, px(160), px(84), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The constructor made the window focusable, and this call turns that off again; outside
        // touches still dismiss it.
        popup.setOutsideTouchable(true); popup.setFocusable(false);
        popup.showAsDropDown(account, 0, px(6));
    }

    /**
     * Cancels any pending rotation and animation before replacing the list, so an old slide can't
     * finish against new data. Null items are skipped and at most 20 are kept. Old dots are
     * removed from sizes before the views are dropped.
     */
    public void setLives(List<LobbyLinks.Live> items, ImageLoader loader, OpenLink opener) {
        removeCallbacks(rotate); liveCard.animate().cancel();
        liveCard.setTranslationX(0); liveCard.setAlpha(1f);
        sliding = false; imageLoader = loader; openLink = opener;
        lives.clear();
        if (items != null) for (LobbyLinks.Live item : items) {
            if (item != null && lives.size() < 20) lives.add(item);
        }
        selected = 0;
        for (int i = 0; i < dots.getChildCount(); i++) sizes.remove(dots.getChildAt(i));
        dots.removeAllViews();
        // An empty list hides the whole section and clears the image, and the method returns
        // before any dots or rotation are set up.
        liveSection.setVisibility(lives.isEmpty() ? GONE : VISIBLE);
        if (lives.isEmpty()) { liveImage.setImageDrawable(null); return; }
        // A single entry gets no dots. Each dot slides forward if its index is greater than the
        // selection at tap time and backward otherwise.
        if (lives.size() > 1) for (int i = 0; i < lives.size(); i++) {
            TextView dot = text("●", 7, false); dot.setGravity(Gravity.CENTER);
            dot.setContentDescription("Mostrar live " + (i + 1));
            dots.addView(dot, new LinearLayout.LayoutParams(px(20), px(18)));
            final int target = i; dot.setOnClickListener(v -> showLive(target, target > selected ? 1 : -1));
        }
        bindLive();
        // Posts only when attached; if not, onAttachedToWindow starts the timer later.
        if (lives.size() > 1 && isAttachedToWindow()) postDelayed(rotate, 6000);
        // Requests a new measure so onMeasure applies the scaled text size to the newly registered
        // dots.
        requestLayout();
    }

    /**
     * Clears the previous picture before asking the loader, so the card never shows the last
     * entry's image while the new one loads.
     */
    private void bindLive() {
        if (lives.isEmpty()) return;
        LobbyLinks.Live live = lives.get(selected);
        liveName.setText(live.name); liveTitle.setText(live.title); livePlatform.setText(live.platform);
        liveCard.setContentDescription("Live de " + live.name + ", " + (selected + 1)
                + " de " + lives.size());
        liveImage.setImageDrawable(null);
        if (imageLoader != null) imageLoader.load(live.image, liveImage);
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((TextView) dots.getChildAt(i)).setTextColor(i == selected ? WHITE : 0x55FFFFFF);
        }
    }

    /**
     * floorMod wraps the request in both directions; with 3 entries and selected 0, a backward
     * request of -1 becomes 2. The card slides out opposite to direction, is rebound, jumps to the
     * far side and slides back to 0, so with direction 1 it leaves toward -width and re-enters
     * from +width.
     */
    private void showLive(int requested, int direction) {
        if (lives.isEmpty() || sliding) return;
        int target = Math.floorMod(requested, lives.size());
        if (target == selected) return;
        sliding = true;
        float out = direction * liveCard.getWidth();
        liveCard.animate().translationX(-out).alpha(0.25f).setDuration(180)
                .withEndAction(() -> {
                    selected = target; bindLive();
                    liveCard.setTranslationX(out);
                    liveCard.animate().translationX(0).alpha(1f).setDuration(260)
                            .withEndAction(() -> sliding = false).start();
                }).start();
    }

    /**
     * A cancelled ViewPropertyAnimator skips its end actions, so the translation, alpha and
     * sliding flag are reset here by hand. Without this the card could stay half-faded and
     * showLive would stay blocked.
     */
    private void stop() {
        livePoll.stop();
        removeCallbacks(rotate);
        liveCard.animate().cancel();
        liveCard.setTranslationX(0);
        liveCard.setAlpha(1f);
        sliding = false;
        if (popup != null) popup.dismiss();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts rotation after reattachment because rotate ends its own chain when the view is
        // detached.
        if (lives.size() > 1) postDelayed(rotate, 6000);
        if (getWindowVisibility() == VISIBLE) livePoll.start();
    }

    /** A fresh live list from the poller, shown with the loader and opener setLives last got. */
    void acceptLiveRefresh(List<LobbyLinks.Live> live) {
        setLives(live, imageLoader, openLink);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // liveCard is null only before the constructor assigns it, so any earlier call returns
        // here.
        if (liveCard == null) return;
        if (visibility != VISIBLE) {
            stop();
        } else if (isAttachedToWindow()) livePoll.start();
        if (visibility == VISIBLE && isAttachedToWindow() && lives.size() > 1) {
            // Removes any pending run first so that only one rotate callback is ever queued.
            removeCallbacks(rotate);
            postDelayed(rotate, 6000);
        }
    }

    /**
     * Stops the timer, the animation and the popup before detaching, so no callback keeps running
     * against a detached view.
     */
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    /**
     * Geometry of one placed child in design units, together with its gravity. Negative w or h are
     * layout constants, not sizes.
     */
    private static final class Box {
        View view; float w, h, l, t, r, b; int gravity;
        Box(View view, float w, float h, int gravity, float l, float t, float r, float b) {
            this.view = view; this.w = w; this.h = h; this.gravity = gravity;
            this.l = l; this.t = t; this.r = r; this.b = b;
        }
    }
}
