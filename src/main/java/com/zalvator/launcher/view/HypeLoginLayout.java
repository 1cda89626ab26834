/*
 * Builds a login screen entirely in code and sizes it for any screen from one reference layout.
 * The constructor stacks a background image, a dark gradient and a centered column holding an
 * animated logo, a Google button, a consent row and a hidden status area with a spinner. Every
 * child starts with placeholder 1x1 params, and onMeasure rewrites all sizes from a single scale
 * factor before measuring. setAuthenticating swaps the button and consent row for the status area.
 * The inner views share that scale to draw the custom checkbox, and they redraw themselves to
 * animate the spinner and the logo's pulse and shine.
 */
package com.zalvator.launcher.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Only onMeasure writes scale, and the draw code of the button accent and ConsentBox reads it, so
 * their sizes follow the last measure pass.
 */
public final class HypeLoginLayout extends FrameLayout {

  private float scale = 1f;
  private final LinearLayout content;
  private final Logo logo;
  private final LinearLayout button;
  private final TextView caption;
  private final LinearLayout terms;
  private final CheckBox check;
  private final TextView label;
  private final LinearLayout authStatus;
  private final AuthSpinner authSpinner;
  private final TextView authCaption;
  private boolean authenticating;

  public HypeLoginLayout(Context context) {
    this(context, null);
  }

