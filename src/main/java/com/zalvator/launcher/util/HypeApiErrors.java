/*
 * Turns what a launcher API call left as its error (the server's message or error, the client's
 * own "no response" text, or an exception's message) into the line the user reads: the server's
 * words pass through, network failures become one localized "no connection" text.
 */
package com.zalvator.launcher.util;

import android.content.Context;

import com.zalvator.game.R;

import java.util.Locale;

public final class HypeApiErrors {
    private static final int MAX = 200;

    private HypeApiErrors() {}

    public static String message(Context context, String serverError) {
        String e = serverError == null ? "" : serverError.trim();
        if (e.isEmpty()) return context.getString(R.string.entry_create_no_response);
        String l = e.toLowerCase(Locale.ROOT);
        if (l.contains("exception") || l.contains("unable to resolve host") || l.contains("failed to connect")
                || l.contains("timeout") || l.contains("timed out") || l.contains("connection")
                || l.contains("sem resposta")) {
            return HypeLanguage.text(context,
                    "Sem conexão com o servidor. Verifique a internet e tente novamente.",
                    "Sin conexión con el servidor. Revisa tu internet e inténtalo de nuevo.",
                    "No connection to the server. Check your internet and try again.");
        }
        return e.length() > MAX ? e.substring(0, MAX) + "…" : e;
    }
}
