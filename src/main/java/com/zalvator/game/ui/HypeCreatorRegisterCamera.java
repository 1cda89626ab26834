/*
 * Adds a camera control overlay for the character creator. bind puts a black strip at the bottom
 * of the content stack and a full-screen Controls view on top. Controls builds three seek bars
 * (rotation, zoom, height) and sends changes made by the user or by gestures to CharCreatorBridge.
 * It also turns one-finger drags and pinches inside a central free area into bar changes. On
 * layout it shifts the game surface right by 201 reference units and widens the black strip to
 * cover the exposed left edge; on detach it restores the translation. All sizes scale from a
 * 1600x720 reference through unit().
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public final class HypeCreatorRegisterCamera {
    private HypeCreatorRegisterCamera() {}

    /**
     * A null activity or content makes this do nothing. The strip starts zero wide; shiftSurface
     * sets its width.
     */
    public static void bind(final Activity activity, final FrameLayout content) {
        if (activity == null || content == null) return;
        View shutters = new View(activity);
        shutters.setBackgroundColor(0xff000000);
        // Index 0 puts the strip behind every existing child; -1 is MATCH_PARENT height.
        content.addView(shutters, 0, new FrameLayout.LayoutParams(0, -1));
        content.addView(new Controls(activity, shutters), new FrameLayout.LayoutParams(-1, -1));
    }

    private static final class Controls extends FrameLayout implements View.OnAttachStateChangeListener {
        private final Activity activity;
        private final View exposedEdge;
        private final LinearLayout buttons;
        private final SeekBar rotation;
        private final SeekBar zoomBar;
        private final SeekBar heightBar;
        private final TextView hint;
        private final ScaleGestureDetector pinch;
        /**
         * The view that gets shifted. It is found lazily in shiftSurface and dropped on detach, so
         * the next attach searches again.
         */
        private View surface;
        /**
         * oldX is the surface translation before the shift and appliedX is the one set, so detach
         * restores only a translation nobody else changed. lastX is the previous pointer x, used
         * for drag deltas.
         */
        private float oldX;
        private float appliedX;
        private float lastX;
        private Typeface boldFace;
        private Typeface regularFace;
        /**
         * The last progress already sent to native code for rotation and height, so only the
         * difference is sent. They start at the bars' initial values, 180 and 18.
         */
        private int rotationValue = 180;
        private int heightValue = 18;
        private float pinchSum = 1f;
        private boolean dragging;
        private boolean shifted;
        /**
         * Set once a pinch begins in the current touch sequence; it then blocks drag rotation
         * until the next ACTION_DOWN.
         */
        private boolean pinched;
        private boolean closed;
        /**
         * Cleared after an UnsatisfiedLinkError from the bridge; progress and rotate then do
         * nothing.
         */
        private boolean available = true;
        /**
         * True only inside progress, so a programmatic setProgress reaches native code like a user
         * change.
         */
        private boolean gesture;

        Controls(final Activity activity, View exposedEdge) {
            super(activity);
            this.activity = activity;
            this.exposedEdge = exposedEdge;
            setTag("creator-register-camera");
            setClipChildren(false);
            // Missing or unreadable font assets fall back to the default faces.
            try {
                boldFace = Typeface.createFromAsset(
                        activity.getAssets(), "hype_novo/fonts/montserrat_bold.ttf");
                regularFace = Typeface.createFromAsset(
                        activity.getAssets(), "hype_novo/fonts/montserrat_regular.ttf");
            } catch (RuntimeException error) {
                boldFace = Typeface.DEFAULT_BOLD;
                regularFace = Typeface.DEFAULT;
            }

            buttons = new LinearLayout(activity);
            buttons.setGravity(Gravity.CENTER);
            buttons.setPadding(dp(14), dp(8), dp(14), dp(4));
            GradientDrawable buttonsBackground = new GradientDrawable();
            buttonsBackground.setColor(0xcc11151b);
            buttonsBackground.setStroke(
                    Math.max(1, dp(1)), 0xff1a1a1a);
            buttons.setBackground(buttonsBackground);
            // The order of creation sets the left-to-right order: kind 0 is rotation, 1 is zoom, 2
            // is height.
            rotation = bar("GIRAR", 360, 180, 0);
            zoomBar = bar("ZOOM", 100, 42, 1);
            heightBar = bar("ALTURA", 48, 18, 2);
            addView(buttons, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            hint = new TextView(activity);
            hint.setText("Arraste para girar  •  Pinça para zoom");
            hint.setTextColor(0xff888888);
            hint.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, dp(10));
            hint.setTypeface(regularFace);
            hint.setGravity(Gravity.CENTER);
            addView(hint, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            pinch = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    pinched = true;
                    return true;
                }

                // The zoom change is ln(scaleFactor) times 60, rounded and clamped in progress. A
                // factor of 1.1 gives about 0.095 times 60, about 5.7, so +6%; a factor of 0.9
                // gives -6%.
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Converte a escala da pinça em passos relativos ao zoom atual.
                    int step = Math.round((float) Math.log(
                            detector.getScaleFactor()) * 60f);
                    // Returning false lets the detector keep accumulating the scale.
                    if (step == 0) return false;
                    progress(zoomBar, zoomBar.getProgress() + step);
                    return true;
                }
            });
            addOnAttachStateChangeListener(this);
        }

        /**
         * On a 1920x1080 view this is min(1.2, 1.5) = 1.2; before the first layout it is 0.
         */
        private float unit() {
            // Escala relativa à referência de 1600x720.
            return Math.min(getWidth() / 1600f, getHeight() / 720f);
        }

        /**
         * Before layout, unit() is 0, so display metrics are used instead: the long side over 1600
         * and the short side over 720, which works in either orientation. For example, dp(550) at
         * 1.2 gives 660 px.
         */
        private int dp(float base) {
            float size = unit();
            if (size <= 0f) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                size = Math.min(Math.max(metrics.widthPixels, metrics.heightPixels)
                        / 1600f, Math.min(metrics.widthPixels, metrics.heightPixels)
                        / 720f);
            }
            return Math.round(base * size);
        }

        private TextView text(String value, boolean bold) {
            TextView output = new TextView(activity);
            output.setText(value);
            output.setTextColor(bold ? 0xffffffff : 0xffa8a8a8);
            output.setTypeface(bold ? boldFace : regularFace);
            output.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(10));
            return output;
        }

        /**
         * Builds a labeled cell holding the bar and a live value text, appends it to buttons and
         * returns the bar. kind chooses the label format and the native call.
         */
        private SeekBar bar(String label, int max, int initial, final int kind) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(text(label, true), new LinearLayout.LayoutParams(
                    0, dp(22), 1f));
            final TextView value = text("", false);
            header.addView(value, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(22)));
            cell.addView(header);

            SeekBar output = new SeekBar(activity);
            output.setMax(max);
            output.setProgress(initial);
            output.setContentDescription("Câmera: " + label);
            output.setTag("creator-register-camera-"
                    + label.toLowerCase(Locale.ROOT));
            output.setProgressDrawable(new Track(output));
            output.setThumb(new Pin());
            output.setThumbOffset(dp(11));
            output.setSplitTrack(false);
            output.setBackground(null);
            output.setPadding(dp(12), 0, dp(12), 0);
            output.setMinimumHeight(dp(30));
            // Sem tints, Track e Pin são os únicos desenhos da barra.
            output.setProgressTintList(null);
            output.setThumbTintList(null);
            output.setProgressBackgroundTintList(null);
            // Matches onProgressChanged for the initial values used here: 180-180 is 0° and
            // (18-18)*6 is 0 cm.
            value.setText(kind == 0 ? "0°" : kind == 1 ? initial + "%" : "0 cm");
            output.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean user) {
                    // For example, rotation 200 shows 20° and height 22 shows (22-18)*6 = 24 cm.
                    value.setText(kind == 0
                            ? (progress - 180) + "°"
                            : kind == 1 ? progress + "%" : (progress - 18) * 6 + " cm");
                    seek.invalidate();
                    // Só repassa ao nativo mudanças do usuário ou de gestos, com a tela aberta.
                    if (!user && !gesture || closed || !isAttachedToWindow()) return;
                    try {
                        if (kind == 0) {
                            // Sends the delta from the last value sent, so moving from 180 to 190
                            // sends 10.
                            rotate(progress - rotationValue);
                            rotationValue = progress;
                        } else if (kind == 1) {
                            CharCreatorBridge.nativeCharCamZoomPercent(progress);
                        } else {
                            // Height is sent as single steps: going from 18 to 22 makes four +1
                            // calls, and from 22 to 20 makes two -1 calls.
                            int steps = progress - heightValue;
                            for (int index = 0;
                                    index < Math.abs(steps); index++) {
                                CharCreatorBridge.nativeCharCamHeight(
                                        steps > 0 ? 1 : -1);
                            }
                            heightValue = progress;
                        }
                    } catch (UnsatisfiedLinkError error) {
                        available = false;
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seek) {}
                @Override public void onStopTrackingTouch(SeekBar seek) {}
            });
            cell.addView(output, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(34)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Only cells before the last one get a right margin.
            if (kind < 2) params.rightMargin = dp(18);
            buttons.addView(cell, params);
            return output;
        }

        /**
         * Clamps the value to 0..max and marks the change as a gesture so onProgressChanged sends
         * it on. The finally block resets the flag even if a listener throws.
         */
        private void progress(SeekBar bar, int value) {
            if (closed || !available) return;
            gesture = true;
            try {
                bar.setProgress(Math.max(0, Math.min(bar.getMax(), value)));
            } finally {
                gesture = false;
            }
        }

        private void rotate(float delta) {
            // NaN or infinite deltas are dropped; other deltas are clamped to ±360.
            if (!available || !Float.isFinite(delta)) return;
            try {
                CharCreatorBridge.nativeCharRotate(
                        Math.max(-360f, Math.min(360f, delta)));
            } catch (UnsatisfiedLinkError error) {
                available = false;
            }
        }

        /**
         * The drag area in reference units runs from 430 at the left to 28 before the right edge,
         * and from 122 below the top to 220 above the bottom. At unit 1.2, x must lie in [516,
         * width-33.6). Before layout this always returns false.
         */
        private boolean free(float x, float y) {
            float size = unit();
            return size > 0f && x >= 430f * size && x < getWidth() - 28f * size
                    && y >= 122f * size && y < getHeight() - 220f * size;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Each sequence is decided at ACTION_DOWN: one that starts outside the free area
            // leaves all its events unconsumed.
            if (action == MotionEvent.ACTION_DOWN) {
                dragging = free(event.getX(), event.getY());
                lastX = event.getX();
                pinched = false;
            }
            if (!dragging) return false;

            pinch.onTouchEvent(event);
            if (action == MotionEvent.ACTION_MOVE) {
                // Dragging rotates only with one finger and never after a pinch in the same
                // sequence. At unit 1.2 a 40 px move gives 40*0.3/1.2 = 10 progress steps. A unit
                // below 0.3 is raised to 0.3, which caps the speed on small screens.
                if (event.getPointerCount() == 1 && !pinch.isInProgress() && !pinched) {
                    float asset = Math.max(0.3f, unit());
                    int steps = (int) ((event.getX() - lastX) * 0.3f / asset);
                    progress(rotation, rotation.getProgress() + steps);
                    lastX += steps * asset / 0.3f;
                } else {
                    lastX = event.getX();
                }
            }
            if (action == MotionEvent.ACTION_POINTER_UP) {
                int lift = event.getActionIndex();
                // Moves lastX to the pointer that stays down, so the next move does not jump: if
                // pointer 0 lifts, index 1 is used, otherwise index 0.
                int remaining = lift == 0 && event.getPointerCount() > 1 ? 1 : 0;
                lastX = event.getX(remaining);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                // Reports a click at the end of each handled sequence.
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Centers the bar strip and the hint over the middle of the free area: at width 1920 and
         * unit 1.2 that is (516+1886.4)/2, about 1201. The bars end dp(108) above the bottom and
         * the hint dp(75). The shift is recomputed on each layout, so size changes update the
         * offset.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            float size = unit();
            int center = Math.round((430f * size + getWidth() - 28f * size) / 2f);
            int width = dp(550);
            int height = dp(72);
            buttons.layout(center - width / 2, getHeight() - dp(108) - height,
                    center + width / 2, getHeight() - dp(108));
            int labelWidth = hint.getMeasuredWidth();
            int labelHeight = hint.getMeasuredHeight();
            hint.layout(center - labelWidth / 2, getHeight() - dp(75) - labelHeight,
                    center + labelWidth / 2, getHeight() - dp(75));
            shiftSurface();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The buttons get an exact 550x72 reference size; the hint keeps the size that
            // FrameLayout measured for it.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            buttons.measure(
                    MeasureSpec.makeMeasureSpec(dp(550), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(72), MeasureSpec.EXACTLY));
        }

        /**
         * Depth-first search; among equal areas, the first one found is kept.
         */
        private View largest(View view, View winner) {
            // Procura a maior SurfaceView visível na árvore.
            if (view instanceof SurfaceView && view.getVisibility() == View.VISIBLE
                    && (winner == null || view.getWidth() * view.getHeight()
                            > winner.getWidth() * winner.getHeight())) winner = view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    winner = largest(group.getChildAt(index), winner);
                }
            }
            return winner;
        }

        /**
         * First looks for a public getView() on the activity class through reflection, and if that
         * fails, for the largest visible SurfaceView under the decor view. oldX is recorded once
         * per lookup, so later layouts shift from the same base instead of adding up. For example,
         * unit 1.2 gives a 241.2 px shift and a 241 px strip.
         */
        private void shiftSurface() {
            if (!isAttachedToWindow() || getWidth() == 0) return;
            if (surface == null) {
                try {
                    Object root = activity.getClass().getMethod("getView")
                            .invoke(activity);
                    if (root instanceof View) surface = (View) root;
                } catch (ReflectiveOperationException ignored) {
                }
                if (surface == null)
                    surface = largest(activity.getWindow().getDecorView(), null);
                if (surface != null) oldX = surface.getTranslationX();
            }
            if (surface == null) return;
            float amount = 201f * unit();
            // Desloca a superfície para a direita e cobre a faixa exposta à esquerda
            // com a View preta de mesma largura.
            appliedX = oldX + amount;
            surface.setTranslationX(appliedX);
            shifted = true;
            ViewGroup.LayoutParams edgeParams = exposedEdge.getLayoutParams();
            int edgeWidth = Math.round(Math.max(0f, amount));
            // Layout params are set only when the width changes, since setting them requests a new
            // layout that calls back into this method.
            if (edgeParams.width != edgeWidth) {
                edgeParams.width = edgeWidth;
                exposedEdge.setLayoutParams(edgeParams);
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            closed = false;
            // Posted so the surface search runs after the current attach call returns.
            post(this::shiftSurface);
        }

        /**
         * Marks the controls closed so later bar events and progress calls do not reach native
         * code.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
            closed = true;
            dragging = false;
            // Só restaura se ninguém mudou a translação desde o deslocamento.
            if (shifted && surface != null && Math.abs(surface.getTranslationX()
                    - appliedX) < 0.1f) surface.setTranslationX(oldX);
            shifted = false;
            // Forgetting the surface makes the next attach look it up again and record a fresh
            // oldX.
            surface = null;
        }

        /**
         * Progress drawable: a gray full-width line, plus a thicker colored line up to the current
         * progress fraction. A bar max of 0 is treated as 1.
         */
        private final class Track extends Drawable {
            private final SeekBar bar;
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            Track(SeekBar bar) { this.bar = bar; }

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float y = bounds.exactCenterY();
                float progress = bounds.left + bounds.width() * bar.getProgress()
                        / Math.max(1f, bar.getMax());
                paint.setStrokeWidth(Math.max(1, dp(2)));
                paint.setColor(0xff292929);
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
                paint.setColor(0xffc93d3d);
                paint.setStrokeWidth(dp(2.5f));
                canvas.drawLine(bounds.left, y, progress, y, paint);
            }

            /**
             * Repaints on a level change, which SeekBar uses to report progress.
             */
            @Override protected boolean onLevelChange(int level) { invalidateSelf(); return true; }
            /**
             * Alpha and color filter are ignored; the colors are fixed.
             */
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        }

        /**
         * Thumb: a square 16 reference units wide with a white center 35% of its side, inside
         * 22-unit intrinsic bounds used to place the thumb.
         */
        private final class Pin extends Drawable {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float x = bounds.exactCenterX();
                float y = bounds.exactCenterY();
                // Quadrado colorido com miolo branco.
                float half = dp(8);
                paint.setColor(0xffc93d3d);
                canvas.drawRect(x - half, y - half, x + half, y + half, paint);
                paint.setColor(0xffffffff);
                float core = half * 0.35f;
                canvas.drawRect(x - core, y - core, x + core, y + core, paint);
            }

            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            @Override public int getIntrinsicWidth() { return dp(22); }
            @Override public int getIntrinsicHeight() { return dp(22); }
        }
    }
}
