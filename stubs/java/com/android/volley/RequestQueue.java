/*
 * Stand-in for Volley's com.android.volley.RequestQueue (Volley is not served by any reachable
 * registry): each request runs over HttpURLConnection on one worker thread; its answer or error
 * is delivered on the main looper. A non-2xx answer or an I/O failure is a VolleyError.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    /**
     * A single thread, where Volley by default runs four network dispatchers, so here requests
     * finish strictly in the order they were added.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(final Request<T> request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    private <T> void perform(final Request<T> request) {
        Response<T> response;
        try {
            NetworkResponse networkResponse = fetch(request);
            if (networkResponse.statusCode < 200 || networkResponse.statusCode > 299) {
                // Volley reports 4xx and 5xx answers as ClientError, ServerError or
                // AuthFailureError, and connection failures as NetworkError subclasses, with
                // retries. This stub gives a plain VolleyError, without retrying.
                response = Response.error(new VolleyError(networkResponse));
            } else {
                response = request.parseNetworkResponse(networkResponse);
            }
        } catch (IOException e) {
            response = Response.error(new VolleyError(e));
        }
        final Response<T> delivered = response;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delivered.isSuccess()) {
                    request.deliverResponse(delivered.result);
                } else {
                    request.deliverError(delivered.error);
                }
            }
        });
    }

    private static NetworkResponse fetch(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(bytes);
                }
            }
            return new NetworkResponse(status, bytes.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
