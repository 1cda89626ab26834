/*
 * Provides a test menu for previewing launcher screens. Any activity can get a pill that opens
 * ConfigActivity with the MENU extra. That activity calls open, which reads its own intent extras
 * and either shows the menu, builds a single preview with a back label, or returns false so normal
 * startup goes on. Menu rows call route, which turns a row index into an intent, and preview rows
 * send ConfigActivity back through open with a KIND extra.
 */
package com.zalvator.launcher.view;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvator.launcher.activity.ConfigActivity;
import com.zalvator.launcher.activity.GoogleSignInActivity;
import com.zalvator.launcher.activity.HypeAppUpdateActivity;
import com.zalvator.launcher.activity.HypeUpdaterActivity;
import com.zalvator.launcher.activity.MainHomeActivity;
import com.zalvator.launcher.activity.ServerListActivity;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.GoogleSignInFlow;

/**
 * Private UI-test surface: a "TESTAR TELAS" pill and a menu that opens previews of the launcher
 * screens.
 */
public final class PrivateLauncherMenu {

  /**
   * These are intent extra keys: MENU is a boolean that asks open to show the menu, and KIND is a
   * string that names one preview to show.
   */
  public static final String MENU = "hype_private_ui_test_menu";
  public static final String KIND = "hype_private_preview_kind";

  private PrivateLauncherMenu() {}

  /** Adds the "TESTAR TELAS" pill on top of the activity's content. */
  public static void attach(Activity activity) {
    // Assumes the activity's content root is a FrameLayout; the cast fails for any other root
    // type.
    FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
    TextView pill = new TextView(activity);
    pill.setText("TESTAR TELAS");
    pill.setTextColor(0xFFEEEEEE);
    pill.setTextSize(9);
    pill.setGravity(Gravity.CENTER);
    pill.setPadding(16, 8, 16, 8);
    pill.setContentDescription("Abrir testes privados");
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    lp.topMargin = 4;
    root.addView(pill, lp);
    pill.setOnClickListener(
        v ->
            activity.startActivity(
                new Intent(activity, ConfigActivity.class).putExtra(MENU, true)));
  }

