// Stand-in for the Fast Android Networking library's request: real HTTP handed on to OkHttp,
// the reply parsed with org.json, the listener called on the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        enqueue(JSONObject::new, listener::onResponse, listener::onError);
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        enqueue(JSONArray::new, listener::onResponse, listener::onError);
    }

    private interface Parser<T> {
        T parse(String text) throws JSONException;
    }

    private interface Sink<T> {
        void accept(T value);
    }

    private <T> void enqueue(final Parser<T> parser, final Sink<T> onResponse, final Sink<ANError> onError) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(onError, new ANError("Request to " + request.url() + " failed: " + e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String text = r.body() == null ? "" : r.body().string();
                    if (!r.isSuccessful()) {
                        // The reply text read above is dropped here, so this error keeps neither
                        // the body nor the status code, unlike the library's ANError, which offers
                        // both.
                        deliver(onError, new ANError("HTTP " + r.code() + " from " + request.url(), null));
                        return;
                    }
                    deliver(onResponse, parser.parse(text));
                } catch (IOException | JSONException e) {
                    deliver(onError, new ANError("Bad reply from " + request.url() + ": " + e.getMessage(), e));
                }
            }
        });
    }

    private static <T> void deliver(final Sink<T> sink, final T value) {
        new Handler(Looper.getMainLooper()).post(() -> sink.accept(value));
    }

    public static class Builder {
        private final String method;
        private final String url;
        private Object tag;
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private final Map<String, String> pathParameters = new LinkedHashMap<>();

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder setPriority(Priority priority) {
            // OkHttp has no request priorities; the value has no effect.
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public Builder addPathParameter(String key, String value) {
            pathParameters.put(key, value);
            return this;
        }

        public ANRequest build() {
            String fullUrl = url;
            for (Map.Entry<String, String> p : pathParameters.entrySet()) {
                fullUrl = fullUrl.replace("{" + p.getKey() + "}", encode(p.getValue()));
            }
            // The tag only rides on the OkHttp request and nothing here cancels by it, unlike the
            // library, where AndroidNetworking.cancel(tag) cancels the matching requests.
            Request.Builder request = new Request.Builder().url(fullUrl).tag(tag);
            if (method.equals("POST")) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> p : bodyParameters.entrySet()) {
                    form.add(p.getKey(), p.getValue());
                }
                request.post(form.build());
            } else if (!bodyParameters.isEmpty()) {
                throw new IllegalStateException(method + " request has no body for its body parameters");
            }
            return new ANRequest(request.build());
        }

        private static String encode(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
