/*
 * Builds the launcher's screens entirely in code: Base lays out children on a fixed design grid
 * and rescales every registered size, margin and text size to the real view size on each measure
 * pass. Views are added through at, which records a Metric; onMeasure turns those design units
 * into pixels. Servers renders a three-column card grid from server rows. Config builds a
 * scrolling settings list whose rows are exposed as fields for the caller to wire up. Toggle draws
 * an animated switch. Dialogs opened through Base are tracked and closed when the host view
 * detaches.
 */
package com.zalvator.launcher.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvator.launcher.util.LauncherProgress;
import com.zalvator.launcher.util.ServerSelection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class HypeLauncherUi {
    public static final int WHITE  = 0xFFFAFAFA;
    public static final int RED    = 0xFFC93D3D;
    public static final int MUTED  = 0xFFB5B5BD;

    /**
     * Loads an asset image; any failure, including a missing file or unreadable data, yields null,
     * and the stream is closed either way by try-with-resources.
     */
    static Bitmap bitmap(Context context, String path) {
        try (InputStream stream = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Fixed-canvas layout host: subclasses add views with at and text, and all sizes here are
     * design units multiplied by scale.
     */
    public static class Base extends FrameLayout {
        /**
         * Starts at 1, so text created before the first measure uses unscaled sizes until
         * onMeasure recomputes this.
         */
        protected float scale = 1;
        /**
         * One entry per view added through at, reapplied on every measure; entries are dropped
         * only by clear.
         */
        private final List<Metric> metrics = new ArrayList<>();
        /**
         * Weak keys let labels that are no longer referenced fall out of the map instead of being
         * resized forever.
         */
        private final Map<TextView, Float> sizes = new WeakHashMap<>();
        /**
         * Open dialogs, kept so onDetachedFromWindow can dismiss them.
         */
        private final List<Dialog> dialogs = new ArrayList<>();
        public Base(Context context) { super(context); setBackgroundColor(0xFF06090F); }
        public int px(float dp) { return Math.round(dp * scale); }
        /**
         * Adds child with 1x1 placeholder params; the real size, margins and gravity are written
         * in onMeasure. Negative width or height keep their layout meaning (-1 match parent, -2
         * wrap content). Gravity only takes effect for FrameLayout parents.
         */
        protected void at(ViewGroup parent, View child, float width, float height, int gravity, float left, float top, float right, float bottom) {
            parent.addView(child, parent instanceof LinearLayout ? new LinearLayout.LayoutParams(1, 1) : new FrameLayout.LayoutParams(1, 1, gravity));
            metrics.add(new Metric(child, width, height, gravity, left, top, right, bottom));
        }
        /**
         * Text size is applied now with the current scale and recorded in sizes so onMeasure can
         * rescale it later; if the font asset cannot be loaded the default typeface stays.
         */
        protected TextView text(String value, float size, boolean bold) {
            TextView label = new TextView(getContext());
            label.setText(value);
            label.setTextColor(WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
            label.setIncludeFontPadding(false);
            sizes.put(label, size);
            try { label.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "hype_novo/fonts/montserrat_" + (bold ? "bold" : "regular") + ".ttf")); } catch (Exception ignored) {}
            return label;
        }
        /**
         * Same as text but centred and with the icon font, so value is a glyph code rather than
         * readable text.
         */
        protected TextView icon(String value, float size) {
            TextView label = text(value, size, false);
            label.setGravity(Gravity.CENTER);
            try { label.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "hype_novo/fonts/hype-icons-solid.ttf")); } catch (Exception ignored) {}
            return label;
        }
        /**
         * Corner radius follows screen density, not scale, and the 1 px stroke is not scaled
         * either.
         */
        protected GradientDrawable glass(int fill, int border) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(fill);
            drawable.setCornerRadius(6 * getResources().getDisplayMetrics().density);
            drawable.setStroke(1, border);
            return drawable;
        }
        protected ImageView image(String path) {
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(HypeLauncherUi.bitmap(getContext(), path));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return image;
        }
        /**
         * Full-screen image with a tint layer over it; both are added first so later children draw
         * on top.
         */
        protected void background(String path, int tint) {
            at(this, image(path), -1, -1, Gravity.FILL, 0, 0, 0, 0);
            View overlay = new View(getContext());
            overlay.setBackgroundColor(tint);
            at(this, overlay, -1, -1, Gravity.FILL, 0, 0, 0, 0);
        }
        protected FrameLayout frame() { return new FrameLayout(getContext()); }
        /**
         * Drops the metrics of every view that has parent anywhere in its ancestor chain. This
         * must run before removeAllViews, because afterwards getParent returns null and those
         * metrics could no longer be matched.
         */
        protected void clear(ViewGroup parent) {
            metrics.removeIf(metric -> {
                ViewParent owner = metric.view.getParent();
                while (owner instanceof View) {
                    if (owner == parent) return true;
                    owner = owner.getParent();
                }
                return false;
            });
            parent.removeAllViews();
        }
        /**
         * Caller supplies the action; the returned view still has to be placed, for example by
         * header.
         */
        public View back(String label, Runnable action) {
            FrameLayout button = frame();
            button.setBackground(glass(0xBB11151B, 0x35FFFFFF));
            at(button, icon("\uf053", 10), 16, 16, Gravity.START | Gravity.CENTER_VERTICAL, 10, 0, 0, 0);
            TextView text = text(label, 11, true);
            text.setGravity(Gravity.CENTER_VERTICAL);
            at(button, text, -1, -1, Gravity.FILL, 31, 0, 8, 0);
            button.setContentDescription(label);
            button.setOnClickListener(view -> action.run());
            return button;
        }
        /**
         * Picks by the first locale's language code: "es" and "en" select their strings, and any
         * other language falls back to pt.
         */
        protected String tr(String pt,String es,String en){String lang=getResources().getConfiguration().getLocales().get(0).getLanguage();return lang.equals("es")?es:lang.equals("en")?en:pt;}
        /**
         * Places back at a fixed 94x36 slot in the top-left and the title centred at the top.
         */
        protected void header(String title, View back) {
            at(this, back, 94, 36, Gravity.TOP | Gravity.START, 24, 18, 0, 0);
            at(this, text(title, 22, true), -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 23, 0, 0);
        }
        /**
         * Example: a 1968x882 space gives scale = min(2, 2) = 2, so a metric of 16 becomes 32 px
         * and text of 11 becomes 22 px. Fixed sizes are clamped to at least 1 px, so a zero-sized
         * spec collapses them to 1 px instead of 0. Everything is rewritten before super.onMeasure
         * so children are measured with the new values.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Layout is designed for a 984x441 canvas and scaled to fit the available space.
            scale = Math.min(MeasureSpec.getSize(widthSpec) / 984f, MeasureSpec.getSize(heightSpec) / 441f);
            for (Metric metric : metrics) {
                ViewGroup.LayoutParams params = metric.view.getLayoutParams();
                params.width = metric.width < 0 ? (int) metric.width : Math.max(1, px(metric.width));
                params.height = metric.height < 0 ? (int) metric.height : Math.max(1, px(metric.height));
                if (params instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) params).setMargins(px(metric.left), px(metric.top), px(metric.right), px(metric.bottom));
                if (params instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) params).gravity = metric.gravity;
            }
            for (Map.Entry<TextView, Float> entry : sizes.entrySet()) entry.getKey().setTextSize(TypedValue.COMPLEX_UNIT_PX, entry.getValue() * scale);
            super.onMeasure(widthSpec, heightSpec);
        }
        /**
         * Shows a modal with title, message, a localized cancel button and an action button;
         * confirmed runs only on the action button, after the dialog is dismissed. Sizes use px,
         * so they follow the scale at the time of the call.
         */
        public void confirm(String title, String message, String action, Runnable confirmed) {
            Dialog d=new Dialog(getContext());
            LinearLayout box=new LinearLayout(getContext());box.setOrientation(LinearLayout.VERTICAL);box.setPadding(px(20),px(18),px(20),px(16));box.setBackground(glass(0xFF11151B,0x55C93D3D));
            TextView t=text(title,18,true);box.addView(t,new LinearLayout.LayoutParams(-1,-2));
            TextView m=text(message,11,false);m.setTextColor(MUTED);LinearLayout.LayoutParams lm=new LinearLayout.LayoutParams(-1,-2);lm.topMargin=px(14);box.addView(m,lm);
            LinearLayout b=new LinearLayout(getContext());b.setGravity(Gravity.END);LinearLayout.LayoutParams lb=new LinearLayout.LayoutParams(-1,px(38));lb.topMargin=px(22);box.addView(b,lb);
            TextView c=text(tr("Cancelar","Cancelar","Cancel"),11,true);c.setGravity(Gravity.CENTER);b.addView(c,new LinearLayout.LayoutParams(px(100),-1));
            TextView ok=text(action,11,true);ok.setGravity(Gravity.CENTER);ok.setBackground(glass(RED,0));LinearLayout.LayoutParams lo=new LinearLayout.LayoutParams(px(110),-1);lo.leftMargin=px(10);b.addView(ok,lo);
            c.setOnClickListener(v->d.dismiss());ok.setOnClickListener(v->{d.dismiss();confirmed.run();});
            // Registering before show and removing in the dismiss listener keeps dialogs limited
            // to dialogs still open.
            d.setContentView(box);dialogs.add(d);d.setOnDismissListener(x->dialogs.remove(d));d.show();
            Window w=d.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.getDecorView().setPadding(0,0,0,0);w.setLayout(px(380),ViewGroup.LayoutParams.WRAP_CONTENT);}
        }
        /**
         * Each value becomes a tappable line; choose receives the position of the tapped entry in
         * values, for example 2 for the third, and is not called on cancel.
         */
        public void choices(String title,String[] values,IntConsumer choose){
            Dialog d=new Dialog(getContext()); LinearLayout box=new LinearLayout(getContext());box.setOrientation(LinearLayout.VERTICAL);box.setPadding(px(20),px(18),px(20),px(14));box.setBackground(glass(0xFF11151B,0x55C93D3D));
            box.addView(text(title,18,true),new LinearLayout.LayoutParams(-1,px(36)));
            for(int i=0;i<values.length;i++){TextView t=text(values[i],12,false);t.setGravity(Gravity.CENTER_VERTICAL);box.addView(t,new LinearLayout.LayoutParams(-1,px(42)));int index=i;t.setOnClickListener(v->{d.dismiss();choose.accept(index);});}
            TextView c=text(tr("Cancelar","Cancelar","Cancel"),11,true);c.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);box.addView(c,new LinearLayout.LayoutParams(-1,px(38)));c.setOnClickListener(v->d.dismiss());d.setContentView(box);dialogs.add(d);d.setOnDismissListener(x->dialogs.remove(d));d.show();Window w=d.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.getDecorView().setPadding(0,0,0,0);w.setLayout(px(430),ViewGroup.LayoutParams.WRAP_CONTENT);}
        }
        /**
         * Iterates over a copy because dismissing can lead to the listener that removes entries
         * from dialogs.
         */
        @Override protected void onDetachedFromWindow(){for(Dialog d:new ArrayList<>(dialogs))d.dismiss();super.onDetachedFromWindow();}
        /**
         * Design-unit geometry for one view, as passed to at.
         */
        static final class Metric {
            View view; float width, height, left, top, right, bottom; int gravity;
            Metric(View view, float width, float height, int gravity, float left, float top, float right, float bottom) {
                this.view = view; this.width = width; this.height = height; this.gravity = gravity; this.left = left; this.top = top; this.right = right; this.bottom = bottom;
            }
        }
    }

    /**
     * Server picker screen. The context must be an Activity, since the back button casts it to
     * finish.
     */
    public static final class Servers extends Base {
        public final View back;
        private final TextView state;
        private final LinearLayout list;
        public Servers(Context context) {
            super(context);
            background("hype_novo/lobby/background.webp", 0xB306090F);
            back = back(tr("Voltar","Volver","Back"), () -> ((Activity) context).finish());
            header(tr("Servidores","Servidores","Servers"), back);
            state = text(tr("Carregando servidores...","Cargando servidores...","Loading servers..."), 12, false);
            at(this, state, -2, 32, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 82, 0, 0);
            ScrollView scroll = new ScrollView(context);
            list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
            // List spans the remaining height from 96 units down to 18 units above the bottom, 868
            // units wide.
            at(this, scroll, 868, -1, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 96, 0, 18);
        }
        /**
         * Reuses the status label as the retry target and makes it visible again.
         */
        public void error(Runnable retry) { state.setVisibility(VISIBLE); state.setText(tr("Não foi possível consultar. Toque para tentar novamente.","No se pudo consultar. Toca para reintentar.","Could not load. Tap to retry.")); state.setOnClickListener(view -> retry.run()); }
        /**
         * Rebuilds the whole grid from rows. The status label shows only for an empty list, and
         * its text is reset to the empty message even when hidden.
         */
        public void bind(List<ServerSelection.Row> rows, int selected, int progress, Consumer<ServerSelection.Row> choose) {
            state.setVisibility(rows.isEmpty() ? VISIBLE : GONE);
            state.setText(tr("Nenhum servidor disponível","No hay servidores disponibles","No servers available"));
            // Removes previous cards together with their metrics so repeated binds do not pile up
            // stale entries.
            clear(list);
            LinearLayout row = null;
            for (int i = 0; i < rows.size(); i++) {
                ServerSelection.Row data = rows.get(i);
                // Three cards per row: i = 4 gives column 1, the second card of the second row,
                // which gets a 14-unit left margin.
                int column = i % 3;
                if (column == 0) { row = new LinearLayout(getContext()); at(list, row, -1, 182, 0, 0, 0, 0, 14); }
                FrameLayout card = frame();
                // The card border is drawn as a foreground so it sits above the banner; selection
                // is matched against data.index, not the loop position.
                card.setBackground(glass(0xCC11151B, 0)); card.setClipToOutline(true); card.setForeground(glass(0, data.index == selected ? RED : 0x30FFFFFF));
                // Banner image is chosen by column position only.
                ImageView banner = image("hype_novo/servers/" + (column == 0 ? "principal" : column == 1 ? "litoral" : "industrial") + ".webp");
                at(card, banner, -1, 112, Gravity.TOP, 0, 0, 0, 0);
                // Badge appears only when LauncherProgress.bonus returns non-empty text for this
                // progress value.
                if (!LauncherProgress.bonus(progress).isEmpty()) {
                    TextView badge = text(tr("BÔNUS ","BONO ","BONUS ") + LauncherProgress.bonus(progress) + "×", 10, true); badge.setGravity(Gravity.CENTER); badge.setBackground(glass(0xD97A252B, 0x55C93D3D)); at(card, badge, 92, 26, Gravity.TOP | Gravity.END, 0, 10, 10, 0);
                }
                TextView name = text(data.name, 14, true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); at(card, name, -1, 24, Gravity.TOP | Gravity.START, 14, 120, 87, 0);
                // Offline, full and online each get their own dot colour, and the same order
                // decides the status text below.
                int dot = !data.online ? 0xFFD64D4D : data.full() ? 0xFFE7A34C : 0xFF62C487;
                TextView led = icon("\uf111", 6); led.setTextColor(dot); at(card, led, 8, 8, Gravity.TOP | Gravity.END, 0, 128, 66, 0);
                String status = !data.online ? tr("Offline","Offline","Offline") : data.full() ? tr("Cheio","Lleno","Full") : tr("Online","Online","Online");
                TextView status_text = text(status, 10, false); at(card, status_text, 54, 20, Gravity.TOP | Gravity.END, 0, 123, 10, 0);
                String action = data.index == selected ? tr("Servidor selecionado  ✓","Servidor seleccionado  ✓","Selected server  ✓") : data.online ? tr("Selecionar servidor  ›","Seleccionar servidor  ›","Select server  ›") : tr("Servidor indisponível","Servidor no disponible","Server unavailable");
                TextView cta = text(action, 10, false); cta.setTextColor(MUTED); at(card, cta, -1, 20, Gravity.BOTTOM, 14, 0, 10, 12);
                at(row, card, 280, 182, 0, column > 0 ? 14 : 0, 0, 0, 0);
                card.setContentDescription(data.name + ", " + status);
                // Only online servers accept taps; offline cards stay inert.
                if (data.online) card.setOnClickListener(view -> choose.accept(data));
            }
            // New metrics need a measure pass before their placeholder 1x1 sizes are replaced.
            requestLayout();
        }
    }

    /**
     * Settings screen; behaviour of each row is attached by the caller through the public fields.
     */
    public static final class Config extends Base {
        public final View back, language, testMenu, shareLog, clearLog, repair, clearData, logout;
        public final Toggle log;
        public Config(Context context) {
            super(context);
            background("hype_novo/lobby/background.webp", 0xC406090F);
            back = back(tr("Voltar","Volver","Back"), () -> ((Activity) context).finish());
            header(tr("Configurações","Configuración","Settings"), back);
            ScrollView scroll = new ScrollView(context); scroll.setFillViewport(false);
            LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            at(this, scroll, 660, -1, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80, 0, 18);
            category(content, tr("GERAL","GENERAL","GENERAL")); language = row(content, tr("Idioma","Idioma","Language")); testMenu = row(content, tr("Testar telas","Probar pantallas","Test screens"));
            category(content, tr("DIAGNÓSTICO","DIAGNÓSTICO","DIAGNOSTICS")); FrameLayout log_row = frame(); at(log_row, text(tr("Ativar log de erros","Activar registro de errores","Enable error log"), 12, false), -2, -2, Gravity.START | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
            log = new Toggle(context); log.setContentDescription(tr("Ativar log de erros","Activar registro","Enable error log")); at(log_row, log, 34, 18, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
            // Tapping anywhere on the row flips the toggle, which animates via Toggle.setChecked.
            log_row.setOnClickListener(view -> log.setChecked(!log.isChecked())); at(content, log_row, -1, 42, 0, 0, 0, 0, 0);
            shareLog = row(content, tr("Compartilhar log","Compartir registro","Share log")); clearLog = row(content, tr("Limpar log","Borrar registro","Clear log"));
            category(content, tr("ARQUIVOS DO JOGO","ARCHIVOS DEL JUEGO","GAME FILES")); repair = row(content, tr("Reparar arquivos","Reparar archivos","Repair files")); clearData = row(content, tr("Limpar arquivos","Borrar archivos","Clear files"));
            category(content, tr("CONTA","CUENTA","ACCOUNT")); logout = row(content, tr("Sair da conta Google","Cerrar sesión de Google","Sign out of Google"));
        }
        /**
         * Section label with a 14-unit gap above it.
         */
        private void category(LinearLayout parent, String name) { TextView title = text(name, 9, true); title.setTextColor(MUTED); at(parent, title, -1, 22, 0, 0, 14, 0, 0); }
        /**
         * A 38-unit tappable row with label, trailing icon and a 1-unit divider along its bottom;
         * the row itself is returned for click handling.
         */
        private View row(LinearLayout parent, String name) { FrameLayout row = frame(); row.setContentDescription(name); at(row, text(name, 12, false), -2, -2, Gravity.START | Gravity.CENTER_VERTICAL, 0, 0, 0, 0); at(row, icon("\uf054", 10), 14, 14, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, 0, 0); View line = new View(getContext()); line.setBackgroundColor(0x22FFFFFF); at(row, line, -1, 1, Gravity.BOTTOM, 0, 0, 0, 0); at(parent, row, -1, 38, 0, 0, 0, 0, 0); return row; }
    }

    /**
     * Pill-shaped switch drawn in onDraw; position runs from 0 (off) to 1 (on) and places the
     * knob.
     */
    public static final class Toggle extends CompoundButton {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private ValueAnimator animator; private float position;
        public Toggle(Context context) { super(context); setButtonDrawable(null); setBackground(null); setPadding(0, 0, 0, 0); setMinWidth(0); setMinHeight(0); }
        /**
         * When attached, the knob slides from its current position over 150 ms, and a previous
         * animation is cancelled first so fast taps restart from wherever the knob is. When
         * detached, it jumps straight to the end value.
         */
        @Override public void setChecked(boolean checked) { super.setChecked(checked); if (animator != null) animator.cancel(); float end = checked ? 1 : 0; if (isAttachedToWindow()) { animator = ValueAnimator.ofFloat(position, end); animator.setDuration(150); animator.addUpdateListener(value -> { position = (float) value.getAnimatedValue(); invalidate(); }); animator.start(); } else position = end; invalidate(); }
        /**
         * Example at 34x18: track radius 9, knob centre x goes from 9 at position 0 to 25 at
         * position 1, and knob radius is 6.84.
         */
        @Override protected void onDraw(Canvas canvas) { float h = getHeight(), w = getWidth(); paint.setColor(isChecked() ? RED : 0xFF52525B); canvas.drawRoundRect(0,0,w,h,h / 2,h / 2,paint); paint.setColor(WHITE); canvas.drawCircle(h / 2 + (w - h) * position, h / 2, h * 0.38f, paint); }
        /**
         * Snaps the knob to the checked state, since no animation ran while detached.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); position = isChecked() ? 1 : 0; invalidate(); }
        /**
         * Stops a running animation so it cannot keep updating a detached view.
         */
        @Override protected void onDetachedFromWindow() { if (animator != null) animator.cancel(); super.onDetachedFromWindow(); }
    }

    /**
     * Only a namespace for the nested view classes and shared colours.
     */
    private HypeLauncherUi() {}
}
