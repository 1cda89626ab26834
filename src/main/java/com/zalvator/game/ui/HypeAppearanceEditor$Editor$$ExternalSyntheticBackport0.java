/*
 * Declares an empty public final class with no fields or methods.
 */
package com.zalvator.game.ui;

public final class HypeAppearanceEditor$Editor$$ExternalSyntheticBackport0 {}
