/*
 * Runs a modal crosshair editor that changes a working copy of the saved crosshair settings and
 * redraws a live preview after each change. The settings reach shared preferences and the native
 * layer only when the user applies them. The dialog, the draft and every editor view sit in static
 * fields that show fills and the dismiss listener clears, so helpers such as render, slider, hint
 * and dp assume an editor is open. render rebuilds the control column for the selected tab from
 * draft, and its sliders and toggles write straight into draft before invalidating Preview, which
 * reads the same draft in onDraw. Named profiles are stored as a JSON array of at most eight
 * configs in the same preferences file, and a code can be imported into the draft or copied from
 * it.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Crosshair editor with independent dot and line layers. */
public final class HypeCrosshair {
    /**
     * Accent color shared by slider progress, active toggle text, the divider under the tabs and
     * the apply button.
     */
    private static final int ACCENT = 0xFFC93D3D;
    /**
     * Preferences key for the profile array; the active config is stored separately under
     * "crosshair_v1" in the same "hype_game_cfg" file.
     */
    private static final String PROFILES = "crosshair_profiles_v1";
    /**
     * Getter and Setter let one slider builder read and write any single int field of draft
     * without knowing which field it is.
     */
    private interface Getter { int value(); }
    private interface Setter { void value(int next); }
    /**
     * Set in show and nulled on dismiss; dp, text, profiles and every builder dereference it, so
     * they must only run while the editor is open.
     */
    private static Activity owner;
    private static Dialog dialog;
    private static Dialog importDialog;
    /**
     * Working copy that the editor mutates; storage and the native side change only through save.
     */
    private static HypeCrosshairConfig draft;
    /**
     * Index of the selected tab; 0 to 3 pick the layer tabs and any other value falls through to
     * the profiles branch of render.
     */
    private static int tab;
    private static LinearLayout controls;
    private static Preview preview;
    private static TextView status;
    /**
     * Tab label views in the same order as the tab indices, so render can highlight entry tab;
     * cleared on open and on close so stale views from an earlier dialog never get restyled.
     */
    private static final ArrayList<TextView> navItems = new ArrayList<>();

    private HypeCrosshair() {}

