/*
 * Google sign-in screen that lets the user start the account picker only after ticking the terms
 * checkbox, then checks and stores the chosen account. A tap goes through
 * requestGoogleAccountSelection, which checks Play services, takes a ticket from GoogleSignInFlow
 * and signs out any cached account. The picker then opens from whichever comes first, the sign-out
 * callback or a 15 second timeout. onActivityResult handles only request codes the flow issued,
 * re-enables the button and passes the account to GoogleSignInFlow.acceptsAccount before storing
 * it and finishing with RESULT_OK. signInPending, signInAttempt and flowTicket are shared by these
 * steps to drop stale callbacks, and the flow's codes and the consent box survive recreation
 * through the saved-instance bundle.
 */
package com.zalvator.launcher.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.zalvator.game.ui.HypeEntryNotice;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.GoogleSignInFlow;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.logging.Log;
import com.zalvator.launcher.view.HypeLoginLayout;
import com.zalvator.launcher.view.PrivateLauncherMenu;
import com.zalvator.game.R;

/**
 * Login Google Sign-In.
 */
public class GoogleSignInActivity extends AppCompatActivity {

    private static final String TAG = "GoogleSignIn";
    /**
     * When present, an already linked device is not auto-accepted, the chosen account must match
     * this id, and Back closes only this screen.
     */
    public static final String EXTRA_EXPECTED_GOOGLE_ID =
            "expected_google_id";
    /**
     * Bundle keys for the flow's next and pending request codes and the consent checkbox, written
     * in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_NEXT = "hype.login.next";
    private static final String STATE_PENDING = "hype.login.pending";
    private static final String STATE_CONSENT = "hype.login.consent";
    private final GoogleSignInFlow signInFlow = new GoogleSignInFlow();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleSignInClient googleSignInClient;
    private CheckBox termsAccepted;
    private TextureView textureView;
    private MediaPlayer videoPlayer;
    /**
     * True from a successful signInFlow.begin until resetSignInButton; while set, the Google
     * button stays disabled even if the terms box is ticked.
     */
    private boolean signInPending;
    /**
     * Counter that marks stale callbacks. Each request captures its value, and openGooglePicker
     * bumps it, so whichever of the sign-out callback or the timeout runs second no longer matches
     * and does nothing.
     */
    private long signInAttempt;
    /**
     * Ticket from signInFlow.begin, handed back to claimPicker so the picker can be claimed only
     * for the current flow.
     */
    private long flowTicket;
    private final String logoText;
    private final int goldColor;
    private final int goldLight;
    private final int zapWhite;
    private float wavePos;
    private int wavePause;

