/*
 * Keeps one signed-in session in memory and gives the page sign-in, sign-out and state through its
 * @JavascriptInterface methods. Other helpers get a Grant of base URL, bearer token and server
 * scope from tokenFor. Sign-in posts credentials on a single worker thread and then sets the
 * session fields under the lock. Sign-out, expiry and a sign-in to a different account clear or
 * replace those fields, then run onInvalidated outside the lock. Callers name the session by the
 * string from currentScope, and tokenFor and expire act only while that string still matches.
 * Changes reach the page as JSON account events until close runs.
 */
package com.cyratro.inpatient.demo;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Holds the signed-in session in memory and is the page's CyraTroAccount bridge. The other helpers
 * take their base URL, scopes and bearer tokens from here; a session that ends runs the
 * invalidation callback so their work for it stops.
 */
public final class AccountSession implements AutoCloseable {
    /**
     * A snapshot of the session taken under the lock, so a caller keeps a matching base, token and
     * scope even if the session changes afterwards.
     */
    static final class Grant {
        final String base, token, serverScope;

        Grant(String base, String token, String serverScope) {
            this.base = base;
            this.token = token;
            this.serverScope = serverScope;
        }
    }

    /**
     * Carries the HTTP status of a non-200 reply from post. tokenFor treats a 401 as a dead
     * refresh token, and signIn treats it as bad credentials.
     */
    static final class AuthFailure extends IOException {
        final int status;

        AuthFailure(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    private final CloudAnalysisClient.Events events;
    /**
     * A single thread, so sign-in requests run one at a time in the order they were queued. close
     * stops it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards the session fields, which bridge threads, workers and the UI thread all read.
     */
    private final Object lock = new Object();
    /**
     * Volatile because setOnInvalidated and invalidated read and write it without the lock.
     */
    private volatile Runnable onInvalidated;
    /**
     * Set by close and read without the lock by signIn and emit.
     */
    private volatile boolean closed;
    /**
     * All are null when signed out, and clear resets all five. A non-null token is the signed-in
     * test used throughout.
     */
    private String base, username, serverScope, token, refreshToken;

    public AccountSession(Activity activity, CloudAnalysisClient.Events events) {
        this.events = events;
    }

    /**
     * Takes keys and values in turn, as every call in this class does.
     */
    static JSONObject json(Object... values) {
        return CloudAnalysisClient.json(values);
    }

    /**
     * The callback runs on whichever thread ends the session: the worker for a sign-in to another
     * account, the bridge thread for signOut, or the caller of tokenFor or expire.
     */
    public void setOnInvalidated(Runnable callback) { onInvalidated = callback; }

    public boolean isSignedIn() {
        synchronized (lock) { return token != null; }
    }

    public String getBase() {
        synchronized (lock) { return base; }
    }

    public String currentServerScope() {
        synchronized (lock) { return serverScope; }
    }

    /**
     * The local scope names the account on its server, so the same account on the same server
     * gets the same scope, and its recordings, again after a new sign-in.
     */
    public String currentScope() {
        // For example, server scope S on base B gives "S@B". It is null while signed out, so no
        // held scope can match it then.
        synchronized (lock) { return token == null ? null : serverScope + "@" + base; }
    }

    /**
     * Returns the current grant, or with forceRefresh trades the refresh token for a new access
     * token first. The request runs outside the lock so other threads are not blocked during it. A
     * 401 from refresh ends the session through expire; other failures pass through and leave the
     * session as it was.
     */
    Grant tokenFor(String scope, boolean forceRefresh) throws Exception {
        String currentBase, refresh;
        synchronized (lock) {
            // A null or stale scope, such as one held from before a sign-out or a switch of
            // account, is refused as a 401 so callers handle it like an expired login.
            if (scope == null || !scope.equals(currentScope())) throw new AuthFailure("登录状态已变化", 401);
            if (!forceRefresh) return new Grant(base, token, serverScope);
            // Copied out so the request uses values read at the same locked moment.
            currentBase = base;
            refresh = refreshToken;
        }
        JSONObject reply;
        try {
            reply = post(currentBase + "/api/auth/refresh", json("refreshToken", refresh));
        } catch (AuthFailure failure) {
            if (failure.status != 401) throw failure;
            expire(scope);
            throw new AuthFailure("登录已失效，请重新登录", 401);
        }
        synchronized (lock) {
            // The session may have ended or changed while the refresh was running.
            if (!scope.equals(currentScope())) throw new AuthFailure("登录状态已变化", 401);
            token = reply.getString("token");
            // A reply without refreshToken keeps the current one.
            refreshToken = reply.optString("refreshToken", refreshToken);
            return new Grant(base, token, serverScope);
        }
    }

    /**
     * Ends the session only if the scope still names it, so a late expiry from an old session
     * cannot sign out a newer one. The callback and the event run after the lock is released.
     */
    void expire(String scope) {
        synchronized (lock) {
            if (scope == null || !scope.equals(currentScope())) return;
            clear();
        }
        invalidated();
        emit(json("type", "account", "stage", "expired", "message", "登录已失效，请重新登录"));
    }

    @JavascriptInterface
    public String getState() {
        synchronized (lock) {
            // signIn calls this while already holding lock. Java monitors are reentrant, so the
            // nested synchronized does not block.
            return json("signedIn", token != null, "baseUrl", base, "username", username,
                    "scope", currentScope(), "accountScope", serverScope).toString();
        }
    }

    @JavascriptInterface
    public boolean signIn(String requestId, String baseUrl, String username, String password) {
        // These checks refuse the call synchronously, and then the page gets no event. A requestId
        // must be 1 to 96 letters, digits, underscores or hyphens.
        if (closed || requestId == null || !requestId.matches("[a-zA-Z0-9_-]{1,96}")
                || baseUrl == null || username == null || password == null
                || username.trim().isEmpty() || password.isEmpty()) return false;
        // Trailing slashes are stripped so API paths can be appended; a base ending in three
        // slashes loses all three.
        final String root = baseUrl.trim().replaceAll("/+$", "");
        try {
            URI uri = new URI(root);
            // Only absolute http or https URIs with a host pass. A URI that fails to parse also
            // returns false.
            if (uri.getHost() == null || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())))
                return false;
        } catch (Exception e) {
            return false;
        }
        final String user = username.trim();
        worker.execute(() -> {
            try {
                JSONObject reply = post(root + "/api/auth/login", json("username", user, "password", password));
                String accountScope = reply.getString("accountScope");
                // An empty account scope fails the sign-in through the catch below, with the
                // network-failure message.
                if (accountScope.isEmpty()) throw new IOException("登录服务没有返回账号范围");
                String previous, state;
                synchronized (lock) {
                    // Read before the fields change, so the old scope can be compared with the new
                    // one afterwards.
                    previous = currentScope();
                    base = root;
                    this.username = user;
                    serverScope = accountScope;
                    token = reply.getString("token");
                    refreshToken = reply.getString("refreshToken");
                    state = getState();
                }
                // A sign-in to another account ends the one before it.
                JSONObject event = new JSONObject(state);
                if (previous != null && !previous.equals(event.getString("scope"))) invalidated();
                event.put("type", "account").put("requestId", requestId).put("stage", "signed-in")
                        .put("message", "已登录");
                emit(event);
            } catch (Exception e) {
                // A 401 from the login endpoint is reported as wrong credentials. Any other
                // failure, including a reply without the expected fields, is reported as a service
                // or network problem.
                emit(json("type", "account", "requestId", requestId, "stage", "failed", "message",
                        e instanceof AuthFailure && ((AuthFailure) e).status == 401 ? "用户名或密码错误"
                                : "无法登录，请检查服务地址和网络"));
            }
        });
        // true only means the request was queued. The outcome arrives as a signed-in or failed
        // event carrying requestId.
        return true;
    }

