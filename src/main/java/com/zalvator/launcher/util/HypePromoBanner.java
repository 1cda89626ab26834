/*
 * Shows a promotional overlay at most once per process. tryShow fetches JSON on a background
 * thread, checks its "active", "image" and "expiresAt" fields, and then posts showOverlay to the
 * UI thread. showOverlay inflates the banner over the activity's content, places a downscaled
 * blurred snapshot of the current screen behind it, and loads the art through Glide into a target
 * that sizes the art view to fit 86% of the screen. Dismissal by Back/Escape, the close button or
 * a tap on the backdrop removes the view, and detaching it clears the Glide load and recycles the
 * snapshot bitmap.
 */
package com.zalvator.launcher.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zalvator.game.R;
import com.zalvator.launcher.util.logging.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Shows the promotional image once per app session when the server marks it active. */
public final class HypePromoBanner {
    private static final String TAG = "HypePromoBanner";
    private static final String URL_BANNER = "https://promo.example/api/launcher/banner";
    /**
     * Static, so it spans all activities until the process dies; it is set on the UI thread and
     * read on both threads.
     */
    private static boolean shownThisSession = false;
    private HypePromoBanner() {}

    public static void tryShow(@NonNull Activity activity) {
        // This is only a fast path; showOverlay checks again because several fetches may already
        // be running.
        if (shownThisSession) return;
        new Thread(() -> {
            try {
                JSONObject data = fetch();
                // A missing body, a non-200 response or "active" absent or false all end silently.
                if (data == null || !data.optBoolean("active", false)) return;
                String image = data.optString("image", "");
                if (image.isEmpty()) return;
                // This single id switches to the bundled drawable and the in-layout copy text
                // instead of the remote image.
                boolean local = "inauguracao-2026".equals(data.optString("id", ""));
                String link = data.optString("link", "");
                String expiresAt = data.optString("expiresAt", "");
                if (!expiresAt.isEmpty()) {
                    long exp = parseIso(expiresAt);
                    // parseIso returns 0 when no pattern matches, and the exp > 0 guard then makes
                    // the banner show as if it had no expiry.
                    if (exp > 0 && System.currentTimeMillis() >= exp) return;
                }
                // The activity may have finished by the time this runs, which showOverlay checks.
                activity.runOnUiThread(() -> showOverlay(activity, image, link, local));
            } catch (Throwable t) { Log.e(TAG, "tryShow: " + t.getMessage()); }
        }, "hype-promo-banner").start();
    }