    /**
     * The import dialog is closed first; the main dialog's dismiss listener would also close it
     * and then release all editor state.
     */
    public static void dismiss() {
        if (importDialog != null) importDialog.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * A missing key yields the empty default and thus a default config, and any exception while
     * parsing a stored value also falls back to defaults instead of propagating.
     */
    public static HypeCrosshairConfig read(Context context) {
        try {
            String code = context.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                    .getString("crosshair_v1", "");
            return code.isEmpty() ? new HypeCrosshairConfig() : HypeCrosshairConfig.parse(code);
        } catch (Exception ignored) {
            return new HypeCrosshairConfig();
        }
    }

    public static void applySaved(Context context) {
        // The native library may not be loaded yet; the saved value stays in storage.
        try {
            nativeConfigure(read(context).nativeValues());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * apply() writes asynchronously but updates the in-memory preferences at once, so the
     * applySaved call that follows re-reads the new value and pushes it to the native side.
     */
    private static void save(Context context, HypeCrosshairConfig config) {
        context.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                .edit()
                .putString("crosshair_v1", config.json())
                .apply();
        applySaved(context);
    }

    /**
     * Scales by screen height against a 600-unit reference rather than by density; on a screen
     * 1080 px high, dp(12) = round(12 * 1080 / 600) = round(21.6) = 22 px.
     */
    private static int dp(float value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().heightPixels / 600f);
    }

    /**
     * Both corner radius and stroke width go through dp; a stroke of 0 means the shape gets no
     * border at all.
     */
    private static GradientDrawable bg(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Every caption passes through HypeLot2AuxText.label before display, and the text size is set
     * in raw pixels from dp so it follows the same height-based scale as the layout.
     */
    private static TextView text(String value, int sizeDp, int color) {
        TextView view = new TextView(owner);
        view.setText(HypeLot2AuxText.label(owner, value));
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sizeDp));
        view.setIncludeFontPadding(false);
        return view;
    }

    private static TextView button(String value, Runnable action) {
        TextView view = text(value, 12, 0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setBackgroundColor(0xBB181818);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * The name is set after construction so a user-entered profile name is shown as typed and
     * never passes through label.
     */
    private static TextView profileButton(String value, Runnable action) {
        TextView view = button("", action);
        view.setText(value);
        return view;
    }

    /**
     * Writes to the status bar built in show, so it fails if called after the editor has closed.
     */
    private static void hint(String value) {
        status.setText(HypeLot2AuxText.label(owner, value));
    }

    /**
     * Only redraws the preview; control rows are not rebuilt, which is why callers that change
     * values shown elsewhere also call render.
     */
    private static void updated() {
        preview.invalidate();
    }

    /**
     * Appends one labelled row to controls with a SeekBar ranging from 0 to max, starting at the
     * getter's current value, plus a numeric readout.
     */
    private static void slider(String label, int max, Getter getter, Setter setter) {
        LinearLayout row = new LinearLayout(owner);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(38));
        row.addView(text(label, 12, 0xFFEEEEEE),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = text(Integer.toString(getter.value()), 11, 0xFFB8B8B8);
        value.setGravity(Gravity.RIGHT);
        SeekBar seek = new SeekBar(owner);
        seek.setMax(max);
        seek.setProgress(getter.value());
        seek.setPadding(dp(8), 0, dp(8), 0);
        seek.setProgressTintList(ColorStateList.valueOf(ACCENT));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3B3030));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFEEEEEE));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                // The fromUser check keeps the initial setProgress call and other programmatic
                // changes from writing back into draft.
                if (fromUser) { setter.value(p); value.setText(Integer.toString(p)); updated(); }
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        });
        row.addView(seek, new LinearLayout.LayoutParams(dp(115), dp(34)));
        row.addView(value, new LinearLayout.LayoutParams(dp(30), ViewGroup.LayoutParams.WRAP_CONTENT));
        controls.addView(row);
    }

    /**
     * Appends a clickable row that flips a boolean; the whole row is the touch target, not just
     * the state text.
     */
    private static void toggle(String label, boolean initial, Consumer<Boolean> setter) {
        LinearLayout row = new LinearLayout(owner);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(38));
        row.addView(text(label, 12, 0xFFEEEEEE),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A one-element array holds the current state because the click lambda cannot reassign a
        // captured local.
        boolean[] active = new boolean[] { initial };
        TextView state = text(initial ? "Ativado" : "Desativado", 11,
                initial ? ACCENT : 0xFFAAAAAA);
        row.addView(state);
        row.setOnClickListener(ignored -> {
            // The assignment flips the stored state and passes the new value to the setter in one
            // step.
            setter.accept(active[0] = !active[0]);
            state.setText(HypeLot2AuxText.label(
                    owner, active[0] ? "Ativado" : "Desativado"));
            state.setTextColor(active[0] ? ACCENT : 0xFFAAAAAA);
            updated();
        });
        controls.addView(row);
    }

    private static EditText edit(String value, String hintValue, int max) {
        HypeManagedEditText edit = new HypeManagedEditText(owner);
        edit.setSingleLine();
        edit.setText(value);
        edit.setHint(HypeLot2AuxText.label(owner, hintValue));
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(12));
        edit.setTextColor(0xFFFFFFFF);
        edit.setHintTextColor(0xFF9096A4);
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        edit.setBackground(bg(0x88101010, 0xFF444444, 0));
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        return edit;
    }

    /**
     * Clears and recreates every control for the current tab, so the sliders, swatch borders and
     * hex field always reflect draft after a change that affects more than one row.
     */
    private static void render() {
        controls.removeAllViews();
        for (int i = 0; i < navItems.size(); i++) {
            navItems.get(i).setTextColor(i == tab ? 0xFF000000 : 0xFFFFFFFF);
            navItems.get(i).setBackgroundColor(i == tab ? 0xFFFFFFFF : 0x99101010);
        }
        if (tab == 0) {
            toggle("Usar mira personalizada", draft.enabled, value -> draft.enabled = value);
            controls.addView(text("COR PERSONALIZADA  •  #RRGGBB", 11, 0xFFA4ACBA));
            // The mask drops the alpha byte before formatting, so 0xFF50E6A2 becomes "#50E6A2";
            // the 7-character limit fits the hash plus six digits.
            EditText code = edit(String.format(Locale.ROOT, "#%06X",
                    draft.color & 0xFFFFFF), "Digite qualquer cor: #RRGGBB", 7);
            controls.addView(code);
            TextView apply = button("Aplicar cor personalizada", () -> {
                String value = code.getText().toString().trim();
                // Only an exact #RRGGBB string is accepted, and Color.parseColor gives it full
                // alpha; render then moves the RGB sliders to the new channel values.
                if (value.matches("#[0-9A-Fa-f]{6}")) {
                    draft.color = Color.parseColor(value);
                    render();
                    updated();
                } else hint("Cor inválida. Use #RRGGBB.");
            });
            controls.addView(apply);
            controls.addView(text("CORES RÁPIDAS", 11, 0xFFA4ACBA));
            LinearLayout palette = new LinearLayout(owner);
            int[] swatches = new int[] {
                0xFFF4F4F4, 0xFF50E6A2, 0xFF52C7FF,
                0xFFFFDA63, 0xFFFF6565, 0xFFCB80FF
            };
            for (int preset : swatches) {
                View chip = new View(owner);
                // A white border marks the swatch whose full ARGB value equals draft.color; every
                // other swatch gets a grey border.
                chip.setBackground(bg(preset, preset == draft.color ? 0xFFFFFFFF : 0xFF555555, 1));
                chip.setContentDescription(String.format(
                        HypeLot2AuxText.label(owner, "Cor #%06X"),
                        preset & 0xFFFFFF));
                LinearLayout.LayoutParams size =
                        new LinearLayout.LayoutParams(dp(32), dp(28));
                size.setMargins(0, dp(10), dp(9), dp(10));
                palette.addView(chip, size);
                chip.setOnClickListener(ignored -> {
                    draft.color = preset;
                    render();
                    updated();
                });
            }
            controls.addView(palette);
            // Each channel setter masks out only its own byte and keeps alpha and the other
            // channels; with color 0xFF50E6A2, setting red to 0x10 gives 0xFF10E6A2.
            slider("Vermelho", 255, () -> (draft.color >> 16) & 0xFF,
                    value -> draft.color = (draft.color & 0xFF00FFFF) | (value << 16));
            slider("Verde", 255, () -> (draft.color >> 8) & 0xFF,
                    value -> draft.color = (draft.color & 0xFFFF00FF) | (value << 8));
            slider("Azul", 255, () -> draft.color & 0xFF,
                    value -> draft.color = (draft.color & 0xFFFFFF00) | value);
        } else if (tab == 1) {
            // The dot layer has its own toggle, a size from 0 to 10 and an opacity percentage from
            // 0 to 100.
            toggle("Mostrar ponto central", draft.dot, value -> draft.dot = value);
            slider("Tamanho", 10, () -> draft.dotSize, value -> draft.dotSize = value);
            slider("Opacidade (%)", 100, () -> draft.dotOpacity, value -> draft.dotOpacity = value);
        } else if (tab == 2) {
            // Inner lines allow a length up to 30, a thickness up to 10 and a gap from the center
            // up to 40.
            toggle("Mostrar linhas internas", draft.inner, value -> draft.inner = value);
            slider("Comprimento", 30, () -> draft.innerLength, value -> draft.innerLength = value);
            slider("Espessura", 10, () -> draft.innerWidth, value -> draft.innerWidth = value);
            slider("Distância do centro", 40, () -> draft.innerGap, value -> draft.innerGap = value);
            slider("Opacidade (%)", 100, () -> draft.innerOpacity, value -> draft.innerOpacity = value);
        } else if (tab == 3) {
            toggle("Mostrar linhas externas", draft.outer, value -> draft.outer = value);
            slider("Comprimento", 30, () -> draft.outerLength, value -> draft.outerLength = value);
            slider("Espessura", 10, () -> draft.outerWidth, value -> draft.outerWidth = value);
            // The outer layer allows a larger gap, up to 60, than the inner layer's 40.
            slider("Distância do centro", 60, () -> draft.outerGap, value -> draft.outerGap = value);
            slider("Opacidade (%)", 100, () -> draft.outerOpacity, value -> draft.outerOpacity = value);
        } else {
            // The profile name field is capped at 32 characters and starts with the draft's
            // current name.
            EditText name = edit(draft.name, "Nome da mira", 32);
            controls.addView(name);
            controls.addView(button("Salvar perfil", () -> {
                String clean = name.getText().toString().trim();
                // An empty or whitespace-only name is rejected without touching storage.
                if (clean.isEmpty()) { hint("Informe um nome para a mira."); return; }
                draft.name = clean;
                ArrayList<HypeCrosshairConfig> profiles = profiles();
                // A same-name profile is replaced before the cap is checked.
                profiles.removeIf(profile -> profile.name.equals(clean));
                // With eight stored profiles, saving under an existing name first drops that entry
                // to seven and succeeds, while saving under a new name is refused.
                if (profiles.size() >= 8) {
                    hint("Limite de 8 perfis. Apague um perfil antes de salvar outro.");
                    return;
                }
                // The new or replaced profile is appended, so re-saving a name moves it to the end
                // of the list.
                profiles.add(draft.copy());
                writeProfiles(profiles);
                hint("Perfil salvo. Use Salvar e jogar para ativar.");
                render();
            }));
            // Each row is built from a fresh read of preferences, so the list matches storage
            // after any save or delete.
            for (HypeCrosshairConfig profile : profiles()) {
                LinearLayout row = new LinearLayout(owner);
                row.addView(profileButton(profile.name, () -> {
                    // Loading replaces draft with a copy of the stored profile, so later edits do
                    // not alter the object in this list, and the current tab is kept.
                    draft = profile.copy(); hint("Perfil carregado na prévia"); updated(); render();
                }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(button("Excluir", () -> {
                    ArrayList<HypeCrosshairConfig> profiles = profiles();
                    // Deletion matches by name, so every stored entry with that name is removed.
                    profiles.removeIf(existing -> existing.name.equals(profile.name));
                    writeProfiles(profiles);
                    render();
                }));
                LinearLayout.LayoutParams rowParams =
                        new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = dp(8);
                controls.addView(row, rowParams);
            }
        }
    }

    /**
     * Reads at most the first eight array entries, silently skips any entry that fails to parse,
     * and returns an empty list if the array itself is unreadable.
     */
    private static ArrayList<HypeCrosshairConfig> profiles() {
        ArrayList<HypeCrosshairConfig> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(owner.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                    .getString(PROFILES, "[]"));
            for (int index = 0; index < Math.min(array.length(), 8); index++) {
                try { out.add(HypeCrosshairConfig.parse(array.getJSONObject(index).toString())); }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * If any profile's JSON fails to rebuild as a JSONObject, the exception exits before the edit,
     * so nothing is written and the stored array stays as it was.
     */
    private static void writeProfiles(ArrayList<HypeCrosshairConfig> profiles) {
        JSONArray array = new JSONArray();
        try {
            for (HypeCrosshairConfig profile : profiles) {
                array.put(new JSONObject(profile.json()));
            }
            owner.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                    .edit().putString(PROFILES, array.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * The import dialog is kept in importDialog so that closing the main editor also closes it;
     * its own dismiss listener clears the field again.
     */
    private static void importCode() {
        importDialog = new Dialog(owner);
        // This local shadows the static main dialog, so the buttons below close only the import
        // dialog.
        Dialog dialog = importDialog;
        dialog.setOnDismissListener(ignored -> importDialog = null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(owner);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(18), dp(20), dp(18));
        box.setBackground(bg(0xFF191D25, 0xFF444B59, 12));
        box.addView(text("IMPORTAR MIRA", 18, 0xFFFFFFFF));
        EditText code = edit("", "Cole o código HYPEMIRA1", 3000);
        box.addView(code);
        TextView result = text("O código altera apenas a mira.", 12, 0xFFAEB7C5);
        box.addView(result);
        LinearLayout actions = new LinearLayout(owner);
        actions.addView(button("Cancelar", dialog::dismiss));
        actions.addView(button("Carregar prévia", () -> {
            try {
                // A code that fromCode rejects with IllegalArgumentException leaves draft
                // unchanged and keeps the dialog open with the error shown; other exception types
                // are not caught here.
                draft = HypeCrosshairConfig.fromCode(code.getText().toString());
                updated(); render(); hint("Mira importada. Salve para usar no jogo.");
                dialog.dismiss();
            } catch (IllegalArgumentException error) {
                result.setText(HypeLot2AuxText.error(owner,
                        error.getMessage())); }
        }));
        box.addView(actions);
        dialog.setContentView(box);
        dialog.show();
        // The window is sized after show, to the smaller of dp(520) and 90% of the screen width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            android.util.DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
            dialog.getWindow().setLayout(
                    Math.min(dp(520), (int) (metrics.widthPixels * 0.90f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * All work is posted to the UI thread, and a second call while the editor is visible returns
     * without rebuilding anything.
     */
    public static void show(Activity activity) {
        activity.runOnUiThread(() -> {
        if (isShowing()) return;
        owner = activity;
        // The editor works on a copy of the saved config, so cancelling leaves the stored value
        // untouched.
        draft = read(activity).copy();
        tab = 0;
        navItems.clear();
        HypePcControls.stop();
        HypeKeyboardControls.reset();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text("Hype Online  /  MIRA", 18, 0xFFFFFFFF),
                new LinearLayout.LayoutParams(0, dp(38), 1));
        header.addView(button("Voltar", () -> dialog.dismiss()));
        root.addView(header);
        LinearLayout nav = new LinearLayout(activity);
        String[] labels = new String[] { "COR", "PONTO", "INTERNAS", "EXTERNAS", "PERFIS" };
        for (int index = 0; index < labels.length; index++) {
            TextView item = text(labels[index], 11, 0xFFFFFFFF);
            item.setGravity(Gravity.CENTER);
            final int selected = index;
            item.setOnClickListener(ignored -> { tab = selected; render(); });
            LinearLayout.LayoutParams tabParams =
                    new LinearLayout.LayoutParams(0, dp(30), 1);
            // Every tab except the last gets a small right margin, so the row has gaps only
            // between tabs.
            if (index < labels.length - 1) tabParams.rightMargin = dp(3);
            nav.addView(item, tabParams);
            navItems.add(item);
        }
        root.addView(nav);
        View rule = new View(activity);
        rule.setBackgroundColor(ACCENT);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, dp(2));
        ruleParams.bottomMargin = dp(10);
        root.addView(rule, ruleParams);
        LinearLayout body = new LinearLayout(activity);
        // Zero height with weight 1 lets the body take whatever height the header, tabs, status
        // and footer leave.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout previewPanel = new LinearLayout(activity);
        previewPanel.setOrientation(LinearLayout.VERTICAL);
        // The preview takes 34% of the body width and the scrollable controls take the other 66%.
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, -1, .34f);
        previewParams.rightMargin = dp(4);
        body.addView(previewPanel, previewParams);
        preview = new Preview(activity);
        previewPanel.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView previewText = text(HypeLot2AuxText.label(owner,
                "PRÉVIA  /  Lunetas mantêm a mira original."), 10, 0xFFB0B0B0);
        previewText.setPadding(dp(10), dp(10), dp(10), dp(10));
        previewText.setBackgroundColor(0xCC101010);
        previewPanel.addView(previewText);
        ScrollView scroll = new ScrollView(activity);
        // Keep the editor scrollable so every control stays reachable.
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(14), dp(8), dp(14), dp(12));
        controls.setBackgroundColor(0xD9101010);
        scroll.addView(controls);
        body.addView(scroll, new LinearLayout.LayoutParams(0, -1, .66f));
        // This bar is the target of hint, so it must exist before render or any button can run.
        status = text("Alterações entram no jogo ao aplicar.", 10, 0xFFB8B8B8);
        status.setPadding(dp(10), dp(8), dp(10), dp(8));
        status.setBackgroundColor(0xE6101010);
        root.addView(status);
        LinearLayout footer = new LinearLayout(activity);
        footer.setBackgroundColor(0xE6101010);
        footer.addView(button("Importar código", HypeCrosshair::importCode),
                new LinearLayout.LayoutParams(0, dp(36), 1));
        // Copies the code for the current draft, including edits that have not been saved.
        footer.addView(button("Copiar código", () -> {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Mira Hype", draft.code()));
            hint("Código copiado.");
        }), new LinearLayout.LayoutParams(0, dp(36), 1));
        TextView apply = button("Aplicar e jogar", () -> {
            // An enabled crosshair with no visible layer is refused, while a disabled crosshair
            // can always be saved.
            if (draft.enabled && !visible(draft)) {
                hint("Ative um ponto ou uma linha visível antes de aplicar.");
                return;
            }
            // Saving must happen before dismiss, because the dismiss listener sets the static
            // draft to null.
            save(activity, draft);
            dialog.dismiss();
        });
        apply.setBackgroundColor(ACCENT);
        footer.addView(apply, new LinearLayout.LayoutParams(0, dp(36), 1));
        root.addView(footer);
        // Paired with editorModal(1, false) in the dismiss listener, so the two calls always
        // bracket the time the editor is open.
        HypePcControls.editorModal(1, true);
        dialog.setContentView(root);
        // Touches outside the dialog are ignored, so it closes only through Voltar, Aplicar e
        // jogar, Escape or the default back handling, since other keys return false.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((source, keyCode, event) -> {
            // Escape is consumed on both down and up; the dialog closes on key-up.
            if (keyCode != KeyEvent.KEYCODE_ESCAPE) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) source.dismiss();
            return true;
        });
        dialog.setOnDismissListener(ignored -> {
            // Release all editor state when the dialog closes.
            HypePcControls.editorModal(1, false);
            if (importDialog != null) importDialog.dismiss();
            dialog = null;
            owner = null;
            draft = null;
            controls = null;
            preview = null;
            status = null;
            navItems.clear();
            HypeKeyboardControls.reset();
        });
        dialog.show();
        // The window is sized after show, to 72% of screen width and 78% of screen height, with a
        // light dim behind it.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.22f);
            android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            window.setLayout((int) (metrics.widthPixels * 0.72f),
                    (int) (metrics.heightPixels * 0.78f));
        }
        // The first render runs last because it needs controls, preview, status and navItems to
        // exist.
        render();
        });
    }

    /**
     * A layer counts as visible only when it is enabled and its size values and opacity are all
     * above zero; the gap is ignored, so a dot that is on with size 3 and opacity 0 is not
     * visible.
     */
    private static boolean visible(HypeCrosshairConfig config) {
        return (config.dot && config.dotSize > 0 && config.dotOpacity > 0)
                || (config.inner && config.innerLength > 0 && config.innerWidth > 0
                && config.innerOpacity > 0)
                || (config.outer && config.outerLength > 0 && config.outerWidth > 0
                && config.outerOpacity > 0);
    }

    /**
     * Draws straight from the static draft, so it paints only guides while the editor has no draft
     * and nothing after dismiss clears it.
     */
    static final class Preview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Preview(Context context) {
            super(context);
            setBackgroundColor(0xCC101010);
            setContentDescription("Prévia da mira");
        }

        private void rect(Canvas canvas, float left, float top, float right,
                float bottom, int opacityPercent) {
            paint.setColor(draft.color);
            // The percentage is turned into an alpha byte with integer division, so 50% gives 255
            // * 50 / 100 = 127.
            paint.setAlpha(255 * opacityPercent / 100);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        /**
         * Draws four arms, each set gap units from the center, with the thickness split evenly
         * around the axis; with unit 2, length 5, width 2 and gap 3, the left arm spans x from cx
         * - 16 to cx - 6 and y from cy - 2 to cy + 2.
         */
        private void lines(Canvas canvas, float cx, float cy, float unit,
                int length, int width, int gap, int opacityPercent) {
            float l = length * unit;
            float w = width * unit * .5f;
            float g = gap * unit;
            // A zero length, width or opacity draws nothing for the layer, in line with the
            // visible check.
            if (l <= 0 || w <= 0 || opacityPercent <= 0) return;
            rect(canvas, cx - g - l, cy - w, cx - g, cy + w, opacityPercent);
            rect(canvas, cx + g, cy - w, cx + g + l, cy + w, opacityPercent);
            rect(canvas, cx - w, cy - g - l, cx + w, cy - g, opacityPercent);
            rect(canvas, cx - w, cy + g, cx + w, cy + g + l, opacityPercent);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (draft == null) return;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // One slider step maps to a pixel unit based on a 220 by 180 reference; a 440 by 360
            // preview gives min(2, 2) * 1.7 = 3.4 px per step.
            float unit = Math.min(getWidth() / 220f, getHeight() / 180f) * 1.7f;
            // Grey guide lines through the center are drawn first, so every crosshair layer paints
            // over them.
            paint.setColor(0xFF292929);
            paint.setAlpha(255);
            paint.setStrokeWidth(1);
            canvas.drawLine(0, cy, getWidth(), cy, paint);
            canvas.drawLine(cx, 0, cx, getHeight(), paint);
            // Outer lines are drawn before inner lines and the dot last, so inner layers overlap
            // outer ones where they meet.
            if (draft.outer)
                lines(canvas, cx, cy, unit, draft.outerLength, draft.outerWidth,
                        draft.outerGap, draft.outerOpacity);
            if (draft.inner)
                lines(canvas, cx, cy, unit, draft.innerLength, draft.innerWidth,
                        draft.innerGap, draft.innerOpacity);
            if (draft.dot) {
                paint.setColor(draft.color);
                paint.setAlpha(255 * draft.dotOpacity / 100);
                paint.setStyle(Paint.Style.FILL);
                // The dot radius is half its size in units, so the size slider sets the diameter.
                canvas.drawCircle(cx, cy, draft.dotSize * unit * .5f, paint);
            }
        }
    }

    static native float[] nativeProbe(boolean controller, boolean editorAction);

    /**
     * Receives the array from nativeValues; calling it before the native library is loaded throws
     * UnsatisfiedLinkError, which applySaved catches.
     */
    private static native void nativeConfigure(int[] values);
}
