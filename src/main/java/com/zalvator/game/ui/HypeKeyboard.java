/*
 * Shows an in-app text entry panel over the current activity, with its own key grid, a composing
 * field and, in chat mode, command suggestions and a history of sent lines. open runs on the UI
 * thread, closes any earlier panel and stores the new one in the static active slot, so at most
 * one panel is open at a time. build lays out the views, links the editor to the owner through a
 * HypeKeyboardSession and starts a 200 ms watch. finish tears everything down once and passes the
 * result to the session. Hardware keys arrive through hardware, ownerHardware or the Composer
 * overrides, and all of them end in hardwareKey.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/** On-screen text entry panel used in place of Android's system keyboard. */
public final class HypeKeyboard {
  /**
   * Receives the final text. It is called from the session's ended report when the result is
   * accepted, not from finish directly.
   */
  public interface Done { void done(String text); }
  /**
   * Turns the current text into the string shown in the counter slot. If it throws, the counter is
   * blanked and the panel stays open.
   */
  public interface Preview { String format(String text); }

  private static final int RED = 0xFFC93D3D, INK = 0xFFF2F1EC;
  private static final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Holds the single open panel, or null. finish clears it only if it still points at the closing
   * instance.
   */
  private static HypeKeyboard active;
  /**
   * Holds key codes whose press the panel already handled. hardware swallows the matching release
   * once, even after active is null, so the owner never sees a lone key-up.
   */
  private static final SparseBooleanArray consumedReleases = new SparseBooleanArray();
  /**
   * Holds fields the panel has closed for, so automaticFocus does not reopen it. The WeakHashMap
   * backing keeps no view alive.
   */
  private static final Set<View> confirmedFields = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Holds applications that already have lifecycle callbacks, so each one is registered exactly
   * once.
   */
  private static final Set<Application> observedApplications =
      Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Sent chat lines shared by every panel, oldest first, capped at 15 in enter.
   */
  private static final ArrayList<String> history = new ArrayList<>();
  /**
   * Browsing position in history. -1 means browsing has not started for this panel.
   */
  private int historyIndex = -1;

  private final Activity activity;
  private final View owner;
  private final Done callback;
  private final Preview preview;
  private final boolean chat;
  private final boolean androidMode;
  private FrameLayout overlay;
  private ViewGroup overlayHost;
  private LinearLayout panel, suggestions, keys;
  private Composer editor;
  private TextView counter, send;
  private HypeKeyboardSession session;
  private PopupWindow accents;
  private Typeface font;
  private float unit;
  private boolean upper, symbols, accentLayer, holding, repeatConsumed;
  private boolean closing, dockWindow;
  private Runnable repeat, longPress;
  /**
   * Polls every 200 ms and closes the panel without a result once the activity is finishing or
   * destroyed, or the session stops being usable. The closing check ends the loop after finish.
   */
  private final Runnable watchOwner = new Runnable() {
    @Override public void run() {
      if (closing) return;
      if (activity.isFinishing()
          || activity.isDestroyed()
          || session == null
          || !session.usable()) finish(false);
      else handler.postDelayed(this, 200L);
    }
  };

  /**
   * A direct touch always opens the panel, even for a field closed before, because it clears the
   * field's confirmed mark first.
   */
  public static void touchField(EditText field) {
    confirmedFields.remove(field);
    focus(field);
  }

  /**
   * Opens the panel only for fields not yet closed, so refocusing after finish does not pop it up
   * again.
   */
  public static void automaticFocus(EditText field) {
    if (!confirmedFields.contains(field)) focus(field);
  }

  /** Forgets a field so automatic focus can open the keyboard for it again. */
  public static void leftField(View view) {
    confirmedFields.remove(view);
  }

  private HypeKeyboard(Activity activity, View owner, Done callback,
      Preview preview, boolean chat) {
    this.activity = activity;
    this.owner = owner;
    this.callback = callback;
    this.preview = preview;
    this.chat = chat;
    androidMode = HypeKeyboardPreference.usesAndroid(activity);
  }

  public static boolean showing() { return active != null && !active.closing; }
  public static boolean chatShowing() { return showing() && active.chat; }
  public static void close() { if (active != null) active.finish(false); }