    private static void showOverlay(Activity act, String imageUrl, String link, boolean local) {
        if (shownThisSession) return;
        if (act.isFinishing() || act.isDestroyed()) return;
        // The flag is set before any view work, so an exception below still counts as shown and
        // the banner is not retried this session.
        shownThisSession = true;
        try {
            View root = LayoutInflater.from(act).inflate(R.layout.hype_promo_banner, null);
            ImageView img = root.findViewById(R.id.promo_image);
            View close = root.findViewById(R.id.promo_close);
            View rootView = root.findViewById(R.id.promo_root);
            ImageView backdrop = root.findViewById(R.id.promo_backdrop);
            // The snapshot is taken before the overlay is added, so it shows only the underlying
            // screen.
            Bitmap blurredSnapshot = blurredSnapshot(act.findViewById(android.R.id.content));
            if (blurredSnapshot != null) backdrop.setImageBitmap(blurredSnapshot);
            root.findViewById(R.id.promo_copy).setVisibility(local ? View.VISIBLE : View.GONE);
            if (local) img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            DisplayMetrics metrics = act.getResources().getDisplayMetrics();
            int maxWidth = (int) (metrics.widthPixels * 0.86f);
            // Floors the height at 1 to keep the scale division below meaningful even on a
            // zero-height display.
            int maxHeight = Math.max(1, (int) (metrics.heightPixels * 0.86f));
            CustomTarget<Drawable> artTarget = new CustomTarget<Drawable>() {
                @Override public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    int width = Math.max(1, resource.getIntrinsicWidth());
                    int height = Math.max(1, resource.getIntrinsicHeight());
                    // Fits the drawable inside the box while keeping its aspect ratio: on
                    // 1080x1920, the box is 928x1651, and an 800x600 image gets scale min(1.16,
                    // 2.75) = 1.16, so 928x696.
                    float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
                    View art = root.findViewById(R.id.promo_art);
                    ViewGroup.LayoutParams params = art.getLayoutParams();
                    params.width = (int) (width * scale);
                    params.height = (int) (height * scale);
                    art.setLayoutParams(params);
                    img.setImageDrawable(resource);
                    // Text sizes in pixels follow the art height, so the copy scales with the
                    // image; a 696 px tall art gives a title of about 73 px.
                    if (local) {
                        ((TextView) root.findViewById(R.id.promo_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.105f);
                        ((TextView) root.findViewById(R.id.promo_eyebrow)).setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.037f);
                        ((TextView) root.findViewById(R.id.promo_subtitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.043f);
                    }
                    // Animated formats such as GIF need an explicit start on a custom target.
                    if (resource instanceof Animatable) ((Animatable) resource).start();
                }
                // Called when Glide clears the load, including the clear in the detach listener.
                @Override public void onLoadCleared(@Nullable Drawable placeholder) { img.setImageDrawable(placeholder); }
            };
            if (!act.isFinishing() && !act.isDestroyed()) {
                // The signature sets Glide's cache key: a fixed string for the bundled art and the
                // URL itself for remote images.
                Glide.with(act).load(local ? R.drawable.hype_promo_launch_20260926 : imageUrl)
                        .signature(new ObjectKey(local ? "hype-launch-20260926-v1" : imageUrl))
                        .into(artTarget);
                // The overlay may already be detached, so a null parent makes a repeated dismiss a
                // no-op.
                Runnable dismiss = () -> {
                    ViewGroup parent = (ViewGroup) root.getParent();
                    if (parent != null) parent.removeView(root);
                };
                root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {}
                    // Runs for every removal path, including the activity tearing down its views.
                    @Override public void onViewDetachedFromWindow(View v) {
                        // Release the image load and the blurred backdrop bitmap.
                        Glide.with(act.getApplicationContext()).clear(artTarget);
                        backdrop.setImageDrawable(null);
                        if (blurredSnapshot != null && !blurredSnapshot.isRecycled()) blurredSnapshot.recycle();
                    }
                });
                // Returns true for both key down and key up so Back does not reach the activity,
                // and dismisses only on ACTION_UP.
                root.setOnKeyListener((v, code, event) -> {
                    if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_ESCAPE) return false;
                    if (event.getAction() == KeyEvent.ACTION_UP) dismiss.run();
                    return true;
                });
                close.setOnClickListener(v -> dismiss.run());
                rootView.setOnClickListener(v -> dismiss.run());
                // Consume taps on the card so they don't reach the dismissing backdrop.
                root.findViewById(R.id.promo_card).setOnClickListener(v -> {});
                if (link != null && !link.isEmpty()) {
                    // A missing browser or a bad URI throws from startActivity and is swallowed,
                    // leaving the overlay open.
                    root.findViewById(R.id.promo_art).setOnClickListener(v -> {
                        try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception ignored) {}
                    });
                }
                // -1 is MATCH_PARENT in both directions, so the overlay covers the whole content
                // area.
                act.addContentView(root, new FrameLayout.LayoutParams(-1, -1));
                // Focus is needed so that the key listener above receives Back and Escape.
                root.requestFocus();
            }
        } catch (Throwable t) { Log.e(TAG, "showOverlay: " + t.getMessage()); }
    }

    /**
     * Draws the view into a bitmap at 1/8 size and then applies a box blur of radius 4 twice,
     * first horizontally and then vertically; for example, 1080x1920 becomes 135x240. Sample
     * positions are clamped at the edges, and alpha is forced opaque. Returns null when the view
     * has not been laid out.
     */
    @Nullable private static Bitmap blurredSnapshot(@Nullable View source) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) return null;
        int width = Math.max(1, source.getWidth() / 8);
        int height = Math.max(1, source.getHeight() / 8);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(width / (float) source.getWidth(), height / (float) source.getHeight());
        source.draw(canvas);

        int radius = 4;
        int[] input = new int[width * height];
        int[] output = new int[input.length];
        bitmap.getPixels(input, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int red = 0, green = 0, blue = 0;
                    for (int offset = -radius; offset <= radius; offset++) {
                        int sx = pass == 0 ? Math.max(0, Math.min(width - 1, x + offset)) : x;
                        int sy = pass == 1 ? Math.max(0, Math.min(height - 1, y + offset)) : y;
                        int color = input[sy * width + sx];
                        red += (color >> 16) & 0xff;
                        green += (color >> 8) & 0xff;
                        blue += color & 0xff;
                    }
                    // A window of 9 samples, so each channel is the average of 9 values and cannot
                    // exceed 255.
                    int divisor = radius * 2 + 1;
                    output[y * width + x] = 0xff000000 | ((red / divisor) << 16)
                            | ((green / divisor) << 8) | (blue / divisor);
                }
            }
            // Swapping makes the next pass read this pass's result, so after both passes the
            // finished pixels are in input, not output.
            int[] temporary = input;
            input = output;
            output = temporary;
        }
        bitmap.setPixels(input, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Both timeouts are 6 seconds; any status other than 200 returns null, and network or JSON
     * errors propagate to tryShow's catch.
     */
    @Nullable private static JSONObject fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL_BANNER).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
            return new JSONObject(response.toString());
        } finally {
            connection.disconnect();
        }
    }

    private static long parseIso(String value) {
        // Patterns are tried in order and the first one that parses wins; the 'Z' pattern is read
        // as UTC, and the others use the device's default time zone.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                if (pattern.endsWith("'Z'")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(value).getTime();
            }
            catch (Throwable ignored) {}
        }
        // 0 means "unknown", which tryShow treats as no expiry.
        return 0;
    }
}
