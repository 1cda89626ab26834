/*
 * Shows a modal offer for the advanced-shader values that HypeAdvGfxPortable holds as pending.
 * Each one is listed as its label, the old value text, an arrow and the new value text, with every
 * text passed through HypeLot2AuxText.label. Nothing appears when the activity is null or
 * finishing, when a dialog from this class is already open, or when no differences remain. The two
 * buttons hand the decision back to HypeAdvGfxPortable: one calls accept and the other calls
 * decline, and both clear the shared showing flag.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

/** Aviso que lista os Shaders avancados pendentes vindos das configuracoes
 * salvas na conta. Decida aqui: "Gravar" ou "Manter as minhas".
 * Sem nada pendente, nada aparece. */
public final class HypeAdvGfxOfferDialog {
    /**
     * Static, so it is shared across activities. It is set just before the dialog is built and
     * cleared by a button, a failed build, or a later call that finds the owning activity gone, so
     * a second call while a dialog is open does nothing.
     */
    private static boolean showing;

    /** Activity that owns the open dialog, used to tell whether it still exists. */
    private static WeakReference<Activity> owner;

    private HypeAdvGfxOfferDialog() {}

    public static void showIfPending(Activity activity) {
        if (showing) {
            Activity previous = owner == null ? null : owner.get();
            if (previous == null || previous.isFinishing() || previous.isDestroyed()) {
                showing = false;
            }
        }
        if (activity == null || showing || activity.isFinishing()) return;
        List<HypeAdvGfxPortable.Change> changes =
                HypeAdvGfxPortable.pending(activity);
        if (changes.isEmpty()) return;
        StringBuilder message = new StringBuilder(HypeLot2AuxText.label(activity,
                "Suas configurações salvas na conta trazem estes Shaders "
                        + "avançados. Algumas opções pesam no desempenho "
                        + "deste aparelho."));
        message.append("\n");
        for (HypeAdvGfxPortable.Change change : changes) {
            message.append("\n")
                    .append(HypeLot2AuxText.label(activity, change.label))
                    .append(": ")
                    .append(HypeLot2AuxText.label(activity, change.fromText))
                    .append(" \u2192 ")
                    .append(HypeLot2AuxText.label(activity, change.toText));
        }
        message.append("\n\n").append(HypeLot2AuxText.label(activity,
                "Valem depois de reiniciar o jogo."));
        try {
            showing = true;
            owner = new WeakReference<>(activity);
            // The dialog is not cancelable, so back or an outside tap cannot dismiss it and leave
            // showing stuck at true; only the two buttons close it.
            new AlertDialog.Builder(activity)
                    .setTitle(HypeLot2AuxText.label(activity,
                            "Shaders avançados"))
                    .setMessage(message.toString())
                    .setCancelable(false)
                    .setPositiveButton(HypeLot2AuxText.label(activity, "Gravar"),
                            (dialog, which) -> {
                                showing = false;
                                HypeAdvGfxPortable.accept(activity);
                                Toast.makeText(activity,
                                        HypeLot2AuxText.label(activity,
                                                "Opções gravadas. "
                                                        + "Reinicie o jogo para aplicar."),
                                        Toast.LENGTH_LONG).show();
                            })
                    .setNegativeButton(
                            HypeLot2AuxText.label(activity, "Manter as minhas"),
                            (dialog, which) -> {
                                showing = false;
                                HypeAdvGfxPortable.decline(activity);
                            })
                    .show();
        } catch (Throwable ignored) {
            // If building or showing the dialog throws, the flag is dropped so a later call can
            // try again.
            showing = false;
        }
    }
}
