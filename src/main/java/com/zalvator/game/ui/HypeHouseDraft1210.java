/*
 * Builds full-screen house panels over a game Activity from JSON payloads and turns every tap into
 * a chat command sent through BigMapBridge. Each command's reply arrives as a new payload that
 * rebuilds the panel. show() filters payloads and posts render() to the UI thread. render() picks
 * the draft editor when the payload has "cd", a narrower walk-and-mark preview when cd.pk is 0 or
 * 1, and otherwise the admin house list or the single-house editor. All builders share static
 * state: the Activity, the payload, the overlay, the scroll view, a saved scroll offset that is
 * restored after each rebuild, the command the floating "Casa" pin sends, and a thumbnail cache.
 * Every size is a fraction of the screen height, so layouts scale with the display.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Painel de criação (rascunho) e edição de casas; as ações são enviadas
 * como comandos /casa* pelo chat.
 */
public final class HypeHouseDraft1210 {

    /**
     * Activity and payload of the last accepted show(). Every builder reads them, and they are
     * assigned on the UI thread just before render(), so the builders must only run after a
     * successful show().
     */
    private static Activity act;
    private static JSONObject data;
    /**
     * root is the dimmed overlay holding the open panel, and pin is the small floating button. At
     * most one of each is attached, because render() and showPin() always remove the previous one
     * first.
     */
    private static FrameLayout root, pin;
    /**
     * Vertical scroll view of the open editor or list. It is null while no panel is open and in
     * preview mode, which turns keepScroll() and the deferred scrollTo into no-ops.
     */
    private static ScrollView scroll;
    /**
     * Offset captured by keepScroll() before a command or rebuild, and reapplied after the next
     * render. Because of it, a refreshed list does not jump back to the top.
     */
    private static int scrollY = 0;
    /**
     * Fallback height for toPixels until show() reads the real display height on the UI thread.
     */
    private static int screenHeight = 1080;
    /**
     * Thumbnail cache keyed by asset name. A failed load is stored as null so the asset is not
     * retried, and entries are never removed.
     */
    private static final HashMap<String, Bitmap> photos = new HashMap<String, Bitmap>();
    /**
     * Door model chosen in the single-house door section. It lives only on this side, survives
     * redraws because it is static, and is appended to /casaporta when a door is placed.
     */
    private static int edModel = 1495;

    /**
     * Shared ARGB palette: card fill, main text, dimmed text, red for primary actions and unmarked
     * points, and green for marked points and houses for sale.
     */
    private static final int CARD  = 0xFF262B2E;
    private static final int WHITE = 0xFFF2F3F4;
    private static final int DIM   = 0xFFADB3B8;
    private static final int RED   = 0xFFC93D3D;
    private static final int GREEN = 0xFF4CAF50;