  /**
   * Closes the panel only when it belongs to this view and leaves another field's panel open.
   */
  public static void closeOwner(View view) {
    if (active != null && active.owner == view) active.finish(false);
  }

  public static void selection(View view) {
    if (active != null && active.owner == view && active.session != null) {
      active.session.ownerSelectionChanged();
    }
  }

  /**
   * Unwraps ContextWrapper layers until an Activity appears, and returns null for other contexts.
   * The self-reference check stops a wrapper whose base is itself from looping forever.
   */
  public static Activity host(Context context) {
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) return (Activity) context;
      Context next = ((ContextWrapper) context).getBaseContext();
      if (next == context) break;
      context = next;
    }
    return context instanceof Activity ? (Activity) context : null;
  }

  /**
   * Opens the panel only for an attached, shown, enabled and focusable field, when the preference
   * does not choose Android's keyboard and no panel already serves this field. The field's hint,
   * text, input type and filters are reused.
   */
  public static void focus(final EditText field) {
    if (!field.isAttachedToWindow() || !field.isShown()
        || !field.isEnabled() || !field.isFocusable()) return;
    if (HypeKeyboardPreference.usesAndroid(field.getContext())) return;
    if (active != null && active.owner == field) return;
    Activity activity = host(field.getContext());
    if (activity == null || activity.isFinishing()) return;
    open(activity, field.getHint() == null ? "" : field.getHint().toString(),
        field.getText().toString(), field.getInputType(), field.getFilters(), field, null,
        null, false);
  }

  public static void open(final Activity activity, final String hint,
      final String initialText, final int inputType,
      final InputFilter[] filters, final View owner, final Done callback,
      final Preview preview, final boolean chat) {
    // close runs first, so the old panel's finish completes before the new one takes the static
    // slot.
    activity.runOnUiThread(() -> {
      close();
      if (activity.isFinishing() || activity.isDestroyed()) return;
      observeLifecycle(activity.getApplication());
      active = new HypeKeyboard(activity, owner, callback, preview, chat);
      active.build(hint, initialText, inputType, filters);
    });
  }

  private static void observeLifecycle(Application application) {
    // Set.add returns false for an application seen before, which skips a second registration.
    if (!observedApplications.add(application)) return;
    application.registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
          @Override public void onActivityStarted(Activity activity) {}
          @Override public void onActivityResumed(Activity activity) {}
          @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
          @Override public void onActivityStopped(Activity activity) {}
          // Pausing or destroying the host activity closes its panel without a result.
          @Override public void onActivityPaused(Activity activity) {
            if (active != null && active.activity == activity) close();
          }
          @Override public void onActivityDestroyed(Activity activity) {
            if (active != null && active.activity == activity) close();
          }
        });
  }

  /**
   * Scales a design size by unit and never returns less than one pixel. At unit 0.5, px(0.6f)
   * rounds 0.3 to 0 and is raised to 1.
   */
  private int px(float dp) { return Math.max(1, Math.round(unit * dp)); }

  private GradientDrawable bg(int fill, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    if (stroke != 0) d.setStroke(px(0.6f), stroke);
    return d;
  }

  /**
   * Sizes text in raw pixels, so fonts follow the layout's unit instead of the system font scale.
   */
  private void size(TextView t, float sp) {
    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
  }

  private TextView label(String text, float sp) {
    TextView t = new TextView(activity);
    t.setText(text);
    t.setTextColor(INK);
    t.setGravity(Gravity.CENTER);
    t.setIncludeFontPadding(false);
    t.setTypeface(font);
    size(t, sp);
    return t;
  }

  private LinearLayout row() {
    LinearLayout r = new LinearLayout(activity);
    r.setOrientation(LinearLayout.HORIZONTAL);
    return r;
  }

  /**
   * A zero width with a weight makes keys share the row in proportion, e.g. 1.15 + 7 × 1 + 1.15 on
   * the zxcvbnm row.
   */
  private LinearLayout.LayoutParams weight(float weight, int heightDp) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, px(heightDp), weight);
    p.setMargins(px(2), 0, px(2), 0);
    return p;
  }

  private void build(String hint, String initialText, int edit,
      InputFilter[] filters) {
    // Fits a 755 by 720 design to the screen's tighter axis. On 1920 × 1080 pixels the unit is
    // min(2.54, 1.5) = 1.5, so px(34) gives 51.
    unit = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 755f,
        activity.getResources().getDisplayMetrics().heightPixels / 720f);
    int cls = edit & InputType.TYPE_MASK_CLASS;
    // Number and phone fields open on the symbol layer, whose first row is the digits.
    symbols = cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE;
    try {
      font = Typeface.createFromAsset(activity.getAssets(), "hype_novo/fonts/montserrat_regular.ttf");
    } catch (Exception ignored) { font = Typeface.create("sans-serif-condensed", Typeface.NORMAL); }

    // An owner attached under another root view gets the panel placed on that root instead of the
    // activity's decor view.
    View decorView = owner == null || !owner.isAttachedToWindow()
        ? activity.getWindow().getDecorView() : owner.getRootView();
    if (!(decorView instanceof ViewGroup))
      throw new IllegalStateException("Keyboard host is not a view group");
    overlayHost = (ViewGroup) decorView;
    overlay = new FrameLayout(activity) {
      @Override
      public boolean dispatchKeyEvent(KeyEvent event) {
        return hardware(event) || super.dispatchKeyEvent(event);
      }
    };
    // A tap on the dim area outside the panel closes without a result. The panel is clickable so
    // that taps on it don't reach this listener.
    overlay.setOnClickListener(v -> finish(false));
    panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setClickable(true);
    panel.setPadding(px(6), px(6), px(6), px(8));
    panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xF20C0E10, 0xFA08090B}));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    overlay.addView(panel, lp);

    suggestions = row();
    panel.addView(suggestions, new LinearLayout.LayoutParams(-1, -2));
    suggestions.setVisibility(View.GONE);

    LinearLayout top = row();
    top.setGravity(Gravity.CENTER_VERTICAL);
    panel.addView(top, new LinearLayout.LayoutParams(-1, px(34)));
    if (chat) {
      TextView up = label("↶", 20);
      top.addView(up, new LinearLayout.LayoutParams(px(40), -1));
      up.setBackground(bg(0x1AF2F1EC, 0));
      up.setOnClickListener(v -> previousHistory());
      TextView slash = label("/", 20);
      LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(px(40), -1);
      spl.setMargins(px(5), 0, px(5), 0);
      top.addView(slash, spl);
      slash.setBackground(bg(0x1AF2F1EC, 0));
      slash.setOnClickListener(v -> insert("/"));
    }
    LinearLayout field = row();
    field.setGravity(Gravity.CENTER_VERTICAL);
    field.setPadding(px(6), 0, px(10), 0);
    field.setBackground(bg(0x66000000, 0x1FFFFFFF));
    top.addView(field, new LinearLayout.LayoutParams(0, -1, 1));
    if (chat) {
      TextView badge = label("FALAR", 10);
      badge.setTextColor(RED);
      field.addView(badge, new LinearLayout.LayoutParams(px(40), -1));
    }
    editor = new Composer(activity);
    editor.setTextColor(INK);
    editor.setHintTextColor(0x80FFFFFF);
    editor.setBackgroundColor(Color.TRANSPARENT);
    editor.setPadding(px(5), 0, 0, 0);
    editor.setTypeface(font);
    size(editor, 14);
    editor.setInputType(edit);
    editor.setSingleLine(!HypeKeyboardEdits.multiline(edit));
    editor.setRawInputType(edit);
    editor.setFilters(filters == null ? new InputFilter[0] : filters);
    editor.setHint(hint);
    // Chat always sends. Other panels copy the owner's action so Next or Search still apply, and
    // panels without an EditText owner get Done.
    editor.setImeOptions(chat ? EditorInfo.IME_ACTION_SEND
        : owner instanceof EditText ? ((EditText) owner).getImeOptions()
            : EditorInfo.IME_ACTION_DONE);
    // The system keyboard appears on focus only in Android mode, where the custom key grid is
    // hidden.
    editor.setShowSoftInputOnFocus(androidMode);
    field.addView(editor, new LinearLayout.LayoutParams(0, -1, 1));
    if (HypeKeyboardEdits.password(edit))
      editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
    // Preview fields get a plain text key listener. setKeyListener takes the listener's input
    // type, so the raw type is set once more here, and the filters are set again too.
    if (preview != null) {
      editor.setKeyListener(TextKeyListener.getInstance());
      editor.setRawInputType(edit);
      editor.setFilters(filters == null ? new InputFilter[0] : filters);
      editor.setTag("hype_decimal");
    }
    counter = label("", 9);
    counter.setTextColor(0x99FFFFFF);
    if (!chat)
      field.addView(counter, new LinearLayout.LayoutParams(px(preview == null ? 66 : 160), -1));

    send = label(chat ? "➤" : "✓", 20);
    send.setBackground(bg(RED, 0));
    LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(px(54), -1);
    sl.leftMargin = px(5);
    top.addView(send, sl);
    send.setOnClickListener(v -> enter(true));

    keys = new LinearLayout(activity);
    keys.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams kl = new LinearLayout.LayoutParams(-1, -2);
    kl.topMargin = px(5);
    panel.addView(keys, kl);
    keys.setVisibility(androidMode ? View.GONE : View.VISIBLE);

    // The session links the editor to the owner and starts from initialText. Its changed report
    // refreshes the counter and suggestions, and ended passes accepted text to the callback.
    session = new HypeKeyboardSession(editor, owner instanceof EditText ? (EditText) owner : null,
        owner, initialText, new HypeKeyboardSession.Host() {
          @Override public void changed() { changedText(); }
          @Override public void ended(boolean accepted, String text) {
            if (accepted && callback != null) callback.done(text);
          }
        });
    if (HypeKeyboardEdits.password(edit))
      editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
    // An editor action from an IME or the enter key counts as a key press, not a commit. Key-up
    // events are skipped so that one press fires only once.
    editor.setOnEditorActionListener((v, id, event) -> {
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) enter(false);
      return true;
    });

    // For a foreign root, the overlay becomes its own full-screen, non-focusable application
    // window. dockWindow tells finish to remove it through the window manager.
    if (decorView != activity.getWindow().getDecorView()) {
      WindowManager.LayoutParams wl = new WindowManager.LayoutParams(
          activity.getResources().getDisplayMetrics().widthPixels,
          activity.getResources().getDisplayMetrics().heightPixels,
          WindowManager.LayoutParams.TYPE_APPLICATION,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT);
      wl.gravity = Gravity.TOP | Gravity.LEFT;
      wl.setTitle("HypeKeyboardPanel");
      activity.getWindowManager().addView(overlay, wl);
      dockWindow = true;
    } else {
      overlayHost.addView(overlay, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      overlay.bringToFront();
    }
    editor.requestFocus();
    // Android mode attaches insets handling between overlay and panel. Custom mode hides any
    // system keyboard.
    if (androidMode) {
      HypeKeyboardInsets.attach(overlay, panel);
      HypeKeyboardInsets.show(editor);
    } else {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }
    // These run once so the keys and counter are in their starting state before the first 200 ms
    // poll.
    drawKeys();
    changedText();
    handler.postDelayed(watchOwner, 200L);
  }

  /** Cancels any pending key repeat or long press. */
  private void stopHold() {
    holding = false;
    if (repeat != null) handler.removeCallbacks(repeat);
    if (longPress != null) handler.removeCallbacks(longPress);
  }

  /**
   * Runs only once: the closing flag turns later calls from the watcher, lifecycle callbacks or
   * key handlers into no-ops. The owner is marked confirmed, and the session hears the result only
   * after the overlay is removed.
   */
  private void finish(boolean done) {
    if (closing) return;
    closing = true;
    stopHold();
    handler.removeCallbacks(watchOwner);
    if (accents != null) accents.dismiss();
    if (owner != null) confirmedFields.add(owner);
    if (active == this) active = null;
    if (editor != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }
    // Removes the overlay the same way it was added.
    if (dockWindow && overlay != null)
      activity.getWindowManager().removeViewImmediate(overlay);
    else if (overlay != null && overlay.getParent() instanceof ViewGroup)
      ((ViewGroup) overlay.getParent()).removeView(overlay);
    if (session != null) session.finish(done);
    callbackOwnerRestore();
  }

  private void callbackOwnerRestore() {}

  private void insert(String text) {
    // Inserts text only while the session is usable, and otherwise closes the panel instead of
    // editing the field.
    if (session == null || !session.usable()) { finish(false); return; }
    HypeKeyboardEdits.insert(editor, text);
  }

  /**
   * Gives the action key's label from the editor's IME action. Unlisted actions show a return
   * arrow for multiline fields and a tick otherwise.
   */
  private String actionName() {
    switch (editor.getImeOptions() & EditorInfo.IME_MASK_ACTION) {
      case EditorInfo.IME_ACTION_SEARCH: return "Buscar";
      case EditorInfo.IME_ACTION_GO: return "Ir";
      case EditorInfo.IME_ACTION_NEXT: return "Próximo";
      case EditorInfo.IME_ACTION_SEND: return "Enviar";
      default: return HypeKeyboardEdits.multiline(editor.getInputType()) ? "↵" : "✓";
    }
  }

  /**
   * commit is true only for the send button. An enter in a multiline non-chat field with no IME
   * action inserts a newline instead of closing.
   */
  private void enter(boolean commit) {
    if (closing) return;
    int imeAction = editor.getImeOptions() & EditorInfo.IME_MASK_ACTION;
    if (!commit && !chat && HypeKeyboardEdits.multiline(editor.getInputType())
        && (imeAction == EditorInfo.IME_ACTION_NONE || imeAction == EditorInfo.IME_ACTION_UNSPECIFIED)) {
      insert("\n");
      return;
    }
    // Chat trims the line, and an empty line closes without sending. A line equal to the newest
    // entry is not stored twice, and the oldest entry is dropped past 15.
    if (chat) {
      String text = editor.getText().toString().trim();
      if (text.isEmpty()) {
        finish(false);
        return;
      }
      if (history.isEmpty() || !history.get(history.size() - 1).equals(text)) {
        history.add(text);
        if (history.size() > 15) history.remove(0);
      }
      finish(true);
      return;
    }
    // Looks up the next field before finish, and only for the Next action. After closing, the
    // owner runs its own editor action, and the next field is focused on a later pass and gets its
    // own panel.
    EditText nextField = owner instanceof EditText ? (EditText) owner : null;
    View next = nextField == null || imeAction != EditorInfo.IME_ACTION_NEXT
        ? null : nextField.focusSearch(View.FOCUS_FORWARD);
    finish(true);
    if (nextField != null) {
      if (imeAction != EditorInfo.IME_ACTION_NONE
          && imeAction != EditorInfo.IME_ACTION_UNSPECIFIED) {
        nextField.onEditorAction(imeAction);
      }
      if (next != null && next != nextField) next.post(() -> {
        next.requestFocus();
        if (next instanceof EditText) focus((EditText) next);
      });
    }
  }

  /** Steps back through sent chat lines, wrapping to the newest. */
  private void previousHistory() {
    if (history.isEmpty()) return;
    // With three entries the index moves -1 → 2 → 1 → 0 → 2, starting at the newest and wrapping
    // after the oldest.
    historyIndex = historyIndex <= 0 ? history.size() - 1 : historyIndex - 1;
    editor.setText(history.get(historyIndex));
    editor.setSelection(editor.length());
  }

  /**
   * With a preview, the counter shows the formatted text. Otherwise it shows length over the last
   * LengthFilter's max, e.g. 12/40, or nothing when there is no positive limit.
   */
  private void changedText() {
    if (editor == null) return;
    if (preview != null) {
      try { counter.setText(preview.format(editor.getText().toString())); }
      catch (Exception ignored) { counter.setText(""); }
    } else if (counter != null) {
      int max = -1;
      for (InputFilter filter : editor.getFilters())
        if (filter instanceof InputFilter.LengthFilter)
          max = ((InputFilter.LengthFilter) filter).getMax();
      counter.setText(max > 0 ? editor.length() + "/" + max : "");
    }
    if (chat) chatSuggestions();
  }

  private void chatSuggestions() {
    suggestions.removeAllViews();
    String text = editor.getText().toString();
    // Suggestions appear only while the first word is being typed: the text must start with a
    // slash and contain no space.
    if (!text.startsWith("/") || text.contains(" ")) {
      suggestions.setVisibility(View.GONE);
      return;
    }
    String typed = text.substring(1).toLowerCase(Locale.ROOT);
    int added = 0;
    // Matches commands whose start equals the lowercased text after the slash, and adds at most
    // six chips. A chosen chip ends in a space, so the next check hides the row.
    for (String command : HypeKeyboardCommands.values(activity)) {
      if (!command.startsWith(typed)) continue;
      TextView chip = label("/" + command, 11);
      chip.setPadding(px(9), 0, px(9), 0);
      chip.setBackground(bg(0x22FFFFFF, 0));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, px(27));
      lp.setMargins(px(2), 0, px(2), px(4));
      suggestions.addView(chip, lp);
      chip.setOnClickListener(v -> {
        editor.setText("/" + command + " ");
        editor.setSelection(editor.length());
      });
      if (++added >= 6) break;
    }
    suggestions.setVisibility(added == 0 ? View.GONE : View.VISIBLE);
  }

  /**
   * Rebuilds the whole grid for the current layer and case. Every toggle calls this again instead
   * of changing keys in place.
   */
  private void drawKeys() {
    keys.removeAllViews();
    String[] rows = accentLayer
        ? new String[] {"áàâãäéèêëí", "ìîïóòôõöú", "ùûüçñÁÉ"}
        : symbols ? new String[] {"1234567890", "@#$&-_+()/", "*\"':;!?"}
            : new String[] {"qwertyuiop", "asdfghjkl", "zxcvbnm"};

    for (int r = 0; r < 3; r++) {
      LinearLayout line = row();
      // Indents the middle row so its keys sit staggered against the row above.
      if (r == 1) line.setPadding(px(20), 0, px(20), 0);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(32));
      lp.bottomMargin = px(4);
      keys.addView(line, lp);
      if (r == 2) {
        addKey(line, upper ? "⇪" : "⇧", 1.15f, () -> {
          upper = !upper;
          drawKeys();
        }, null, true);
      }
      for (int i = 0; i < rows[r].length(); i++) {
        String base = rows[r].substring(i, i + 1);
        String show = upper ? base.toUpperCase(Locale.ROOT) : base;
        final String finalText = show;
        // Each key inserts its shown text, so with shift on, "a" inserts "A". Long-press choices
        // are built from the lowercase base.
        addKey(line, show, 1, () -> insert(finalText), alternatives(base, r, i), false);
      }
      if (r == 2) addKey(line, "⌫", 1.15f, () -> HypeKeyboardEdits.backspace(editor), null, true);
    }
    LinearLayout bottom = row();
    keys.addView(bottom, new LinearLayout.LayoutParams(-1, px(32)));
    // Switching symbols on or off always leaves the accent layer.
    addKey(bottom, symbols ? "ABC" : "?123", 1.4f, () -> { symbols = !symbols; accentLayer = false; drawKeys(); }, null, true);
    addKey(bottom, "/", 1, () -> insert("/"), null, true);
    // In chat, the space bar's only choice is "emoji", which showAccents treats as a request for
    // the emoji picker.
    addKey(bottom, "ESPAÇO", 5, () -> insert(" "),
        chat ? new String[] {"emoji"} : null, true);
    addKey(bottom, ".", 0.8f, () -> insert("."), new String[] {",", "á", "é", "í", "ó", "ú", "ã", "õ", "ç"}, true);
    addKey(bottom, actionName(), 1.5f, () -> enter(false), null, true);
  }

  /**
   * Builds one key's long-press choices in the current case. On the letter layer's first row a
   * digit is put in front by column, so "e" at column 2 gives 3, é, è, ê, ë. Returns null when
   * there is nothing to offer.
   */
  private String[] alternatives(String base, int row, int column) {
    String out;
    switch (base) {
      case "a": out = "áàâãä"; break;
      case "e": out = "éèêë"; break;
      case "i": out = "íìîï"; break;
      case "o": out = "óòôõö"; break;
      case "u": out = "úùûü"; break;
      case "c": out = "ç"; break;
      case "n": out = "ñ"; break;
      default: out = "";
    }
    if (row == 0 && !symbols && !accentLayer) {
      out = "1234567890".substring(column, column + 1) + out;
    }
    if (out.isEmpty()) return null;
    String[] values = new String[out.length()];
    for (int i = 0; i < out.length(); i++) {
      String value = out.substring(i, i + 1);
      values[i] = upper ? value.toUpperCase(Locale.ROOT) : value;
    }
    return values;
  }

  private void addKey(LinearLayout row, String text, float weight,
      Runnable action, String[] alternative, boolean dark) {
    // Sets the text size by label: the space label is smallest, labels longer than two characters
    // are medium, and short glyphs are large.
    TextView key = label(text, text.equals("ESPAÇO") ? 9 : text.length() > 2 ? 11 : 18);
    key.setContentDescription(text.equals("⌫") ? "Apagar"
        : text.equals("⇧") ? "Maiúsculas" : text);
    StateListDrawable sd = new StateListDrawable();
    sd.addState(new int[] {android.R.attr.state_pressed}, bg(0x38F2F1EC, 0));
    // Tints the shift key red while upper is set, and gives system keys a darker fill than letter
    // keys.
    sd.addState(new int[] {}, bg((text.equals("⇧") || text.equals("⇪")) && upper
        ? 0x33C93D3D : dark ? 0x0AF2F1EC : 0x16F2F1EC,
        (text.equals("⇧") || text.equals("⇪")) && upper ? RED : 0));
    key.setBackground(sd);
    // A key whose first choice is a digit sits in a frame that shows that digit as a small corner
    // hint.
    if (alternative != null && alternative.length > 0 && Character.isDigit(alternative[0].charAt(0))) {
      FrameLayout hintFrame = new FrameLayout(activity);
      row.addView(hintFrame, weight(weight, 32));
      hintFrame.addView(key, new FrameLayout.LayoutParams(-1, -1));
      TextView hint = label(alternative[0], 7);
      hint.setTextColor(0x66FFFFFF);
      hintFrame.addView(hint, new FrameLayout.LayoutParams(px(12), px(12), Gravity.TOP | Gravity.RIGHT));
    } else row.addView(key, weight(weight, 32));
    key.setOnTouchListener((v, event) -> {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          stopHold();
          holding = true;
          repeatConsumed = false;
          key.setPressed(true);
          // Backspace deletes at once on press, then again after 400 ms and every 55 ms after that
          // while held. Held for one second, it deletes 12 times: on press, then at 400, 455 … 950
          // ms.
          if (text.equals("⌫")) {
            action.run();
            repeatConsumed = true;
            repeat = new Runnable() {
              @Override public void run() {
                if (holding && !closing) { action.run(); handler.postDelayed(this, 55L); }
              }
            };
            handler.postDelayed(repeat, 400L);
          } else if (alternative != null) {
            longPress = () -> {
              if (holding && !closing) {
                repeatConsumed = true;
                showAccents(key, alternative);
              }
            };
            handler.postDelayed(longPress, 450L);
          }
          return true;
        case MotionEvent.ACTION_UP:
          // A release counts as a tap only inside the key's bounds, so sliding off a key cancels
          // it.
          boolean tapped = event.getX() >= 0 && event.getX() < v.getWidth()
              && event.getY() >= 0 && event.getY() < v.getHeight();
          // Read before stopHold. A repeat or long press that already ran suppresses the tap.
          boolean handled = repeatConsumed;
          stopHold();
          key.setPressed(false);
          if (!handled && tapped) action.run();
          return true;
        case MotionEvent.ACTION_CANCEL:
          stopHold();
          key.setPressed(false);
          return true;
      }
      return true;
    });
    // Every touch event is consumed above, so this listener is reached only through performClick,
    // for example from accessibility services.
    key.setOnClickListener(v -> action.run());
  }

  private void showAccents(View anchor, String[] letters) {
    if (letters.length == 1 && letters[0].equals("emoji")) {
      accents = HypeKeyboardEmojis.open(activity, anchor, unit, this::insert);
      return;
    }
    LinearLayout strip = row();
    strip.setPadding(px(3), px(3), px(3), px(3));
    strip.setBackground(bg(0xFF2A2D33, RED));
    // The strip does not take focus, so the editor keeps it. Tapping a letter inserts it and
    // dismisses the strip.
    accents = new PopupWindow(strip, ViewGroup.LayoutParams.WRAP_CONTENT, px(50), false);
    accents.setBackgroundDrawable(bg(0xFF2A2D33, 0));
    accents.setOutsideTouchable(true);
    for (String letter : letters) {
      TextView t = label(letter, 20);
      strip.addView(t, new LinearLayout.LayoutParams(px(44), -1));
      t.setOnClickListener(v -> { insert(letter); accents.dismiss(); });
    }
    // Shifts the strip up by the key's height plus its own 50 dp, so it sits just above the key.
    accents.showAsDropDown(anchor, 0, -anchor.getHeight() - px(50));
  }

  /**
   * Returns false when the open panel belongs to another view. Otherwise the event goes through
   * hardware, which also swallows a pending release when no panel is open.
   */
  public static boolean ownerHardware(View owner, KeyEvent event) {
    if (active != null && active.owner != owner) return false;
    return hardware(event);
  }

  /**
   * Checks pending releases first, so a back or enter release that arrives after finish is still
   * swallowed.
   */
  public static boolean hardware(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_UP
        && consumedReleases.get(event.getKeyCode())) {
      consumedReleases.delete(event.getKeyCode());
      return true;
    }
    if (active == null) return false;
    return active.hardwareKey(event);
  }

  /**
   * Consumes every key except volume while open. Releases go to the editor's base key-up, and
   * ACTION_MULTIPLE characters are inserted. For presses, Ctrl+A selects all, back or escape
   * closes, enter acts, plain delete erases, up recalls history in chat, and other keys go to the
   * editor's base key-down.
   */
  private boolean hardwareKey(KeyEvent event) {
    if (closing) return false;
    int key = event.getKeyCode();
    if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
        || key == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
    if (event.getAction() == KeyEvent.ACTION_UP) {
      editor.release(event);
      return true;
    }
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE
        && event.getCharacters() != null) {
      insert(event.getCharacters());
      return true;
    }
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    if (event.isCtrlPressed() && key == KeyEvent.KEYCODE_A) {
      editor.setSelection(0, editor.length());
      return true;
    }
    // Marks the key so its release is swallowed after the panel is gone.
    if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
      consumedReleases.put(key, true);
      finish(false);
    } else if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      consumedReleases.put(key, true);
      enter(false);
    } else if (key == KeyEvent.KEYCODE_DEL && !event.isCtrlPressed()) {
      HypeKeyboardEdits.backspace(editor);
    } else {
      if (chat && key == KeyEvent.KEYCODE_DPAD_UP) previousHistory();
      else editor.forward(event);
    }
    return true;
  }

  private final class Composer extends EditText {
    Composer(Context context) {
      super(context);
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
      super.onSelectionChanged(start, end);
      if (session != null && !closing) session.editorSelectionChanged();
    }

    /**
     * Calls the base onKeyDown directly and skips the override below, so a key passed on from
     * hardwareKey cannot loop back into it.
     */
    boolean forward(KeyEvent event) {
      return super.onKeyDown(event.getKeyCode(), event);
    }

    boolean release(KeyEvent event) {
      return super.onKeyUp(event.getKeyCode(), event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Enter, back, escape and delete from the field's own input go through hardwareKey, so they
      // act like hardware keys.
      if (keyCode == KeyEvent.KEYCODE_ENTER
          || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
          || keyCode == KeyEvent.KEYCODE_BACK
          || keyCode == KeyEvent.KEYCODE_ESCAPE
          || keyCode == KeyEvent.KEYCODE_DEL) return hardwareKey(event);
      return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      // Consumes back before any IME sees it. Only the release closes the panel, so one press does
      // not act twice.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (event.getAction() == KeyEvent.ACTION_UP) finish(false);
        return true;
      }
      return super.onKeyPreIme(keyCode, event);
    }
  }
}
