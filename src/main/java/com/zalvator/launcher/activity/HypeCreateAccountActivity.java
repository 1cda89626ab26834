package com.zalvator.launcher.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zalvator.game.DeviceSerial;
import com.zalvator.game.R;
import com.zalvator.game.ui.HypeEntryNotice;
import com.zalvator.launcher.api.HypeApiClient;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.HypeApiErrors;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.HypeNameGenerator;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.logging.Log;

public class HypeCreateAccountActivity extends AppCompatActivity {

    /**
     * SharedPreferences file that receives the account data once creation succeeds. The static
     * accessors at the bottom read the same file and keys, so renaming a key hides accounts saved
     * under the old one.
     */
    private static final String PREFS_NAME = "hype_account";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_SPAWN = "spawn_city";
    private static final String KEY_REFERRAL = "referral";

    // Wizard: 6 steps, cada um e a sua propria folha
    // 1=sexo, 2=primeiro-nome, 3=sobrenome, 4=senha, 5=convite, 6=cidade
    private static final int TOTAL_STEPS = 6;
    /**
     * Wizard position, 1-based. Only showStep changes it, and both back paths read it to decide
     * whether to go back one step or leave the activity.
     */
    private int currentStep = 1;

    // Dados recolhidos ao longo do wizard
    private String selectedGender = null; // "female" | "male"
    // O nome de jogador é SEMPRE nome_apelido (derivado)
    private int selectedSpawn = -1;             // index da cidade

    /**
     * Holds one child per wizard step. showStep shows child step - 1, so the layout's child order
     * must follow the step order: gender, first name, surname, password, referral, city.
     */
    private ViewFlipper stepFlipper;
    private TextView stepText;
    private LinearLayout stepDots;

    // sexo
    private CardView cardFemale, cardMale;
    /**
     * A selected card is drawn fully opaque and the others at 0.4, so the choice is visible
     * without extra views.
     */
    private static final float ALPHA_SELECTED = 1.0f;
    private static final float ALPHA_UNSELECTED = 0.4f;

    // cidade
    private CardView cardLs, cardSf, cardLv;

    private ImageButton btnBack;

