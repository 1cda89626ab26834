/*
 * Handles renewing an organization plan paid in diamonds, reading a JSONObject with renewCoins,
 * expires in seconds, planMembers and name. label and note replace the caller's button text only
 * when renewCoins is positive and otherwise return the fallback. confirm builds a summary and
 * opens it through dialog; on OK it sends request 15 through HypeServices unless a request is
 * already waiting. confirm returns false without showing anything when there is no coin price, so
 * the caller can use its own flow.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public final class HypeOrgPaid1209 {
    private HypeOrgPaid1209() {}

    /**
     * Accepts null; a missing, zero or negative renewCoins means the plan is not priced in
     * diamonds.
     */
    static boolean coins(JSONObject info) {
        return info != null && info.optInt("renewCoins") > 0;
    }

    /**
     * Groups digits in the Brazilian Portuguese style, e.g. 12500 becomes "12.500".
     */
    static String fmt(long value) {
        return NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(value);
    }

    /**
     * expires is in seconds and is scaled to milliseconds before the comparison; zero or missing
     * means never lapsed. info must not be null.
     */
    static boolean lapsed(JSONObject info) {
        long expires = info.optLong("expires");
        return expires > 0 && expires * 1000L <= System.currentTimeMillis();
    }

    /**
     * With renewCoins 500 this returns "Renovar 30 dias · 500 diamantes".
     */
    public static String label(JSONObject info, String fallback) {
        return coins(info) ? "Renovar 30 dias · " + fmt(info.optInt("renewCoins")) + " diamantes" : fallback;
    }

    // Com o prazo encerrado, avisa que o botão não cobra agora e que a renovação cobra o novo plano.
    public static String note(JSONObject info, String fallback) {
        // The note changes only when all four conditions hold; otherwise the fallback is returned
        // unchanged, even when it is null.
        if (coins(info) && lapsed(info) && fallback != null && fallback.startsWith("Subir agora"))
            return "Sem custo agora (prazo encerrado); a renovação cobra o novo plano";
        return fallback;
    }

    public static boolean confirm(JSONObject info) {
        if (!coins(info)) return false;
        int cost = info.optInt("renewCoins"), members = info.optInt("planMembers");
        long expires = info.optLong("expires");
        String name = info.optString("name");
        ArrayList<String> lines = new ArrayList<>();
        lines.add(name.length() > 0 ? name : "Corporação");
        lines.add("Renovação por 30 dias · plano de até " + members + " membros");
        if (expires > 0) lines.add("Vencimento atual: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date(expires * 1000L)));
        if (lapsed(info)) lines.add("O prazo terminou: renovando, conta 30 dias a partir de agora.");
        lines.add("Custo: " + fmt(cost) + " diamantes, do seu saldo de diamantes.");
        // The waiting flag is checked again when the action runs, besides the check in the OK
        // handler.
        dialog("Confirmar renovação", "Revise os detalhes do pedido", lines.toArray(new String[0]), "Pagar " + fmt(cost) + " diamantes", new Runnable() {
            @Override public void run() {
                if (!HypeServices.INSTANCE.getWaiting$app_siteRelease())
                    HypeServices.INSTANCE.send$app_siteRelease(15, 0, "");
            }
        });
        return true;
    }

    /**
     * Does nothing when HypeServices has no root or activity; otherwise opens a 440 by 600 shop
     * dialog whose callback fills the panel with lines and the button row with Cancel and OK.
     */
    public static void dialog(String title, String subtitle, String[] lines, String okLabel, Runnable go) {
        final FrameLayout root = HypeServices.INSTANCE.getRoot$app_siteRelease();
        final Activity activity = HypeServices.INSTANCE.getActivity$app_siteRelease();
        if (root == null || activity == null) return;
        final HypeF1Frame ui = HypeF1Frame.INSTANCE;
        ui.ensureScale();
        HypeF1ShopDialogs.INSTANCE.show(root, title, subtitle, 440, 600, null, (Function3) new Function3<LinearLayout, LinearLayout, Function0<Unit>, Object>() {
            @Override public Object
invoke(LinearLayout panel, LinearLayout buttons, Function0<Unit> dismiss) {
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setBackground(ui.background(0xFF0A0A0A, 12, 0xFF1A1A1A));
                body.setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16));
                // The first line is larger, bold and in a different colour; each later line gets a
                // 6px top gap.
                for (int i = 0; i < lines.length; i++) {
                    LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(-1, -2);
                    if (i > 0) line.topMargin = ui.px(6);
                    body.addView(ui.text(lines[i], i == 0 ? 16f : 13f, i == 0 ? -1 : -7829368, i == 0), line);
                }
                panel.addView(body);
                LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ui.px(120), ui.px(46));
                cancelParams.rightMargin = ui.px(12);
                buttons.addView(ui.button("Cancelar", dismiss), cancelParams);
                // The OK button is made with an empty action; its real behaviour is set by the
                // setOnClickListener call below.
                final TextView ok = ui.button(okLabel, new Function0<Unit>() {
                    @Override public final Unit invoke() {
                        return Unit.INSTANCE;
                    }
                });
                ok.setTextColor(-1);
                ok.setBackground(ui.background(0xFFDB0202, 5, 0));
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // While a request is pending, taps are ignored and the dialog stays open.
                        // Disabling the button before dismiss and go stops a second tap from
                        // sending the request twice.
                        if (HypeServices.INSTANCE.getWaiting$app_siteRelease()) return;
                        ok.setEnabled(false);
                        dismiss.invoke();
                        go.run();
                    }
                });
                buttons.addView(ok, new LinearLayout.LayoutParams(ui.px(240), ui.px(46)));
                return Unit.INSTANCE;
            }
        });
    }
}