  public HypeLoginLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(0xFF06090F);
    ImageView background = new ImageView(context);
    background.setImageBitmap(load(context, "hype_novo/login/background.webp"));
    background.setScaleType(ImageView.ScaleType.CENTER_CROP);
    addView(background, new LayoutParams(-1, -1));
    View darken = new View(context);
    darken.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0x180C0E12, 0x450C0E12, 0x880C0E12}));
    addView(darken, new LayoutParams(-1, -1));
    content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    // The 1x1 sizes here and below are placeholders that onMeasure replaces before every measure,
    // so they never reach the screen.
    addView(content, new LayoutParams(1, 1, Gravity.CENTER));
    logo = new Logo(context, load(context, "hype_novo/loading/logo.png"));
    content.addView(logo, new LinearLayout.LayoutParams(1, 1));
    // The button draws its children first and then a 2-scale-wide bar, 18 scale tall, vertically
    // centered on its left edge, so the bar sits over the background.
    button =
        new LinearLayout(context) {
          final Paint accent = new Paint(Paint.ANTI_ALIAS_FLAG);

          @Override
          protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            accent.setColor(0xFFC93D3D);
            canvas.drawRect(
                0,
                getHeight() / 2f - 9f * scale,
                2f * scale,
                getHeight() / 2f + 9f * scale,
                accent);
          }
        };
    button.setGravity(Gravity.CENTER);
    button.setFocusable(true);
    button.setClickable(true);
    button.setContentDescription("Entrar com Google");
    GradientDrawable btn = new GradientDrawable();
    btn.setColor(0xDD11151B);
    btn.setCornerRadius(3f);
    btn.setStroke(1, 0x38FFFFFF);
    button.setBackground(btn);
    content.addView(button, new LinearLayout.LayoutParams(1, 1));
    ImageView icon = new ImageView(context);
    icon.setImageBitmap(load(context, "hype_novo/login/google.png"));
    button.addView(icon, new LinearLayout.LayoutParams(1, 1));
    caption = text(context, "Entrar com Google", true);
    button.addView(caption, new LinearLayout.LayoutParams(-2, -2));
    terms = new LinearLayout(context);
    terms.setGravity(Gravity.CENTER);
    content.addView(terms, new LinearLayout.LayoutParams(-1, 1));
    check = new ConsentBox(context);
    check.setContentDescription("Aceitar os Termos de Uso e a Política de Privacidade");
    terms.addView(check, new LinearLayout.LayoutParams(1, -1));
    label = text(context, "", false);
    label.setTextColor(0xFFB5B5BD);
    label.setSingleLine(true);
    terms.addView(label, new LinearLayout.LayoutParams(-2, -2));
    authStatus = new LinearLayout(context);
    authStatus.setGravity(Gravity.CENTER);
    authStatus.setOrientation(LinearLayout.VERTICAL);
    authStatus.setVisibility(GONE);
    content.addView(authStatus, new LinearLayout.LayoutParams(-1, 1));
    authSpinner = new AuthSpinner(context);
    authStatus.addView(authSpinner, new LinearLayout.LayoutParams(1, 1));
    // Picks the status caption from the first locale's language: "en" and "es" get their own
    // strings, and any other language gets the Portuguese one.
    String languageTag =
        getResources().getConfiguration().getLocales().get(0).getLanguage();
    String authenticatingText =
        languageTag.equals("en")
            ? "Authenticating with Google…"
            : languageTag.equals("es")
            ? "Autenticando con Google…"
            : "Autenticando com Google…";
    authCaption = text(context, authenticatingText, true);
    authCaption.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    authStatus.addView(authCaption, new LinearLayout.LayoutParams(-2, -2));
  }

  /**
   * Returns null if the asset is missing or cannot be decoded, so callers must cope with a null
   * bitmap; Logo.onDraw checks for it.
   */
  private static Bitmap load(Context c, String p) {
    try (InputStream in = c.getAssets().open(p)) {
      return BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * If the font asset cannot be loaded, the exception is swallowed and the view keeps the default
   * typeface.
   */
  private static TextView text(Context c, String t, boolean bold) {
    TextView v = new TextView(c);
    v.setText(t);
    v.setTextColor(0xFFFAFAFA);
    v.setIncludeFontPadding(false);
    try {
      v.setTypeface(
          Typeface.createFromAsset(
              c.getAssets(),
              "hype_novo/fonts/montserrat_" + (bold ? "bold" : "regular") + ".ttf"));
    } catch (Exception ignored) {
    }
    return v;
  }

  /**
   * After XML inflation, bind lets a tagged view declared in the layout hand its id to the
   * matching built-in view and then leave. Code that looks views up by those ids then reaches the
   * views this class draws.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    bind("hype-login-google-id", button);
    bind("hype-login-consent-id", check);
    bind("hype-login-label-id", label);
  }

  /**
   * A missing tag is ignored and the target keeps its current id.
   */
  private void bind(String tag, View target) {
    View source = findViewWithTag(tag);
    if (source != null) {
      target.setId(source.getId());
      removeView(source);
    }
  }

  public CheckBox consentView() { return check; }

  public View googleView() { return button; }

  public TextView consentLabel() { return label; }

  /**
   * Hiding the button and terms and showing authStatus swaps the column's middle. The spinner must
   * be invalidated because its redraw loop stops whenever it is not shown, and requestLayout makes
   * the column re-run layout with the changed visibilities.
   */
  public void setAuthenticating(boolean authenticating) {
    this.authenticating = authenticating;
    button.setVisibility(authenticating ? GONE : VISIBLE);
    terms.setVisibility(authenticating ? GONE : VISIBLE);
    authStatus.setVisibility(authenticating ? VISIBLE : GONE);
    if (authenticating) authSpinner.invalidate();
    requestLayout();
  }

  public boolean isAuthenticating() { return authenticating; }

  /**
   * Rounds the reference size times scale and clamps it to at least 1 px, so a tiny or zero scale
   * never yields a zero or negative size; at scale 0.5, px(1f) gives 1, not 0.
   */
  private int px(float v) { return Math.max(1, Math.round(v * scale)); }

  /**
   * The whole layout is authored at 984x441 and scaled uniformly by the tighter axis. For an
   * available 1968x1000, scale = min(2, 2.27) = 2, so the button becomes 544x88 px. All params are
   * changed before super.onMeasure so the children are measured with the new values in this same
   * pass.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    scale =
        Math.min(
            MeasureSpec.getSize(widthMeasureSpec) / 984f,
            MeasureSpec.getSize(heightMeasureSpec) / 441f);
    LayoutParams stack = (LayoutParams) content.getLayoutParams();
    stack.width = px(360f);
    stack.height = px(262f);
    LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
    logoParams.width = px(200f);
    logoParams.height = px(138f);
    LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
    buttonParams.width = px(272f);
    buttonParams.height = px(44f);
    buttonParams.topMargin = px(28f);
    // The icon is read as the button's first child, which holds because the constructor adds it
    // before the caption.
    LinearLayout.LayoutParams iconParams =
        (LinearLayout.LayoutParams) button.getChildAt(0).getLayoutParams();
    iconParams.width = iconParams.height = px(18f);
    LinearLayout.LayoutParams textParams =
        (LinearLayout.LayoutParams) caption.getLayoutParams();
    textParams.leftMargin = px(14f);
    // Text sizes are in raw pixels so they follow scale rather than the user's font-size setting.
    caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * scale);
    LinearLayout.LayoutParams termsParams =
        (LinearLayout.LayoutParams) terms.getLayoutParams();
    termsParams.height = px(44f);
    termsParams.topMargin = px(8f);
    LinearLayout.LayoutParams checkParams =
        (LinearLayout.LayoutParams) check.getLayoutParams();
    checkParams.width = px(28f);
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9f * scale);

    LinearLayout.LayoutParams statusParams =
        (LinearLayout.LayoutParams) authStatus.getLayoutParams();
    statusParams.height = px(112f);
    statusParams.topMargin = px(12f);
    LinearLayout.LayoutParams spinnerParams =
        (LinearLayout.LayoutParams) authSpinner.getLayoutParams();
    spinnerParams.width = spinnerParams.height = px(27f);
    LinearLayout.LayoutParams authTextParams =
        (LinearLayout.LayoutParams) authCaption.getLayoutParams();
    authTextParams.topMargin = px(14f);
    authCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * scale);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Replaces the platform check graphic with a 13-scale square drawn in onDraw. The button
   * drawable, background, padding and minimum sizes are cleared so the view takes exactly the
   * width onMeasure gives it.
   */
  private final class ConsentBox extends CheckBox {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ConsentBox(Context context) {
      super(context);
      setButtonDrawable(null);
      setBackground(null);
      setPadding(0, 0, 0, 0);
      setMinWidth(0);
      setMinHeight(0);
    }

    @Override
    public void setChecked(boolean checked) {
      super.setChecked(checked);
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Centers the square in whatever size the view has. When checked it is a filled red square
      // with a white tick whose points are given in 13-unit box coordinates; when unchecked it is
      // a translucent outline.
      float size = 13f * scale;
      float left = (getWidth() - size) / 2f;
      float top = (getHeight() - size) / 2f;
      paint.setStyle(isChecked() ? Paint.Style.FILL : Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1f, scale));
      paint.setColor(isChecked() ? 0xFFC93D3D : 0x88FFFFFF);
      canvas.drawRoundRect(left, top, left + size, top + size, 2f * scale, 2f * scale, paint);
      if (isChecked()) {
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * scale);
        Path check = new Path();
        check.moveTo(left + 3f * scale, top + 6f * scale);
        check.lineTo(left + 5.5f * scale, top + 9f * scale);
        check.lineTo(left + 10f * scale, top + 3.5f * scale);
        canvas.drawPath(check, paint);
      }
    }
  }

  /**
   * Draws a faint full ring with a red 95° arc and keeps itself animating by requesting a redraw
   * on each frame while it is visible.
   */
  private static final class AuthSpinner extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    AuthSpinner(Context context) {
      super(context);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // The stroke is 8.5% of the width, and the bounds are inset by that stroke so the thick line
      // is not clipped at the edges.
      float stroke = Math.max(1f, getWidth() * 0.085f);
      RectF bounds = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
      paint.setStrokeWidth(stroke);
      paint.setColor(0x35FFFFFF);
      canvas.drawOval(bounds, paint);
      paint.setColor(0xFFC93D3D);
      // The angle comes from the clock and not from a counter, so speed does not depend on frame
      // rate. 1200 ms × 0.3 gives one turn every 1.2 s; at 600 ms into a cycle the sweep is 180°,
      // and the -90 offset puts 0 at the top, so the arc then starts at 90°.
      float sweep = (SystemClock.uptimeMillis() % 1_200L) * 0.3f;
      canvas.drawArc(bounds, sweep - 90f, 95f, false, paint);
      // The frame loop ends once the view is detached or hidden. onWindowVisibilityChanged and
      // setAuthenticating restart it with invalidate.
      if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) {
        postInvalidateOnAnimation();
      }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      if (visibility == VISIBLE) invalidate();
    }
  }

  /**
   * Gives subclasses one hook, running, that is called with true only while the view is attached
   * and its window is visible, and with false on detach or hide. Subclasses start and stop their
   * animators there.
   */
  private abstract static class Animated extends View {
    Animated(Context c) {
      super(c);
      setClickable(false);
      setFocusable(false);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    abstract void running(boolean on);

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      running(getWindowVisibility() == VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
      running(false);
      super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      running(isAttachedToWindow() && visibility == VISIBLE);
    }
  }

  private static final class Logo extends Animated {
    final Bitmap bitmap;
    final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF dest = new RectF();
    /**
     * A negative phase means no shine is drawn; values from 0 to 1 place the shine band across the
     * logo.
     */
    float phase = -1f;
    ValueAnimator pulse;
    ValueAnimator sweep;

    Logo(Context c, Bitmap bitmap) {
      super(c);
      this.bitmap = bitmap;
      shine.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    @Override
    void running(boolean on) {
      if (!on) {
        if (pulse != null) pulse.cancel();
        if (sweep != null) sweep.cancel();
        return;
      }
      if (pulse != null && pulse.isStarted()) return;
      PathInterpolator breathing = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
      // Scales the view between 1 and 1.04 over 900 ms each way, forever, eased by the breathing
      // curve.
      pulse = ValueAnimator.ofFloat(1f, 1.04f);
      pulse.setDuration(900);
      pulse.setRepeatCount(ValueAnimator.INFINITE);
      pulse.setRepeatMode(ValueAnimator.REVERSE);
      pulse.setInterpolator(breathing);
      pulse.addUpdateListener(
          animator -> {
            float scale = (float) animator.getAnimatedValue();
            setScaleX(scale);
            setScaleY(scale);
          });
      pulse.start();
      // Runs a 3 s linear cycle. Only its first 30% (0.9 s) drives the shine, with the fraction
      // remapped to 0..1 and eased; for the rest of the cycle phase is -1 and the logo is plain.
      // At fraction 0.15 the eased input is 0.5.
      sweep = ValueAnimator.ofFloat(0f, 1f);
      sweep.setDuration(3_000);
      sweep.setRepeatCount(ValueAnimator.INFINITE);
      sweep.setInterpolator(new LinearInterpolator());
      sweep.addUpdateListener(
          animator -> {
            float value = animator.getAnimatedFraction();
            phase = value < 0.3f ? breathing.getInterpolation(value / 0.3f) : -1f;
            invalidate();
          });
      sweep.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (bitmap == null) return;
      // Fits the bitmap inside the view while keeping its aspect ratio and centers it: a 400x276
      // bitmap in a 200x138 view gives ratio 0.5 and fills it exactly.
      float ratio = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
      float width = bitmap.getWidth() * ratio;
      float height = bitmap.getHeight() * ratio;
      dest.set((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f);
      if (phase < 0f) {
        canvas.drawBitmap(bitmap, null, dest, image);
        return;
      }
      // The offscreen layer plus the shine paint's SRC_ATOP mode limit the highlight to pixels the
      // logo already covers, so the band never paints the transparent areas around it.
      int layer = canvas.saveLayer(dest, null);
      canvas.drawBitmap(bitmap, null, dest, image);
      float shineWidth = width * 0.22f;
      // The band center moves from two band-widths left of the logo (phase 0) to two band-widths
      // past its right edge (phase 1), so the band enters and leaves fully outside the image. The
      // gradient's end points make the band run diagonally.
      float center = dest.left - shineWidth * 2f + (width + shineWidth * 4f) * phase;
      shine.setShader(
          new LinearGradient(
              center - shineWidth,
              0f,
              center + shineWidth,
              height * 0.36f,
              new int[] {0x00FFFFFF, 0x8CFFFFFF, 0x00FFFFFF},
              new float[] {0f, .5f, 1f},
              Shader.TileMode.CLAMP));
      canvas.drawRect(dest, shine);
      canvas.restoreToCount(layer);
    }
  }
}