    /**
     * Always emits signed-out, even with no session, but runs the callback only when a session
     * existed.
     */
    @JavascriptInterface
    public void signOut() {
        boolean wasSignedIn;
        synchronized (lock) {
            wasSignedIn = token != null;
            clear();
        }
        if (wasSignedIn) invalidated();
        emit(json("type", "account", "stage", "signed-out"));
    }

    private void clear() {
        base = null;
        username = null;
        serverScope = null;
        token = null;
        refreshToken = null;
    }

    private void invalidated() {
        // Read once, so a concurrent setOnInvalidated cannot null it between the check and the
        // run.
        Runnable callback = onInvalidated;
        if (callback != null) callback.run();
    }

    private void emit(JSONObject event) {
        // Once close has run, events are dropped.
        if (!closed) events.emit(event);
    }

    /**
     * Posts JSON and answers the JSON reply of a 200; any other status throws AuthFailure with it.
     */
    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so a 3xx status becomes an AuthFailure instead of the
            // body being sent on to another address.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends the body with a known Content-Length rather than buffering it inside the
            // connection.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new AuthFailure("登录服务返回HTTP " + status, status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // A reply over 1,000,000 bytes fails. For example, after 999,000 bytes an
                    // 8,192-byte read would reach 1,007,192, so it throws.
                    if (output.size() + read > 1_000_000) throw new IOException("登录服务响应过大");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        // closed is set first so a sign-in still finishing emits nothing. shutdownNow interrupts
        // the running task and drops queued ones.
        closed = true;
        worker.shutdownNow();
    }
}
