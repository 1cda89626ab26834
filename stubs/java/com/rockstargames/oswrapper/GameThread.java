/*
 * Stand-in for the game engine (host program): replaces the engine's game thread, on which the
 * native engine runs and calls into the Java side. Here the thread runs the calls handed to it
 * through call(), one after another; setTrueColor keeps the colour depth that GameView gives its
 * surface.
 */
package com.rockstargames.oswrapper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public final class GameThread extends Thread {

    private static volatile boolean trueColor;
    private static GameThread current;

    private final BlockingQueue<Runnable> calls = new LinkedBlockingQueue<>();

    private GameThread() {
        super("GameThread");
        setDaemon(true);
    }

    /** True selects a 32-bit surface for the game view, false a 16-bit one. */
    public static void setTrueColor(boolean enabled) {
        trueColor = enabled;
    }

    static boolean isTrueColor() {
        return trueColor;
    }

    /** The running engine thread, started on first use. */
    public static synchronized GameThread get() {
        if (current == null) {
            current = new GameThread();
            current.start();
        }
        return current;
    }

    static synchronized boolean isRunning() {
        return current != null;
    }

    /**
     * Runs task on the engine thread, as the native engine calls the Java side, and waits for
     * it; its result is returned and its exception thrown here.
     */
    public static <T> T call(Callable<T> task) throws Exception {
        GameThread thread = get();
        if (Thread.currentThread() == thread) return task.call();
        FutureTask<T> future = new FutureTask<>(task);
        thread.calls.add(future);
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                calls.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