    /**
     * The step views are looked up before buildStepDots and the setup methods because those use
     * the fields. showStep(1) runs last so the dots already exist when they are first coloured.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Define o idioma ANTES de inflar o layout.
        HypeLanguage.apply(this);
        setContentView(R.layout.activity_create_account);
        LauncherUi.immersiveNoCutout(this);

        stepFlipper = findViewById(R.id.stepFlipper);
        stepText    = findViewById(R.id.stepText);
        stepDots    = findViewById(R.id.stepDotsContainer);
        btnBack     = findViewById(R.id.btnBack);

        buildStepDots();

        // Moves back one step and never below step 1. The button is hidden on step 1 anyway, and
        // it mirrors onBackPressed.
        if (btnBack != null) btnBack.setOnClickListener(v -> {
            if (currentStep > 1) showStep(currentStep - 1);
        });

        // Each setup method wires one page's listeners; nothing is shown until showStep(1).
        setupStepGender();
        setupStepFirstName();
        setupStepSurname();
        setupStepPassword();
        setupStepReferral();
        setupStepCity();

        // Mostra o passo 1.
        showStep(1);
    }

    // ---------- Passo 1: sexo ----------
    private void setupStepGender() {
        cardFemale = findViewById(R.id.hype_gender_female);
        cardMale = findViewById(R.id.hype_gender_male);
        Button btnStep1 = findViewById(R.id.btnStep1);

        // Tapping a card only records the choice and dims the other card; it does not advance the
        // wizard.
        cardFemale.setOnClickListener(v -> {
            selectedGender = "female";
            applyGenderSelection();
        });
        cardMale.setOnClickListener(v -> {
            selectedGender = "male";
            applyGenderSelection();
        });

        // A gender is required to leave step 1, so selectedGender is non-null from step 2 on.
        btnStep1.setOnClickListener(v -> {
            if (selectedGender == null) {
                toast(getString(R.string.entry_gender_required));
                return;
            }
            showStep(2);
        });
    }

    private void applyGenderSelection() {
        // This is false when selectedGender is null, but it is only called right after a card sets
        // the value.
        boolean isFemale = "female".equals(selectedGender);
        cardFemale.setAlpha(isFemale ? ALPHA_SELECTED : ALPHA_UNSELECTED);
        cardMale.setAlpha(isFemale ? ALPHA_UNSELECTED : ALPHA_SELECTED);
    }

    // ---------- Passo 2: nome ----------
    private void setupStepFirstName() {
        EditText inputFirst = findViewById(R.id.hype_nickname_input);
        ImageButton btnDice = findViewById(R.id.hype_generate_name_btn);
        Button btnStep2 = findViewById(R.id.btnStep2);

        // Uses only the part before the first underscore, since split is limited to two parts:
        // "Carl_Johnson" gives "Carl". A generated name without an underscore is used whole. The
        // cursor is then moved to the end of the text.
        btnDice.setOnClickListener(v -> {
            String generated = HypeNameGenerator.generate();
            // Se o gerador devolver nome+apelido, só usamos o primeiro nome aqui.
            String firstOnly = generated.contains("_") ? generated.split("_", 2)[0] : generated;
            inputFirst.setText(firstOnly);
            inputFirst.setSelection(inputFirst.getText().length());
        });

        // The name is trimmed before validation. The preview is refreshed here so step 3 already
        // shows the full name when a surname was typed earlier and the user came back.
        btnStep2.setOnClickListener(v -> {
            String first = inputFirst.getText() != null ? inputFirst.getText().toString().trim() : "";
            String err = validateNamePart(first, getString(R.string.entry_first_word));
            if (err != null) {
                toast(err);
                return;
            }
            updateNamePreview();
            showStep(3);
        });
    }

    // ---------- Passo 3: sobrenome (+ dado) ----------
    private void setupStepSurname() {
        EditText inputLast = findViewById(R.id.inputSurname);
        ImageButton btnDice = findViewById(R.id.btnDiceSurname);
        Button btnStep3 = findViewById(R.id.btnStep3);

        // Rebuilds the preview after every edit, so it follows the surname as it is typed.
        inputLast.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                updateNamePreview();
            }
        });

        btnDice.setOnClickListener(v -> {
            String generated = HypeNameGenerator.generate();
            // Index 1 exists because contains("_") guarantees two parts under the limit-2 split:
            // "Carl_Johnson" gives "Johnson".
            String lastOnly = generated.contains("_") ? generated.split("_", 2)[1] : generated;
            inputLast.setText(lastOnly);
            inputLast.setSelection(inputLast.getText().length());
        });

        btnStep3.setOnClickListener(v -> {
            String last = inputLast.getText() != null ? inputLast.getText().toString().trim() : "";
            String err = validateNamePart(last, getString(R.string.entry_last_word));
            if (err != null) {
                toast(err);
                return;
            }
            String built = buildNick();
            // Measures the combined nickname, underscore included. For example, a 12-letter first
            // name plus a 12-letter surname gives 25 characters and is rejected, even though each
            // part passed on its own.
            if (built.length() < 4 || built.length() > 24) {
                toast(getString(R.string.entry_full_name_length));
                return;
            }
            showStep(4);
        });
    }

    /**
     * Returns null when the part is valid, otherwise a localized message that embeds the label.
     * The checks run in order (empty, under 2 characters, not all ASCII letters), so "J" gets the
     * short message and "Jo3" the letters message.
     */
    private String validateNamePart(String value, String label) {
        if (value.isEmpty()) return getString(R.string.entry_name_empty, label);
        if (value.length() < 2) return getString(R.string.entry_name_short, label);
        if (!value.matches("[A-Za-z]+")) return getString(R.string.entry_name_letters, label);
        return null;
    }

    /**
     * Reads the field fresh on every call, so the nickname always reflects the current text. It
     * falls back to "" if the view or its text is missing.
     */
    private String currentFirstName() {
        EditText v = findViewById(R.id.hype_nickname_input);
        return v != null && v.getText() != null ? v.getText().toString().trim() : "";
    }

