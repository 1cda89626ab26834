/*
 * Declares the native calls for registration: opening the native keyboard with a starting text,
 * and submitting the completed form with plan index, key, name, birth date split into day, month
 * and year, flag bits and password.
 */
package com.zalvator.game.ui;

/**
 * Ponte Java para o registro: teclado nativo e confirmacao do formulario.
 */
public final class RegisterBridge {
    private RegisterBridge() {}

    /** Abre o teclado Hype nativo com {@code initial} como valor de partida. */
    public static native void nativeHypeKeyboardShow(String initial);

    /** Envia o formulario de registro preenchido. */
    public static native void nativeRegisterConfirm(int planIdx, String seedKey, String displayName,
                               int birthDay, int birthMonth, int birthYear,
                               int flags, String password);
}
