/*
 * Shows a Google account photo in an ImageView, falling back to a drawn person silhouette when no
 * photo is available or loading fails. refresh collects candidate URLs through LobbyAvatarPolicy
 * and starts a Glide load at the first candidate; load moves on to the next candidate after each
 * failure. A generation counter, bumped by cancel, tags every request, so callbacks from an older
 * refresh, another account or a detached view are ignored. Attach and detach events on the view
 * drive refresh and cancel, and close tears everything down for good.
 */
package com.zalvator.launcher.util;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/** Owns the lifecycle of the optional Google photo shown in an ImageView. */
public final class LobbyGoogleAvatar implements View.OnAttachStateChangeListener {
    private static final String TAG = "HypeLobbyAvatar";
    /**
     * Placeholder avatar: a dark filled circle holding a light head circle and a rounded body,
     * scaled to the bounds.
     */
    private static final class Person extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
            // Half the smaller side, so the circle fits inside bounds that are not square.
            float radius = Math.min(getBounds().width(), getBounds().height()) * 0.5f;
            int alpha = paint.getAlpha();
            paint.setColor(0xFF242A32);
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(0xFFE9E9ED);
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy - radius * 0.25f, radius * 0.25f, paint);
            canvas.drawRoundRect(cx - radius * 0.48f, cy + radius * 0.08f,
                    cx + radius * 0.48f, cy + radius * 0.62f, radius * 0.24f, radius * 0.24f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the circle are left undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Weak, so this helper does not keep a finished activity alive; once the reference is cleared,
     * refresh and current bail out.
     */
    private final WeakReference<Activity> activity;
    private final Drawable fallback = new Person();
    private ImageView image;
    /**
     * Incremented by every cancel; each request captures it as a ticket and is ignored once it
     * moves on.
     */
    private long generation;
    /**
     * loading covers an in-flight request and loaded a shown photo; closed is terminal after
     * close.
     */
    private boolean closed, loading, loaded;
    /**
     * Elapsed-realtime deadline before which an unchanged refresh will not restart a load; it is
     * set 15 seconds after each start.
     */
    private long retryAfter;
    /**
     * The posted step to the next candidate URL, kept so cancel can remove it from the view's
     * queue.
     */
    private Runnable pending;
    private RequestManager requests;
    private String account = "";
    private List<String> urls = Collections.emptyList();

    public LobbyGoogleAvatar(Activity activity, ImageView avatar) {
        this.activity = new WeakReference<>(activity);
        image = avatar;
        avatar.addOnAttachStateChangeListener(this);
        // The silhouette shows at once and stays until a load succeeds.
        avatar.setImageDrawable(fallback);
    }

    /** Rebinds after login/restore without caching the image across Google accounts. */
    public void refresh() {
        Activity live = activity.get();
        ImageView view = image;
        if (closed || live == null || live.isFinishing() || live.isDestroyed() || view == null) return;
        // An unlinked account gives an empty id, and LobbyAvatarPolicy.urls then returns no
        // candidates.
        String current = HypeGoogleAuth.isGoogleLinked(live)
                ? HypeGoogleAuth.readGoogleId(live) : "";
        String sdkAccount = null, sdkPhoto = null;
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(live);
            if (account != null) {
                sdkAccount = account.getId();
                sdkPhoto = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
            }
        } catch (RuntimeException absentPlayServices) {
            // The SDK cache is optional; the saved photo is still tried.
        }
        List<String> sources = LobbyAvatarPolicy.urls(current, sdkAccount, sdkPhoto,
                HypeGoogleAuth.readPhotoUrl(live));
        // Only identical inputs may keep an in-flight/loaded image without extending its watchdog.
        boolean unchanged = current != null && current.equals(account) && sources.equals(urls);
        // When nothing changed, a running or shown load is kept, and a failed one is not retried
        // before retryAfter. For example, a refresh 5 s after a failure just returns.
        if (unchanged && (loading || loaded
                || SystemClock.elapsedRealtime() < retryAfter)) return;
        // cancel bumps the generation before the new state is set, so callbacks from the previous
        // request see a stale ticket.
        cancel();
        account = current != null ? current : "";
        urls = sources;
        view.setImageDrawable(fallback);
        // A detached view only records the new inputs and the fallback; the attach listener calls
        // refresh again to start loading.
        if (!view.isAttachedToWindow()) return;
        if (sources.isEmpty()) {
            Log.i(TAG, "photo unavailable; source=google_cache_or_saved host=absent_or_rejected");
            return;
        }
        // Glide.with(Activity) ties the requests to that activity's lifecycle.
        requests = Glide.with(live);
        loading = true;
        // Starts the 15 s window that also covers a later failure of every candidate.
        retryAfter = SystemClock.elapsedRealtime() + 15000L;
        // The log names the SDK cache only when the SDK photo passed validation for the same
        // account, which is also when it sits first in the list.
        Log.i(TAG, "photo request; source=" + (account.equals(sdkAccount)
                && !LobbyAvatarPolicy.googlePhoto(sdkPhoto).isEmpty()
                ? "google_sdk_cache" : "saved_google")
                + " host=google candidates=" + sources.size());
        load(0, generation, account);
    }

    /**
     * Re-reads the linked account and the view and activity state on every call, so a callback
     * that arrives after sign-out, an account switch, a detach or close gets false.
     */
    private boolean current(long ticket, String dataAccount) {
        Activity live = activity.get();
        return LobbyAvatarPolicy.current(ticket, generation, dataAccount,
                live == null ? "" : HypeGoogleAuth.readGoogleId(live),
                !closed && live != null && !live.isFinishing() && !live.isDestroyed()
                        && image != null && image.isAttachedToWindow()
                        && HypeGoogleAuth.isGoogleLinked(live));
    }

    private void load(int index, long ticket, String dataAccount) {
        // Checked again here because a posted step can run after the state has changed.
        if (!current(ticket, dataAccount)) return;
        // Captured so the next-candidate post goes to this view even if image is later set to
        // null.
        ImageView target = image;
        // The signature changes per account and per day, so cached photos are refreshed daily.
        requests.load(urls.get(index))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .signature(new ObjectKey("lobby-google-v1:" + dataAccount + ":"
                        + (System.currentTimeMillis() / 86_400_000L)))
                .override(128, 128).circleCrop()
                .placeholder(fallback).error(fallback)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                            Target<Drawable> internalTarget, boolean first) {
                        // Returning true for a stale callback keeps Glide from applying its error
                        // drawable to a view that may belong to a newer request.
                        if (!current(ticket, dataAccount)) return true;
                        int status = 0;
                        // Walks the root causes looking for an HTTP status; status stays 0 for
                        // failures that are not HTTP errors.
                        if (e != null) for (Throwable cause : e.getRootCauses())
                            if (cause instanceof HttpException)
                                status = ((HttpException) cause).getStatusCode();
                        Log.w(TAG, "photo failed; status=" + status + " candidate=" + (index + 1)
                                + " decode=unavailable");
                        // When candidates remain, the next one is posted instead of loaded inside
                        // this callback, and returning true skips the error drawable for this
                        // attempt.
                        if (index + 1 < urls.size()) {
                            // The runnable clears its own reference first and re-checks currency,
                            // because the view's queue may run it after a cancel.
                            pending = () -> {
                                pending = null;
                                if (current(ticket, dataAccount)) load(index + 1, ticket, dataAccount);
                            };
                            target.post(pending);
                            return true;
                        }
                        // After the last candidate fails, loading ends but retryAfter stays set,
                        // so an unchanged refresh waits out the 15 s window; returning false lets
                        // Glide show the fallback error drawable.
                        loading = false;
                        // Keep the retry guard closed so scrolling cannot create a request loop.
                        loaded = false;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                            Target<Drawable> internalTarget, DataSource source, boolean first) {
                        // Returning true keeps a stale photo from being set on the view.
                        if (!current(ticket, dataAccount)) return true;
                        loading = false;
                        // With loaded set, unchanged refreshes keep this photo without reloading
                        // it.
                        loaded = true;
                        Log.i(TAG, "photo ready; source=" + source.name() + " decode="
                                + resource.getIntrinsicWidth() + "x"
                                + resource.getIntrinsicHeight());
                        return false;
                    }
                })
                .into(target);
    }

    /**
     * Invalidates outstanding tickets, removes any queued next-candidate step and clears Glide's
     * request on the view. retryAfter is left alone, so each caller decides about the retry
     * window.
     */
    private void cancel() {
        generation++;
        loading = false;
        loaded = false;
        if (image != null && pending != null) image.removeCallbacks(pending);
        pending = null;
        if (requests != null && image != null) requests.clear(image);
    }

    /**
     * Can be called more than once and is terminal: refresh returns early once closed, and the
     * view, request manager and activity references are dropped.
     */
    public void close() {
        if (closed) return;
        closed = true;
        cancel();
        if (image != null) {
            image.removeOnAttachStateChangeListener(this);
            image.setImageDrawable(fallback);
        }
        image = null;
        requests = null;
        activity.clear();
        account = "";
        urls = Collections.emptyList();
    }

    /**
     * Attaching runs the load that refresh put off while the view was detached.
     */
    @Override public void onViewAttachedToWindow(View v) { refresh(); }
    @Override public void onViewDetachedFromWindow(View v) {
        // Drop the request and retry guard so the next attach starts a fresh load.
        cancel();
        retryAfter = 0;
        if (image != null) image.setImageDrawable(fallback);
    }
}
