/*
 * Performs HTTP GET requests on a background thread and passes the body, parsed as a JSON object,
 * to an optional ResponseListener. fetchAsync starts a new thread per call, and that thread runs
 * fetch. fetch reads the whole response, records any Set-Cookie headers in a cookie manager shared
 * by every instance, and then parses the text. On any exception the listener gets onError with the
 * message and afterwards onSuccess as well, both on the worker thread.
 */
package com.zalnedex.connect.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class JsonFetcher {
    public URL url;
    public ResponseListener listener = null;

    /**
     * Static, so cookies gathered by one fetcher are kept for all instances; from each Set-Cookie
     * header only the first parsed cookie is stored, with no URI.
     */
    private static CookieManager cookies = new CookieManager();
    
    private void fetch(String address) {
        JSONObject json = null;
        try {
            url = new URL(address);
            var con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);

            String line;
            StringBuilder stringBuilder = new StringBuilder();

            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()))) {
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }
            }
            
            final var cookieList = con.getHeaderFields().get("Set-Cookie");
            if (cookieList != null) {
                for (final var c : cookieList) {
                    cookies.getCookieStore().add(null, HttpCookie.parse(c).get(0));
                }
            }

            json = new JSONObject(stringBuilder.toString());

        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onError(e.getMessage());
            }
        } finally {
            // Reports the parsed response, or null when the request failed
            if(listener != null) {
                listener.onSuccess(json);
            }
        }
    }

    public void fetchAsync(final String address) {


        // No pool is used: each call spawns one thread and returns at once.
        Thread thread = new Thread(() -> fetch(address));
        thread.start();
    }
}
