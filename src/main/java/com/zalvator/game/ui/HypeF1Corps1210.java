/*
 * Builds a page for buying a corporation from a JSON payload, and adds that page to a tab list
 * right after tab 29. render reads the corporation list, the price table and flags from the
 * payload. It builds a two-column view, with corporation cards on the left and plan, period,
 * summary and buy button on the right. The chosen corporation, member plan and month count live in
 * static fields. Every card or option tap changes one of these fields and then rebuilds the whole
 * page from the same payload through redraw. The buy button opens a confirmation dialog whose
 * callback sends one packed purchase request.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HypeF1Corps1210 {

    private HypeF1Corps1210() {
    }
    /**
     * Page id that render answers to and that the added tab carries; the refresh button also sends
     * it.
     */
    static final int PAGE = 31;
    /**
     * Id of the existing tab that the Corps tab is placed right after.
     */
    private static final int PAGE_F1 = 29;

    /**
     * Member plans shown as options, in display order; render forces any other plan value back to
     * 40.
     */
    private static final int[] PLANS = {10, 20, 40};

    /**
     * ARGB colour ints used for card backgrounds, borders and text.
     */
    private static final int BOX = -16119286, LINE = -15066598;
    private static final int SEL = -15658735, RED = -1277317, TEXT = -1, DIM = -7829368, ACCENT = -12006;

    private static final int GREEN = -13315175;

    /**
     * These selections persist across redraws and across payloads, because they are static. render
     * checks picked, plan and months on every call, so stale values cannot reach the purchase
     * request.
     */
    private static int picked = -1, plan = 40, months = 1;

    /**
     * Inserts the Corps tab into a copy of the list, right after the first Pair whose first value
     * is 29. If no such Pair exists, the original list instance is returned untouched, not a copy.
     */
    public static List tabs(List base) {
        ArrayList<Object> list = new ArrayList<Object>(base);
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (!(item instanceof Pair) || !Integer.valueOf(PAGE_F1).equals(((Pair) item).getFirst())) {
                continue;
            }
            list.add((i + 1), new Pair(PAGE, "Corps"));
            return list;
        }
        return base;
    }

    /**
     * Groups digits the Brazilian way, so 1500 becomes "1.500".
     */
    static String fmt(long value) {
        return NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(value);
    }

    /**
     * Takes epoch seconds, not milliseconds, and formats them in the device's default time zone.
     */
    static String date(long seconds) {
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(seconds * 1000L));
    }

    /**
     * Finds the plan entry whose "members" equals the request and reads its price key. Months 1
     * reads p30, 2 reads p60, and any other value reads p90. A missing table or plan gives 0, and
     * a 0 total keeps the buy button disabled.
     */
    private static int price(JSONObject data, int members, int months) {
        JSONArray plans = data.optJSONArray("corpsPlans");
        if (plans == null) {
            return 0;
        }
        for (int i = 0; i < plans.length(); ++i) {
            JSONObject item = plans.optJSONObject(i);
            if (item != null && item.optInt("members") == members) {
                return item.optInt(months == 1 ? "p30" : months == 2 ? "p60" : "p90");
            }
        }
        return 0;
    }

    /**
     * Linear search by "id". When picked is -1, it returns null unless some corporation really has
     * id -1.
     */
    private static JSONObject corp(JSONObject data, int id) {
        JSONArray corps = data.optJSONArray("corps");
        if (corps == null) {
            return null;
        }
        for (int i = 0; i < corps.length(); ++i) {
            JSONObject corp = corps.optJSONObject(i);
            if (corp != null && corp.optInt("id") == id) {
                return corp;
            }
        }
        return null;
    }

    /**
     * The free flag is checked before any dates, so a free corporation never shows expiry text.
     * Otherwise, an expiry after now means active, and anything else shows the freeAt date.
     * Underscores in the leader name become spaces.
     */
    private static String status(JSONObject corp, long now) {
        long expires = corp.optLong("expires");
        long freeAt = corp.optLong("freeAt");
        String leader = corp.optString("leader").replace('_', ' ');
        if (corp.optBoolean("free")) {
            return corp.optInt("members") > 0 ? "Livre para compra (os membros atuais saem)" : "Livre para compra";
        }
        if (expires > now) {
            return "Ativa até " + date(expires) + (leader.isEmpty() ? "" : " · líder " + leader);
        }
        return "Vencida · fica livre em " + date(freeAt) + (leader.isEmpty() ? "" : " se " + leader + " não renovar");
    }

    /**
     * Returns false only when the payload is missing or belongs to another page, so the caller can
     * hand it elsewhere. A missing activity still returns true, with nothing drawn.
     */
    public static boolean render(final FrameLayout root, final JSONObject data) {
        if (data == null || data.optInt("page") != PAGE) {
            return false;
        }
        HypeF1Frame ui = HypeF1Frame.INSTANCE;
        final HypeServices services = HypeServices.INSTANCE;
        final Activity activity = services.getActivity$app_siteRelease();
        if (activity == null) {
            return true;
        }
        // Payloads without the expected version only show the update message and stop before any
        // purchase UI is built.
        if (data.optInt("corpsVersion") != 1210) {
            root.addView(ui.text("Atualize o Hype para comprar uma corporação.", 16, DIM, false), new FrameLayout.LayoutParams(-1, -2));
            return true;
        }

        // Times in this file are epoch seconds. The server clock is preferred, and the device
        // clock is the fallback when serverTime is absent or not positive.
        long now = data.optLong("serverTime") > 0 ? data.optLong("serverTime") : System.currentTimeMillis() / 1000L;
        boolean canBuy = data.optBoolean("canBuy");
        boolean pending = data.optBoolean("pending");
        // Keeps the previous pick only while that corporation still exists and is free. Otherwise
        // the first free corporation is picked, or -1 if none is free, which disables buying.
        JSONObject current = corp(data, picked);
        if (current == null || !current.optBoolean("free")) {
            picked = -1;
            JSONArray corps = data.optJSONArray("corps");
            for (int i = 0; corps != null && i < corps.length(); ++i) {
                JSONObject corp = corps.optJSONObject(i);
                if (corp != null && corp.optBoolean("free")) {
                    picked = corp.optInt("id");
                    break;
                }
            }
        }

        // The static plan and month values may hold anything from earlier use. Clamping them keeps
        // price and confirm working only on 10/20/40 and 1 to 3.
        if (plan != 10 && plan != 20 && plan != 40) {
            plan = 40;
        }
        if (months < 1 || months > 3) {
            months = 1;
        }
        // Click listeners rebuild into this same root through redraw.
        final FrameLayout frame = root;
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        root.addView(wrap, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ui.text("Corps", 24, TEXT, true), new LinearLayout.LayoutParams(0, ui.px(50), 1));
        header.addView(ui.button("Atualizar", new Function0() {
            public Object invoke() {
                // The refresh request is skipped while the services report they are waiting, so
                // taps cannot queue duplicate requests.
                if (!services.getWaiting$app_siteRelease()) {
                    services.send$app_siteRelease(1, PAGE, "");
                }
                return Unit.INSTANCE;
            }
        }), new LinearLayout.LayoutParams(ui.px(145), ui.px(42)));
        wrap.addView(header);

        // Pending overrides the cannot-buy reason. The server's "reason" text is used when
        // present, with the built-in text as the fallback.
        String notice = pending ? "Aguardando a confirmação da compra…"
                : !canBuy ? data.optString("reason",
                        "Você já pertence a uma família ou organização. Para comprar uma corporação, saia dela primeiro.")
                        : "Compre uma corporação policial livre e vire o líder dela.";
        wrap.addView(ui.text(notice, 15, pending ? TEXT : DIM, pending), new LinearLayout.LayoutParams(-1, ui.px(36)));

        LinearLayout content = new LinearLayout(activity);
        // Height 0 with weight 1 lets the two columns fill whatever space the header and notice
        // leave.
        wrap.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        ScrollView listScroll = new ScrollView(activity);
        listScroll.setVerticalScrollBarEnabled(false);
        LinearLayout corpList = new LinearLayout(activity);
        corpList.setOrientation(LinearLayout.VERTICAL);
        corpList.setPadding(0, 0, ui.px(6), ui.px(12));
        listScroll.addView(corpList);
        // The left column has the same weight as the right one and a 20px gap before it.
        content.addView(listScroll, lp(0, -1, 1, ui.px(20)));

        corpList.addView(ui.text("Corporações", 15, DIM, true), new LinearLayout.LayoutParams(-1, ui.px(40)));
        JSONArray corpList2 = data.optJSONArray("corps");
        for (int i = 0; corpList2 != null && i < corpList2.length(); ++i) {
            final JSONObject corp = corpList2.optJSONObject(i);
            if (corp == null) {
                continue;
            }
            final boolean free = corp.optBoolean("free");
            // The selected highlight follows picked, which was already moved to a free corporation
            // above.
            boolean selected = corp.optInt("id") == picked;
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(12));
            card.setBackground(ui.background(selected ? SEL : BOX, 12, selected ? ACCENT : LINE));
            card.addView(ui.text(corp.optString("name").replace('_', ' '), 17, TEXT, true),
                    new LinearLayout.LayoutParams(-1, -2));
            TextView statusView = ui.text(status(corp, now), 14, free ? GREEN : DIM, false);
            statusView.setPadding(0, ui.px(6), 0, 0);
            card.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
            TextView members = ui.text(corp.optInt("members") + " membro(s) · plano de " + corp.optInt("plan") + " membros", 13, DIM, false);
            members.setPadding(0, ui.px(4), 0, 0);
            card.addView(members, new LinearLayout.LayoutParams(-1, -2));
            // Only free corporations can be selected. Taken ones get no listener and are dimmed.
            if (free) {
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Selection is local: nothing is sent, and the page is rebuilt from the
                        // same payload.
                        picked = corp.optInt("id");
                        redraw(frame, data);
                    }
                });
            } else {
                card.setAlpha(0.75f);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = ui.px(8);
            corpList.addView(card, cardParams);
        }

        ScrollView form = new ScrollView(activity);
        form.setVerticalScrollBarEnabled(false);
        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(0, 0, ui.px(6), ui.px(12));
        form.addView(right);
        content.addView(form, lp(0, -1, 1, 0));

        right.addView(ui.text("Plano de membros", 15, DIM, true), new LinearLayout.LayoutParams(-1, ui.px(40)));
        LinearLayout planRow = new LinearLayout(activity);
        for (int i = 0; i < 3; ++i) {
            final int members = PLANS[i];
            // Each option shows the 30-day price, whatever period is currently chosen.
            TextView option = choice(ui, "Até " + members + "\n" + fmt(price(data, members, 1)) + " / 30 dias",
                    members == plan);
            option.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    plan = members;
                    redraw(frame, data);
                }
            });
            // Every option except the last (40) keeps an 8px right margin.
            planRow.addView(option, lp(0, ui.px(64), 1, members == 40 ? 0 : ui.px(8)));
        }
        right.addView(planRow, new LinearLayout.LayoutParams(-1, -2));

        right.addView(ui.text("Período", 15, DIM, true), new LinearLayout.LayoutParams(-1, ui.px(40)));
        LinearLayout periodRow = new LinearLayout(activity);
        for (int i = 0; i < 3; ++i) {
            final int amount = i + 1;
            // For example, amount 2 gives "2 meses" and "60 dias".
            TextView option = choice(ui, (amount == 1 ? "1 mês" : amount + " meses") + "\n" + (amount * 30) + " dias",
                    amount == months);
            option.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    months = amount;
                    redraw(frame, data);
                }
            });
            periodRow.addView(option, lp(0, ui.px(64), 1, amount == 3 ? 0 : ui.px(8)));
        }
        right.addView(periodRow, new LinearLayout.LayoutParams(-1, -2));

        // selected is null when no free corporation exists. The summary then asks the user to pick
        // one, and the buy button stays disabled.
        final JSONObject selected = corp(data, picked);
        final int total = price(data, plan, months);
        TextView summary = ui.text((selected == null ? "Escolha uma corporação livre"
                : selected.optString("name").replace('_', ' '))
                + "\nPlano de até " + plan + " membros · " + (months * 30) + " dias · até "
                + date(now + (long) months * 30L * 86400L), 15, TEXT, true);
        summary.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(4));
        summary.setBackground(ui.background(BOX, 12, LINE));
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = ui.px(14);
        right.addView(summary, summaryParams);
        TextView priceView = ui.text(fmt(total) + " diamantes", 23, GREEN, true);
        priceView.setPadding(ui.px(16), ui.px(4), ui.px(16), ui.px(12));
        priceView.setBackground(ui.background(BOX, 12, LINE));
        right.addView(priceView, new LinearLayout.LayoutParams(-1, -2));

        final String[] rules = {"Quem compra vira o líder da corporação.",
                "A corporação vale pelo período escolhido (30 dias por mês). O líder ou um sub-líder renova pelo tablet, pagando com os próprios diamantes.",
                "Vencida, a corporação não bate ponto, não veste farda, não pega viatura e não abre portões.",
                "Se ficar " + data.optInt("graceDays", 7) + " dias vencida sem renovar, fica livre: os membros saem e outro jogador pode comprar.",
                "Para comprar é preciso ter o Discord vinculado e não fazer parte de família ou organização.",
                "A compra não tem reembolso nem troca de período."};
        StringBuilder ruleText = new StringBuilder();
        for (int i = 0; i < rules.length; ++i) {
            if (i > 0) {
                ruleText.append("\n");
            }
            ruleText.append("• ").append(rules[i]);
        }
        TextView rulesView = ui.text(ruleText.toString(), 13, DIM, false);
        rulesView.setGravity(Gravity.START);
        rulesView.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(12));
        rulesView.setBackground(ui.background(BOX, 12, LINE));
        rulesView.setLineSpacing(ui.px(4), 1);
        LinearLayout.LayoutParams rulesParams = new LinearLayout.LayoutParams(-1, -2);
        rulesParams.topMargin = ui.px(10);
        right.addView(rulesView, rulesParams);

        // All four conditions must hold: allowed to buy, no purchase pending, a free corporation
        // chosen, and a known non-zero price.
        final boolean enabled = canBuy && !pending && selected != null && total > 0;
        TextView buy = ui.text("Comprar corporação", 15, enabled ? -16777216 : DIM, true);
        buy.setGravity(17);
        buy.setBackground(ui.background(enabled ? ACCENT : LINE, 12, 0));
        buy.setAlpha(enabled ? 1.0f : 0.6f);
        // A disabled button only gets dim styling and has no listener, so it cannot start a
        // purchase.
        if (enabled) {
            buy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // selected and total are captured from this render, so the dialog describes
                    // exactly what was shown.
                    confirm(activity, services, selected, total);
                }
            });
        }
        LinearLayout.LayoutParams buyParams = new LinearLayout.LayoutParams(-1, ui.px(52));
        buyParams.topMargin = ui.px(12);
        right.addView(buy, buyParams);
        return true;
    }

    /**
     * Weighted layout params with a right margin, used for the columns and option rows.
     */
    private static LinearLayout.LayoutParams lp(int width, int height, float weight, int right) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
        params.rightMargin = right;
        return params;
    }

    /**
     * A selected option uses the selected background, an accent border and bright text; an
     * unselected one uses the plain box style.
     */
    private static TextView choice(HypeF1Frame ui, String text, boolean selected) {
        TextView view = ui.text(text, 14, selected ? TEXT : DIM, selected);
        view.setGravity(17);
        view.setBackground(ui.background(selected ? SEL : BOX, 12, selected ? ACCENT : LINE));
        return view;
    }

    /**
     * The old views must be removed first, because render adds a new tree to root without clearing
     * it.
     */
    private static void redraw(FrameLayout root, JSONObject data) {
        root.removeAllViews();
        render(root, data);
    }

    /**
     * Reads plan and months at the moment of the tap, turns the plan into code 1, 2 or 3, and
     * builds the lines the dialog shows. The member line appears only when members would be
     * removed.
     */
    private static void confirm(Activity activity, final HypeServices services, JSONObject corp, int total) {
        final int id = corp.optInt("id");
        final int planCode = plan == 10 ? 1 : plan == 20 ? 2 : 3;
        final int monthsCode = months;
        ArrayList<String> lines = new ArrayList<String>();
        lines.add(corp.optString("name").replace('_', ' '));
        lines.add("Plano de até " + plan + " membros, por " + (months * 30) + " dias.");
        lines.add("Custo: " + fmt(total) + " diamantes, do seu saldo.");
        if (corp.optInt("members") > 0) {
            lines.add("Os " + corp.optInt("members") + " membro(s) atuais saem da corporação.");
        }
        lines.add("Você vira o líder. A compra não tem reembolso.");
        HypeOrgPaid1209.dialog("Confirmar compra", "Revise os detalhes do pedido", lines.toArray(new String[0]),
                "Pagar " + fmt(total) + " diamantes", new Runnable() {
                    public void run() {
                        // For example, id 5, plan 20 (code 2) and 3 months send 10000 + 500 + 20 +
                        // 3 = 10523. The send is skipped while the services report they are
                        // waiting.
                        if (!services.getWaiting$app_siteRelease()) {
                            // corp id, plan code and months packed into one value
                            services.send$app_siteRelease(95,
                                    10000 + id * 100 + planCode * 10 + monthsCode, "CORPS");
                        }
                    }
                });
    }
}
