/*
 * Keeps a native lease switched on while at least one bound View is attached and shown, and passes
 * camera-height and frame-sequence calls to native code. bind attaches a Controller that checks
 * visibility every second while its View is attached. Each check adds its View to, or removes it
 * from, the shared owners set, then passes "set not empty" to nativeLease. Every native call
 * swallows UnsatisfiedLinkError, so without the library these methods do nothing or return 0 or
 * false.
 */
package com.zalvator.game.ui;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Mantém um lease nativo ativo enquanto alguma View vinculada estiver visível,
 * e expõe os controles nativos de altura da câmera do criador.
 */
public final class HypeCreatorBackdrop {
    /**
     * Views that currently hold the lease; the keys are weak, so a collected View drops out.
     */
    private static final WeakHashMap<View, Boolean> owners = new WeakHashMap<>();
    /**
     * One Controller per bound View, so release can find it and detach it.
     */
    private static final WeakHashMap<View, Controller> controllers = new WeakHashMap<>();

    private HypeCreatorBackdrop() {}

    /** Move a altura da câmera um degrau no sentido do sinal; zero não faz nada. */
    public static void cameraHeight(int direction) {
        if (direction == 0) return;
        try {
            // Only the sign matters: direction 5 sends one step up and -3 sends one step down.
            nativeHeight(direction > 0 ? 1 : -1);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Pede ao nativo uma senha de quadro esperado; zero se a biblioteca não estiver carregada. */
    public static long expectRendered(int width) {
        try {
            return nativeExpect(width);
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    /** Diz se o quadro da senha dada já foi desenhado; senhas não positivas nunca estão. */
    public static boolean rendered(long sequence) {
        if (sequence <= 0) return false;
        try {
            return nativeRendered(sequence);
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /** Restaura a altura padrão da câmera. */
    public static void cameraResetHeight() {
        try {
            nativeResetHeight();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Vincula uma View: enquanto ela estiver anexada e visível, o lease nativo
     * continua ativo. Uma vinculação anterior da mesma View é desfeita antes.
     */
    public static void bind(View owner) {
        if (owner == null) return;
        // Dropping the old Controller first avoids two listeners and two polling loops on the same
        // View.
        release(owner);
        Controller controller = new Controller(owner);
        controllers.put(owner, controller);
        owner.addOnAttachStateChangeListener(controller);
        // A View that is already attached gets no attach callback, so the first check is started
        // here.
        if (owner.isAttachedToWindow()) controller.onViewAttachedToWindow(owner);
    }

    /** Remove uma vinculação individual, liberando o lease se ela era a última dona. */
    public static void release(View owner) {
        Controller controller = controllers.remove(owner);
        if (controller == null) return;
        // Clearing attached makes any check still queued release the lease instead of posting
        // itself again.
        controller.attached = false;
        owner.removeCallbacks(controller);
        owner.removeOnAttachStateChangeListener(controller);
        controller.lease(false);
    }

    private static native void nativeLease(boolean running);
    private static native long nativeExpect(int width);
    private static native boolean nativeRendered(long sequence);
    private static native void nativeHeight(int direction);
    private static native void nativeResetHeight();

    private static final class Controller implements View.OnAttachStateChangeListener, Runnable {
        private final WeakReference<View> owner;
        private boolean attached;
        /**
         * Kept per controller: after one UnsatisfiedLinkError this controller stops calling native
         * code and stops polling.
         */
        private boolean available = true;

        Controller(View owner) { this.owner = new WeakReference<>(owner); }

        private void lease(boolean running) {
            View view = owner.get();
            if (view != null) {
                // O WeakHashMap expira a chave se a View for destruída sem remover a vinculação.
                if (running) owners.put(view, Boolean.TRUE);
                else owners.remove(view);
            }
            if (!available) return;
            try {
                // Sends the combined state, so one hidden View cannot drop a lease that another
                // visible View holds.
                nativeLease(!owners.isEmpty());
            } catch (UnsatisfiedLinkError ignored) {
                // sem a biblioteca nativa, deixa de tentar
                available = false;
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            attached = true;
            // Removes any pending check before running one now, so only one loop runs.
            v.removeCallbacks(this);
            run();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            attached = false;
            v.removeCallbacks(this);
            lease(false);
        }

        @Override
        public void run() {
            View view = owner.get();
            if (!attached || view == null) {
                lease(false);
                return;
            }
            // The view tree and the window must both be visible.
            boolean canSeeThisDraw = view.isShown() && view.getWindowVisibility() == View.VISIBLE;
            lease(canSeeThisDraw);
            // Repeats every second until detach or release.
            if (available) view.postDelayed(this, 1000L);
        }
    }
}