    private String currentSurname() {
        EditText v = findViewById(R.id.inputSurname);
        return v != null && v.getText() != null ? v.getText().toString().trim() : "";
    }

    /**
     * The single source of the nickname, always first_surname. It feeds the length check on step
     * 3, the password check on step 4, and the creation request.
     */
    private String buildNick() {
        return currentFirstName() + "_" + currentSurname();
    }

    /**
     * Clears the preview while the surname is empty, so a lone first name is never shown as the
     * character name.
     */
    private void updateNamePreview() {
        TextView preview = findViewById(R.id.namePreview);
        if (preview == null) return;
        String last = currentSurname();
        preview.setText(last.isEmpty() ? "" : getString(R.string.entry_character_preview, currentFirstName() + "_" + last));
    }

    // ---------- Passo 4: password ----------
    private void setupStepPassword() {
        EditText passInput = findViewById(R.id.hype_password_input);
        EditText passConfirm = findViewById(R.id.hype_password_inputConfirm);
        TextView passHint = findViewById(R.id.passHint);
        Button btnStep4 = findViewById(R.id.btnStep4);

        // The password is not trimmed, unlike the name parts, so spaces count toward its length.
        // The confirmation is compared only after the rules pass, so a rule error is shown before
        // a mismatch.
        btnStep4.setOnClickListener(v -> {
            String pass = passInput.getText() != null ? passInput.getText().toString() : "";
            String confirm = passConfirm.getText() != null ? passConfirm.getText().toString() : "";

            String passError = validatePassword(pass, buildNick());
            if (passError == null) {
                if (!pass.equals(confirm)) passError = getString(R.string.entry_password_mismatch);
            }
            if (passError != null) {
                if (passHint != null) {
                    // Errors appear inline in the hint view in opaque red (ARGB) instead of
                    // through toast. The hint is cleared on success.
                    passHint.setTextColor(0xFFFF6B6B);
                    passHint.setText(passError);
                }
                return;
            }
            if (passHint != null) passHint.setText("");
            showStep(5);
        });
    }

    // ---------- Passo 5: convite (opcional) ----------
    private void setupStepReferral() {
        Button btnStep5 = findViewById(R.id.btnStep5);
        TextView btnSkipRef = findViewById(R.id.btnSkipRef);

        // Both continue and skip lead to step 6. Skip also empties the field, so
        // finishAccountCreation reads "" and stores no referral.
        btnStep5.setOnClickListener(v -> showStep(6));

        if (btnSkipRef != null) btnSkipRef.setOnClickListener(v -> {
            EditText ref = findViewById(R.id.inputRef);
            if (ref != null) ref.setText("");
            showStep(6);
        });
    }

    // ---------- Passo 6: cidade ----------
    private void setupStepCity() {
        cardLs = findViewById(R.id.hype_spawn_ls);
        cardSf = findViewById(R.id.hype_spawn_sf);
        cardLv = findViewById(R.id.hype_spawn_lv);
        Button btnConfirm = findViewById(R.id.hype_spawn_confirm_btn);

        // The indexes 0, 1 and 2 must match the card order in applySpawnSelection and the
        // city-name array in finishAccountCreation.
        cardLs.setOnClickListener(v -> {
            selectedSpawn = 0;
            applySpawnSelection();
        });
        cardSf.setOnClickListener(v -> {
            selectedSpawn = 1;
            applySpawnSelection();
        });
        cardLv.setOnClickListener(v -> {
            selectedSpawn = 2;
            applySpawnSelection();
        });

        // This guard keeps selectedSpawn non-negative before finishAccountCreation uses it as an
        // array index.
        btnConfirm.setOnClickListener(v -> {
            if (selectedSpawn < 0) {
                toast(getString(R.string.entry_city_required));
                return;
            }
            finishAccountCreation();
        });
    }

    private void applySpawnSelection() {
        CardView[] cities = {cardLs, cardSf, cardLv};
        for (int i = 0; i < cities.length; i++) {
            cities[i].setAlpha(i == selectedSpawn ? ALPHA_SELECTED : ALPHA_UNSELECTED);
        }
    }

