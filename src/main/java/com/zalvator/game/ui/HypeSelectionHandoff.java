/*
 * Polls on the main thread until the registration screen's static fields show a finished gender
 * preparation, then tells HypeCreatorTransition to proceed. begin starts the creator transition
 * and attaches one Observer per activity. The Observer reads HypeRegister and the transition
 * controller through reflection every 64 ms. It stops on pause, on destroy, when the controller is
 * replaced, or after it releases. Reflection failures never end polling; they only schedule
 * another pass.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Observa, por reflexão, a tela de registro até o gênero estar preparado e então
 * libera a transição de criação.
 */
public final class HypeSelectionHandoff {
    private static final long POLL_DELAY_MS = 64L;

    private static final String REGISTER = "com.zalvator.game.ui.HypeRegister";
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a destroyed activity drop out of the map; each key maps to at most one live
     * observer.
     */
    private static final WeakHashMap<Activity, Observer> observers = new WeakHashMap<>();

    private HypeSelectionHandoff() {
    }

    public static void begin(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Any earlier observer for this activity is closed first, so only one poll loop runs per
        // activity.
        Observer previous = observers.get(activity);
        if (previous != null) previous.close();

        HypeSelectionPreview.enable(false);
        HypeSelectionPreview.reset();
        HypeCreatorTransition.beginInfoToCreate(activity);
        // The controller is the entry that HypeCreatorTransition's static sessions map holds for
        // this activity after beginInfoToCreate; without one, there is nothing to release.
        Object controller = transition(activity);
        if (controller == null) return;
        Observer observer = new Observer(activity, controller);
        observers.put(activity, observer);
        // Lifecycle callbacks let pause or destroy end polling, and the first pass runs on the
        // next main-loop turn.
        activity.getApplication().registerActivityLifecycleCallbacks(observer);
        main.post(observer);
    }

    private static final class Observer implements Runnable, Application.ActivityLifecycleCallbacks {
        final WeakReference<Activity> owner;
        final WeakReference<Object> transition;
        /**
         * Captures the register's root and request at construction. A pass counts only once either
         * one differs, so a state left from before begin is not taken as ready.
         */
        final WeakReference<Object> initialRoot;
        final int initialRequest;
        WeakReference<View> seen = new WeakReference<View>(null);
        /**
         * Values read on the previous ready-looking pass; they are compared so that release needs
         * two identical passes.
         */
        int request = -1;
        int gender = -1;
        boolean observedRegister;
        boolean closed;

        Observer(Activity activity, Object controller) {
            this.owner = new WeakReference<Activity>(activity);
            this.transition = new WeakReference<Object>(controller);
            Object root = null;
            int startingRequest = -1;
            // A missing class or field leaves root null and the request at -1, instead of failing
            // begin.
            try {
                Class<?> register = Class.forName(REGISTER, false, activity.getClassLoader());
                root = field(register, null, "root");
                try {
                    startingRequest = ((Integer) field(register, null, "genderPreparationRequest")).intValue();
                } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
                }
            } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            }
            this.initialRoot = new WeakReference<Object>(root);
            this.initialRequest = startingRequest;
        }

        @Override
        public void run() {
            if (closed) return;
            Activity activity = owner.get();
            Object controller = transition.get();
            // Ends when the activity is gone or when its sessions entry now points to a different
            // controller.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || controller == null || transition(activity) != controller) {
                close();
                return;
            }
            try {
                Class<?> register = Class.forName(REGISTER, false, activity.getClassLoader());
                Object attached = field(register, null, "activity");
                Object rootObject = field(register, null, "root");
                View root = rootObject instanceof View ? (View) rootObject : null;
                // Counts only if the register's static activity is this one and its root is
                // attached to this activity's window.
                boolean currentWindow = attached == activity && root != null && root.isAttachedToWindow()
                        && root.getWindowToken() == activity.getWindow().getDecorView().getWindowToken();
                if (!currentWindow) {
                    // O registro já visto saiu desta janela: encerra a observação.
                    if (observedRegister) {
                        close();
                        return;
                    }
                    main.postDelayed(this, POLL_DELAY_MS);
                    return;
                }
                // A null field value throws when unboxed, and a non-Integer fails the cast. Both
                // are caught below, and the pass is retried.
                int registerGender = ((Integer) field(register, null, "gender")).intValue();
                int preparedGender = ((Integer) field(register, null, "preparedGender")).intValue();
                int preparationRequest = ((Integer) field(register, null, "genderPreparationRequest")).intValue();
                boolean baselinePending = root == initialRoot.get()
                        && preparationRequest == initialRequest;
                if (baselinePending) {
                    // Ainda é o mesmo root e pedido de quando o observador começou.
                    main.postDelayed(this, POLL_DELAY_MS);
                    return;
                }
                observedRegister = true;
                boolean preparing = ((Boolean) field(register, null, "genderPreparationPending")).booleanValue();
                Object errorObject = field(controller.getClass(), controller, "error");
                boolean error = errorObject instanceof View
                        && ((View) errorObject).getVisibility() == View.VISIBLE;
                // Ready means no visible error view, no pending preparation, a gender of 0 or 1,
                // and a prepared gender equal to it. For example, a first ready pass with request
                // 3 and gender 1 stores both and waits 64 ms. createReady runs only if the next
                // pass reads the same root, 3 and 1.
                boolean ready = !error && !preparing && registerGender >= 0 && registerGender <= 1
                        && preparedGender == registerGender;
                // Só libera quando o mesmo estado pronto é lido em duas passagens seguidas.
                if (!ready || seen.get() != root || request != preparationRequest
                        || gender != registerGender) {
                    seen = new WeakReference<View>(ready ? root : null);
                    request = preparationRequest;
                    gender = registerGender;
                    main.postDelayed(this, POLL_DELAY_MS);
                    return;
                }
                HypeCreatorTransition.createReady(activity, registerGender);
                close();
            } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
                main.postDelayed(this, POLL_DELAY_MS);
            }
        }

        /**
         * Idempotent. It stops pending passes and unregisters the callbacks. It removes the map
         * entry only if that entry still points to this observer, so a newer observer for the
         * activity is kept.
         */
        void close() {
            if (closed) return;
            closed = true;
            main.removeCallbacks(this);
            Activity activity = owner.get();
            if (activity != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                if (observers.get(activity) == this) observers.remove(activity);
            }
            owner.clear();
            transition.clear();
            seen.clear();
            initialRoot.clear();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (owner.get() == activity) close();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (owner.get() == activity) close();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    /**
     * Any value other than a Map, or any reflection failure, gives null.
     */
    private static Object transition(Activity activity) {
        try {
            Object sessions = field(HypeCreatorTransition.class, null, "sessions");
            return sessions instanceof Map ? ((Map<?, ?>) sessions).get(activity) : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Looks only at fields declared on owner itself, not inherited ones. A null target reads a
     * static field, and setAccessible allows private fields to be read.
     */
    private static Object field(Class<?> owner, Object target, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
