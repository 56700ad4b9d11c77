/*
 * Decodes base64 attachments sent from page JavaScript into per-request cache files, then sends
 * them with a JSON manifest as one multipart POST and reports each stage through the Events
 * callback. The page calls stageAsset once per attachment, then analyze, which checks the manifest
 * against the staged set, marks the request started and queues upload on a two-thread pool. upload
 * streams the body, retries once on a 401, checks the response against the manifest and account,
 * and always ends by dropping the request and deleting its files. cancel and close work through
 * the shared requests map, the cancelled id set and per-Request flags and locks.
 */
package com.cyratro.inpatient.demo;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stages attachments for an analysis request and streams them with the manifest to the cloud analysis endpoint. */
public final class CloudAnalysisClient implements AutoCloseable {
    /**
     * Total decoded bytes allowed across all assets of one request: 60 MiB, 62,914,560 bytes.
     */
    private static final long TOTAL_LIMIT = 60 * 1024 * 1024;
    /**
     * Decoded bytes allowed for a single asset: 12 MiB, 12,582,912 bytes.
     */
    private static final long FILE_LIMIT = 12 * 1024 * 1024;

    /**
     * Receives every payload built by event; nothing is emitted once closed is set.
     */
    public interface Events { void emit(JSONObject event); }

    private final Activity activity;
    private final AccountSession account;
    private final Events events;
    /**
     * Two threads, so at most two uploads run at once; later ones wait in the executor queue until
     * close drains it.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Live requests by id, added by stageAsset or analyze and removed on failure, on cancel before
     * start, or when upload ends.
     */
    private final ConcurrentMap<String, Request> requests = new ConcurrentHashMap<>();
    /**
     * No code here removes ids from this set, so a cancelled id cannot be staged or analyzed again
     * even after its Request is gone.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public CloudAnalysisClient(Activity activity, Events events, AccountSession account) {
        this.activity = activity;
        this.events = events;
        this.account = account;
    }

    /**
     * Builds an object from alternating keys and values, e.g. json("ok", false, "error", "x")
     * gives {"ok":false,"error":"x"}; an odd count or a non-String key throws inside the loop and
     * comes out as IllegalStateException.
     */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
            return object;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Extra pairs are added after the fixed fields; a bad pair stops the loop silently, keeping
     * the pairs already added.
     */
    private void event(String requestId, String stage, String message, Object... extra) {
        JSONObject payload = json("type", "analysis", "requestId", requestId, "stage", stage, "message", message);
        try {
            for (int i = 0; i < extra.length; i += 2) payload.put((String) extra[i], extra[i + 1]);
        } catch (Exception ignored) { }
        if (!closed) events.emit(payload);
    }

    @JavascriptInterface
    public String getConfiguration() {
        return json("configured", account.isSignedIn(), "baseUrl", account.getBase(),
                "scope", account.currentScope()).toString();
    }

    // Only HTTPS is accepted; debuggable builds may also use plain HTTP to local hosts.
    private void validateEndpoint(String value) throws Exception {
        // A malformed value throws URISyntaxException, which upload turns into a failure event.
        java.net.URI uri = new java.net.URI(value);
        boolean localhost = Arrays.asList("localhost", "127.0.0.1", "10.0.2.2").contains(uri.getHost());
        boolean debuggable = (activity.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null || !("https".equals(uri.getScheme())
                || (debuggable && localhost && "http".equals(uri.getScheme()))))
            throw new IllegalArgumentException("请输入 HTTPS 测试解析接口；本机调试仅允许 localhost、127.0.0.1 或 10.0.2.2");
    }

    /**
     * Ids become file and directory names, so 1 to 96 letters, digits, underscores or hyphens keep
     * each one a single path component.
     */
    private static boolean validId(String value) { return value != null && value.matches("[a-zA-Z0-9_-]{1,96}"); }

