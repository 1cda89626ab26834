/*
 * Static helpers for the launcher's read-only GET endpoints, built on Volley. Each method builds
 * its URL from BASE, queues a JSON request and hands the parsed body to ok, or calls err with no
 * details on any failure. Either callback may be null and is then skipped. absUrl turns relative
 * paths from responses into absolute URLs on the same host.
 */
package com.zalvator.launcher.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zalvator.launcher.util.HypeLanguage;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiService {

    /** URL do API */
    public static final String HOST     = "https://game-portal.example";
    /**
     * Every endpoint below sits under /api on HOST.
     */
    private  static final String BASE   = HOST + "/api";

    private ApiService() {}

    private static RequestQueue sQueue;

    /**
     * Uses the application context so the queue does not keep an Activity alive;
     * one queue is built on first use and shared by every later call.
     */
    private static synchronized RequestQueue queue(Context ctx) {
        if (sQueue == null) sQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        return sQueue;
    }

    // ------------------------------------------------------------------ //
    //  Home content
    // ------------------------------------------------------------------ //

    public static void getHomeContent(Context ctx, ObjCallback ok, ErrCallback err) {
        // The lang parameter comes from HypeLanguage, so the content matches the user's language.
        String url = BASE + "/server/home-content?lang=" + HypeLanguage.apiTag(ctx);
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> { if (ok != null) ok.onResult(response); },
                error    -> { if (err != null) err.onError(); }
        );
        queue(ctx).add(req);
    }

    // ------------------------------------------------------------------ //
    //  Servers
    // ------------------------------------------------------------------ //

    public static void getServers(Context ctx, ArrCallback ok, ErrCallback err) {
        // Unlike home content and news, the server list is requested without a language parameter.
        String url = BASE + "/launcher/servers";
        JsonArrayRequest req = new JsonArrayRequest(
                Request.Method.GET, url, null,
                response -> { if (ok != null) ok.onResult(response); },
                error    -> { if (err != null) err.onError(); }
        );
        queue(ctx).add(req);
    }

    // ------------------------------------------------------------------ //
    //  News
    // ------------------------------------------------------------------ //

    public static void getNews(Context ctx, ArrCallback ok, ErrCallback err) {
        String url = BASE + "/launcher/news?lang=" + HypeLanguage.apiTag(ctx);
        JsonArrayRequest req = new JsonArrayRequest(
                Request.Method.GET, url, null,
                response -> { if (ok != null) ok.onResult(response); },
                error    -> { if (err != null) err.onError(); }
        );
        queue(ctx).add(req);
    }

    // ------------------------------------------------------------------ //
    //  Abs url
    // ------------------------------------------------------------------ //

    /**
     * Converte caminho relativo da API em URL absoluta sem duplicar o host.
     */
    public static String absUrl(String pathOrUrl) {
        // Null or empty input gives an empty string rather than the bare host.
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return "";
        // Values already starting with http are returned unchanged, so absolute URLs are never
        // prefixed again.
        if (pathOrUrl.startsWith("http")) return pathOrUrl;
        // Example: "news/1.png" and "/news/1.png" both become HOST + "/news/1.png".
        return HOST + (pathOrUrl.startsWith("/") ? pathOrUrl : "/" + pathOrUrl);
    }

    // ------------------------------------------------------------------ //
    //  Callbacks
    // ------------------------------------------------------------------ //

    public interface ObjCallback  { void onResult(JSONObject obj); }
    public interface ArrCallback  { void onResult(JSONArray  arr); }
    /**
     * Carries no details; callers only learn that the request failed.
     */
    public interface ErrCallback  { void onError(); }
}