    /** Portão: devolve true se era um painel de casas (cd, ou a lista
     *  rica de donos com "h"/"d"). */
    public static boolean show(final Activity activity, final String json) {
        // A cheap substring test runs first so unrelated payloads are rejected without parsing.
        // Any exception, including a JSON parse failure, lands in the catch and returns false, so
        // the caller can offer the payload elsewhere.
        try {
            if (json == null || (json.indexOf("\"cd\"") < 0
                    && json.indexOf("\"v\":1210") < 0)) return false;

            // Three shapes are accepted: a draft payload with "cd"; a list payload with top-level
            // v == 1210 and an "h" key; or a single-house payload whose "d" object has v == 1210.
            // Text that merely contains "cd" inside a string value passes the substring test but
            // fails here.
            final JSONObject o = new JSONObject(json);
            if (!(o.has("cd") || (o.optInt("v") == 1210 && o.has("h"))
                    || (o.optJSONObject("d") != null
                        && o.optJSONObject("d").optInt("v") == 1210))) {
                return false;
            }
            // Building is posted to the UI thread, so true is returned before the panel exists.
            // The static fields are assigned inside the Runnable, so views are always built from
            // the payload being rendered.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    act = activity; data = o;
                    screenHeight = activity.getResources()
                            .getDisplayMetrics().heightPixels;
                    render();
                }
            });
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Converts a fraction of the screen height to whole pixels, truncating and never going below
     * 1, so hairline strokes stay visible. Example: 0.05 on a 1080-pixel screen gives 54, and
     * 0.0005 gives 1 instead of 0.
     */
    private static int toPixels(float fraction) {
        return Math.max(1, (int) (screenHeight * fraction));
    }

    /**
     * Returns a fill-only rounded shape; callers add setStroke when they want a border. The radius
     * is also a height fraction, so 0.004 becomes 4 pixels on a 1080-pixel display.
     */
    private static GradientDrawable roundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(radius));
        return drawable;
    }

    /**
     * Every user action ends here. Exceptions from the native bridge are swallowed, so a failed
     * send shows nothing and no redraw follows.
     */
    private static void cmd(String command) {
        try { BigMapBridge.nativeSendChatCommand(command); }
        catch (Throwable ignored) {}
    }

    /**
     * Base text view for all panels. Size is a height fraction applied in raw pixels, so the
     * system font scale does not enlarge it. Font padding is off so text fits the fixed row
     * heights used throughout.
     */
    private static TextView label(String text, float size, int color,
                                  boolean bold) {
        TextView view = new TextView(act);
        view.setText(text); view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(size));
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Primary buttons get a solid red fill; secondary ones get a faint dark fill and a translucent
     * white outline. The padding keeps the text away from the edges when the width is
     * WRAP_CONTENT. The action runs on every tap with no debounce.
     */
    private static TextView button(String text, boolean primary,
                                   final Runnable action) {
        final TextView view = label(text, 0.017f, WHITE, true);
        view.setGravity(Gravity.CENTER);
        GradientDrawable d = roundedBackground(
                primary ? RED : 0x18000000, 0.004f);
        if (!primary) d.setStroke(toPixels(0.0012f), 0x66FFFFFF);
        view.setBackground(d); view.setClickable(true);
        view.setPadding(toPixels(0.014f), toPixels(0.011f),
                toPixels(0.014f), toPixels(0.011f));
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) { action.run(); }
        });
        return view;
    }

    /**
     * Wraps a command as a tap action. The scroll offset is saved before sending, so the rebuild
     * that follows the reply reopens at the same place.
     */
    private static Runnable send(final String command) {
        return new Runnable() {
            public void run() {
                keepScroll(); cmd(command);
            }
        };
    }

    /**
     * Records only while a scrolling panel exists; otherwise the last saved value is kept for the
     * next render.
     */
    private static void keepScroll() {
        if (scroll != null) scrollY = scroll.getScrollY();
    }

    // ---- desenho do alfinete ----

    private static View pinIcon(int fillColor) {
        // The pin is drawn in code by PinView, so it needs no image asset.
        return new PinView(act, fillColor);
    }

    // ---- card de interior/garagem com miniatura real ----

    private static Bitmap photo(String name) {
        // containsKey is used instead of a null check so that a cached failure returns at once.
        // Files are read from house1210/<name>.jpg; for example, int_3 loads house1210/int_3.jpg.
        if (photos.containsKey(name)) return photos.get(name);
        Bitmap b = null;
        try {
            InputStream in = act.getAssets().open("house1210/"
                    + name + ".jpg");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 2 halves both dimensions (a quarter of the pixels), which is enough
            // for the card thumbnails.
            opts.inSampleSize = 2;
            b = BitmapFactory.decodeStream(in, null, opts);
            in.close();
        } catch (Throwable t) { b = null; }
        // The result is cached even when null, so a missing asset costs one failed open per
        // process.
        photos.put(name, b);
        return b;
    }

    // ---- ciclo de vida ----

    private static void detach() {
        // Saves the offset before dropping the view, which lets render() restore it. Nulling
        // scroll also makes any pending scrollTo post do nothing.
        keepScroll();
        if (root != null && root.getParent() instanceof ViewGroup)
            ((ViewGroup) root.getParent()).removeView(root);
        root = null; scroll = null;
    }

    /**
     * Safe to call when no pin is shown; the parent check also covers a pin that was never
     * attached.
     */
    private static void hidePin() {
        if (pin != null && pin.getParent() instanceof ViewGroup)
            ((ViewGroup) pin.getParent()).removeView(pin);
        pin = null;
    }

    /** Fecha o painel grande; opcionalmente deixa o alfinete "Casa" na
     *  tela para o admin ir até o local marcar. */
    private static void close(boolean showPin) {
        // Clears the native "panel open" flag that render() and renderAdmin() set. It then either
        // leaves the pin so the admin can walk somewhere and reopen, or removes it.
        detach();
        try { BigMapBridge.nativeSetRadialOpen(false); }
        catch (Throwable ignored) {}
        if (showPin) showPin(); else hidePin();
    }

    private static void showPin() {
        // Needs an Activity from an earlier show(). Any existing pin is removed first, so repeated
        // calls never stack pins.
        if (act == null) return;
        hidePin();
        FrameLayout p = new FrameLayout(act);
        p.setBackground(roundedBackground(0xE61C2022, 0.012f));

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(toPixels(0.008f), toPixels(0.008f),
                toPixels(0.008f), toPixels(0.008f));
        View ico = pinIcon(RED);
        col.addView(ico, new LinearLayout.LayoutParams(
                toPixels(0.06f), toPixels(0.06f)));
        TextView lab = label("Casa", 0.014f, WHITE, true);
        lab.setGravity(Gravity.CENTER);
        col.addView(lab, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        p.addView(col);
        p.setClickable(true);
        // The command is captured now, so the pin reopens the view that was open when it was
        // created, even if reopen changes later. A tap removes the pin and asks for that view
        // again.
        final String again = reopen;
        p.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) { hidePin(); cmd(again); }
        });
        // Anchored to the right edge and vertically centred, with a margin of 0.02 of the height,
        // so it stays clear of the middle of the screen.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        lp.rightMargin = toPixels(0.02f);
        act.addContentView(p, lp); pin = p;
    }

    /**
     * Command the pin sends: /casacriar for the draft, /casaver <id> for one house, /casamenu for
     * the list. render() or renderAdmin() sets it on every build.
     */
    private static String reopen = "/casacriar";

    // ---- render principal ----

    private static void render() {
        // Every render rebuilds from scratch. The old overlay and pin are removed first, and a
        // payload without "cd" is handed to the admin views.
        if (act == null || data == null) return;
        detach(); hidePin();
        JSONObject cd = data.optJSONObject("cd");
        if (cd == null) { renderAdmin(); return; }
        reopen = "/casacriar";

        // A full-screen clickable overlay (translucent black) swallows taps meant for the game
        // underneath. It is attached directly to the Activity content.
        FrameLayout ov = new FrameLayout(act);
        ov.setClickable(true); ov.setBackgroundColor(0xA6000000);
        root = ov;
        act.addContentView(ov, new FrameLayout.LayoutParams(-1, -1));
        try { BigMapBridge.nativeSetRadialOpen(true); }
        catch (Throwable ignored) {}

        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pd = roundedBackground(0xF41C2022, 0.008f);
        pd.setStroke(toPixels(0.0015f), 0x66FFFFFF);
        panel.setBackground(pd);
        panel.setPadding(toPixels(0.026f), toPixels(0.022f),
                toPixels(0.026f), toPixels(0.020f));

        // pk selects the layout: 0 means interior preview, 1 means garage preview, and a negative
        // value (the default -1) means the full editor. Previews are 0.62 of the height wide,
        // pinned to the bottom centre, and as tall as their content, so the scene stays visible
        // while walking. The editor is 1.30 by 0.88 of the height and centred; on a 1080-pixel
        // screen that is 1404 by 950.
        int pk = cd.optInt("pk", -1);
        int w = pk >= 0 ? toPixels(0.62f) : toPixels(1.30f);
        int h = pk >= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                : toPixels(0.88f);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                w, h,
                pk >= 0 ? (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
                        : Gravity.CENTER);
        ov.addView(panel, flp);

        // cabeçalho
        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(act); bar.setBackgroundColor(RED);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                toPixels(0.004f), toPixels(0.030f));
        blp.rightMargin = toPixels(0.012f);
        head.addView(bar, blp);
        // Preview titles add the name from cd.pn; any other pk, including negative ones, shows
        // CRIAR CASA.
        String title = pk == 0
                ? "PRÉVIA DO INTERIOR: " + cd.optString("pn")
                : (pk == 1 ? "PRÉVIA DA GARAGEM: " + cd.optString("pn")
                           : "CRIAR CASA");
        head.addView(label(title, 0.026f, WHITE, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // "Fechar e andar" closes the panel but leaves the pin for reopening; X closes and removes
        // the pin too.
        head.addView(button("Fechar e andar", false, new Runnable() {
            public void run() { close(true); }
        }), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(0.050f)));
        TextView x = button("X", false, new Runnable() {
            public void run() { close(false); }
        });
        LinearLayout.LayoutParams xlp = new LinearLayout.LayoutParams(
                toPixels(0.050f), toPixels(0.050f));
        xlp.leftMargin = toPixels(0.008f);
        head.addView(x, xlp);
        // Header spans the full panel width with a gap below it, and the title's weight of 1
        // pushes both buttons to the right.
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.bottomMargin = toPixels(0.014f);
        panel.addView(head, dlp);

        // Preview mode stops after the header, with no scroll view or bottom actions. scroll stays
        // null, so the editor's saved offset is kept for when it returns.
        if (pk >= 0) { renderPreview(panel, cd, pk); return; }

        // The busy flag only adds a green notice above the body; every button stays active.
        if (cd.optInt("busy") == 1) {
            panel.addView(label("Criando a casa...", 0.016f, GREEN, true),
                    new LinearLayout.LayoutParams(-1, toPixels(0.04f)));
        }

        scroll = new ScrollView(act);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll view fill the space between the header and the
        // action row.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        renderDraft(body, cd);

        // ações finais
        LinearLayout acts = new LinearLayout(act);
        // The clear button gets one share of the width and the create button two, so "Criar casa"
        // is twice as wide.
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                0, toPixels(0.056f), 1);
        bl.rightMargin = toPixels(0.01f);
        acts.addView(button("Limpar rascunho", false,
                send("/casadraft limpar")), bl);
        acts.addView(button("Criar casa", true, send("/casadraft criar")),
                new LinearLayout.LayoutParams(0, toPixels(0.056f), 2));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = toPixels(0.012f);
        panel.addView(acts, alp);

        // Restored in a post, after layout, because ScrollView clamps scrollTo to its content
        // size, which is still zero here. scroll is checked again in case the panel was closed
        // before the post ran.
        final int savedY = scrollY;
        scroll.post(new Runnable() {
            public void run() {
                if (scroll != null) scroll.scrollTo(0, savedY);
            }
        });
    }

    /**
     * Dim bold heading of fixed height (0.044) with a small top gap, used to split the body into
     * steps.
     */
    private static void section(LinearLayout body, String title) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, toPixels(0.044f));
        lp.topMargin = toPixels(0.010f);
        body.addView(label(title, 0.016f, DIM, true), lp);
    }

    /**
     * Standard full-width row of 0.058 height with a small top gap, shared by point rows, button
     * rows and tenant rows.
     */
    private static LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, toPixels(0.058f));
        lp.topMargin = toPixels(0.006f);
        return lp;
    }

    /** Linha de local a marcar (executa /casadraft <modo> ali mesmo). */
    private static void pointRow(LinearLayout body, String name,
                                 boolean done, final String mode) {
        // Draft points always send "/casadraft " plus the mode; for example, mode "entrada" sends
        // "/casadraft entrada".
        pointRowCmd(body, name, done, "/casadraft " + mode);
    }

    /** Mesma linha, mas com o comando EXPLÍCITO (quando o ponto não é
     *  do rascunho, e sim de uma casa já salva). */
    private static void pointRowCmd(LinearLayout body, String name,
                                    boolean done, final String cmd) {
        // Builds a row with a pin icon, the name, a status word and a "Marcar aqui" button. done
        // turns the icon and the "marcado" text green; otherwise the icon is red and "falta" is
        // dim. The command is sent exactly as given.
        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(roundedBackground(0x14000000, 0.004f));
        row.setPadding(toPixels(0.012f), 0, toPixels(0.008f), 0);
        row.addView(pinIcon(done ? GREEN : RED),
                new LinearLayout.LayoutParams(
                        toPixels(0.040f), toPixels(0.040f)));
        row.addView(label("  " + name, 0.017f, WHITE, false),
                new LinearLayout.LayoutParams(0, -1, 1));
        row.addView(label(done ? "marcado  " : "falta  ", 0.015f,
                done ? GREEN : DIM, true),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, -1));
        row.addView(button("Marcar aqui", false, send(cmd)),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        toPixels(0.046f)));
        body.addView(row, rowLp());
    }

    /** Card de escolha: miniatura real (ou texto) + nome + status. */
    private static View card(final String assetName, String title,
                             String subtitle, boolean selected,
                             final String chooseCmd,
                             final String previewCmd) {
        // A selected card gets a thicker red border and a red subtitle. Tapping the card sends
        // chooseCmd; the optional "Ver / ajustar" button sends previewCmd instead. Both save the
        // scroll offset first.
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable d = roundedBackground(CARD, 0.006f);
        d.setStroke(toPixels(selected ? 0.004f : 0.0012f),
                selected ? RED : 0x44FFFFFF);
        card.setBackground(d);
        card.setPadding(toPixels(0.006f), toPixels(0.006f),
                toPixels(0.006f), toPixels(0.006f));

        // With no asset name the image slot reads SEM. If the named asset fails to load, the title
        // fills the slot instead. Slots and text are 0.26 of the height wide, which is 280 pixels
        // on a 1080-pixel screen.
        Bitmap bm = assetName == null ? null : photo(assetName);
        if (bm != null) {
            ImageView iv = new ImageView(act);
            iv.setImageBitmap(bm);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(iv, new LinearLayout.LayoutParams(
                    toPixels(0.26f), toPixels(0.15f)));
        } else {
            TextView ini = label(assetName == null ? "SEM" : title,
                    0.016f, DIM, true);
            ini.setGravity(Gravity.CENTER);
            ini.setBackground(roundedBackground(0xFF1A1E20, 0.004f));
            card.addView(ini, new LinearLayout.LayoutParams(
                    toPixels(0.26f), toPixels(0.15f)));
        }
        card.addView(label(title, 0.016f, WHITE, true),
                new LinearLayout.LayoutParams(toPixels(0.26f), toPixels(0.034f)));
        card.addView(label(subtitle, 0.013f,
                selected ? RED : DIM, false),
                new LinearLayout.LayoutParams(toPixels(0.26f), toPixels(0.026f)));
        // The preview button is added only when a command is given; the admin editor passes null,
        // so its cards only choose.
        if (previewCmd != null) {
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                    -1, toPixels(0.040f));
            vlp.topMargin = toPixels(0.004f);
            card.addView(button("Ver / ajustar", false, new Runnable() {
                public void run() { keepScroll(); cmd(previewCmd); }
            }), vlp);
        }
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) {
                keepScroll(); cmd(chooseCmd);
            }
        });
        return card;
    }

    /** ScrollView horizontal para listas de cards. */
    private static HorizontalScrollView strip(LinearLayout body) {
        // Adds a hidden-scrollbar horizontal strip to body and returns it. Callers add exactly one
        // LinearLayout row into it, as HorizontalScrollView accepts a single child.
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = toPixels(0.004f);
        body.addView(hs, lp);
        return hs;
    }

    /**
     * Cards keep their own size, with a gap on the right between neighbours.
     */
    private static LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = toPixels(0.010f);
        return lp;
    }

    /**
     * Builds the draft steps from cd (passed as d) plus the shared lists at the payload's top
     * level: ints, gars and dms. A missing "int" defaults to -2, so neither "Sem interior" (-1)
     * nor any real interior is selected and the no-interior sections stay hidden. A missing "gar"
     * defaults to -1, which selects "Sem garagem".
     */
    private static void renderDraft(LinearLayout body, JSONObject d) {
        int intId = d.optInt("int", -2);
        int garId = d.optInt("gar", -1);

        // ---- 1. INTERIOR: cards com foto ----
        section(body, "1. INTERIOR  (toque para escolher; 'Ver / ajustar' "
                + "leva até ele para marcar saída e baú)");
        LinearLayout row = new LinearLayout(act);
        // -1 is the "no interior" choice: the house then uses padlocked doors and its own chest
        // point, which sections 3 and 5 add.
        row.addView(card(null, "Sem interior", "porta com cadeado",
                intId == -1, "/casadraft int -1", null), cardLp());
        JSONArray ints = data.optJSONArray("ints");
        for (int i = 0; ints != null && i < ints.length(); i++) {
            JSONObject it = ints.optJSONObject(i);
            if (it == null) continue;
            // Labels count from 1 while commands use the raw index. For example, i 0 shows as "1.
            // name", sends /casadraft int 0 and /casadraft ver 0, and loads the int_0 thumbnail.
            int idx = it.optInt("i");
            // x == 1 and b == 1 say whether this interior's exit and chest were set; together they
            // form a subtitle such as "saída padrão · sem baú".
            String sub = (it.optInt("x") == 1 ? "saída ajustada" : "saída padrão")
                    + (it.optInt("b") == 1 ? " · baú ok" : " · sem baú");
            row.addView(card("int_" + idx,
                    (idx + 1) + ". " + it.optString("n"),
                    sub, intId == idx, "/casadraft int " + idx,
                    "/casadraft ver " + idx), cardLp());
        }
        strip(body).addView(row);

        // ---- 2. PREÇO, DIAMANTES e NOME ----
        section(body, "2. PREÇO (em dinheiro, ou só diamante) E NOME");
        LinearLayout pr = new LinearLayout(act);
        // A price counts as set only when positive. While it is unset the button is primary (red)
        // and reads "Definir preço".
        final int pv = d.optInt("p");
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                0, toPixels(0.056f), 1);
        pl.rightMargin = toPixels(0.010f);
        pr.addView(button(pv > 0 ? "Preço: R$ " + pv : "Definir preço",
                pv <= 0, new Runnable() {
            public void run() {
                keepScroll();
                // A reply that does not parse, or is zero or negative, sends nothing. A null reply
                // fails in trim and ends in the same catch.
                HypeTextInput.INSTANCE.openNumeric(act, "Preço da casa",
                        pv > 0 ? String.valueOf(pv) : "", 9,
                        new Function1<String, Unit>() {
                            public Unit invoke(String v) {
                                try {
                                    int n = Integer.parseInt(v.trim());
                                    if (n > 0) cmd("/casadraft preco " + n);
                                } catch (Throwable t) {}
                                return Unit.INSTANCE;
                            }
                        });
            }
        }), pl);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
                0, toPixels(0.056f), 1);
        dl.rightMargin = toPixels(0.010f);
        // The diamond price goes through askNum, which accepts 0 so the admin can switch back to
        // selling for money. The button is primary while a diamond price is set.
        pr.addView(button(d.optInt("dp") > 0
                        ? "Só diamante: " + d.optInt("dp")
                        : "Só diamante: não", d.optInt("dp") > 0,
                askNum("Preço em diamantes (0 = vende por dinheiro)",
                        d.optInt("dp"), "/casadraft diamante ")), dl);
        // A blank reply sends nothing, so the name cannot be cleared from this button.
        final String nome = d.optString("n");
        pr.addView(button(nome.length() > 0 ? "Nome: " + nome
                        : "Nome (opcional)", false, new Runnable() {
            public void run() {
                keepScroll();
                HypeTextInput.INSTANCE.open(act, "Nome da casa", nome, 31,
                        false, new Function1<String, Unit>() {
                            public Unit invoke(String v) {
                                if (v != null && v.trim().length() > 0)
                                    cmd("/casadraft nome " + v.trim());
                                return Unit.INSTANCE;
                            }
                        });
            }
        }), new LinearLayout.LayoutParams(0, toPixels(0.056f), 1));
        body.addView(pr, rowLp());

        // ---- 3. PONTOS — leva até o local e marca pelo alfinete ----
        section(body, "3. LOCAIS  (feche, ande até o lugar, toque no "
                + "alfinete \"Casa\" e em Marcar aqui)");
        // The entrance is always listed. The house chest point appears only when no interior is
        // chosen, because an interior brings its own chest.
        pointRow(body, "Entrada da casa",
                d.optInt("e") == 1, "entrada");
        if (intId == -1) {
            pointRow(body, "Baú da casa (sem interior)",
                    d.optInt("bau") == 1, "bau");
        }

        // ---- 4. GARAGEM: cards com foto ----
        section(body, "4. GARAGEM");
        LinearLayout gr = new LinearLayout(act);
        gr.addView(card(null, "Sem garagem", "nenhuma", garId == -1,
                "/casadraft gar -1", null), cardLp());
        // Garage cards show the slot count from v and whether the exit was adjusted. Labels are
        // not numbered here, unlike interiors.
        JSONArray gars = data.optJSONArray("gars");
        for (int i = 0; gars != null && i < gars.length(); i++) {
            JSONObject g = gars.optJSONObject(i);
            if (g == null) continue;
            int idx = g.optInt("i");
            gr.addView(card("gar_" + idx, g.optString("n"),
                    g.optInt("v") + " vagas"
                            + (g.optInt("x") == 1 ? " · saída ajustada" : ""),
                    garId == idx, "/casadraft gar " + idx,
                    "/casadraft garver " + idx), cardLp());
        }
        strip(body).addView(gr);
        // The street-side garage points appear only once a real garage is selected.
        if (garId >= 0) {
            pointRow(body, "Entrada da garagem (na rua)",
                    d.optInt("ge") == 1, "garentrada");
            pointRow(body, "Saída do veículo (na rua)",
                    d.optInt("gv") == 1, "garveiculo");
        }

        // ---- 5. PORTAS COM CADEADO (só sem interior) ----
        if (intId == -1) {
        // dn is the count of doors marked so far on the draft.
        section(body, "5. PORTAS COM CADEADO  ("
                + d.optInt("dn") + " marcada(s); fique na porta, "
                + "de frente para ela)");
        LinearLayout dmr = new LinearLayout(act);
        JSONArray dms = data.optJSONArray("dms");
        // The button whose model equals dm is shown as primary. Tapping a button sends the raw
        // model value from dms, not its position; positions only number the labels.
        int curModel = d.optInt("dm");
        for (int i = 0; dms != null && i < dms.length(); i++) {
            final int m = dms.optInt(i);
            TextView mb = button("Porta " + (i + 1), m == curModel,
                    send("/casadraft portamodelo " + m));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(0.048f));
            lp.rightMargin = toPixels(0.006f);
            dmr.addView(mb, lp);
        }
        strip(body).addView(dmr);

        LinearLayout drows = new LinearLayout(act);
        LinearLayout.LayoutParams dl2 = new LinearLayout.LayoutParams(
                0, toPixels(0.056f), 1);
        dl2.rightMargin = toPixels(0.010f);
        drows.addView(button("Marcar porta aqui", true,
                send("/casadraft porta")), dl2);
        drows.addView(button("Tirar última porta", false,
                send("/casadraft portatirar")),
                new LinearLayout.LayoutParams(0, toPixels(0.056f), 1));
        body.addView(drows, rowLp());
        // Adjustment buttons appear only after at least one door exists. They act on the last
        // door, matching "Tirar última porta".
        if (d.optInt("dn") > 0) {
            body.addView(label("Ajustar a última porta:", 0.015f, DIM, false),
                    new LinearLayout.LayoutParams(-1, toPixels(0.036f)));
            // Each pair is a button label and the four numbers appended unchanged to the
            // portaajuste command. Opposite directions use the same value with the sign flipped:
            // "Frente" sends 10 0 0 0 and "Trás" sends -10 0 0 0.
            String[][] adj = {
                    {"Frente", "10 0 0 0"}, {"Trás", "-10 0 0 0"},
                    {"Esquerda", "0 10 0 0"}, {"Direita", "0 -10 0 0"},
                    {"Subir", "0 0 5 0"}, {"Descer", "0 0 -5 0"},
                    {"Girar +", "0 0 0 5"}, {"Girar -", "0 0 0 -5"},
                    {"Virar 90", "0 0 0 90"}};
            LinearLayout ar = new LinearLayout(act);
            for (String[] a : adj) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(0.048f));
                lp.rightMargin = toPixels(0.006f);
                ar.addView(button(a[0], false, send("/casadraft portaajuste " + a[1])),
                        lp);
            }
            strip(body).addView(ar);
        }
        }
    }

    /** Prévia do interior/garagem: marca a saída (e o baú do interior). */
    private static void renderPreview(LinearLayout wrap, JSONObject cd,
                                      int pk) {
        // Only pk 0 counts as interior; every other pk reaching here gets the garage wording and
        // no chest row.
        boolean interior = (pk == 0);
        wrap.addView(label(interior
                        ? "Ande até o lugar e marque. Vale para TODAS as "
                          + "casas com este interior."
                        : "Ande até o lugar e marque. Vale para TODAS as "
                          + "casas com esta garagem.",
                0.015f, DIM, false),
                new LinearLayout.LayoutParams(-1, toPixels(0.040f)));
        // Both preview rows pass done as false, so they always show "falta". The commands go out
        // as /casadraft saida and /casadraft bau.
        pointRow(wrap, interior ? "Saída do interior (onde a pessoa aparece ao entrar)"
                        : "Chegada/saída da garagem",
                false, "saida");
        if (interior) {
            pointRow(wrap, "Baú do interior", false, "bau");
        }
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                -1, toPixels(0.056f));
        vp.topMargin = toPixels(0.012f);
        // Primary action that asks to return; it sends /casadraft voltar and leaves the panel as
        // it is until the reply arrives.
        wrap.addView(button("Voltar para onde eu estava", true,
                send("/casadraft voltar")), vp);
    }

    /**
     * Unlike the draft price button, this accepts zero. prefix must end with its separator:
     * "/casapreco 7 " plus 1500 sends "/casapreco 7 1500". The current value pre-fills the input
     * only when it is positive.
     */
    private static Runnable askNum(final String title, final int cur,
                                   final String prefix) {
        return new Runnable() {
            public void run() {
                keepScroll();
                HypeTextInput.INSTANCE.openNumeric(act, title,
                        cur > 0 ? String.valueOf(cur) : "", 9,
                        new Function1<String, Unit>() {
                            public Unit invoke(String v) {
                                try {
                                    int n = Integer.parseInt(v.trim());
                                    if (n >= 0) cmd(prefix + n);
                                } catch (Throwable t) {}
                                return Unit.INSTANCE;
                            }
                        });
            }
        };
    }

    // =====================================================================
    // visão ADMIN de uma casa já salva (/casaver <id>)
    // =====================================================================

    private static Runnable askText(final String title, final String cur,
                                    final int max, final String prefix) {
        // Text version of askNum: the reply is trimmed and appended to prefix, and a blank or null
        // reply sends nothing. max is passed on to the input dialog unchanged.
        return new Runnable() {
            public void run() {
                keepScroll();
                HypeTextInput.INSTANCE.open(act, title, cur, max, false,
                        new Function1<String, Unit>() {
                            public Unit invoke(String v) {
                                if (v != null && v.trim().length() > 0)
                                    cmd(prefix + v.trim());
                                return Unit.INSTANCE;
                            }
                        });
            }
        };
    }

    private static Runnable goWalk(final String c) {
        // Sends first, then closes while leaving the pin. Used by the "Ir até" and "Entrar"
        // buttons so the admin can return with one tap.
        return new Runnable() { public void run() { cmd(c); close(true); } };
    }

    private static Runnable goClose(final String c) {
        // Sends, then closes and removes the pin. Used by the chest buttons.
        return new Runnable() { public void run() { cmd(c); close(false); } };
    }

    /** Fileira de botões (string,destaque,ação) num LinearLayout de linha. */
    private static void rowOf(LinearLayout body, Object[][] items) {
        // Each item is {label String, primary Boolean, action Runnable}, and the casts fail with
        // ClassCastException while the row is built if the types differ. Items share the width
        // equally, with a gap after all but the last.
        LinearLayout r = new LinearLayout(act);
        for (int i = 0; i < items.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, toPixels(0.056f), 1);
            if (i < items.length - 1) lp.rightMargin = toPixels(0.010f);
            r.addView(button((String) items[i][0],
                            (Boolean) items[i][1], (Runnable) items[i][2]),
                    lp);
        }
        body.addView(r, rowLp());
    }

    private static void renderAdmin() {
        // With no "d" the payload is the house list; with it, a single house. id is meaningful
        // only when d exists, and the list view never uses it.
        JSONObject d = data.optJSONObject("d");
        final int id = d == null ? 0 : d.optInt("i");
        reopen = d == null ? "/casamenu" : "/casaver " + id;

        // Same overlay and native flag as render(); renderAdmin() is reached only from render(),
        // which has already removed the old overlay and pin.
        FrameLayout ov = new FrameLayout(act);
        ov.setClickable(true); ov.setBackgroundColor(0xA6000000);
        root = ov;
        act.addContentView(ov, new FrameLayout.LayoutParams(-1, -1));
        try { BigMapBridge.nativeSetRadialOpen(true); }
        catch (Throwable ignored) {}

        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pd = roundedBackground(0xF41C2022, 0.008f);
        pd.setStroke(toPixels(0.0015f), 0x66FFFFFF);
        panel.setBackground(pd);
        panel.setPadding(toPixels(0.026f), toPixels(0.022f),
                toPixels(0.026f), toPixels(0.020f));
        // The admin views always use the large centred size; there is no bottom-docked preview
        // layout here.
        ov.addView(panel, new FrameLayout.LayoutParams(
                toPixels(1.30f), toPixels(0.88f), Gravity.CENTER));

        // cabeçalho
        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(act); bar.setBackgroundColor(RED);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                toPixels(0.004f), toPixels(0.030f));
        blp.rightMargin = toPixels(0.012f);
        head.addView(bar, blp);
        // The list shows CASAS. A house shows "CASA #<id>", plus "  ·  name" when a name exists;
        // for example, id 12 named Praia gives "CASA #12  ·  Praia".
        String ttl = d == null ? "CASAS"
                : "CASA #" + id + (d.optString("n").length() > 0
                        ? "  ·  " + d.optString("n") : "");
        head.addView(label(ttl, 0.026f, WHITE, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // "Fechar e andar" exists only for a single house, so from the list the panel can only be
        // closed with X, which also removes the pin.
        if (d != null) {
            head.addView(button("Fechar e andar", false, new Runnable() {
                public void run() { close(true); }
            }), new LinearLayout.LayoutParams(-2, toPixels(0.050f)));
        }
        TextView x = button("X", false, new Runnable() {
            public void run() { close(false); }
        });
        LinearLayout.LayoutParams xlp = new LinearLayout.LayoutParams(
                toPixels(0.050f), toPixels(0.050f));
        xlp.leftMargin = toPixels(0.008f);
        head.addView(x, xlp);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = toPixels(0.014f);
        panel.addView(head, hlp);

        scroll = new ScrollView(act);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout acts = new LinearLayout(act);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                0, toPixels(0.056f), 1);
        // The list gets a single full-width create button. A house gets "Voltar à lista" and a
        // primary "Apagar casa" that sends the delete command on the first tap, with no
        // confirmation.
        if (d == null) {
            renderList(body);
            acts.addView(button("+  Criar casa", true,
                    send("/casacriar")), alp);
        } else {
            renderEdit(body, d, id);
            alp.rightMargin = toPixels(0.010f);
            acts.addView(button("Voltar à lista", false,
                    send("/casamenu")), alp);
            acts.addView(button("Apagar casa", true,
                    send("/casaapagar " + id)),
                    new LinearLayout.LayoutParams(0, toPixels(0.056f), 1));
        }
        LinearLayout.LayoutParams alp2 = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp2.topMargin = toPixels(0.012f);
        panel.addView(acts, alp2);

        // Same deferred restore as in render(); the list and the editor share one saved offset.
        final int savedY = scrollY;
        scroll.post(new Runnable() {
            public void run() { if (scroll != null) scroll.scrollTo(0, savedY); }
        });
    }

    private static void renderList(LinearLayout body) {
        // A missing or empty h array shows only a hint, above the create button that renderAdmin()
        // adds.
        JSONArray hs = data.optJSONArray("h");
        if (hs == null || hs.length() == 0) {
            body.addView(label("Nenhuma casa ainda. Toque em Criar casa.",
                    0.017f, DIM, false),
                    new LinearLayout.LayoutParams(-1, toPixels(0.060f)));
            return;
        }
        for (int i = 0; i < hs.length(); i++) {
            JSONObject h = hs.optJSONObject(i);
            if (h == null) continue;
            final int id = h.optInt("i");
            String owner = h.optString("o");
            String nome = h.optString("n");
            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable rd = roundedBackground(0x14000000, 0.004f);
            rd.setStroke(toPixels(0.0012f), 0x44FFFFFF);
            row.setBackground(rd);
            row.setPadding(toPixels(0.014f), toPixels(0.008f),
                    toPixels(0.010f), toPixels(0.008f));

            LinearLayout info = new LinearLayout(act);
            info.setOrientation(LinearLayout.VERTICAL);
            info.addView(label("#" + id + "  "
                            + (nome.length() > 0 ? nome : "Casa"),
                    0.019f, WHITE, true));
            StringBuilder sub = new StringBuilder();
            // A house with no owner shows its sale price in green, and a diamond price wins when
            // dp > 0. Owned houses show the owner in dim text. Example: o empty, dp 0, p 50000
            // gives "à venda: R$ 50000".
            if (owner.length() == 0) {
                sub.append("à venda: ").append(h.optInt("dp") > 0
                        ? h.optInt("dp") + " diamantes"
                        : "R$ " + h.optInt("p"));
            } else {
                sub.append("dono: ").append(owner);
            }
            // Tenant count, garage and locked state are appended only when set, each after a " · "
            // separator.
            if (h.optInt("t") > 0) sub.append("  ·  ").append(h.optInt("t")).append(" inquilino(s)");
            if (h.optInt("g") == 1) sub.append("  ·  garagem");
            if (h.optInt("l") == 1) sub.append("  ·  trancada");
            info.addView(label(sub.toString(), 0.014f,
                    owner.length() == 0 ? GREEN : DIM, false));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

            // "Editar" asks for that house's single view.
            row.addView(button("Editar", false,
                    send("/casaver " + id)),
                    new LinearLayout.LayoutParams(-2, toPixels(0.046f)));

            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    -1, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = toPixels(0.008f);
            body.addView(row, rlp);
        }
    }

    private static void renderEdit(LinearLayout body, JSONObject d, int id) {
        // Every command here carries the house id, unlike the draft commands. A missing "int"
        // defaults to -1, so the no-interior chest and door sections show.
        final String owner = d.optString("o");
        final int intId = d.optInt("int", -1);
        final int garId = d.optInt("gar", -1);

        // ----- resumo -----
        String sum = (owner.length() == 0 ? "Sem dono (à venda)"
                : "Dono: " + owner)
                + "   ·   "
                + (d.optInt("dp") > 0 ? "só diamante: "
                        + d.optInt("dp") : "R$ " + d.optInt("p"));
        // Debt, rent and resale are appended only when positive; for example, debt 300 adds "   ·
        // dívida R$ 300".
        if (d.optInt("debt") > 0) sum += "   ·   dívida R$ " + d.optInt("debt");
        if (d.optInt("rent") > 0) sum += "   ·   aluguel R$ " + d.optInt("rent");
        if (d.optInt("sale") > 0) sum += "   ·   revenda R$ " + d.optInt("sale");
        body.addView(label(sum, 0.016f, owner.length() == 0 ? GREEN : WHITE, true),
                new LinearLayout.LayoutParams(-1, toPixels(0.044f)));

        // ----- IR ATÉ / AÇÕES -----
        final Boolean locked = d.optInt("l") == 1;
        // The lock button is primary while the house is locked and sends the opposite state: 0 to
        // unlock, 1 to lock. The second label depends on having an interior, but both versions
        // send /casaentrar.
        rowOf(body, new Object[][] {
                {"Ir até a casa", false, goWalk("/casair " + id)},
                {intId >= 0 ? "Entrar na casa" : "Ir até a porta",
                        false, goWalk("/casaentrar " + id)},
                {locked ? "Destrancar" : "Trancar", locked,
                        send("/casatrancar " + id + (locked ? " 0" : " 1"))},
        });

        // ----- INTERIOR  (toque troca; saída/baú = reajustar depois) -----
        section(body, "INTERIOR  (toque para trocar; saída e baú de cada interior "
                + "se ajustam no Criar casa > Ver / ajustar)");
        LinearLayout row = new LinearLayout(act);
        // Tapping a card sends /casatipo at once. No preview command is passed, because exits and
        // chests are adjusted from the draft editor, as the heading says.
        row.addView(card(null, "Sem interior", "porta com cadeado",
                intId == -1, "/casatipo " + id + " int -1", null), cardLp());
        JSONArray ints = data.optJSONArray("ints");
        for (int i = 0; ints != null && i < ints.length(); i++) {
            JSONObject it = ints.optJSONObject(i);
            if (it == null) continue;
            int idx = it.optInt("i");
            row.addView(card("int_" + idx, (idx + 1) + ". " + it.optString("n"),
                    it.optInt("b") == 1 ? "baú ok" : "sem baú",
                    intId == idx, "/casatipo " + id + " int " + idx, null),
                    cardLp());
        }
        strip(body).addView(row);

        // ----- PREÇO / NOME -----
        section(body, "PREÇO E NOME");
        final int pv = d.optInt("p");
        // The price label always shows, even when it is 0. The buttons use the house-specific
        // commands /casapreco, /casadiamante and /casanome with the id in front of the value.
        rowOf(body, new Object[][] {
                {"Preço: R$ " + pv, false,
                        askNum("Preço da casa", pv, "/casapreco " + id + " ")},
                {d.optInt("dp") > 0 ? "Só diamante: " + d.optInt("dp") : "Só diamante: não",
                        d.optInt("dp") > 0,
                        askNum("Preço em diamantes (0 = vende por dinheiro)",
                                d.optInt("dp"), "/casadiamante " + id + " ")},
                {d.optString("n").length() > 0 ? "Nome: " + d.optString("n") : "Dar nome",
                        false,
                        askText("Nome da casa", d.optString("n"), 31,
                                "/casanome " + id + " ")},
        });

        // ----- PONTOS -----
        section(body, "LOCAIS  (feche, ande até o lugar, toque no alfinete "
                + "\"Casa\" e em Marcar aqui)");
        // Passes true, so the entrance row always reads "marcado". Tapping it re-marks the
        // entrance at /casaentrada.
        pointRowCmd(body, "Entrada da casa", true, "/casaentrada " + id);
        if (intId == -1) {
            // cb == 1 reports that this house's own chest point is set.
            pointRowCmd(body, "Baú da casa (sem interior)",
                    d.optInt("cb") == 1, "/casabauponto " + id);
        }
        section(body, "GARAGEM");
        // Same card strip as the draft, without the adjusted-exit note or a preview button;
        // selection sends /casatipo with "gar".
        LinearLayout gr2 = new LinearLayout(act);
        gr2.addView(card(null, "Sem garagem", "nenhuma", garId == -1,
                "/casatipo " + id + " gar -1", null), cardLp());
        JSONArray gars = data.optJSONArray("gars");
        for (int i = 0; gars != null && i < gars.length(); i++) {
            JSONObject g = gars.optJSONObject(i);
            if (g == null) continue;
            int idx = g.optInt("i");
            gr2.addView(card("gar_" + idx, g.optString("n"),
                    g.optInt("v") + " vagas",
                    garId == idx, "/casatipo " + id + " gar " + idx, null),
                    cardLp());
        }
        strip(body).addView(gr2);
        // Street-side garage points appear only when a garage is assigned.
        if (garId >= 0) {
            pointRowCmd(body, "Entrada da garagem (na rua)",
                    d.optInt("ge") == 1, "/casagarentrada " + id);
            pointRowCmd(body, "Saída do veículo (na rua)",
                    d.optInt("gv") == 1, "/casagarveiculo " + id);
        }

        // ----- PORTAS -----
        if (intId == -1) {
        // Shown only for houses without an interior. dn is the number of doors already placed.
        section(body, "PORTAS COM CADEADO  ("
                + d.optInt("dn") + " na casa; escolha o modelo, "
                + "fique na porta de frente para ela)");
        LinearLayout dmr = new LinearLayout(act);
        JSONArray dms = data.optJSONArray("dms");
        for (int i = 0; dms != null && i < dms.length(); i++) {
            final int m = dms.optInt(i);
            // Choosing a model only updates edModel and redraws from the stored payload; nothing
            // is sent until "Pôr porta aqui" appends the model.
            TextView mb = button("Porta " + (i + 1), m == edModel, new Runnable() {
                public void run() { keepScroll(); edModel = m; render(); }
            });
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    -2, toPixels(0.048f));
            mlp.rightMargin = toPixels(0.006f);
            dmr.addView(mb, mlp);
        }
        strip(body).addView(dmr);
        // Placing sends the current edModel. Removing and adjusting act on the nearest door rather
        // than the last one, unlike the draft editor.
        rowOf(body, new Object[][] {
                {"Pôr porta aqui", true,
                        send("/casaporta " + id + " " + edModel)},
                {"Tirar a porta mais perto", false,
                        send("/casaportatirar " + id)},
        });
        // Same offset buttons as the draft, sent as /casaportaajuste <id> followed by the four
        // numbers.
        if (d.optInt("dn") > 0) {
            body.addView(label("Ajustar a porta mais perto (até 4 m):",
                    0.015f, DIM, false),
                    new LinearLayout.LayoutParams(-1, toPixels(0.036f)));
            String[][] adj = {
                    {"Frente", "10 0 0 0"}, {"Trás", "-10 0 0 0"},
                    {"Esquerda", "0 10 0 0"}, {"Direita", "0 -10 0 0"},
                    {"Subir", "0 0 5 0"}, {"Descer", "0 0 -5 0"},
                    {"Girar +", "0 0 0 5"}, {"Girar -", "0 0 0 -5"},
                    {"Virar 90", "0 0 0 90"}};
            LinearLayout ar = new LinearLayout(act);
            for (String[] a : adj) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        -2, toPixels(0.048f));
                lp.rightMargin = toPixels(0.006f);
                ar.addView(button(a[0], false,
                        send("/casaportaajuste " + id + " " + a[1])), lp);
            }
            strip(body).addView(ar);
        }
        }

        // ----- BAÚS -----
        section(body, "BAÚS");
        // The house chest shows its item count and weight from bau and kg. Opening it closes the
        // panel without leaving the pin.
        rowOf(body, new Object[][] {
                {"Abrir baú da casa  (" + d.optInt("bau")
                        + " itens · " + d.optInt("kg") + " kg)", false,
                        goClose("/casabauver " + id)},
        });
        // Each tenant row opens that tenant's chest by account number a, and expels by the name n.
        // A name containing spaces goes into the command as it is.
        JSONArray tn = d.optJSONArray("tn");
        for (int i = 0; tn != null && i < tn.length(); i++) {
            JSONObject t = tn.optJSONObject(i);
            if (t == null) continue;
            final String name = t.optString("n");
            final int acct = t.optInt("a");
            LinearLayout tr = new LinearLayout(act);
            tr.setGravity(Gravity.CENTER_VERTICAL);
            tr.setBackground(roundedBackground(0x14000000, 0.004f));
            tr.setPadding(toPixels(0.012f), 0, toPixels(0.008f), 0);
            tr.addView(label("Inquilino: " + name, 0.016f, WHITE, false),
                    new LinearLayout.LayoutParams(0, -1, 1));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    -2, toPixels(0.046f));
            tlp.rightMargin = toPixels(0.006f);
            tr.addView(button("Baú dele", false,
                    goClose("/casabauver " + id + " " + acct)), tlp);
            tr.addView(button("Expulsar", false,
                    send("/casaexpulsar " + id + " " + name)),
                    new LinearLayout.LayoutParams(-2, toPixels(0.046f)));
            body.addView(tr, rowLp());
        }

        // ----- DONO -----
        section(body, "DONO");
        // An owned house offers a change and a primary eviction. An unowned one offers only
        // "Definir dono", starting from an empty input; both use /casadono.
        if (owner.length() > 0) {
            rowOf(body, new Object[][] {
                    {"Trocar dono", false,
                            askText("Nome ou conta do novo dono", owner, 24,
                                    "/casadono " + id + " ")},
                    {"Expulsar o dono (volta à venda)", true,
                            send("/casaexpulsardono " + id)},
            });
        } else {
            rowOf(body, new Object[][] {
                    {"Definir dono", false,
                            askText("Nome ou conta do novo dono", "", 24,
                                    "/casadono " + id + " ")},
            });
        }
    }

    // ---- alfinete vetorial (fixo, não depende de asset) ----

    static final class PinView extends View {
        /**
         * Reused for both fills; color is fixed at construction, so a marked and an unmarked point
         * need separate views.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;

        PinView(Context ctx, int color) {
            super(ctx);
            this.color = color;
        }

        /**
         * Draws a pin scaled to the view. The head is a circle whose radius is 0.3 of the smaller
         * side, centred at 38% of the height. A triangle runs from the circle's lower flanks down
         * to a tip at 94% of the height. Example: a 40-by-40 view gives r 12, centre (20, 15.2)
         * and the tip at y 37.6.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float r = Math.min(w, h) * 0.30f;
            float cx = w / 2f, cy = h * 0.38f;
            Path p1 = new Path();
            // The triangle's top corners sit inside the circle, at 0.82 r to each side and 0.55 r
            // below the centre, so the circle covers the seam and the shapes read as one pin.
            p1.moveTo(cx - r * 0.82f, cy + r * 0.55f);
            p1.lineTo(cx, h * 0.94f);
            p1.lineTo(cx + r * 0.82f, cy + r * 0.55f);
            p1.close();
            p.setColor(color);
            c.drawPath(p1, p);
            c.drawCircle(cx, cy, r, p);
            // The inner hole, 0.42 of the radius (about 5 pixels for r 12), uses the panel's dark
            // background colour so it looks cut out.
            p.setColor(0xFF1C2022);
            c.drawCircle(cx, cy, r * 0.42f, p);
        }
    }
}
