/*
 * Sends typed service messages of four integers and a string, and declares native calls for the
 * miner effect. send goes to a Fixture when one is set and to the native sender otherwise.
 */
package com.zalvator.game.ui;

/**
 * Ponte Java para os servicos nativos.
 */
public final class ServicesBridge {
    // Quando presente, intercepta os envios no lugar da ponte nativa.
    private static Fixture fixture;

    private ServicesBridge() {}

    /**
     * Always throws and never stores its argument.
     */
    public static void setFixture(Fixture fixture) {
        throw new IllegalStateException("Instrumented build only");
    }

    public static boolean send(int type, int a, int b, int c, int d, String msg) {
        // Read once into a local so the null check and the call use the same reference.
        Fixture fixture = ServicesBridge.fixture;
        return fixture != null ? fixture.send(type, a, b, c, d, msg) : nativeSend(type, a, b, c, d, msg);
    }

    static native boolean minerBurst(float x, float y, float z);

    static native int minerFxCount();

    static native int minerPickFrameMs();

    private static native boolean nativeSend(int type, int a, int b, int c, int d, String msg);

    public interface Fixture {
        boolean send(int type, int a, int b, int c, int d, String msg);
    }
}