    @JavascriptInterface
    public String stageAsset(String requestId, String assetId, String mime, String dataUrl, String scope) {
        File temp = null;
        try {
            // The scope supplied by the page must be the account's current scope, both now and as
            // the fixed owner scope of the request.
            if (!account.isSignedIn() || scope == null || !scope.equals(account.currentScope()))
                throw new IOException("请先登录当前账号");
            if (closed || !validId(requestId) || !validId(assetId) || cancelled.contains(requestId))
                throw new IOException("解析任务已取消或标识无效");
            // At most four requests are tracked at once; a new id is refused, while ids already
            // tracked may keep staging.
            if (requests.size() >= 4 && !requests.containsKey(requestId)) throw new IOException("已有解析任务，请稍后重试");
            // The first staged asset creates the Request, and its scope becomes the request's
            // owner scope.
            Request request = requests.computeIfAbsent(requestId, id -> new Request(id, scope));
            if (!request.ownerScope.equals(scope)) throw new IOException("资料账号不一致");
            // The request lock orders staging against analyze and cancel's cleanup; assets and
            // bytes are only changed while holding it.
            synchronized (request) {
                if (request.cancelled.get() || request.started.get())
                    throw new IOException("解析任务已开始或取消");
                if (request.assets.size() >= 50 || request.assets.containsKey(assetId))
                    throw new IOException("附件数量超限或重复");
                // The header before the comma must end in ";base64"; the 17,000,000-character cap
                // bounds the encoded text before decoding, about 12,750,000 decoded bytes at 3
                // bytes per 4 characters.
                int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
                if (comma < 0 || dataUrl.length() > 17_000_000 || !dataUrl.substring(0, comma).endsWith(";base64"))
                    throw new IOException("云端单份附件上限为12 MB，请拆分资料；本地原文件仍保留");
                // Anything but type/subtype made of letters, digits, dots, pluses and hyphens
                // becomes application/octet-stream, so the value cannot add lines to the multipart
                // part header.
                String safeMime = mime == null || !mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
                        ? "application/octet-stream" : mime;
                File directory = new File(activity.getCacheDir(), "analysis-" + requestId);
                if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法暂存上传资料");
                temp = new File(directory, assetId);
                long total = 0;
                // Limits are checked while decoding, so an oversized asset fails at the first
                // chunk past the limit; e.g. with 55 MiB already staged, decoding stops once this
                // asset passes 5 MiB.
                try (InputStream in = new android.util.Base64InputStream(new java.io.ByteArrayInputStream(
                        dataUrl.substring(comma + 1).getBytes(StandardCharsets.US_ASCII)), android.util.Base64.DEFAULT);
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        if (total > FILE_LIMIT || request.bytes + total > TOTAL_LIMIT)
                            throw new IOException("本次云端附件超出容量限制，请拆分资料");
                        out.write(buffer, 0, read);
                    }
                }
                // An empty payload is rejected, and the catch deletes the empty file.
                if (total == 0) throw new IOException("附件为空，未上传");
                request.assets.put(assetId, new Asset(temp, safeMime));
                // bytes grows only after the file is complete, so a rejected asset never counts
                // against the request total.
                request.bytes += total;
            }
            return json("ok", true).toString();
        } catch (Exception e) {
            // temp is set only after the duplicate check, so a repeated assetId never deletes the
            // file already staged under that id.
            if (temp != null) temp.delete();
            return json("ok", false, "error", e.getMessage() == null ? "准备附件失败" : e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public boolean analyze(String requestId, String manifest) {
        // These refusals return false without emitting any event.
        if (closed || !validId(requestId) || cancelled.contains(requestId)) return false;
        if (!account.isSignedIn()) {
            event(requestId, "failed", "请先登录，资料已保存在本机");
            return false;
        }
        try {
            if (manifest == null || manifest.length() > 1_000_000)
                throw new IOException("资料文字过多，请分批提交");
            JSONObject object = new JSONObject(manifest);
            // Missing or mistyped fields throw JSONException, which the catch reports as a
            // failure.
            if (!requestId.equals(object.getString("requestId")) || object.getInt("schemaVersion") != 1)
                throw new IOException("解析任务标识不一致");
            JSONArray sources = object.getJSONArray("sources");
            JSONArray assets = object.getJSONArray("assets");
            // Between 1 and 200 sources; the 50-asset cap matches stageAsset's per-request limit.
            if (sources.length() == 0 || sources.length() > 200 || assets.length() > 50)
                throw new IOException("本次资料数量不符合限制");
            String scope = object.getString("localAccountScope");
            // Both the local scope and the server scope named in the manifest must match the
            // current session.
            if (!scope.equals(account.currentScope())
                    || !object.getString("accountScope").equals(account.currentServerScope()))
                throw new IOException("资料账号与当前登录账号不一致");
            // A request with no staged assets is created here, so a manifest without attachments
            // can still be analyzed.
            Request request = requests.computeIfAbsent(requestId, id -> new Request(id, scope));
            if (!request.ownerScope.equals(scope)) throw new IOException("资料账号不一致");
            synchronized (request) {
                // Setting started under the same lock that stageAsset checks means no asset can be
                // added once the manifest has been matched against the staged set. A repeated call
                // for a queued or running upload is refused and leaves that upload alone.
                if (request.started.get()) return false;
                if (request.cancelled.get() || !request.started.compareAndSet(false, true))
                    throw new IOException("任务重复或已取消");
                // Each manifest id must be unique and staged, and the counts must be equal, so the
                // two sets match exactly; e.g. staged {a,b} with manifest [a] fails on 1 versus 2.
                Set<String> manifestAssets = new java.util.HashSet<>();
                for (int i = 0; i < assets.length(); i++) {
                    String assetId = assets.getJSONObject(i).getString("id");
                    if (!manifestAssets.add(assetId) || !request.assets.containsKey(assetId))
                        throw new IOException("有附件尚未准备完成");
                }
                if (manifestAssets.size() != request.assets.size())
                    throw new IOException("附件清单不一致");
            }
            workers.execute(() -> upload(request, object, false));
            return true;
        } catch (Exception e) {
            // Any failure drops the request and deletes its staged files, so the page must stage
            // again before retrying.
            event(requestId, "failed", e.getMessage() == null ? "准备云端请求失败" : e.getMessage());
            Request request = requests.remove(requestId);
            if (request != null) cleanup(request);
            return false;
        }
    }

    private static void write(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs on a worker thread; the innermost call ends with one result, failed or cancelled event,
     * and every call's finally removes the request and deletes its files.
     */
    private void upload(Request request, JSONObject manifest, boolean retried) {
        HttpURLConnection connection = null;
        try {
            if (request.cancelled.get()) throw new java.util.concurrent.CancellationException();
            // The retried flag is passed through, so the second attempt after a 401 asks with
            // retried set to true.
            AccountSession.Grant grant = account.tokenFor(request.ownerScope, retried);
            String endpoint = grant.base + "/api/inpatient/analyze";
            String token = grant.token;
            // If the user switched accounts while the request was queued, it ends as cancelled and
            // sends nothing.
            if (!request.ownerScope.equals(account.currentScope())) throw new java.util.concurrent.CancellationException();
            validateEndpoint(endpoint);
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            // Stored so cancel on another thread can disconnect a blocked write or read.
            request.connection = connection;
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so the body and token go only to the endpoint that was
            // validated; a 3xx ends as a failure naming the HTTP code.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            // The server replies only after its processing, so reads may wait up to ten minutes,
            // while connecting is capped at 15 seconds.
            connection.setReadTimeout(600000);
            // Chunked mode streams the body without buffering it, which the multipart headers
            // around each file would otherwise require.
            connection.setChunkedStreamingMode(65536);
            // A random UUID boundary, with hyphens removed, makes a collision with file bytes
            // practically impossible.
            String boundary = "CyraTro" + UUID.randomUUID().toString().replace("-", "");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-CyraTro-Test", "true");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            event(request.id, "uploading", "正在上传本次测试资料", "progress", 0);
            try (OutputStream out = connection.getOutputStream()) {
                // Part order is the manifest, then one part per asset in staging order, since
                // assets is a LinkedHashMap, then the closing boundary.
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"manifest\"\r\n"
                        + "Content-Type: application/json; charset=utf-8\r\n\r\n" + manifest + "\r\n");
                long sent = 0;
                long lastEvent = 0;
                for (Map.Entry<String, Asset> entry : request.assets.entrySet()) {
                    Asset asset = entry.getValue();
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"asset_"
                            + entry.getKey() + "\"; filename=\"" + entry.getKey()
                            + "\"\r\nContent-Type: " + asset.mime + "\r\n\r\n");
                    try (InputStream in = new FileInputStream(asset.file)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            if (request.cancelled.get() || Thread.currentThread().isInterrupted())
                                throw new java.util.concurrent.CancellationException();
                            out.write(buffer, 0, read);
                            sent += read;
                            // At most one progress event per 300 ms; e.g. 3 MiB sent of 12 MiB
                            // staged gives 25, and a request with no staged bytes reports 100.
                            if (System.currentTimeMillis() - lastEvent > 300) {
                                event(request.id, "uploading", "正在上传本次测试资料",
                                        "progress", request.bytes == 0 ? 100 : Math.min(100, sent * 100 / request.bytes));
                                lastEvent = System.currentTimeMillis();
                            }
                        }
                    }
                    write(out, "\r\n");
                }
                write(out, "--" + boundary + "--\r\n");
            }
            // Checked before waiting on the response, so a cancel during the final write does not
            // leave the request waiting for a result.
            if (request.cancelled.get()) throw new java.util.concurrent.CancellationException();
            event(request.id, "processing", "云端正在识别资料、提取事实并生成大病史");
            int code = connection.getResponseCode();
            // A first 401 is retried once with a newly requested token.
            if (code == 401 && !retried && !request.cancelled.get()) {
                // The nested call's finally removes and cleans the request, and this call's
                // finally then repeats that on an entry already gone.
                connection.disconnect();
                upload(request, manifest, true);
                return;
            }
            if (code == 401) {
                // A second 401 expires the owner scope's session before failing.
                account.expire(request.ownerScope);
                throw new AccountSession.AuthFailure("登录已失效，请重新登录", 401);
            }

            if (code != 200) {
                String detail = "";
                // Reads at most 4096 bytes of the error body and keeps its "error" field, cut to
                // 400 characters; any read or parse failure leaves detail empty.
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = error.read(buffer)) != -1 && bytes.size() + read <= 4096)
                            bytes.write(buffer, 0, read);
                        detail = new JSONObject(bytes.toString("UTF-8")).optString("error", "");
                        if (detail.length() > 400) detail = detail.substring(0, 400);
                    }
                } catch (Exception ignored) { }
                throw new IOException(code == 401 || code == 403 ? "当前账号无权访问这份资料，请重新登录或联系管理员"
                        : code == 413 ? "云端拒绝了过大的资料，请拆分后重试"
                        : code == 429 ? "云端任务较多，请稍后重试" : "云端解析失败 (HTTP " + code + ")"
                        + (detail.isEmpty() ? "" : ": " + detail));
            }
            JSONObject result;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Responses over 2,000,000 bytes fail without a result event.
                    if (bytes.size() + read > 2_000_000) throw new IOException("云端结果过大，未替换已有结果");
                    if (request.cancelled.get()) throw new java.util.concurrent.CancellationException();
                    bytes.write(buffer, 0, read);
                }
                result = new JSONObject(bytes.toString("UTF-8"));
            }
            // The result must echo this request id and the manifest's revision; a missing revision
            // reads as -1 and never matches.
            if (!request.id.equals(result.optString("requestId"))
                    || result.optInt("revision", -1) != manifest.getInt("revision"))
                throw new IOException("云端返回的任务版本不匹配");
            // Checked again after the response, so a cancel or account switch during processing
            // discards the result.
            if (request.cancelled.get() || !request.ownerScope.equals(account.currentScope()))
                throw new java.util.concurrent.CancellationException();
            // The server scope from the grant must match the scope the result reports.
            if (!grant.serverScope.equals(result.optString("accountScope")))
                throw new IOException("云端账号归属不匹配");
            event(request.id, "result", "正在应用云端结果", "result", result);
        } catch (java.util.concurrent.CancellationException cancellation) {
            // Cancellation, whether flagged before or during the transfer, ends here with the
            // cancelled event.
            event(request.id, "cancelled", "解析已取消，资料和已有结果仍保留");
        } catch (SocketTimeoutException timeout) {
            event(request.id, "failed", "测试云端连接或解析超时，可重试；资料和已有结果仍保留");
        } catch (Exception e) {
            // Errors caused by cancel's disconnect still report as cancelled; otherwise only
            // IOException messages with the prefix checked here reach the page as they are, and
            // all others get the generic text.
            if (request.cancelled.get()) event(request.id, "cancelled", "解析已取消，资料和已有结果仍保留");
            else event(request.id, "failed", e instanceof IOException && e.getMessage() != null
                    && e.getMessage().startsWith("云端") ? e.getMessage()
                    : "无法完成云端解析，请检查测试服务、接口格式和网络；已有结果仍保留");
        } finally {
            // remove(id, request) leaves alone any newer Request stored under the same id.
            if (connection != null) connection.disconnect();
            requests.remove(request.id, request);
            cleanup(request);
        }
    }

    @JavascriptInterface
    public void cancel(String requestId) {
        if (requestId == null) return;
        cancelled.add(requestId);
        Request request = requests.get(requestId);
        if (request != null) {
            request.cancelled.set(true);
            // Disconnecting unblocks an upload waiting on the network, which then ends through its
            // cancelled checks.
            if (request.connection != null) request.connection.disconnect();
            if (!request.started.get()) {
                requests.remove(requestId, request);
                // Cleanup takes the request lock so it cannot run while stageAsset is writing a
                // file for the same request.
                synchronized (request) { cleanup(request); }
            }
        }
        event(requestId, "cancelled", "解析已取消，资料和已有结果仍保留");
    }

    private void cleanup(Request request) {
        // Asset files go first, because File.delete removes a directory only when it is empty.
        for (Asset asset : request.assets.values()) asset.file.delete();
        new File(activity.getCacheDir(), "analysis-" + request.id).delete();
    }

    public void cancelAll() {
        // Keys are copied first because cancel removes entries while this loop runs.
        for (String requestId : new ArrayList<>(requests.keySet())) cancel(requestId);
    }

    @Override
    public void close() {
        // Set first, so the cancelled events from cancelAll are suppressed and later calls from
        // the page are refused.
        closed = true;
        cancelAll();
        // shutdownNow interrupts the workers, and the upload loop checks for that interrupt. Queued
        // uploads are run here: each stops at once on its cancelled flag and deletes its files.
        for (Runnable queued : workers.shutdownNow()) queued.run();
    }

    /**
     * Per-id state shared by staging, analyze, upload and cancel; started is set once by analyze
     * under the request lock.
     */
    private static final class Request {
        final String id;
        final String ownerScope;
        final Map<String, Asset> assets = new LinkedHashMap<>();
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicBoolean started = new AtomicBoolean();
        /**
         * Sum of decoded staged bytes, used both for the total limit and as the denominator of
         * upload progress.
         */
        long bytes;
        /**
         * Volatile so cancel on another thread sees the connection upload has opened.
         */
        volatile HttpURLConnection connection;
        Request(String id, String ownerScope) { this.id = id; this.ownerScope = ownerScope; }
    }

    /**
     * A staged file with the checked MIME type sent in its part header.
     */
    private static final class Asset {
        final File file;
        final String mime;
        Asset(File file, String mime) { this.file = file; this.mime = mime; }
    }
}
