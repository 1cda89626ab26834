/*
 * Shows server-sent announcement banners over the game and lets permitted players publish new
 * ones, all on the main thread. receive parses server JSON: it queues banners in
 * HypeAnnouncementQueue, stores the permission mask, and matches history, ack and recruitment
 * replies to the one request being awaited. A 100 ms tick started by init shows or hides the
 * banner for the queue's current item, keeps an extra row in the tablet menu, times out silent
 * requests and finishes opens that wait for a service screen. Publishing goes through
 * showComposer, which splits Base64 text into chunks that sendNext sends one per successful ack.
 * All fields are static and shared, init must run with an Activity before anything else does work,
 * and closeForm is the one teardown for the composer, the key hook and request state.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members exist here. receive posts its work to the UI thread and tick runs on a
 * main-looper Handler, so every field below is read and written from the main thread.
 */
@SuppressWarnings("deprecation")
public final class HypeAnnouncements {
    /**
     * ARGB colours shared by the banner, the launcher row and the composer. RED also marks the
     * selected row, the category tag and the countdown bar.
     */
    private static final int RED = 0xFFC93D3D;
    private static final int WHITE = 0xFFF2F3F4;
    private static final int DIM = 0xFFAFB4BA;
    /**
     * Main-looper handler used only to schedule tick. That keeps every tick on the same thread as
     * the views it touches.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single process-wide queue that decides which banner item is current and how long it has
     * left.
     */
    private static final HypeAnnouncementQueue queue = new HypeAnnouncementQueue();
    /**
     * LruCache without a sizeOf override counts entries, so at most 16 decoded flag bitmaps stay
     * cached, keyed by their two-letter code.
     */
    private static final LruCache<String, Bitmap> flags = new LruCache<>(16);
    /**
     * Applications that already have lifecycle callbacks, so each Application registers only once.
     * Weak keys let a dead Application drop out of the set.
     */
    private static final Set<Application> lifecycleApps = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Current owner Activity. It is null before init and after the owner is destroyed, and then
     * tick stops and receive drops messages.
     */
    private static Activity activity;
    private static FrameLayout banner;
    /**
     * Red countdown bar inside the current banner. tick shrinks it horizontally to match the
     * item's remaining time.
     */
    private static View timer;
    /**
     * Extra "Recrutamento" row inserted into the tablet menu. It is rebuilt whenever it is missing
     * or detached.
     */
    private static View launcher;
    /**
     * Root of the open composer or modal; non-null means a form is open. ownerRoot is the
     * HypeServices root captured when the form opened, and attachLauncher closes the form once
     * that root changes.
     */
    private static FrameLayout form;
    private static FrameLayout ownerRoot;
    private static LinearLayout history;
    private static TextView status;
    private static EditText composerTitle;
    private static EditText composerMessage;
    /**
     * Focused view before a form opened. closeForm gives focus back to it if it is still attached
     * and shown.
     */
    private static View previousFocus;
    /**
     * Tablet content page hidden while the tablet composer stands in its place. tabletData is the
     * HypeServices data object at that moment, compared by identity to notice that the page
     * changed.
     */
    private static View tabletPage;
    private static JSONObject tabletData;
    /**
     * Window callback that was in place before the modal proxy, and the proxy itself. closeForm
     * restores the first only while the second is still installed.
     */
    private static Window.Callback originalCallback;
    private static Window.Callback modalCallback;
    private static boolean hudVisible = true;
    /**
     * True while tick is scheduled for the current activity. It lets init skip a second start for
     * the same owner.
     */
    private static boolean loop;
    /**
     * Layout scale against a 1600×900 design, recomputed on every tick and applied by px.
     */
    private static float scale = 1f;
    /**
     * Id of the queue item the banner was built for, or 0 when none. tick rebuilds the banner when
     * the current item's id differs.
     */
    private static int shown;
    /**
     * Id of the administrative notice whose banner has been expanded by a first tap, or 0.
     */
    private static int expandedId;
    /**
     * Permission bits from the latest accepted caps message: bit i allows category i. capToken is
     * the HypeServices token those bits belong to, and every check requires it to equal the
     * current token.
     */
    private static int mask;
    private static int capToken;
    /**
     * requestToken is the token the sequence counter belongs to. waitingSeq is the sequence of the
     * one reply being awaited (0 when none), and waitingAt is when it was sent.
     */
    private static int requestToken;
    private static int sequence;
    /**
     * Set by a banner tap and consumed by tick once the target screen is ready. pendingRecruit
     * holds the item id and pendingEvent holds the event target, with 0 meaning nothing pending.
     */
    private static int pendingRecruit;
    private static int pendingEvent;
    /**
     * Category used for the final ann:send. historyCategory is the tablet composer's fixed
     * category, also used for its history query.
     */
    private static int sendCategory;
    private static int historyCategory;
    private static long waitingAt;
    private static int waitingSeq;
    /**
     * True from the PUBLICAR tap until the final ack, a failure or closeForm. While it is set,
     * further taps and text reuse are ignored.
     */
    private static boolean publishing;
    /**
     * True while the old banner's exit animation runs. showBanner returns at once meanwhile, and
     * the animation's end action picks the next item itself.
     */
    private static boolean exiting;
    /**
     * Number of the next chunk to send. After the final ann:send it is set to -1, so the ack
     * handler can tell the last reply from a chunk reply.
     */
    private static int chunkIndex;
    /**
     * Base64 pieces still to be sent, consumed from the front by sendNext.
     */
    private static ArrayDeque<String> chunks = new ArrayDeque<>();

    private HypeAnnouncements() { }

