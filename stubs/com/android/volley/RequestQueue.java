// Stand-in for Volley (com.android.volley), which Maven Central serves in no release that has the members this SDK calls.
package com.android.volley;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends the requests added to it over {@link HttpURLConnection}, on background threads, while it runs: from
 * {@link #start()} to {@link #stop()}. A 2xx response is parsed and delivered; a 5xx or a failed connection is
 * tried again through the request's retry policy when the request asks for it; any other failure is delivered at
 * once.
 */
public class RequestQueue {
    private static final int NETWORK_THREADS = 4;
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final BlockingQueue<Request<?>> pending = new LinkedBlockingQueue<>();
    private final List<Thread> threads = new ArrayList<>();
    private final Cache cache = new Cache();

    public Cache getCache() {
        return cache;
    }

    public synchronized void start() {
        stop();
        for (int i = 0; i < NETWORK_THREADS; i++) {
            Thread thread = new Thread(this::run, "volley-network-" + i);
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
    }

    public synchronized void stop() {
        threads.forEach(Thread::interrupt);
        threads.clear();
    }

    /**
     * The request goes straight to the network threads and the cache is never consulted, unlike
     * Volley, which first tries to serve a cacheable request from its cache.
     */
    public <T> Request<T> add(Request<T> request) {
        pending.add(request);
        return request;
    }

    private void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Request<?> request;
            try {
                request = pending.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                perform(request);
            } catch (RuntimeException e) {
                request.deliverError(new VolleyError(e));
            }
        }
    }

    private <T> void perform(Request<T> request) {
        while (true) {
            VolleyError error;
            boolean retry;
            try {
                NetworkResponse response = send(request);
                if (response.statusCode >= 200 && response.statusCode < 300) {
                    Response<T> parsed = request.parseNetworkResponse(response);
                    if (parsed.isSuccess()) {
                        // Delivery happens on this network thread, unlike Volley, whose default
                        // queue posts responses and errors to the main thread.
                        request.deliverResponse(parsed.result);
                    } else {
                        request.deliverError(parsed.error);
                    }
                    return;
                }
                error = new VolleyError(response);
                retry = response.statusCode >= 500 && request.shouldRetryServerErrors();
            } catch (IOException e) {
                error = new VolleyError(e);
                // Every IOException, a read timeout included, is retried only when the request
                // asks for connection retries, unlike Volley, which retries timeouts in any case.
                retry = request.shouldRetryConnectionErrors();
            }
            if (!retry) {
                request.deliverError(error);
                return;
            }
            try {
                request.getRetryPolicy().retry(error);
            } catch (VolleyError finalError) {
                request.deliverError(finalError);
                return;
            }
        }
    }

    private NetworkResponse send(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            int timeoutMs = request.getRetryPolicy().getCurrentTimeout();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(METHODS[request.getMethod()]);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            int method = request.getMethod();
            if (body != null && (method == 1 || method == 2 || method == 7)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int statusCode = connection.getResponseCode();
            byte[] data;
            try (InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                data = in == null ? new byte[0] : in.readAllBytes();
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            connection.getHeaderFields().forEach((name, values) -> {
                if (name != null && !values.isEmpty()) {
                    headers.put(name, values.get(0));
                }
            });
            return new NetworkResponse(statusCode, data, headers);
        } finally {
            connection.disconnect();
        }
    }
}