    // ---------- Dots ----------
    private void buildStepDots() {
        // One dot is built per step. With a density of 2.0, each dot is 14 px wide with 8 px
        // margins on each side.
        if (stepDots == null) return;
        stepDots.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        int size = (int) (7 * d);
        int margin = (int) (4 * d);
        for (int i = 0; i < TOTAL_STEPS; i++) {
            View dot = new View(this);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(COLOR_DOT_IDLE);
            dot.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, 0, margin, 0);
            stepDots.addView(dot, lp);
        }
    }

    private static final int COLOR_DOT_ACTIVE = 0xFFC93D3D;
    private static final int COLOR_DOT_IDLE = 0x33FFFFFF;

    /**
     * Steps are not bounds-checked; callers only pass 1 to 6. Every dot with an index below step
     * is coloured active, so step 3 fills dots 0 to 2 as a progress bar rather than a single
     * marker.
     */
    private void showStep(int step) {
        currentStep = step;
        if (stepFlipper != null) stepFlipper.setDisplayedChild(step - 1);
        if (stepText != null) stepText.setText(step + "/" + TOTAL_STEPS);
        if (btnBack != null) btnBack.setVisibility(step > 1 ? View.VISIBLE : View.GONE);
        if (stepDots != null) {
            for (int i = 0; i < stepDots.getChildCount(); i++) {
                View dot = stepDots.getChildAt(i);
                if (dot.getBackground() instanceof GradientDrawable) {
                    ((GradientDrawable) dot.getBackground()).setColor(i < step ? COLOR_DOT_ACTIVE : COLOR_DOT_IDLE);
                }
            }
        }
    }

    /**
     * Walks back through the steps first and only closes the activity from step 1.
     */
    @Override
    public void onBackPressed() {
        if (currentStep > 1) {
            showStep(currentStep - 1);
        } else {
            super.onBackPressed();
        }
    }

    // ---------- Criar conta ----------
    private void finishAccountCreation() {
        // All values are read from the views at submission time, so edits made after going back
        // are included.
        String nick = buildNick();

        EditText passInput = findViewById(R.id.hype_password_input);
        String password = passInput != null && passInput.getText() != null ? passInput.getText().toString() : "";

        EditText refInput = findViewById(R.id.inputRef);
        String referral = refInput != null && refInput.getText() != null ? refInput.getText().toString().trim() : "";

        // Maps the index to the stored city name: 2 gives "Las Venturas". The index is
        // non-negative here because of the confirm guard.
        String spawnCity = new String[]{"Los Santos", "San Fierro", "Las Venturas"}[selectedSpawn];

        final String googleId = HypeGoogleAuth.readGoogleId(this);
        String serial = DeviceSerial.getHardwareId(this);
        // A null hardware id is sent as an empty string.
        final String deviceId = serial != null ? serial : "";
        final String server = "server-1";
        // 2 = feminino, 1 = masculino
        final int genderCode = "female".equals(selectedGender) ? 2 : 1;

        // This is the same confirm button. Disabling it prevents repeated submissions while the
        // request is running.
        Button btnCreate = findViewById(R.id.hype_spawn_confirm_btn);
        btnCreate.setEnabled(false);
        btnCreate.setText(getString(R.string.entry_creating));

        // The token fetch and the create call run off the main thread. Every view and preference
        // change goes back through runOnUiThread.
        new Thread(() -> {
            // idToken fresco via getFreshIdToken para o pedido de criacao.
            final String idToken = HypeGoogleAuth.getFreshIdToken(this);
            final HypeApiClient.CreateResult result =
                    HypeApiClient.create(googleId, server, deviceId, nick, password, genderCode, selectedSpawn, idToken);
            // The button is restored on both success and failure, so the user can retry after an
            // error.
            runOnUiThread(() -> {
                btnCreate.setEnabled(true);
                btnCreate.setText(getString(R.string.entry_create));

                Log.e("HypeCreate", "result=" + (result != null ? "success=" + result.success + " error=" + result.error : "null"));
                // A null result counts as failure. The server error, or a "no response" text, is
                // turned into a user message by HypeApiErrors.message.
                if (result == null || !result.success) {
                    String error = result != null && result.error != null ? result.error : getString(R.string.entry_create_no_response);
                    Log.e("HypeCreate", "Erro: " + error);
                    toast(HypeApiErrors.message(this, error));
                    return;
                }

                // Preferences are written only after the server accepts the account, and apply
                // writes them asynchronously. An empty referral is skipped, so a referral stored
                // earlier is not overwritten.
                SharedPreferences.Editor ed = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                ed.putString(KEY_NICKNAME, nick);
                ed.putString(KEY_GENDER, selectedGender);
                ed.putString(KEY_SPAWN, spawnCity);
                ed.putInt("spawn_index", selectedSpawn);
                if (!referral.isEmpty()) ed.putString(KEY_REFERRAL, referral);
                ed.apply();

                // Conta criada -> devolve RESULT_OK e fecha.
                setResult(RESULT_OK);
                finish();
            });
        }).start();
    }

    /**
     * Returns null when the password is acceptable, otherwise the message for the first failed
     * rule. The length must be 8 to 16 inclusive and the password needs an uppercase letter, a
     * lowercase letter and a digit. The nickname check removes underscores and ignores case: for
     * nick "Carl_Johnson", the password "Carljohnson1" contains "carljohnson" and is rejected.
     */
    private String validatePassword(String p, String nick) {
        if (p.length() < 8 || p.length() > 16) return getString(R.string.entry_password_bad_length);
        boolean upper = false, lower = false, digit = false;
        // Character.isUpperCase, isLowerCase and isDigit are Unicode-aware, so non-ASCII letters
        // and digits also satisfy the character-type rule.
        for (char c : p.toCharArray()) {
            if (Character.isUpperCase(c)) upper = true;
            if (Character.isLowerCase(c)) lower = true;
            if (Character.isDigit(c)) digit = true;
        }
        if (!upper || !lower || !digit) return getString(R.string.entry_password_types);
        String pLower = p.toLowerCase();
        String nickClean = nick.toLowerCase().replace("_", "");
        if (pLower.contains(nickClean) || nickClean.contains(pLower)) return getString(R.string.entry_password_nick);
        String[] weak = {"12345678", "123456789", "1234567890", "abcdefgh", "password", "qwerty", "11111111", "22222222", "00000000", "87654321"};
        for (String w : weak) {
            if (pLower.equals(w)) return getString(R.string.entry_password_weak);
        }
        boolean allSame = true;
        for (int i = 1; i < p.length(); i++) {
            if (p.charAt(i) != p.charAt(0)) {
                allSame = false;
                break;
            }
        }
        if (allSame) return getString(R.string.entry_password_repeat);
        boolean seq = true;
        for (int i = 1; i < p.length(); i++) {
            if (p.charAt(i) != p.charAt(i - 1) + 1) {
                seq = false;
                break;
            }
        }
        if (seq) return getString(R.string.entry_password_sequence);
        return null;
    }

    /**
     * All step messages except password errors go through HypeEntryNotice.
     */
    private void toast(String msg) {
        HypeEntryNotice.show(this, msg);
    }

    // Reaplica o modo imersivo quando a janela recupera o foco.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus, for example after a dialog or a return from another app, can bring the
        // system bars back, so immersive mode is applied again.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) LauncherUi.immersiveNoCutout(this);
    }

    // ---------- Accessores estaticos ----------
    public static String getSavedNickname(Context ctx) {
        // Returns null until an account has been created on this device.
        return ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_NICKNAME, null);
    }

    /**
     * A stored empty nickname also counts as no account.
     */
    public static boolean hasAccount(Context ctx) {
        String nick = getSavedNickname(ctx);
        return nick != null && !nick.isEmpty();
    }

    public static int getSavedSpawnIndex(Context ctx) {
        // Defaults to 0, the first city's index, so a missing value cannot be told apart from that
        // city.
        return ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("spawn_index", 0);
    }

    /**
     * Returns "female", "male" or null, as stored from selectedGender.
     */
    public static String getSavedGender(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_GENDER, null);
    }
}
