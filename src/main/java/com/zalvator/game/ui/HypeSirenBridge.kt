package com.zalvator.game.ui

import kotlin.jvm.JvmStatic

/**
 * Ponte JNI para a sirene do veículo do jogador.
 */
object HypeSirenBridge {
  /** Estado atual da sirene do veículo do jogador. */
  @JvmStatic external fun nativeSirenState(): Int

  /** Controla a sirene do veículo do jogador. */
  @JvmStatic external fun nativeSirenControl(op: Int, value: Int)
}
