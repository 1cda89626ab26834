/*
 * Drives the full-screen loading overlay, which is inflated from the loadingscreen layout and
 * added over the activity's content. Construction hides the layout's logo, progress and status,
 * swaps in a HypeGameEntryView as the artwork, starts the loading music and shows the entry state
 * with artwork and music bar. showLoading and show switch to an opaque black state without artwork
 * or music bar. hide fades the overlay out and stops the music, and destroy also disposes the
 * music controls and releases video resources. Every view reference is null-checked, so a missing
 * view or absent music bar turns its steps into no-ops.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalvator.launcher.view.HypeGameEntryView;
import com.zalvator.game.R;

public class LoadingScreen {
    private static final long FADE_IN_MS = 250;
    private static final long FADE_OUT_MS = 500;

    private final Activity activity;
    private final ConstraintLayout mainLayout;
    private final View logo;
    private View progress;
    private View       loadingStatus;
    private final View artwork;

    private final TextureView        video;
    private Surface                  videoSurface;
    private MediaPlayer              videoPlayer;
    private boolean                  videoReady;
    private LinearLayout             musicBarRoot;
    private boolean                  blackMode;

    public LoadingScreen(Activity activity) {
        this.activity = activity;
        this.mainLayout =
            (ConstraintLayout) activity.getLayoutInflater().inflate(
                R.layout.loadingscreen, null);
        // Inflated with no parent, then attached with match-parent params so the overlay covers
        // the whole window.
        activity.addContentView(
                this.mainLayout,
                new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // O logo do layout fica sempre escondido.
        this.logo = mainLayout.findViewById(R.id.imageView3);
        if (this.logo != null) this.logo.setVisibility(View.GONE);
        this.progress = mainLayout.findViewById(R.id.progressBar2);
        // Troca o artwork do layout por HypeGameEntryView, preservando a
        // posição entre os filhos e os parâmetros de layout.
        View layoutArtwork = mainLayout.findViewById(R.id.loadingArtwork);
        // indexOfChild returns -1 when the view is not a direct child; the Math.max below then
        // inserts the replacement at index 0.
        int artIdx = mainLayout.indexOfChild(layoutArtwork);
        ViewGroup.LayoutParams artLp = layoutArtwork.getLayoutParams();
        mainLayout.removeView(layoutArtwork);
        this.artwork = new HypeGameEntryView(activity);
        // Reusing the old id and LayoutParams keeps constraints that reference the artwork
        // pointing at the new view.
        this.artwork.setId(R.id.loadingArtwork);
        mainLayout.addView(
                this.artwork, Math.max(0, artIdx), artLp);
        this.loadingStatus = mainLayout.findViewById(
                R.id.loadingStatus);
        this.video           =
                mainLayout.findViewById(R.id.loadingVideo);
        this.video.setVisibility(View.GONE);
        // Esconde progresso e status e descarta as referências.
        if (this.progress != null) this.progress.setVisibility(View.GONE);
        if (this.loadingStatus != null)
            this.loadingStatus.setVisibility(View.GONE);
        // With these fields null, the progress and status branches in showEntryMusic and showBlack
        // never run.
        this.progress = null;
        this.loadingStatus = null;

        // init must come before buildMusicBar, which asks LoadingMusic for its tracks and its
        // player.
        LoadingMusic.init(activity);
        buildMusicBar();
        LoadingMusic.start();
        // Draws the bar once with the player state after start; this does nothing if no bar was
        // built.
        refreshMusicUi();
        showEntryMusic();
    }

    /** Abertura inicial: artwork e barra de música visíveis, sem logo nem vídeo. */
    private void showEntryMusic() {
        if (mainLayout == null) return;
        // Cancelling first stops a running hide fade before alpha and visibility are reset.
        mainLayout.animate().cancel();
        mainLayout.setAlpha(1f);
        mainLayout.setVisibility(View.VISIBLE);
        if (logo != null) logo.setVisibility(View.GONE);
        if (progress != null) progress.setVisibility(View.VISIBLE);
        if (loadingStatus != null)
            loadingStatus.setVisibility(View.VISIBLE);
        if (artwork != null) artwork.setVisibility(View.VISIBLE);
        if (video != null) video.setVisibility(View.GONE);
        if (musicBarRoot != null) musicBarRoot.setVisibility(View.VISIBLE);
        blackMode = false;
    }

    /** Carregamento do jogo: tela preta, sem logo/artwork/barra de música. */
    public void showLoading() {
        showBlack();
    }

    /**
     * Esconde logo, progresso, artwork, vídeo e barra de música, mantendo
     * o fundo visível.
     */
    public void showBlack() {
        if (mainLayout == null) return;

        if (logo != null) logo.setVisibility(View.GONE);
        if (progress != null)  progress.setVisibility(View.GONE);
        if (artwork != null) artwork.setVisibility(View.GONE);
        // The video is made transparent rather than removed, and its player is paused.
        if (video != null) video.setAlpha(0f);
        if (videoPlayer != null) {
            try { videoPlayer.pause(); } catch (Throwable ignored) {}
        }
        if (loadingStatus != null) loadingStatus.setVisibility(View.GONE);
        mainLayout.getVisibility();
        blackMode = true;

        // Cancelling stops a running hide fade, so its end action does not make the overlay
        // invisible right after it is shown black.
        mainLayout.animate().cancel();
        mainLayout.setAlpha(1f);
        mainLayout.setVisibility(View.VISIBLE);
        if (musicBarRoot != null) musicBarRoot.setVisibility(View.GONE);
    }

    public void hide() {
        if (this.mainLayout != null) {
            this.mainLayout.animate().cancel();
            // Only a visible overlay fades. It goes from its current alpha to 0 over 500 ms, is
            // then made invisible, and gets alpha 1 back so the next show starts opaque.
            if (this.mainLayout.getVisibility() == View.VISIBLE) {
                final View finishing = this.mainLayout;
                finishing.animate()
                    .alpha(0f).setDuration(FADE_OUT_MS)
                    .withEndAction(() -> {
                        finishing.setVisibility(View.INVISIBLE);
                        finishing.setAlpha(1f);
                    }).start();
            } else {
                // An overlay that is already not visible is set invisible at once with full alpha,
                // skipping the animation.
                this.mainLayout.setVisibility(View.INVISIBLE);
                this.mainLayout.setAlpha(1f);
            }
            blackMode = false;
        }
        if (musicBarRoot != null) musicBarRoot.setVisibility(View.GONE);
        // Music stops on every hide, whether or not a bar exists.
        LoadingMusic.stop();
        // Pausa o vídeo ao esconder a tela de carregamento
        if (videoPlayer != null) {
            try { videoPlayer.pause(); } catch (Throwable ignored) {}
        }
    }

    public void show() {
        showLoading();
    }

    public void destroy() {
        // Disposing first detaches the controls from the shared player and blocks further clicks
        // before hide stops the music.
        if (musicBarRoot instanceof LoadingMusicControls) {
            ((LoadingMusicControls)musicBarRoot).dispose();
        }
        hide();
        releaseVideo();
    }

    private void releaseVideo() {
        // Each field is nulled after release, so a second call skips it.
        videoReady = false;
        if (videoPlayer != null) {
            try { videoPlayer.release(); } catch (Throwable ignored) {}
            videoPlayer = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    private int dp(int value) {
        // Truncates, unlike the rounding in LoadingMusicControls; 18 dp at density 2.75 gives 49
        // here.
        return (int) (value
                      * activity.getResources().getDisplayMetrics().density);
    }

    private void buildMusicBar() {
        // With no tracks, no bar is built and musicBarRoot stays null, which every later bar step
        // checks for.
        if (!LoadingMusic.hasTracks()) return;
        LoadingMusicControls root = new LoadingMusicControls(
            activity, LoadingMusic.player());
        // Ancorada no canto inferior inicial do pai.
        ConstraintLayout.LayoutParams lp =
            new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.startToStart   = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomMargin   = dp(18);
        lp.setMarginStart(dp(24));
        mainLayout.addView(root, lp);
        musicBarRoot = root;
    }

    private void refreshMusicUi() {
        if (musicBarRoot instanceof LoadingMusicControls) {
            ((LoadingMusicControls)musicBarRoot).refresh();
        }
    }
}
