/*
 * Contract between the retail screens and the character state: per-page queries for options,
 * selection, price, color and opacity, setters that return a boolean, tattoo zone actions, save or
 * cancel, and snapshot/restore of state held as a Runnable.
 */
package com.zalvator.game.ui;

public interface HypeRetailHost {
    boolean female();
    String options(String page);
    String selected(String page);
    String status();
    String tattoos();
    int price(String page);
    int color(String page);
    boolean canColor(String page);
    int opacity(String page);
    boolean tattooAllowed(String page);
    boolean choose(String page, String value);
    boolean color(String page, int value);
    boolean opacity(String page, int value);
    boolean tattooToggle(String zone);
    boolean tattooFocus(String zone);
    void page(String page);
    void save();
    void cancel();
    Runnable snapshot();
    boolean restore(Runnable snapshot);
    boolean busy();
}
