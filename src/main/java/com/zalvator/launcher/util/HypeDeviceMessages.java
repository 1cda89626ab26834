/*
 * Translates Portuguese device-verification and authorization messages into the wording chosen by
 * HypeLanguage.text, which is given Portuguese, Spanish and English versions in that order. A
 * message is matched only by its exact full text. A message ending in " (código X)" is split
 * first: the base text is translated by a recursive call, and the detail is added back after a
 * localized "code" label. Any text with no matching case comes back unchanged, so callers can pass
 * every error string through here without checking it first.
 */
package com.zalvator.launcher.util;

import android.content.Context;

public final class HypeDeviceMessages {
    /**
     * Private constructor, so the class is only used through its static method.
     */
    private HypeDeviceMessages() {
    }

    /**
     * A null code gives an empty string rather than null. Otherwise the result depends on a
     * character-for-character match with a case label, including accents, punctuation and spacing.
     * If whoever produces these strings rewords a message, it stops being translated and reaches
     * the default branch, which returns it as is.
     */
    public static String message(Context context, String code) {
        if (code == null) {
            return "";
        }
        // lastIndexOf takes the last marker, so only the final suffix is peeled off. For "Sem
        // conexão ... tente de novo. (código 7)", detail becomes "7" and base becomes the sentence
        // ending in "de novo.". The result is the translated sentence followed by " (code 7)" in
        // English. If the marker is present but the text does not end with ")", the split is
        // skipped and the whole string goes to the switch.
        int detailStart = code.lastIndexOf(" (c\u00f3digo ");
        if (detailStart >= 0 && code.endsWith(")")) {
            String detail = code.substring(detailStart + " (c\u00f3digo ".length(), code.length() - 1);
            String base = code.substring(0, detailStart);
            // Recursion ends because base is strictly shorter than code. If base itself ends with
            // another "(código ...)" group, that group is peeled on the next call, so stacked
            // suffixes are each relabeled.
            return message(context, base)
                    + HypeLanguage.text(context, " (c\u00f3digo ", " (c\u00f3digo ", " (code ")
                    + detail
                    + ")";
        }
        // The String switch compares by equals, so matching is case-sensitive and exact. The
        // Google verification cases below pass the key itself as the Portuguese text, so
        // Portuguese output is identical to the input.
        switch (code) {
            case "A verifica\u00e7\u00e3o do Google demorou demais para responder. Confira a internet (sem VPN ou DNS bloqueando o Google) e tente de novo.":
                return HypeLanguage.text(context, code,
                        "La verificaci\u00f3n de Google tard\u00f3 demasiado. Comprueba la conexi\u00f3n (sin VPN ni DNS que bloquee Google) e int\u00e9ntalo de nuevo.",
                        "Google verification timed out. Check your connection (without a VPN or DNS blocking Google) and try again.");
            case "Sem conex\u00e3o com a verifica\u00e7\u00e3o do Google. Confira a internet (sem VPN ou DNS bloqueando o Google) e tente de novo.":
                return HypeLanguage.text(context, code,
                        "No hay conexi\u00f3n con la verificaci\u00f3n de Google. Comprueba la conexi\u00f3n (sin VPN ni DNS que bloquee Google) e int\u00e9ntalo de nuevo.",
                        "Cannot connect to Google verification. Check your connection (without a VPN or DNS blocking Google) and try again.");
            case "A verifica\u00e7\u00e3o do Google n\u00e3o est\u00e1 dispon\u00edvel neste aparelho. Atualize a Google Play Store e tente de novo.":
                return HypeLanguage.text(context, code,
                        "La verificaci\u00f3n de Google no est\u00e1 disponible en este dispositivo. Actualiza Google Play Store e int\u00e9ntalo de nuevo.",
                        "Google verification is unavailable on this device. Update the Google Play Store and try again.");
            case "O Google Play Services n\u00e3o est\u00e1 instalado ou est\u00e1 desativado neste aparelho.":
                return HypeLanguage.text(context, code,
                        "Google Play Services no est\u00e1 instalado o est\u00e1 desactivado en este dispositivo.",
                        "Google Play Services is not installed or is disabled on this device.");
            case "O Google Play Services est\u00e1 desatualizado. Atualize pela Google Play Store e tente de novo.":
                return HypeLanguage.text(context, code,
                        "Google Play Services est\u00e1 desactualizado. Actual\u00edzalo desde Google Play Store e int\u00e9ntalo de nuevo.",
                        "Google Play Services is outdated. Update it through the Google Play Store and try again.");
            case "A Google Play Store n\u00e3o est\u00e1 instalada ou est\u00e1 desativada neste aparelho.":
                return HypeLanguage.text(context, code,
                        "Google Play Store no est\u00e1 instalada o est\u00e1 desactivada en este dispositivo.",
                        "The Google Play Store is not installed or is disabled on this device.");
            case "A Google Play Store est\u00e1 desatualizada. Atualize em Play Store > Configura\u00e7\u00f5es > Sobre > Atualizar a Play Store.":
                return HypeLanguage.text(context, code,
                        "Google Play Store est\u00e1 desactualizada. Ve a Play Store > Ajustes > Informaci\u00f3n > Actualizar Play Store.",
                        "The Google Play Store is outdated. Go to Play Store > Settings > About > Update Play Store.");
            case "A Google Play Store n\u00e3o respondeu \u00e0 verifica\u00e7\u00e3o. Abra a Play Store uma vez, feche e tente de novo.":
                return HypeLanguage.text(context, code,
                        "Google Play Store no respondi\u00f3 a la verificaci\u00f3n. \u00c1brela una vez, ci\u00e9rrala e int\u00e9ntalo de nuevo.",
                        "The Google Play Store did not respond to verification. Open it once, close it and try again.");
            // The two reinstall cases keep the Portuguese key as their Portuguese output. Only the
            // Spanish and English texts are written separately here.
            case "O Google n\u00e3o encontrou este app instalado corretamente. Desinstale e instale de novo pelo site hyperoleplay.online.":
                return HypeLanguage.text(context, code,
                        "Google no detect\u00f3 una instalaci\u00f3n correcta de esta aplicaci\u00f3n. Desinst\u00e1lala e inst\u00e1lala de nuevo desde games-portal.example.",
                        "Google could not verify this app\u2019s installation. Uninstall it and reinstall it from games-portal.example.");
            case "O Google n\u00e3o reconheceu este app como o oficial e atualizado do Hype. Desinstale e instale de novo o app baixado do site hyperoleplay.online.":
                return HypeLanguage.text(context, code,
                        "Google no reconoci\u00f3 esta aplicaci\u00f3n como la versi\u00f3n oficial y actualizada de Hype. Desinst\u00e1lala e instala de nuevo la aplicaci\u00f3n de games-portal.example.",
                        "Google did not recognize this app as the official, up-to-date Hype app. Uninstall it and reinstall the app from games-portal.example.");
            // The key is long and holds parentheses and ">" separators. All of it must match,
            // including "(Play Integrity)". The marker check above does not catch it, because that
            // check needs the " (código " prefix.
            case "O Google n\u00e3o certificou este aparelho (Play Integrity). Costuma ser bootloader desbloqueado, root, ROM modificada ou aparelho sem certifica\u00e7\u00e3o Play Protect. Confira em Play Store > Configura\u00e7\u00f5es > Sobre > Certifica\u00e7\u00e3o do Play Protect.":
                return HypeLanguage.text(context, code,
                        "Google no certific\u00f3 este dispositivo (Play Integrity). Puede deberse a un bootloader desbloqueado, root, una ROM modificada o falta de certificaci\u00f3n Play Protect. Compru\u00e9balo en Play Store > Ajustes > Informaci\u00f3n > Certificaci\u00f3n de Play Protect.",
                        "Google did not certify this device (Play Integrity). Common causes include an unlocked bootloader, root, a modified ROM or missing Play Protect certification. Check Play Store > Settings > About > Play Protect certification.");
            case "N\u00e3o foi poss\u00edvel comprovar a integridade do aparelho pelo Google. Atualize a Google Play Store e o Google Play Services e tente de novo.":
                return HypeLanguage.text(context, code,
                        "Google no pudo verificar la integridad del dispositivo. Actualiza Google Play Store y Google Play Services e int\u00e9ntalo de nuevo.",
                        "Google could not verify device integrity. Update the Google Play Store and Google Play Services and try again.");
            case "A integridade deste aparelho n\u00e3o foi aprovada. Root ou sistema modificado impede baixar a DATA e jogar.":
                return HypeLanguage.text(context, code,
                        "No se aprob\u00f3 la integridad de este dispositivo. El root o un sistema modificado impiden descargar los datos y jugar.",
                        "This device did not pass integrity checks. Root or a modified system prevents downloading game data and playing.");
            case "O Google n\u00e3o devolveu a verifica\u00e7\u00e3o deste aparelho. Atualize a Google Play Store e tente de novo.":
                return HypeLanguage.text(context, code,
                        "Google no devolvi\u00f3 la verificaci\u00f3n de este dispositivo. Actualiza Google Play Store e int\u00e9ntalo de nuevo.",
                        "Google did not return verification for this device. Update the Google Play Store and try again.");
            case "Entre novamente com sua conta Google.":
                return HypeLanguage.text(context, code,
                        "Inicia sesi\u00f3n de nuevo con tu cuenta de Google.",
                        "Sign in again with your Google account.");
            case "Muitas verifica\u00e7\u00f5es seguidas. Espere alguns minutos e tente de novo.":
                return HypeLanguage.text(context, code,
                        "Se han realizado demasiadas verificaciones seguidas. Espera unos minutos e int\u00e9ntalo de nuevo.",
                        "Too many verification attempts. Wait a few minutes and try again.");
            // Here the key is written without accents, but a separate accented sentence is passed
            // as the Portuguese text. So a Portuguese reader sees corrected spelling, not the raw
            // key. The same pattern applies to the cases at 97, 102, 107 and 112.
            case "Nao foi possivel validar este aparelho. Tente novamente.":
                return HypeLanguage.text(context,
                        "N\u00e3o foi poss\u00edvel validar este aparelho. Tente novamente.",
                        "No se pudo validar este dispositivo. Int\u00e9ntalo de nuevo.",
                        "Could not validate this device. Try again.");
            case "Erro de configura\u00e7\u00e3o da verifica\u00e7\u00e3o do Google no Hype. Avise a equipe.":
                return HypeLanguage.text(context, code,
                        "Hay un error de configuraci\u00f3n en la verificaci\u00f3n de Google de Hype. Avisa al equipo.",
                        "There is a configuration error in Hype\u2019s Google verification. Contact the team.");
            case "Servidor de arquivos nao autorizado.":
                return HypeLanguage.text(context,
                        "Servidor de arquivos n\u00e3o autorizado.",
                        "Servidor de archivos no autorizado.",
                        "Unauthorized file server.");
            case "Este aparelho precisa de autorizacao de um administrador no site para baixar arquivos e jogar.":
                return HypeLanguage.text(context,
                        "Este aparelho precisa de autoriza\u00e7\u00e3o de um administrador no site para baixar arquivos e jogar.",
                        "Este dispositivo necesita autorizaci\u00f3n de un administrador en el sitio web para descargar archivos y jugar.",
                        "This device needs authorization from an administrator on the website to download files and play.");
            // Only this unaccented spelling is matched. An accented version of the same sentence
            // falls to the default branch and is returned unchanged.
            case "Este emulador precisa de autorizacao individual na area administrativa do site.":
                return HypeLanguage.text(context,
                        "Este emulador precisa de autoriza\u00e7\u00e3o individual na \u00e1rea administrativa do site.",
                        "Este emulador necesita autorizaci\u00f3n individual en el \u00e1rea administrativa del sitio web.",
                        "This emulator needs individual authorization in the website\u2019s administration area.");
            case "Resposta de validacao invalida.":
                return HypeLanguage.text(context,
                        "Resposta de valida\u00e7\u00e3o inv\u00e1lida.",
                        "Respuesta de validaci\u00f3n no v\u00e1lida.",
                        "Invalid validation response.");
            // Unrecognized text, including an empty string, is returned exactly as received.
            default:
                return code;
        }
    }
}