    public GoogleSignInActivity() {
        logoText = "HYPE ONLINE";
        goldColor = Color.parseColor("#C9A962");
        goldLight = Color.parseColor("#E8D5A3");
        zapWhite = Color.parseColor("#FFFFFF");
        wavePos = -3.0f;
        wavePause = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HypeLanguage.apply(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Já logado: encerra com sucesso (exceto reauth do lobby com expected_google_id).
        if (HypeGoogleAuth.isGoogleLinked(this)
                && !getIntent().hasExtra(EXTRA_EXPECTED_GOOGLE_ID)) {
            // Reports success to the caller without showing any UI.
            setResult(RESULT_OK);
            finish();
            return;
        }

        setContentView(R.layout.activity_google_sign_in);
        PrivateLauncherMenu.attach(this);
        hideSystemUi();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupTermsConsent();
        setupGoogleButton();
        if (savedInstanceState != null) {
            boolean consent = savedInstanceState.getBoolean(STATE_CONSENT, false);
            // Missing keys fall back to 9001 for the next code and 0 for the pending code. The UI
            // is restored only if the flow accepts these values.
            if (signInFlow.restore(savedInstanceState.getInt(STATE_NEXT, 9001),
                    savedInstanceState.getInt(STATE_PENDING, 0), consent)) {
                termsAccepted.setChecked(consent);
                // A non-zero pending code means a picker result is still outstanding, so the
                // button stays disabled until onActivityResult consumes it.
                signInPending = signInFlow.pendingCode() != 0;
                View google = findViewById(R.id.btnGoogle);
                google.setEnabled(consent && !signInPending);
                google.setAlpha(consent && !signInPending ? 1f : 0.55f);
                renderSignInState();
            }
        }
    }

    private void hideSystemUi() {
        LauncherUi.immersiveNoCutout(this);
    }

    private void setupTermsConsent() {
        termsAccepted = findViewById(R.id.termsAccepted);
        View google = findViewById(R.id.btnGoogle);
        // The button starts disabled and dimmed; only ticking the checkbox enables it, and never
        // while a sign-in is pending.
        google.setEnabled(false);
        google.setAlpha(0.55f);

        termsAccepted.setOnCheckedChangeListener((buttonView, isChecked) -> {
            google.setEnabled(isChecked && !signInPending);
            google.setAlpha(isChecked && !signInPending ? 1f : 0.55f);
        });

        TextView termsLabel = findViewById(R.id.termsLabel);
        // Only "en" and "es" get their own text; any other language of the first locale falls back
        // to the Portuguese wording.
        String lang = getResources().getConfiguration().getLocales()
                .get(0).getLanguage();
        String termsTitle = lang.equals("en") ? "Terms of Use"
                : lang.equals("es") ? "Términos de Uso" : "Termos de Uso";
        String privacyTitle = lang.equals("en") ? "Privacy Policy"
                : lang.equals("es") ? "Política de Privacidad" : "Política de Privacidade";
        String complete = lang.equals("en")
                ? "I agree to the " + termsTitle + " and " + privacyTitle + "."
                : lang.equals("es")
                ? "Acepto los " + termsTitle + " y la " + privacyTitle + "."
                : "Concordo com os " + termsTitle + " e a " + privacyTitle + ".";
        android.text.SpannableString text = new android.text.SpannableString(complete);
        addLegalLink(text, complete, termsTitle, "https://hyperoleplay.online/termos");
        addLegalLink(text, complete, privacyTitle, "https://hyperoleplay.online/privacidade");
        termsLabel.setText(text); termsLabel.setSingleLine(true);
        termsLabel.setLinkTextColor(0xfff4f4f6);
        termsLabel.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        termsLabel.setHighlightColor(Color.TRANSPARENT);
    }

    private void addLegalLink(android.text.SpannableString text, String complete,
                              String label, String url) {
        int start = complete.indexOf(label);
        if (start < 0) return;
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // If no app can open the link, a notice is shown instead of an uncaught
                // ActivityNotFoundException.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException e) {
                    HypeEntryNotice.show(GoogleSignInActivity.this,
                            getString(R.string.hype_terms_open_failed));
                }
            }
            @Override
            public void updateDrawState(android.text.TextPaint ds) {
                // Overrides the default link style so both links use the same light color as the
                // label and stay underlined.
                ds.setColor(0xfff4f4f6); ds.setUnderlineText(true);
            }
        }, start, start + label.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setupGoogleButton() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestId()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        View btnGoogle = findViewById(R.id.btnGoogle);
        if (btnGoogle != null) {
            btnGoogle.setOnClickListener(v -> requestGoogleAccountSelection());
        }
    }

    /**
     * Aborts the flow and clears pending, then enables the button only if the terms box is still
     * ticked.
     */
    private void resetSignInButton() {
        signInFlow.abort();
        signInPending = false;
        renderSignInState();
        View btnGoogle = findViewById(R.id.btnGoogle);
        if (btnGoogle != null) {
            boolean enabled = termsAccepted != null && termsAccepted.isChecked();
            btnGoogle.setEnabled(enabled);
            btnGoogle.setAlpha(enabled ? 1f : 0.55f);
        }
    }

    private void renderSignInState() {
        FrameLayout content = findViewById(android.R.id.content);
        // Only a HypeLoginLayout at the root shows the busy state; with any other root view this
        // does nothing.
        if (content != null && content.getChildCount() > 0
                && content.getChildAt(0) instanceof HypeLoginLayout) {
            ((HypeLoginLayout) content.getChildAt(0)).setAuthenticating(signInFlow.busy());
        }
    }

    private void requestGoogleAccountSelection() {
        if (signInPending) {
            return;
        }
        if (termsAccepted == null || !termsAccepted.isChecked()) {
            return;
        }
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int googlePlayStatus = availability.isGooglePlayServicesAvailable(this);
        // Without Play services the flow is never started, so no ticket is taken and the button
        // stays usable.
        if (googlePlayStatus != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Google Play Services indisponivel: code="
                    + googlePlayStatus);
            HypeEntryNotice.show(this, getString(
                    R.string.hype_google_services_unavailable, googlePlayStatus));
            return;
        }

        // A zero ticket means the flow refused to start, and nothing below runs.
        flowTicket = signInFlow.begin(true);
        if (flowTicket == 0L) {
            return;
        }
        signInPending = true;
        renderSignInState();
        long attempt = ++signInAttempt;
        View btnGoogle = findViewById(R.id.btnGoogle);
        if (btnGoogle != null) {
            btnGoogle.setEnabled(false);
            btnGoogle.setAlpha(0.55f);
        }
        // Fallback: if the sign-out never calls back, the picker opens after 15 seconds anyway,
        // but only for this same attempt on a live activity.
        handler.postDelayed(() -> {
            if (signInPending && signInAttempt == attempt && !isFinishing() && !isDestroyed()) {
                Log.e(TAG, "Google signOut nao respondeu em 15 segundos");
                openGooglePicker(attempt);
            }
        }, 15000L);
        try {
            // Signing out the cached account first makes the picker ask for an account instead of
            // reusing the last one. A failed sign-out is only logged and the picker still opens.
            googleSignInClient.signOut().addOnCompleteListener(task -> {
                if (isFinishing() || isDestroyed() || signInAttempt != attempt) {
                    return;
                }
                if (!task.isSuccessful()) {
                    Log.e(TAG, "Google signOut falhou", task.getException());
                }
                openGooglePicker(attempt);
            });
        } catch (RuntimeException error) {
            Log.e(TAG, "Google signOut nao iniciou", error);
            // A sign-out call that throws right away still moves on to the picker.
            openGooglePicker(attempt);
        }
    }

    private void openGooglePicker(long attempt) {
        if (!signInPending || signInAttempt != attempt || isFinishing() || isDestroyed()) {
            return;
        }
        // The claimed value becomes the request code. Zero means the ticket was already claimed or
        // is no longer current, so a second caller cannot open a second picker.
        int claimedRequest = signInFlow.claimPicker(flowTicket);
        if (claimedRequest == 0) {
            return;
        }
        // Bumping the counter makes the other pending caller (timeout or sign-out callback) see a
        // mismatch and return.
        signInAttempt++;
        try {
            startActivityForResult(googleSignInClient.getSignInIntent(), claimedRequest);
        } catch (RuntimeException error) {
            Log.e(TAG, "Google getSignInIntent falhou", error);
            // If the picker cannot start, the flow is aborted and the button restored so the user
            // can try again.
            resetSignInButton();
            HypeEntryNotice.show(this, getString(R.string.hype_google_picker_failed));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // consume filters out results whose request code the flow did not issue or has already
        // handled.
        if (isFinishing() || isDestroyed() || !signInFlow.consume(requestCode)) {
            return;
        }
        // Reset comes before every early return below, so a cancelled picker, missing data or an
        // unticked box all leave the button usable again.
        resetSignInButton();
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (termsAccepted == null || !termsAccepted.isChecked()) {
            return;
        }
        Task<GoogleSignInAccount> task =
                GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String expectedId = getIntent().getStringExtra(EXTRA_EXPECTED_GOOGLE_ID);
            // A null account or one refused by acceptsAccount is not stored; the notice below
            // tells a mismatch with the expected id apart from every other refusal.
            if (account != null && GoogleSignInFlow.acceptsAccount(account.getId(),
                    account.getIdToken(), expectedId)) {
                HypeGoogleAuth.persistGoogleAccount(this, account);
                Log.i(TAG, "Login Google com ID token OK");
                setResult(RESULT_OK);
                finish();
            } else {
                HypeEntryNotice.show(this, expectedId != null && account != null
                        && !expectedId.equals(account.getId())
                        ? getString(R.string.hype_google_account_mismatch)
                        : getString(R.string.hype_google_no_token));
            }
        } catch (ApiException e) {
            // getResult throws ApiException for failed sign-ins; its status code is both logged
            // and shown to the user.
            Log.e(TAG, "Google Sign-In falhou: code=" + e.getStatusCode(), e);
            HypeEntryNotice.show(this, getString(
                    R.string.hype_google_sign_in_failed, e.getStatusCode()));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoPlayer != null) videoPlayer.start();
    }

    @Override
    protected void onPause() {
        // Dismisses any visible notice before the activity leaves the foreground.
        HypeEntryNotice.dismiss(this); super.onPause();
        if (videoPlayer != null) videoPlayer.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flow's codes are saved so a recreated activity can still match the picker result
        // that arrives in onActivityResult.
        outState.putInt(STATE_NEXT, signInFlow.nextCode());
        outState.putInt(STATE_PENDING, signInFlow.pendingCode());
        outState.putBoolean(STATE_CONSENT, termsAccepted != null && termsAccepted.isChecked());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Removing pending callbacks cancels the 15 second fallback, so it cannot call
        // openGooglePicker after destruction.
        signInFlow.destroy();
        handler.removeCallbacksAndMessages(null);
        if (videoPlayer != null) { videoPlayer.release(); videoPlayer = null; }
        super.onDestroy();
    }

    /** Botão Voltar: na reautenticação só fecha esta tela; senão encerra o app. */
    @Override
    public void onBackPressed() {
        // Without the extra, finishAffinity closes every activity in this task, not just this
        // screen.
        if (getIntent().hasExtra(EXTRA_EXPECTED_GOOGLE_ID)) {
            finish();
        } else {
            finishAffinity();
        }
    }
}