    /**
     * Starting again for the same activity does nothing. For a new owner, views built on the old
     * activity are dropped first. removeCallbacks before post ensures only one tick chain runs.
     */
    public static void init(Activity owner) {
        if (activity == owner && loop) return;
        clearViews();
        activity = owner;
        observeLifecycle(owner);
        loop = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Set.add returns false for an Application already seen, so callbacks are never registered
     * twice. The callbacks compare against the static activity, so one registration also covers
     * later activities of the same Application.
     */
    private static void observeLifecycle(Activity owner) {
        if (!lifecycleApps.add(owner.getApplication())) return;
        owner.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity ignored, Bundle state) { }
            public void onActivityStarted(Activity ignored) { }
            public void onActivityResumed(Activity ignored) { }
            public void onActivitySaveInstanceState(Activity ignored, Bundle outState) { }
            public void onActivityStopped(Activity ignored) { }

            // Pausing the owner closes any open form, which also restores the window callback and
            // releases the composer's keyboard.
            public void onActivityPaused(Activity pausing) {
                if (pausing == activity) closeForm();
            }

            // Only the current owner's destruction stops the loop. A later init with a new
            // activity starts it again.
            public void onActivityDestroyed(Activity destroying) {
                if (destroying == activity) {
                    clearViews();
                    activity = null;
                    loop = false;
                    handler.removeCallbacks(tick);
                }
            }
        });
    }

    /**
     * Read by canShowBanner, so hiding the HUD hides the banner on the next tick, within about 100
     * ms.
     */
    public static void setHudVisible(boolean value) { hudVisible = value; }

    /**
     * Clears the queue, permissions, pending opens and the publish state, but keeps activity, the
     * tick loop and the request sequence. The tick therefore keeps running with an empty queue.
     */
    public static void reset() {
        queue.reset(0);
        shown = 0;
        expandedId = 0;
        mask = 0;
        capToken = 0;
        pendingRecruit = 0;
        pendingEvent = 0;
        publishing = false;
        chunks.clear();
        closeForm();
        // Hidden at once rather than waiting for the next tick to find the queue empty.
        if (banner != null) banner.setVisibility(View.GONE);
    }

    /**
     * Detaches the banner and the launcher from their parents and forgets them, so the next
     * showBanner or attachLauncher builds fresh views on the current activity.
     */
    private static void clearViews() {
        expandedId = 0;
        closeForm();
        if (banner != null && banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;
        if (launcher != null && launcher.getParent() instanceof ViewGroup) ((ViewGroup) launcher.getParent()).removeView(launcher);
        launcher = null;
    }

    /**
     * Runs every 100 ms on the main thread. In order, it rescales, syncs the queue with the
     * display state, updates the banner, maintains the launcher, expires a silent request, and
     * completes a deferred recruitment or event open.
     */
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning here skips the repost at the end, so the loop ends until init posts tick
            // again.
            if (activity == null) return;
            try {
                android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // The smaller of the two axis ratios keeps the 1600×900 layout inside the screen,
                // with a floor of 0.35. A 2400×1080 screen gives min(1.5, 1.2) = 1.2. A 480×270
                // screen gives 0.3, which is clamped to 0.35.
                scale = Math.max(0.35f, Math.min(metrics.widthPixels / 1600f, metrics.heightPixels / 900f));
                long now = SystemClock.elapsedRealtime();
                boolean allowed = canShowBanner();
                // The queue is told on every pass whether a banner may be shown, so focus, HUD or
                // service-screen changes reach it within one tick.
                queue.setDisplayAllowed(allowed, now);
                HypeAnnouncementQueue.Item current = queue.current(now);
                // With no current item, shown and expandedId are reset, so the next item always
                // gets a newly built banner.
                if (current == null) {
                    shown = 0;
                    expandedId = 0;
                    if (banner != null) banner.setVisibility(View.GONE);
                } else if (allowed) {
                    // A new id builds a new banner. The same id only makes a banner visible again
                    // after it was hidden while display was not allowed.
                    if (current.id != shown) showBanner(current);
                    else if (banner != null) banner.setVisibility(View.VISIBLE);
                    // The pivot is at x = 0, so the bar shrinks toward the left. For example, ttl
                    // 60000 with 15000 remaining gives scaleX 0.25. The min keeps a remaining
                    // value above ttl from overflowing the bar.
                    if (timer != null) timer.setScaleX(Math.min(1f, (float) queue.remaining(now) / current.ttl));
                } else if (banner != null) banner.setVisibility(View.GONE);
                // Runs on every tick because the tablet menu can be rebuilt at any time, which
                // detaches the inserted row.
                attachLauncher();
                // A reply missing for more than 10 s drops the wait and the whole publish, so a
                // new request can be sent. The text asks the user to check first, because the
                // server may already have accepted it.
                if (waitingSeq != 0 && now - waitingAt > 10_000L) {
                    waitingSeq = 0;
                    publishing = false;
                    chunks.clear();
                    if (status != null) status.setText("Sem resposta. Reabra e confira antes de tentar novamente.");
                }
                // After a recruitment banner tap asked for service 70, this waits until that
                // screen is showing, the caps token is current and HypeServices is not waiting.
                // The item id then goes out as ann:view. pendingRecruit is cleared before sending,
                // so it fires once even if send refuses.
                if (pendingRecruit > 0 && HypeServices.isShowing() && HypeServices.getService() == 70
                        && capToken == HypeServices.INSTANCE.getToken$app_siteRelease()
                        && !HypeServices.INSTANCE.getWaiting$app_siteRelease()) {
                    int category = pendingRecruit;
                    pendingRecruit = 0;
                    send(category, "ann:view");
                }
                // For an event banner, this waits until service 180 shows page 19 and is idle,
                // then forwards the stored event target once.
                if (pendingEvent > 0 && HypeServices.isShowing() && HypeServices.getService() == 180
                        && !HypeServices.INSTANCE.getWaiting$app_siteRelease()) {
                    JSONObject data = HypeServices.INSTANCE.getData$app_siteRelease();
                    if (data != null && data.optInt("page") == 19) {
                        int eventId = pendingEvent;
                        pendingEvent = 0;
                        HypeServices.INSTANCE.send$app_siteRelease(19, eventId, "");
                    }
                }
            } catch (Throwable ignored) {
            }
            handler.postDelayed(this, 100L);
        }
    };

    /**
     * Converts design pixels to real pixels and never returns less than 1. At scale 0.8, 14
     * becomes 11.2 and rounds to 11, and 1 at scale 0.35 rounds to 0 and is raised to 1.
     */
    private static int px(float value) { return Math.max(1, Math.round(value * scale)); }

    /**
     * The asset font is loaded again on every call, with no caching. If the asset is missing or
     * unreadable, the system default or default bold typeface is used.
     */
    private static Typeface font(boolean bold) {
        try {
            return Typeface.createFromAsset(activity.getAssets(),
                    "hype_novo/fonts/montserrat_" + (bold ? "bold" : "regular") + ".ttf");
        } catch (Exception ignored) {
            return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        }
    }

    /**
     * Text size is set in raw pixels after scaling, so it follows the 1600×900 layout rather than
     * the user's font scale. Turning off font padding keeps fixed row heights such as the 31 px
     * title tight.
     */
    private static TextView text(String value, int size, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextColor(color);
        label.setTypeface(font(bold));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        label.setIncludeFontPadding(false);
        return label;
    }

    /**
     * Solid fill with a 1 design-px translucent white border, used for panels, inputs, the spinner
     * and history cards.
     */
    private static GradientDrawable bg(int color) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setStroke(px(1f), 0x28FFFFFF);
        return value;
    }

    /**
     * It may be called from any thread and does its work on the UI thread, where all the static
     * state lives. A message that arrives while there is no activity is dropped, not queued.
     */
    public static void receive(final String payload) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                // Null payloads, payloads over 4095 characters and any protocol version other than
                // v = 1 are ignored.
                if (payload == null || payload.length() > 4095) return;
                JSONObject message = new JSONObject(payload);
                if (message.optInt("v") != 1) return;
                String type = message.optString("type");
                if (type.equals("banner")) {
                    long now = SystemClock.elapsedRealtime();
                    long ttl = message.optLong("ttl");
                    long validFor = message.optLong("validFor");
                    long issuedAt = message.optLong("issuedAt");
                    long serverExpiresAt = message.optLong("expiresAt");
                    long wallNow = System.currentTimeMillis() / 1000L;
                    // validFor must cover at least the display time ttl and is capped at 120_000.
                    // For example, ttl 60000 with validFor 30000 is rejected, and so is validFor
                    // 150000.
                    if (validFor < ttl || validFor > 120_000L) return;
                    // Só limita pelo expiresAt do servidor quando o relógio local está próximo do issuedAt.
                    if (issuedAt > 0L && Math.abs(wallNow - issuedAt) <= 300L) {
                        // expiresAt and wallNow are in seconds, so their difference is converted
                        // to the same unit as validFor. With expiresAt 40 s ahead and validFor
                        // 90000, validFor becomes 40000. An issuedAt without expiresAt gives a
                        // negative value, and the banner is dropped.
                        validFor = Math.min(validFor, (serverExpiresAt - wallNow) * 1000L);
                        if (validFor <= 0L) return;
                    }
                    // Display permission is refreshed just before the offer, so the queue receives
                    // the item with the current state rather than the state from the last tick.
                    queue.setDisplayAllowed(canShowBanner(), now);
                    // A missing category or target defaults to -1. The deadline is absolute on the
                    // elapsedRealtime clock, so later wall-clock changes do not move it.
                    queue.offer(message.optInt("epoch"), new HypeAnnouncementQueue.Item(
                            message.optInt("id"), message.optInt("category", -1), message.optInt("target", -1),
                            message.optInt("phase"), message.optString("title"), message.optString("message"),
                            message.optString("sender"), message.optString("flag"), message.optInt("familyId"),
                            ttl, now + validFor), now);
                } else if (type.equals("caps")) {
                    // Caps are kept only for the current HypeServices token, and only the low four
                    // bits survive: 0x1F becomes 0x0F.
                    int token = message.optInt("token");
                    if (token == HypeServices.INSTANCE.getToken$app_siteRelease()) {
                        capToken = token;
                        mask = message.optInt("mask") & 0x0F;
                    }
                } else if (type.equals("history") && message.optInt("token") == requestToken
                        && waitingSeq != 0 && message.optInt("seq") == waitingSeq) {
                    waitingSeq = 0;
                    renderHistory(message.optJSONArray("items"));
                } else if (type.equals("ack") && message.optInt("token") == requestToken
                        && message.optInt("seq") == waitingSeq) {
                    waitingSeq = 0;
                    boolean ok = message.optBoolean("ok");
                    String response = message.optString("message");
                    if (!ok) {
                        publishing = false;
                        chunks.clear();
                        if (status != null) status.setText(response);
                    } else if (publishing) {
                        if (chunks.isEmpty() && chunkIndex < 0) {
                            publishing = false;
                            if (status != null) status.setText(response);
                            if (tabletPage == null) closeForm();
                        }
                        else sendNext();
                    }
                } else if (type.equals("recruitment") && message.optInt("token") == requestToken
                        && message.optInt("seq") == waitingSeq) {
                    waitingSeq = 0;
                    showRecruitment(message);
                }
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * A banner needs a live, focused activity, a visible HUD and no HypeServices screen open.
     */
    private static boolean canShowBanner() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && activity.hasWindowFocus() && hudVisible && !HypeServices.isShowing();
    }

    /**
     * Works in two phases. If a banner for another item is still visible, it first slides out and
     * the end action shows whatever is current then. Otherwise a new banner is built and slides
     * in.
     */
    private static void showBanner(HypeAnnouncementQueue.Item item) {
        if (exiting || !canShowBanner()) return;
        if (banner != null && banner.getVisibility() == View.VISIBLE && shown != 0) {
            exiting = true;
            banner.animate().translationY(-banner.getHeight() * 1.4f).alpha(0f).setDuration(180)
                    .withEndAction(() -> {
                        exiting = false;
                        banner.setVisibility(View.GONE);
                        // The queue is read again after the 180 ms exit, because the item passed
                        // in may have expired or been replaced meanwhile.
                        HypeAnnouncementQueue.Item next = queue.current(SystemClock.elapsedRealtime());
                        if (next != null) showBanner(next);
                        else shown = 0;
                    }).start();
            return;
        }
        // shown is set before building, so the next tick sees a matching id and does not rebuild.
        shown = item.id;
        expandedId = 0;
        if (banner != null && banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Screens wider than 1.95:1 use the smaller layout. For example, 2400×1080 (2.22) is
        // compact and 1920×1080 (1.78) is not.
        boolean compact = metrics.widthPixels / (float) metrics.heightPixels > 1.95f;
        // The text body gets what is left between the cover and the action column: 560 − 150 − 126
        // = 284 design px normally, 470 − 110 − 112 = 248 when compact.
        int width = px(compact ? 470 : 560), height = px(compact ? 104 : 116);
        int cover = px(compact ? 110 : 150), controls = px(compact ? 112 : 126);
        banner = new CutFrame(activity);
        banner.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xFA14171C, 0xF20B0C0E }));
        banner.setElevation(px(8f));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = px(compact ? 12 : 22);
        // addContentView places the banner above the activity's content, centred at the top.
        activity.addContentView(banner, lp);
        Art art = new Art(activity, item.category, item.flag);
        banner.addView(art, new FrameLayout.LayoutParams(cover, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        // Tag text for categories 0, 1 and 2. Any other category is treated as an event and reads
        // "EVENTO INICIADO" when phase is 2.
        TextView category = text(item.category == 0 ? "FAMÍLIA" : item.category == 1 ? "ORGANIZAÇÃO"
                : item.category == 2 ? "EQUIPE HYPE" : item.phase == 2 ? "EVENTO INICIADO" : "NOVO EVENTO", 10, WHITE, true);
        category.setBackgroundColor(RED);
        category.setPadding(px(7), px(4), px(7), px(4));
        FrameLayout.LayoutParams catLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        catLp.setMargins(px(8), px(9), 0, 0);
        banner.addView(category, catLp);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(px(6), px(10), px(16), px(10));
        FrameLayout.LayoutParams bodyLp = new FrameLayout.LayoutParams(width - cover - controls,
                ViewGroup.LayoutParams.MATCH_PARENT);
        bodyLp.leftMargin = cover;
        banner.addView(body, bodyLp);
        TextView eyebrow = text(item.category < 2 ? "RECRUTAMENTO ABERTO"
                : item.category == 2 ? "COMUNICADO DA EQUIPE" : "EVENTO NA CIDADE", 10, RED, true);
        eyebrow.setSingleLine(true);
        body.addView(eyebrow);
        TextView title = text(item.title, compact ? 19 : 22, WHITE, true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title has a fixed height, and the description takes the remaining weight. The sender
        // line therefore always stays at the bottom within the fixed banner height.
        body.addView(title, new LinearLayout.LayoutParams(-1, px(31)));
        TextView description = text(item.message, compact ? 12 : 13, 0xFFB9BDC2, false);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(description, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView sender = text(item.sender, 10, DIM, false);
        sender.setSingleLine(true);
        sender.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(sender);
        String actionText = item.category < 2 ? "VER\nRECRUTAMENTO"
                : item.category == 3 ? "VER\nEVENTO" : "LER\nAVISO";
        // Two-line recruitment labels use a smaller size so they fit the action column.
        int actionSize = item.category < 2 ? (compact ? 11 : 12) : (compact ? 12 : 14);
        TextView accept = text(actionText, actionSize, WHITE, true);
        accept.setGravity(Gravity.CENTER);
        accept.setBackgroundColor(RED);
        banner.addView(accept, new FrameLayout.LayoutParams(controls, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        // A tap is ignored when the queue has moved on from this banner's item. An administrative
        // notice expands on its first tap and closes on its second. Other categories close
        // immediately and hand off to a service screen.
        accept.setOnClickListener(value -> {
            HypeAnnouncementQueue.Item selected = queue.current(SystemClock.elapsedRealtime());
            if (selected == null || selected.id != item.id) return;
            if (item.category == 2 && expandedId != item.id) {
                expandedId = item.id;
                title.setMaxLines(Integer.MAX_VALUE);
                title.setEllipsize(null);
                description.setMaxLines(Integer.MAX_VALUE);
                description.setEllipsize(null);
                title.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
                description.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each body child is measured at the real text width with unlimited height, and
                // the heights are summed with the padding. The banner grows to fit the full notice
                // but never shrinks below its base height.
                int textWidth = Math.max(1, width - cover - controls - body.getPaddingLeft() - body.getPaddingRight());
                int widthSpec = View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int contentHeight = body.getPaddingTop() + body.getPaddingBottom();
                for (int index = 0; index < body.getChildCount(); index++) {
                    View child = body.getChildAt(index);
                    child.measure(widthSpec, heightSpec);
                    contentHeight += child.getMeasuredHeight();
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
                params.height = Math.max(height, contentHeight);
                banner.setLayoutParams(params);
                accept.setText("CIENTE");
                banner.requestLayout();
                return;
            }
            // Closing comes first so the item cannot reappear. The recruitment and event branches
            // only record what to open; tick completes them once the requested screen is ready.
            queue.close(SystemClock.elapsedRealtime());
            shown = 0;
            expandedId = 0;
            banner.setVisibility(View.GONE);
            if (item.category < 2) {
                pendingRecruit = item.id;
                HypeServices.request(activity, 70);
            } else if (item.category == 3) {
                pendingEvent = item.target;
                HypeServices.openF1(activity, 19);
            }
        });
        TextView close = text("×", 18, DIM, true);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Fechar anúncio");
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(px(24f), px(24f), Gravity.TOP | Gravity.END);
        // The close button sits just to the left of the action column, in the banner's top corner.
        closeLp.rightMargin = controls + px(2f);
        banner.addView(close, closeLp);
        // The banner is not hidden here. Because shown becomes 0, the next tick either hides it or
        // builds the next item's banner without an exit animation.
        close.setOnClickListener(value -> {
            HypeAnnouncementQueue.Item selected = queue.current(SystemClock.elapsedRealtime());
            if (selected != null && selected.id == item.id) queue.close(SystemClock.elapsedRealtime());
            shown = 0;
            expandedId = 0;
        });
        View line = new View(activity);
        line.setBackgroundColor(0x25FFFFFF);
        banner.addView(line, new FrameLayout.LayoutParams(-1, px(3f), Gravity.BOTTOM));
        // Drawn over a faint full-width track of the same height, so the shrinking red part shows
        // the time used.
        timer = new View(activity);
        timer.setBackgroundColor(RED);
        timer.setPivotX(0f);
        banner.addView(timer, new FrameLayout.LayoutParams(-1, px(3f), Gravity.BOTTOM));
        // The banner starts 1.4 banner heights above its place, fully off its top margin, and
        // eases down over 450 ms.
        banner.setTranslationY(-height * 1.4f);
        banner.animate().translationY(0f).setDuration(450)
                .setInterpolator(new PathInterpolator(0.2f, 0.9f, 0.25f, 1f)).start();
    }

    /**
     * Clips its children to a polygon with the top-left and bottom-right corners cut at 14 design
     * px.
     */
    private static final class CutFrame extends FrameLayout {
        private final Path path = new Path();

        CutFrame(Activity context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            float cut = px(14f);
            path.reset();
            path.moveTo(cut, 0);
            path.lineTo(getWidth(), 0);
            path.lineTo(getWidth(), getHeight() - cut);
            path.lineTo(getWidth() - cut, getHeight());
            path.lineTo(0, getHeight());
            path.lineTo(0, cut);
            path.close();
            // save and restoreToCount keep the clip from affecting anything drawn after the
            // children.
            int checkpoint = canvas.save();
            canvas.clipPath(path);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(checkpoint);
        }
    }

    /**
     * Left cover panel of the banner. It shows a flag image when the item's code has one, or
     * otherwise a line pictogram for the category, and fades into the dark body on its right.
     */
    private static final class Art extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final int category;
        private final Bitmap flag;

        Art(Activity context, int category, String code) {
            super(context);
            this.category = category;
            Bitmap loaded = null;
            // Only codes of exactly two lowercase letters are looked up. Anything else, including
            // null, falls through to the pictogram.
            if (code != null && code.matches("[a-z]{2}")) {
                loaded = flags.get(code);
                if (loaded == null) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 4 decodes at a quarter of the width and height, which
                        // is one sixteenth of the pixels.
                        options.inSampleSize = 4;
                        try (InputStream input = context.getAssets().open("hud/vinyls/flag_" + code + ".png")) {
                            loaded = BitmapFactory.decodeStream(input, null, options);
                            // Only successful decodes are cached, so a code without a usable asset
                            // is looked up again on every banner.
                            if (loaded != null) flags.put(code, loaded);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            flag = loaded;
        }

        /**
         * Paints a diagonal gradient base, then either the flag or stripes with a pictogram, and
         * finally a horizontal fade to the body colour. The last drawRect uses whichever fade
         * shader the branch set.
         */
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            paint.setShader(new LinearGradient(0, 0, width, height,
                    new int[] { 0xFF481E24, 0xFF15191F }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
            if (flag != null) {
                paint.setFilterBitmap(true);
                // The flag is stretched into a box from 4% to 96% of the width and 23% to 86% of
                // the height, without keeping its aspect ratio.
                canvas.drawBitmap(flag, null, new RectF(width * 0.04f, height * 0.23f,
                        width * 0.96f, height * 0.86f), paint);
                paint.setShader(new LinearGradient(width * 0.6f, 0f, width, 0f,
                        new int[] { 0x0015191F, 0xFF15191F }, null, Shader.TileMode.CLAMP));
            } else {
                paint.setColor(0x20C93D3D);
                // Five faint diagonal stripes, spaced 22% of the width apart, texture the empty
                // panel.
                for (int stripe = 0; stripe < 5; stripe++) {
                    float offset = stripe * width * 0.22f;
                    canvas.drawLine(offset + width * 0.2f, 0, offset - width * 0.3f, height, paint);
                }
                paint.setColor(WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(px(3f));
                // The pictogram's half-size is 22% of the shorter side. A 150×116 panel gives 25.5
                // px around (64.5, 67.3).
                float centerX = width * 0.43f, centerY = height * 0.58f, shape = Math.min(width, height) * 0.22f;
                // Category 3 draws a box with a header line and two posts above it, category 2
                // draws a four-sided outline with a handle, and any other category draws a head
                // and shoulders.
                if (category == 3) {
                    canvas.drawRect(centerX - shape, centerY - shape, centerX + shape, centerY + shape, paint);
                    canvas.drawLine(centerX - shape, centerY - shape * 0.35f, centerX + shape, centerY - shape * 0.35f, paint);
                    canvas.drawLine(centerX - shape * 0.5f, centerY - shape * 1.25f,
                            centerX - shape * 0.5f, centerY - shape * 0.65f, paint);
                    canvas.drawLine(centerX + shape * 0.5f, centerY - shape * 1.25f,
                            centerX + shape * 0.5f, centerY - shape * 0.65f, paint);
                } else if (category == 2) {
                    android.graphics.Path megaphone = new android.graphics.Path();
                    megaphone.moveTo(centerX - shape, centerY - shape * 0.4f);
                    megaphone.lineTo(centerX + shape, centerY - shape);
                    megaphone.lineTo(centerX + shape, centerY + shape * 0.6f);
                    megaphone.lineTo(centerX - shape, centerY + shape * 0.15f);
                    megaphone.close();
                    canvas.drawPath(megaphone, paint);
                    canvas.drawLine(centerX - shape * 0.3f, centerY + shape * 0.2f,
                            centerX, centerY + shape, paint);
                } else {
                    canvas.drawCircle(centerX, centerY - shape * 0.5f, shape * 0.45f, paint);
                    canvas.drawArc(centerX - shape, centerY, centerX + shape, centerY + shape * 1.4f, 180, 180, false, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                // The fade starts at 45% here, compared with 60% over a flag, so it softens the
                // pictogram's right side as well.
                paint.setShader(new LinearGradient(width * 0.45f, 0f, width, 0f,
                        new int[] { 0x0015191F, 0xFF15191F }, null, Shader.TileMode.CLAMP));
            }
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
        }
    }

    /**
     * Closes forms whose context has gone, then shows or removes the launcher row. The row exists
     * only while service 70 is showing on an attached, visible root, recruitment bits are allowed
     * and the caps token is current.
     */
    private static void attachLauncher() {
        FrameLayout root = HypeServices.INSTANCE.getRoot$app_siteRelease();
        int token = HypeServices.INSTANCE.getToken$app_siteRelease();
        int service = HypeServices.getService();
        if (form != null) {
            // A form belongs to the root and token from when it opened, and a change in either
            // makes it stale.
            boolean dead = ownerRoot != root || token != requestToken;
            // No tablet, o formulário também fecha se sair da tela ou se os dados da página mudarem.
            if (tabletPage != null) {
                dead |= !form.isShown() || tabletData != HypeServices.INSTANCE.getData$app_siteRelease();
            }
            if (dead) closeForm();
        }
        boolean visible = HypeServices.isShowing() && service == 70 && (mask & 3) != 0
                && token == capToken && root != null && root.isAttachedToWindow() && root.isShown();
        if (!visible) {
            if (launcher != null && launcher.getParent() instanceof ViewGroup) ((ViewGroup) launcher.getParent()).removeView(launcher);
            launcher = null;
            // Without the launcher, an open composer may stay only if it still qualifies as a
            // server-announcements form on service 180.
            if (form != null && composerTitle != null && !canOpenServerAnnouncements()) closeForm();
            return;
        }
        // A missing or detached row is rebuilt next to a freshly located reference row. If no row
        // is found, this tick leaves the menu as it is.
        if (launcher == null || !launcher.isAttachedToWindow()) {
            View row = findTabletRow(root);
            if (row == null) return;
            LinearLayout menu = (LinearLayout) row.getParent();
            launcher = recruitmentRow((LinearLayout) row);
            // The new row goes right after the reference row and copies its layout parameters, so
            // it matches the menu's spacing.
            menu.addView(launcher, menu.indexOfChild(row) + 1,
                    new LinearLayout.LayoutParams((LinearLayout.LayoutParams) row.getLayoutParams()));
        }
        launcher.setVisibility(View.VISIBLE);
        // The row is shown as selected while the tablet composer occupies the page.
        updateRecruitmentSelection((LinearLayout) launcher, tabletPage != null);
        // Keeps the open form above the views in its parent, including anything the menu re-added.
        if (form != null) form.bringToFront();
    }

    /**
     * Depth-first search for the menu's reference row, skipping hidden subtrees. In a LinearLayout
     * directly inside a scroll view, it considers clickable LinearLayout children with a content
     * description. The "Metas" row wins; otherwise it returns the last such row from the home row
     * on, excluding the launcher. For example, [Início, A, B, launcher] gives B.
     */
    private static View findTabletRow(ViewGroup parent) {
        if (!parent.isShown()) return null;
        if (parent instanceof LinearLayout
                && (parent.getParent() instanceof ScrollView || parent.getParent() instanceof HorizontalScrollView)) {
            View home = null, top = null, last = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (!(child instanceof LinearLayout) || !child.hasOnClickListeners()
                        || child.getContentDescription() == null) continue;
                String text = child.getContentDescription().toString();
                if (text.equals("Início") || text.equals("Inicio") || text.equals("In?cio")) home = child;
                if (home != null && child != launcher) top = child;
                if (text.equals("Metas")) last = child;
            }
            if (last != null) return last;
            if (home != null) return top;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                View found = findTabletRow((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Copies the reference row's orientation, gravity and padding, then rebuilds its children: an
     * empty indicator, a speaker icon, a "Recrutamento" label and, if present, a copy of the
     * fourth child's text. Children 2 and 3 are cast to TextView; a mismatch throws, and tick's
     * catch absorbs it.
     */
    private static View recruitmentRow(LinearLayout source) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(source.getOrientation());
        row.setGravity(source.getGravity());
        row.setPaddingRelative(source.getPaddingStart(), source.getPaddingTop(),
                source.getPaddingEnd(), source.getPaddingBottom());
        row.setContentDescription("Anunciar recrutamento");
        row.addView(new View(activity), new LinearLayout.LayoutParams(
                (LinearLayout.LayoutParams) source.getChildAt(0).getLayoutParams()));
        HypePhoneIcons.Icon icon = new HypePhoneIcons.Icon(activity, "speaker", 0xFFB2B1BA);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source.getChildAt(1).getLayoutParams()));
        row.addView(recruitmentLabel((TextView) source.getChildAt(2), "Recrutamento"),
                new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source.getChildAt(2).getLayoutParams()));
        if (source.getChildCount() > 3) {
            TextView status = (TextView) source.getChildAt(3);
            row.addView(recruitmentLabel(status, status.getText()),
                    new LinearLayout.LayoutParams((LinearLayout.LayoutParams) status.getLayoutParams()));
        }
        row.setOnClickListener(value -> showComposer());
        return row;
    }

    /**
     * Copies the source label's typeface, raw pixel size and gravity, so the row looks like its
     * neighbours. Colour and the single-line ellipsis are fixed.
     */
    private static TextView recruitmentLabel(TextView source, CharSequence value) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTypeface(source.getTypeface());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
        label.setGravity(source.getGravity());
        label.setTextColor(0xFFB2B1BA);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return label;
    }

    /**
     * Returns early when the state is unchanged, so the per-tick call does not rebuild the
     * background each time. The corner radius is 7/9 of the end padding: a padding of 18 gives 14.
     */
    private static void updateRecruitmentSelection(LinearLayout row, boolean selected) {
        if (row.isSelected() == selected) return;
        row.setSelected(selected);
        float radius = row.getPaddingEnd() * 7f / 9f;
        row.setBackground(selected
                ? HypeGroupTabletStyle.INSTANCE.surface(0xFF492831, true, radius)
                : null);
        // Child 0 is the indicator strip, red when selected and transparent otherwise.
        row.getChildAt(0).setBackgroundColor(selected ? RED : 0);
        int color = selected ? 0xFFF4F5FA : 0xFFB2B1BA;
        HypePhoneIcons.Icon icon = (HypePhoneIcons.Icon) row.getChildAt(1);
        icon.setColor(color);
        icon.invalidate();
        ((TextView) row.getChildAt(2)).setTextColor(color);
    }

    /**
     * Closes any previous form first, and returns null without a HypeServices root, which callers
     * must check. It captures the request token and current focus, and adds a full-screen dim
     * overlay. The overlay is clickable so touches do not reach the game below.
     */
    private static LinearLayout modal(String title) {
        closeForm();
        ownerRoot = HypeServices.INSTANCE.getRoot$app_siteRelease();
        if (ownerRoot == null) return null;
        requestToken = HypeServices.INSTANCE.getToken$app_siteRelease();
        previousFocus = activity.getCurrentFocus();
        form = new FrameLayout(activity);
        form.setBackgroundColor(0xCC090B0F);
        form.setClickable(true);
        activity.addContentView(form, new FrameLayout.LayoutParams(-1, -1));
        form.setFocusableInTouchMode(true);
        // Back or Escape closes the form on key up, and both down and up are consumed.
        form.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) closeForm();
            return true;
        });
        installModalKeys();
        form.requestFocus();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(px(24f), px(20f), px(24f), px(20f));
        column.setBackground(bg(0xFF15191F));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(560f), -2, Gravity.CENTER);
        form.addView(column, lp);
        column.addView(text(title, 22, WHITE, true));
        TextView close = text("FECHAR", 12, DIM, true);
        close.setGravity(Gravity.END);
        close.setPadding(0, px(8f), 0, px(8f));
        close.setOnClickListener(value -> closeForm());
        column.addView(close);
        // The status line is created but not added here, so each caller places it where it
        // belongs.
        status = text("", 12, DIM, false);
        return column;
    }

    /**
     * Wraps the window's callback in a proxy. Every call except dispatchKeyEvent while a form is
     * open goes to the original callback. The reflection wrapper is unwrapped, so callers see the
     * original exception.
     */
    private static void installModalKeys() {
        if (previousFocus == null) previousFocus = activity.getCurrentFocus();
        Window window = activity.getWindow();
        originalCallback = window.getCallback();
        Window.Callback original = originalCallback;
        modalCallback = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[] { Window.Callback.class },
                (proxy, method, arguments) -> {
                    if (!method.getName().equals("dispatchKeyEvent") || arguments == null || arguments.length != 1
                            || !(arguments[0] instanceof KeyEvent) || form == null) {
                        try { return method.invoke(original, arguments); }
                        catch (InvocationTargetException error) { throw error.getCause(); }
                    }
                    KeyEvent event = (KeyEvent) arguments[0];
                    // Key events that HypeKeyboard.hardware accepts are consumed before any other
                    // handling.
                    if (HypeKeyboard.hardware(event)) return true;
                    int code = event.getKeyCode();
                    if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                        if (event.getAction() == KeyEvent.ACTION_UP) closeForm();
                        return true;
                    }
                    // Demais teclas vão direto à janela, sem passar pelo callback original.
                    window.superDispatchKeyEvent(event);
                    return true;
                });
        window.setCallback(modalCallback);
    }

    /**
     * Can be called at any time, even with nothing open. It stops publishing and forgets the
     * awaited reply, so history replies and timeouts no longer match. It releases the keyboard,
     * restores the window callback and focus, and shows the tablet page again.
     */
    private static void closeForm() {
        publishing = false;
        chunks.clear();
        waitingSeq = 0;
        if (composerTitle != null) HypeKeyboard.closeOwner(composerTitle);
        if (composerMessage != null) HypeKeyboard.closeOwner(composerMessage);
        composerTitle = null;
        composerMessage = null;
        // The original callback is restored only while the proxy is still installed. A callback
        // set after the proxy is left untouched.
        if (activity != null && modalCallback != null && activity.getWindow().getCallback() == modalCallback) {
            activity.getWindow().setCallback(originalCallback);
        }
        modalCallback = null;
        originalCallback = null;
        View focus = previousFocus;
        previousFocus = null;
        if (form != null) {
            form.clearFocus();
            if (form.getParent() instanceof ViewGroup) ((ViewGroup) form.getParent()).removeView(form);
        }
        if (tabletPage != null) tabletPage.setVisibility(View.VISIBLE);
        tabletPage = null;
        tabletData = null;
        history = null;
        form = null;
        ownerRoot = null;
        status = null;
        // Focus returns only to a view that is still attached and visible.
        if (focus != null && focus.isAttachedToWindow() && focus.isShown()) focus.requestFocus();
    }

    /**
     * Climbs from the launcher through its menu and that menu's parent to the outer layout. The
     * outer layout's last child is the content page, which is hidden and replaced by the composer
     * with the same layout parameters. It returns null when that structure or a visible page is
     * missing.
     */
    private static LinearLayout tabletComposer() {
        if (!(launcher != null && launcher.getParent() instanceof LinearLayout
                && launcher.getParent().getParent() instanceof ViewGroup
                && launcher.getParent().getParent().getParent() instanceof LinearLayout)) {
            return null;
        }
        LinearLayout menu = (LinearLayout) launcher.getParent().getParent().getParent();
        // closeForm runs before the page is read, because it makes an earlier hidden tablet page
        // visible again, and that page must be the one replaced.
        closeForm();
        View page = menu.getChildAt(menu.getChildCount() - 1);
        if (!(page instanceof LinearLayout && page.isShown())) return null;
        ownerRoot = HypeServices.INSTANCE.getRoot$app_siteRelease();
        requestToken = HypeServices.INSTANCE.getToken$app_siteRelease();
        // Identity snapshot of the page data. attachLauncher closes the composer once HypeServices
        // holds a different object.
        tabletData = HypeServices.INSTANCE.getData$app_siteRelease();
        tabletPage = page;
        page.setVisibility(View.GONE);
        form = new FrameLayout(activity);
        menu.addView(form, new LinearLayout.LayoutParams((LinearLayout.LayoutParams) page.getLayoutParams()));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        form.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(px(24f), px(18f), px(24f), px(24f));
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        column.addView(text("Anunciar recrutamento", 22, WHITE, true));
        TextView close = text("Voltar", 13, DIM, true);
        close.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        close.setOnClickListener(value -> closeForm());
        column.addView(close, new LinearLayout.LayoutParams(-1, px(34f)));
        status = text("", 12, DIM, false);
        return column;
    }

    /**
     * Lists up to the first five items. Items that fail the same length checks as the composer (96
     * for the title, 180 for the body) are skipped. sentAt is in seconds and is shown as day/month
     * hour:minute in São Paulo time.
     */
    private static void renderHistory(JSONArray published) {
        if (history == null) return;
        history.removeAllViews();
        if (published == null || published.length() == 0) {
            history.addView(text("Nenhum anúncio exibido pelo grupo nesta sessão.", 13, DIM, false));
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm", new Locale("pt", "BR"));
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        for (int i = 0; i < Math.min(5, published.length()); i++) {
            JSONObject item = published.optJSONObject(i);
            if (item == null) continue;
            String title = item.optString("title"), body = item.optString("message");
            if (!HypeAnnouncementQueue.safe(title, 96) || !HypeAnnouncementQueue.safe(body, 180)) continue;
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(px(10), px(8), px(10), px(8));
            card.setBackground(bg(0xFF24252A));
            card.addView(text(title, 15, WHITE, true));
            card.addView(text(item.optString("author") + " | "
                    + format.format(new Date(item.optLong("sentAt") * 1000L)), 12, DIM, false));
            card.addView(text(body, 13, WHITE, false));
            TextView reuse = text("Reutilizar texto", 13, RED, true);
            reuse.setGravity(Gravity.CENTER_VERTICAL);
            // Copies the old text into the inputs unless a publish is running, then scrolls back
            // to the top where the inputs are.
            reuse.setOnClickListener(value -> {
                if (publishing || composerTitle == null || composerMessage == null) return;
                composerTitle.setText(title);
                composerMessage.setText(body);
                if (form.getChildAt(0) instanceof ScrollView) ((ScrollView) form.getChildAt(0)).smoothScrollTo(0, 0);
            });
            card.addView(reuse, new LinearLayout.LayoutParams(-1, px(32)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = px(6);
            history.addView(card, lp);
        }
    }

    /**
     * Server announcements need service 180, category bit 2 or 3, and caps for the current token.
     */
    public static boolean canOpenServerAnnouncements() {
        return HypeServices.isShowing() && HypeServices.getService() == 180
                && (mask & 12) != 0 && capToken == HypeServices.INSTANCE.getToken$app_siteRelease();
    }

    public static void openServerAnnouncements() {
        if (canOpenServerAnnouncements()) showComposer();
    }

    /**
     * Refuses while HypeServices is waiting or the caps are stale. The tablet offers categories 0
     * and 1, and the modal offers 2 and 3, each filtered by the mask. With mask 0b0101, the tablet
     * lists only category 0 and the modal only category 2.
     */
    private static void showComposer() {
        if (HypeServices.INSTANCE.getWaiting$app_siteRelease()
                || capToken != HypeServices.INSTANCE.getToken$app_siteRelease()) return;
        boolean tablet = HypeServices.getService() == 70;
        LinearLayout column = tablet ? tabletComposer() : modal("Publicar anúncio");
        if (column == null) return;
        ArrayList<Integer> categories = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        String[] names = { "Recrutamento de família", "Recrutamento de organização",
                "Aviso administrativo", "Divulgar evento" };
        for (int i = tablet ? 0 : 2; i < (tablet ? 2 : 4); i++) {
            if ((mask & (1 << i)) != 0) {
                categories.add(i);
                labels.add(names[i]);
            }
        }
        Spinner selector = new Spinner(activity);
        selector.setBackground(bg(0xFF242A32));
        selector.setPopupBackgroundDrawable(bg(0xFF1A1F26));
        selector.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
            private View row(int position, boolean drop) {
                TextView value = text(getItem(position), 14, WHITE, false);
                value.setGravity(Gravity.CENTER_VERTICAL);
                value.setPadding(px(12), px(10), px(12), px(10));
                value.setBackgroundColor(drop ? 0xFF1A1F26 : 0xFF242A32);
                return value;
            }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return row(position, false);
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return row(position, true);
            }
        });
        // Only the modal gets a selector. On the tablet, the category is fixed by the page.
        if (!tablet) column.addView(selector, new LinearLayout.LayoutParams(-1, px(42f)));
        if (tablet) {
            int kind = tabletData == null ? 0 : tabletData.optInt("kind");
            // Page kind 0 or 3 maps to category 0 and any other kind to 1. If the mask does not
            // allow that category, the composer closes again.
            historyCategory = kind != 0 && kind != 3 ? 1 : 0;
            if (!categories.contains(historyCategory)) { closeForm(); return; }
        }
        EditText titleInput = new HypeEditText(activity);
        // IME action 5 is NEXT, which moves to the message field; action 6 on the message field is
        // DONE.
        composerTitle = titleInput; composerTitle.setImeOptions(5); composerTitle.setTypeface(font(false)); composerTitle.setBackground(bg(0xFF20252D));
        composerTitle.setSingleLine(true); composerTitle.setTextColor(WHITE); composerTitle.setHintTextColor(DIM);
        composerTitle.setHint("Título do anúncio");
        // LengthFilter counts characters, while the server limit is in bytes, so the send handler
        // also checks UTF-8 length.
        composerTitle.setFilters(new InputFilter[] { new InputFilter.LengthFilter(96) });
        column.addView(composerTitle, new LinearLayout.LayoutParams(-1, px(46f)));
        EditText messageInput = new HypeEditText(activity);
        composerMessage = messageInput; composerMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); composerMessage.setImeOptions(6); composerMessage.setTypeface(font(false)); composerMessage.setBackground(bg(0xFF20252D));
        composerMessage.setTextColor(WHITE); composerMessage.setHintTextColor(DIM); composerMessage.setHint("Mensagem e orientações para os jogadores");
        composerMessage.setMinLines(2); composerMessage.setMaxLines(3);
        composerMessage.setFilters(new InputFilter[] { new InputFilter.LengthFilter(180) });
        column.addView(composerMessage, new LinearLayout.LayoutParams(-1, px(84f)));
        column.addView(text("60 segundos no ar | 3 minutos entre anúncios | 30 minutos por grupo.", 11, DIM, false));
        column.addView(status, new LinearLayout.LayoutParams(-1, px(40f)));
        TextView send = text("PUBLICAR", 14, WHITE, true); send.setGravity(Gravity.CENTER);
        send.setBackgroundColor(RED);
        column.addView(send, new LinearLayout.LayoutParams(-1, px(44f)));
        boolean finalTablet = tablet;
        // Validates before sending. The title cannot contain '|', which separates it from the
        // body, and each part must fit its UTF-8 byte limit. For example, 40 'ç' characters are 80
        // bytes and pass, while 50 are 100 bytes and fail.
        send.setOnClickListener(value -> {
            if (publishing || waitingSeq != 0) return;
            String title = titleInput.getText().toString().trim(), body = messageInput.getText().toString().trim();
            if (!HypeAnnouncementQueue.safe(title, 96)
                    || !HypeAnnouncementQueue.safe(body, 180)
                    || title.contains("|")
                    || title.getBytes(StandardCharsets.UTF_8).length > 96
                    || body.getBytes(StandardCharsets.UTF_8).length > 180) {
                status.setText("Use título e mensagem válidos (96 e180 bytes, respectivamente)."); return;
            }
            // title|body becomes one Base64 string without line breaks, cut into 180-character
            // pieces. The maximum of 96 + 1 + 180 = 277 bytes encodes to 372 characters, which
            // gives chunks of 180, 180 and 12.
            String encoded = Base64.encodeToString((title + "|" + body).getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
            chunks.clear();
            for (int start = 0; start < encoded.length(); start += 180) {
                chunks.add(encoded.substring(start, Math.min(start + 180,
                        encoded.length())));
            }
            // The spinner position indexes the filtered categories list, not the names array.
            sendCategory = finalTablet ? historyCategory : categories.get(selector.getSelectedItemPosition());
            // Only the first piece is sent here. Each successful ack sends the next.
            chunkIndex = 0; publishing = true; status.setText("Enviando…"); sendNext();
        });
        if (tablet) {
            TextView heading = text("Últimos anúncios", 16, WHITE, true); heading.setPadding(0, px(16f), 0, px(6f));
            column.addView(heading); history = new LinearLayout(activity); history.setOrientation(LinearLayout.VERTICAL); column.addView(history);
            // The history request uses the tablet's category. If send refuses, the empty-history
            // text replaces the loading line.
            history.addView(text("Consultando histórico...", 13, DIM, false)); if (!send(historyCategory, "ann:history")) renderHistory(null);
        }
    }

    /**
     * Chunk n goes out as category 60_000 + n with its text after "ann:". Once no chunks remain,
     * ann:send goes out with 61_000 plus the chosen category, and chunkIndex becomes -1. Three
     * chunks for category 1 give 60000, 60001, 60002, then 61001.
     */
    private static void sendNext() {
        if (!publishing) return; int category; String type;
        if (!chunks.isEmpty()) { String value = chunks.removeFirst(); category = 60_000 + chunkIndex++; type = "ann:" + value; }
        else { chunkIndex = -1; category = 61_000 + sendCategory; type = "ann:send"; }
        send(category, type);
    }

    /**
     * Sends only with a positive token, a showing service screen and no reply outstanding, which
     * keeps one request in flight. The sequence restarts when the token changes. Past 1_000_000 it
     * wraps to 1 and this call is refused. Success records the sequence and send time for matching
     * and for tick's 10 s timeout.
     */
    private static boolean send(int category, String type) {
        int currentToken = HypeServices.INSTANCE.getToken$app_siteRelease();
        if (currentToken <= 0 || !HypeServices.isShowing() || waitingSeq != 0) return false;
        if (requestToken != currentToken) { requestToken = currentToken; sequence = 0; }
        sequence++;
        if (sequence > 1_000_000) { sequence = 1; return false; }
        // A bridge failure ends any publish in progress and asks the user to retry.
        if (!ServicesBridge.send(180, currentToken, sequence, 17, category, type)) {
            publishing = false; if (status != null) status.setText("Falha ao enviar. Tente novamente."); return false;
        }
        waitingSeq = sequence; waitingAt = SystemClock.elapsedRealtime(); return true;
    }

    private static void showRecruitment(JSONObject data) {
        // Com telefone informado, abre o contato no celular; caso contrário mostra a janela.
        String phone = data.optString("phone", "").trim();
        // A phone value of at least 8 characters is passed to the phone action. Any Throwable
        // along the way falls through to the modal below.
        if (phone.length() >= 8 && activity != null) {
            try {
                HypeServices.dismiss();
                HypePhone.open(activity);
                PhoneBridge.phoneAction(1, 4, 0, phone, "");
                return;
            } catch (Throwable fallbackPhone) {
                // Se o celular falhar, a informação aparece na janela abaixo.
            }
        }
        // The modal lists the name, message, recruiter with passport number when it is positive,
        // and the members against capacity.
        LinearLayout column = modal("Recrutamento"); if (column == null) return;
        column.addView(text(data.optString("name"), 24, WHITE, true));
        TextView body = text(data.optString("message"), 16, DIM, false); body.setPadding(0, px(14f), 0, px(14f));
        column.addView(body);
        column.addView(data.optInt("passport") > 0
                ? text("Recrutador: " + data.optString("recruiter") + " [" + data.optInt("passport") + "]", 13, WHITE, true)
                : text("Nenhum recrutador online neste momento.", 13, DIM, false));
        column.addView(text(data.optInt("members") + " / " + data.optInt("capacity") + " integrantes", 13, RED, true));
        column.addView(text("O ingresso acontece pelo convite de um recrutador, com sua confirmação.", 13, DIM, false));
    }
}
