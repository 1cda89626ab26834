/*
 * Downloads and checks the terms document from the launcher's JSON API, then renders it as an HTML
 * fragment in the user's language. The private constructor checks the whole structure up front:
 * the slug must be terms, version, update time and a non-empty section list must be present, and
 * every title, paragraph and item must be readable as a string. Because of that check, html() can
 * read the same fields again without new failures on shape. acceptanceKey combines version and
 * update time, so a change to either gives a new key.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict, locale-aware representation of the terms document. */
public final class HypeLegalDocument {
    /**
     * The full response object; html() also reads the optional operator block from it.
     */
    public final JSONObject payload;
    public final JSONObject document;
    public final String version;
    public final String updatedAt;
    public final String acceptanceKey;

    private HypeLegalDocument(JSONObject payload) throws Exception {
        this.payload = payload;
        document = payload.getJSONObject("document");
        // optString gives an empty string when slug is absent, so a missing slug fails this check
        // as well.
        if (!"terms".equals(document.optString("slug"))) {
            throw new Exception("Unexpected legal document");
        }
        version = document.getString("version");
        updatedAt = document.getString("updatedAt");
        if (version.isEmpty() || updatedAt.isEmpty() || document.getJSONArray("sections").length() == 0) {
            throw new Exception("Incomplete legal document");
        }
        // Reject malformed text before presenting the document.
        document.getString("title");
        JSONArray sections = document.getJSONArray("sections");
        for (int index = 0; index < sections.length(); index++) {
            JSONObject section = sections.getJSONObject(index);
            section.getString("title");
            // optJSONArray gives null when the key is absent or is not an array, and such blocks
            // are skipped, so a section may have paragraphs, items, both or neither.
            JSONArray[] blocks = {section.optJSONArray("paragraphs"), section.optJSONArray("items")};
            for (JSONArray block : blocks) {
                if (block == null) continue;
                for (int block_index = 0; block_index < block.length(); block_index++) {
                    block.getString(block_index);
                }
            }
        }
        // Example: version "2" and updatedAt "x" give "2|x"; changing either part gives a
        // different key.
        acceptanceKey = version + "|" + updatedAt;
    }

    public static HypeLegalDocument parse(String raw) throws Exception {
        // Throws if the text is not a JSON object or fails the structural checks in the
        // constructor.
        return new HypeLegalDocument(new JSONObject(raw));
    }

    public static HypeLegalDocument fetch(Context context) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://launcher.example/api/legal/documents/terms"
                + "?lang=" + HypeLanguage.apiTag(context)).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // With redirects off, a 3xx answer is not 200 and ends in the unavailable exception.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) throw new Exception("Legal document unavailable");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // The size is checked after each chunk is written, so a body of exactly 512
                    // KiB (524288 bytes) passes and one more byte fails; up to one buffer past the
                    // limit is read before that.
                    if (out.size() > 512 * 1024) throw new Exception("Legal document too large");
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return parse(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Runs after success, parse errors and the size-limit throw alike.
            connection.disconnect();
        }
    }

    private static String escape(String value) {
        // Every server-supplied string goes through here; the localized labels built into this
        // class are added without escaping.
        return TextUtils.htmlEncode(value);
    }

    public String html(Context context) throws Exception {
        StringBuilder out = new StringBuilder();
        out.append("<h2>").append(escape(document.getString("title"))).append("</h2>")
                .append("<p>").append(HypeLanguage.text(context, "Versão ", "Versión ", "Version "))
                .append(escape(version))
                .append(HypeLanguage.text(context, " · Atualização: ", " · Actualización: ", " · Updated: "))
                .append(escape(updatedAt)).append("</p>")
                .append("<p>").append(escape(document.optString("summary"))).append("</p>");
        // The operator block is optional; each field is shown in the fixed order below, and only
        // when it is present, not JSON null and not blank after trimming.
        JSONObject operator = payload.optJSONObject("operator");
        if (operator != null) {
            String[][] labels = {
                    {"tradeName", HypeLanguage.text(context, "Serviço", "Servicio", "Service")},
                    {"legalName", HypeLanguage.text(context, "Responsável", "Responsable", "Operator")},
                    {"cnpj", "CNPJ"},
                    {"address", HypeLanguage.text(context, "Endereço", "Dirección", "Address")},
                    {"email", HypeLanguage.text(context, "Contato", "Contacto", "Contact")},
                    {"privacyEmail", HypeLanguage.text(context, "Privacidade", "Privacidad", "Privacy")}
            };
            for (String[] label : labels) {
                if (!operator.isNull(label[0])) {
                    String value = operator.optString(label[0]).trim();
                    if (!value.isEmpty()) {
                        out.append("<p><b>").append(label[1]).append(":</b> ")
                                .append(escape(value)).append("</p>");
                    }
                }
            }
        }
        JSONArray sections = document.getJSONArray("sections");
        for (int index = 0; index < sections.length(); index++) {
            JSONObject section = sections.getJSONObject(index);
            out.append("<h3>").append(escape(section.getString("title"))).append("</h3>");
            JSONArray paragraphs = section.optJSONArray("paragraphs");
            if (paragraphs != null) {
                for (int paragraph_index = 0; paragraph_index < paragraphs.length(); paragraph_index++) {
                    out.append("<p>").append(escape(paragraphs.getString(paragraph_index))).append("</p>");
                }
            }
            JSONArray items = section.optJSONArray("items");
            if (items != null) {
                for (int item_index = 0; item_index < items.length(); item_index++) {
                    // Items differ from paragraphs only by the bullet prefix.
                    out.append("<p>• ").append(escape(items.getString(item_index))).append("</p>");
                }
            }
        }
        // Both closing links carry the same language tag as the API request, so the website opens
        // in the same language.
        out.append("<p><a href='").append("https://launcher.example/termos").append("?lang=")
                .append(HypeLanguage.apiTag(context)).append("'>")
                .append(HypeLanguage.text(context, "Abrir estes termos no site",
                        "Abrir estos términos en el sitio web", "Open these terms on the website"))
                .append("</a></p><p><a href='").append("https://launcher.example/privacidade").append("?lang=")
                .append(HypeLanguage.apiTag(context)).append("'>")
                .append(HypeLanguage.text(context, "Política de Privacidade",
                        "Política de Privacidad", "Privacy Policy")).append("</a></p>");
        return out.toString();
    }
}
