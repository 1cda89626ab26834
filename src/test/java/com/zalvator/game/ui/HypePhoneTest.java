package com.zalvator.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone's jobs, entered as SAMP joins the phone: HypePhone.open (op 72 / key K) and HypePhone.push (phonePush). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HypePhoneTest {
    private static final String CHATS = "{\"action\":\"loadData\",\"payload\":{\"account\":{\"id\":%d,\"name\":\"Ana_Silva\",\"phone\":\"5500003\"},"
            + "\"contacts\":[{\"phone\":\"5500004\",\"name\":\"Bruno\"}],\"chats\":[{\"id\":11,\"app\":0,\"name\":\"Bruno\",\"phone\":\"5500004\","
            + "\"messages\":[{\"id\":1,\"ts\":1700000000,\"text\":\"Oi Ana\",\"sender\":4}]},{\"id\":12,\"app\":2,\"name\":\"Bruno\",\"phone\":\"5500004\","
            + "\"messages\":[{\"id\":2,\"ts\":1700000000,\"text\":\"SMS oi\",\"sender\":4}]}]}}";
    private final Screen s = new Screen();

    private void phone(int acc, boolean setupDone) {
        NativeHost.install();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        if (setupDone) a.getSharedPreferences("hype_phone_" + acc, 0).edit().putBoolean("setup_done_v1", true).commit();
        HypePhone.open(a);
        HypePhone.push(String.format(CHATS, acc));
        s.settle(300);
    }

    private void see(String text) {
        s.settle(300);
        assertTrue(text + " not in " + Screen.texts(), Screen.texts().stream().anyMatch(t -> t.contains(text)));
    }

    private void taps(String... texts) {
        for (String t : texts) { s.tap(t); s.settle(200); }
    }

    private void launch(String app) { HypePhone.INSTANCE.launchApp(app); s.settle(400); }

    private static EditText edit(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint()) && v.isShown()) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText f = edit(((ViewGroup) v).getChildAt(i), hint); if (f != null) return f; }
        return null;
    }

    private static EditText field(String hint) {
        for (View r : Screen.roots()) { EditText e = edit(r, hint); if (e != null) return e; }
        throw new AssertionError("no field " + hint + " in " + Screen.texts());
    }

    private void field(String hint, String value) { field(hint).setText(value); }

    private void swipeUp() {
        View v = Screen.find("Deslize para cima para desbloquear");
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, v.getHeight() - 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        s.settle(600);
    }

    private static View icon(View v, String kind) {
        if (v instanceof HypePhoneIcons.Icon && ((HypePhoneIcons.Icon) v).getKind().equals(kind) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = icon(((ViewGroup) v).getChildAt(i), kind); if (f != null) return f; }
        return null;
    }

    @Test public void openSetupLockAndControlCentre() {
        phone(21, false);
        taps("Português (Brasil)", "1", "2", "3", "4", "4", "3", "2", "1");
        see("Os códigos não são iguais");
        taps("1", "2", "3", "4", "1", "2", "3", "4", "Agora não", "Continuar");
        swipeUp();
        see("Calculadora");
        HypePhone.close();
        s.settle(400);
        assertFalse(HypePhone.isShowing());
        HypePhone.open(HypePhone.INSTANCE.activity());
        s.settle(400);
        swipeUp();
        taps("1", "1", "1", "1");
        see("Código incorreto");
        taps("1", "2", "3", "4");
        see("Calculadora");
        HypePhoneShell.INSTANCE.controls(HypePhone.INSTANCE.activity());
        s.settle(300);
        taps("Modo avião");
        assertTrue(HypePhoneSettings.INSTANCE.airplane());
        HypePhoneSettings.INSTANCE.setAirplane(false);
    }

    @Test public void dialerRefusesAnInvalidNumber() {
        phone(22, true);
        launch("Telefone");
        taps("Teclado", "1", "2", "3");
        ((View) icon(HypePhone.INSTANCE.screenView(), "phone").getParent()).performClick();
        see("Número inválido");
    }

    @Test public void whatsAppSendsAndShowsAPixCard() {
        phone(23, true);
        launch("WhatsApp");
        taps("Bruno");
        field("Mensagem", "Olá Bruno");
        taps("Enviar");
        assertEquals("", field("Mensagem").getText().toString());
        HypePhone.push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":5,\"ts\":1700000100,\"text\":\"Pix\",\"sender\":4,\"senderName\":\"Bruno\",\"type\":\"money\",\"url\":\"pix|2500|0\"}}}");
        see("Você recebeu");
        see("R$ 2.500");
    }

    @Test public void smsContactsAndBluetoothShare() {
        phone(24, true);
        HypePhone.INSTANCE.chatWith("5500004", 2);
        see("SMS oi");
        launch("Contatos");
        taps("Novo contato");
        field("Número", "123");
        taps("Continuar");
        see("Número inválido");
        HypePhoneBt.INSTANCE.open("");
        HypePhone.push("{\"action\":\"btNearby\",\"payload\":{\"items\":[{\"id\":9,\"name\":\"Carlos_Souza\"}]}}");
        see("Carlos Souza");
    }

    @Test public void calculatorShowsErrorOnDivisionByZero() {
        phone(25, true);
        launch("Calculadora");
        taps("8", "÷", "0", "=");
        see("Erro");
    }

    @Test public void galleryGetsAScreenshotAndMapsNeedAPosition() {
        phone(26, true);
        launch("Mapa");
        taps("Salvar onde estou");
        see("Posição indisponível agora");
        taps("Capturar tela do telefone");
        assertEquals(1, HypePhone.INSTANCE.photos(HypePhone.INSTANCE.activity()).size());
        launch("Galeria");
        assertFalse(Screen.texts().toString().contains("Nenhuma foto"));
    }

    @Test public void bankRefusesATransferAboveTheBalanceAnd190NeedsADescription() {
        phone(27, true);
        HypePhone.push("{\"action\":\"bank\",\"payload\":{\"saldo\":100}}");
        launch("Banco");
        see("R$ 100");
        field("Número ou chave Pix", "5500004");
        field("Valor (R$)", "500");
        taps("Transferir");
        see("Saldo insuficiente no banco");
        launch("190");
        taps("Enviar ocorrência");
        see("Descreva a ocorrência");
    }

    @Test public void settingsNumberPurchaseAndNotifications() {
        phone(28, true);
        launch("Ajustes");
        taps("Meu número");
        field("Novo número (9 dígitos)", "123456789");
        field("Repita o número", "123456780");
        taps("Comprar número");
        see("Os números não são iguais");
        HypePhone.INSTANCE.home();
        HypePhone.push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":6,\"ts\":1700000200,\"text\":\"Oi de novo\",\"sender\":4}}}");
        see("Oi de novo");
        assertEquals(1, HypePhoneNotify.INSTANCE.unread());
    }
}