  /** Adds a "Voltar aos testes" affordance to a preview's root container. */
  public static void previewBack(Activity activity, ViewGroup container) {
    TextView back = new TextView(activity);
    back.setText("‹  Voltar aos testes  ·  Prévia sem alterar arquivos");
    back.setTextColor(0xFFFFFFFF);
    back.setTextSize(11);
    back.setPadding(16, 12, 16, 12);
    back.setBackgroundColor(0x9906090F);
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.START);
    container.addView(back, lp);
    // Finishing the preview activity returns to whatever started it, normally the test menu.
    back.setOnClickListener(v -> activity.finish());
  }

  /**
   * Opens the preview menu or a single preview requested by the activity's intent extras.
   * Returns {@code true} when it opened something.
   */
  public static boolean open(Activity activity) {
    Intent intent = activity.getIntent();
    String kind = intent.getStringExtra(KIND);
    // KIND is checked before MENU, so an intent carrying both shows the preview. The "creator"
    // kind shows no preview: it opens the home screen, closes this activity and explains with a
    // toast where character creation happens.
    if ("creator".equals(kind)) {
      activity.startActivity(new Intent(activity, MainHomeActivity.class));
      activity.finish();
      Toast.makeText(activity, "A criação abre no jogo ao continuar um personagem ou escolher um novo slot.", Toast.LENGTH_LONG).show();
      return true;
    }
    if (kind != null) {
      FrameLayout stage = new FrameLayout(activity);
      // Only "loading" gets the loading layout; "entry" and any other non-null kind get the game
      // entry view.
      stage.addView(
          kind.equals("loading") ? new HypeLoadingLayout(activity) : new HypeGameEntryView(activity),
          new FrameLayout.LayoutParams(-1, -1));
      previewBack(activity, stage);
      if (kind.equals("entry") && activity instanceof ConfigActivity) {
        ((ConfigActivity) activity).attachEntryAudio(stage);
        // previewBack added the label right after the preview view, so it is expected at index 1.
        // The instanceof check stops the text change from touching a view of another type found
        // there.
        View label = stage.getChildAt(1);
        if (label instanceof TextView) {
          ((TextView) label).setText("‹  Voltar aos testes  ·  Prévia do carregamento com áudio local");
        }
      }
      activity.setContentView(stage);
      return true;
    }
    // Returns false when no extra applies, leaving the caller to show its normal screen.
    if (!intent.getBooleanExtra(MENU, false)) {
      return false;
    }
    activity.setContentView(new Menu(activity));
    return true;
  }

  /**
   * Maps a menu row index to the screen it opens. Row 5 never gets here because Menu handles it
   * with its own choice dialog, and row 7 and any unlisted index fall to the default entry
   * preview.
   */
  private static void route(Activity activity, int row) {
    Intent i;
    switch (row) {
      case 0: // loading
        i = new Intent(activity, ConfigActivity.class).putExtra(KIND, "loading");
        break;
      case 1: // login
        i = new Intent(activity, GoogleSignInActivity.class);
        String expectedGoogleId = GoogleSignInFlow.expectedAccount(HypeGoogleAuth.isGoogleLinked(activity), HypeGoogleAuth.readGoogleId(activity));
        // The expected account extra is added only when GoogleSignInFlow returns one.
        if (expectedGoogleId != null) {
          i.putExtra("expected_google_id", expectedGoogleId);
        }
        break;
      case 2: // lobby
        i = new Intent(activity, MainHomeActivity.class);
        break;
      case 3: // servidores
        i = new Intent(activity, ServerListActivity.class);
        break;
      case 4: // configurações
        i = new Intent(activity, ConfigActivity.class);
        break;
      case 6: // download do APK
        i = new Intent(activity, HypeAppUpdateActivity.class)
            .putExtra("hype_private_fixture", true);
        break;
      case 8: // criação de personagem
        i = new Intent(activity, ConfigActivity.class).putExtra(KIND, "creator");
        break;
      default: // entry
        i = new Intent(activity, ConfigActivity.class).putExtra(KIND, "entry");
        break;
    }
    activity.startActivity(i);
  }

  static final class Menu extends HypeLauncherUi.Base {
    Menu(Activity a) {
      super(a);
      background("hype_novo/lobby/background.webp", 0xDC06090F);
      header("TESTES PRIVADOS · HYPE", back("Voltar", a::finish));
      ScrollView scroll = new ScrollView(a);
      LinearLayout col = new LinearLayout(a);
      col.setOrientation(LinearLayout.VERTICAL);
      scroll.addView(col);
      at(this, scroll, 640, -1, Gravity.CENTER_HORIZONTAL, 0, 75, 0, 15);
      String[] rows = {
        "01  Carregamento inicial",
        "02  Login Google",
        "03  Lobby",
        "04  Servidores",
        "05  Configurações",
        "06  Download / update da DATA",
        "07  Download do APK",
        "08  Carregando após Jogar",
        "09  Criação de personagem · no jogo",
      };
      // index is copied into a final local so each click listener keeps its own row number and not
      // the loop counter.
      for (int i = 0; i < rows.length; i++) {
        TextView row = text(rows[i], 13, true);
        row.setGravity(Gravity.CENTER_VERTICAL);
        at(col, row, -1, 44, 0, 0, 0, 0, 0);
        int index = i;
        row.setOnClickListener(
            v -> {
              if (index == 5) {
                // The first choice (index 0) asks for a full download preview and the second for
                // an update; both run the updater in fixture mode.
                choices(
                    "Prévia da DATA",
                    new String[] {"Download do zero", "Atualização"},
                    full ->
                        a.startActivity(
                            new Intent(a, HypeUpdaterActivity.class)
                                .putExtra("hype_private_fixture", true)
                                .putExtra("hype_data_full", full == 0)));
              } else {
                route(a, index);
              }
            });
      }
      TextView note =
          text(
              "Downloads: prévias sem alterar arquivos do jogo. Carregamento com áudio local, sem entrar no servidor.",
              10,
              false);
      note.setTextColor(0xFFB5B5BD);
      at(col, note, -1, 44, 0, 0, 12, 0, 0);
    }
  }
}
