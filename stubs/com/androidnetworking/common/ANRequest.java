// Stand-in for Fast Android Networking (not served by the registry): only the members this app calls.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ANRequest {

    private final String url;
    private final Map<String, String> params;
    private final boolean post;

    private ANRequest(String url, Map<String, String> params, boolean post) {
        this.url = url;
        this.params = params;
        this.post = post;
    }

    /**
     * Each call here starts a new plain Thread and uses HttpURLConnection, whereas the library
     * queues requests on its own executor over OkHttp. As in the library, the listener is still
     * called on the main looper.
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = "";
                try {
                    String form = encode(params);
                    HttpURLConnection connection = (HttpURLConnection) new URL(post || form.isEmpty() ? url : url + "?" + form).openConnection();
                    if (post) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        body = read(in);
                    }
                    if (status >= 400) {
                        deliver(listener, null, new ANError("responseFromServerError", body));
                    } else {
                        deliver(listener, new JSONObject(body), null);
                    }
                } catch (IOException e) {
                    deliver(listener, null, new ANError("connectionError", body));
                } catch (JSONException e) {
                    deliver(listener, null, new ANError("parseError", body));
                }
            }
        }).start();
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static void deliver(final JSONObjectRequestListener listener, final JSONObject response, final ANError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onResponse(response);
                }
            }
        });
    }

    public static class GetRequestBuilder {

        private final String url;
        private final Map<String, String> params = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            params.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, params, false);
        }
    }

    public static class PostRequestBuilder {

        private final String url;
        private final Map<String, String> params = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            params.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, params, true);
        }
    }
}
