/*
 * Bridges a WebView page to an inpatient HTTP service: the page starts background requests under
 * its own request IDs, and results, errors and progress come back as JSON messages through the
 * events sink. Work runs on a two-thread pool, and each running request is tracked in a map so it
 * can be cancelled by flagging it and disconnecting its open connection. An upload is staged
 * first: the page creates a temp file, appends base64 pieces to it, and then asks for the upload,
 * which hashes the file and sends only the 4 MiB parts the server lacks. A download is checked
 * against an expected SHA-256, kept in a cache file and read back in 1 MiB base64 slices until it
 * is released. All work is tied to an account scope, and a sign-out or scope change stops the work
 * and suppresses its events.
 */
package com.cyratro.inpatient.demo;

import android.app.Activity;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InpatientCloudClient implements AutoCloseable {
  /**
   * Upload part size, which is also the largest single appended piece; a 9 MiB file gives (9 + 4 -
   * 1) / 4 = 3 parts.
   */
  private static final int CHUNK = 4 * 1024 * 1024;
  /**
   * Slice size for readDownloadPart, reported to the page as chunkBytes so it can work out how
   * many slice indexes to request.
   */
  private static final int READ_CHUNK = 1024 * 1024;
  /**
   * 256 MiB cap on both a staged upload's total size and a downloaded body.
   */
  private static final long FILE_LIMIT = 256L * 1024 * 1024;

  /**
   * Work run on a pool thread by perform; the object it returns becomes the result field of the
   * result event.
   */
  private interface Task {
    JSONObject run(Operation operation) throws Exception;
  }

  /**
   * Error that carries the HTTP status and a service code; perform passes these to the page, while
   * any other exception is reported with status 0 and NETWORK_ERROR.
   */
  private static final class Failure extends IOException {
    final int status;
    final String code;

    Failure(String message, int status, String code) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  /**
   * Per-request state shared between the worker thread and cancel callers; the volatile fields let
   * the worker's next check see a cancel made from another thread.
   */
  private static final class Operation {
    final String id;
    final String scope;
    /**
     * The connection currently open for this operation, set by connection() and cleared in each
     * finally block, so cancel can disconnect a blocked read or write.
     */
    volatile HttpURLConnection connection;
    volatile boolean cancelled;

    Operation(String id, String scope) {
      this.id = id;
      this.scope = scope;
    }
  }

  /**
   * Temp file being filled by appendAsset; size counts the appended bytes and is only changed
   * under the object's lock.
   */
  private static final class Staged {
    final File file;
    final String scope;
    long size;

    Staged(File file, String scope) {
      this.file = file;
      this.scope = scope;
    }
  }

  /**
   * Verified download file, held under the ID of the request that fetched it until it is released.
   */
  private static final class Downloaded {
    final File file;
    final String scope;

    Downloaded(File file, String scope) {
      this.file = file;
      this.scope = scope;
    }
  }

  private final Activity activity;
  private final CloudAnalysisClient.Events events;
  private final AccountSession account;
  /**
   * Two threads, so at most two requests transfer at once; other tasks wait in the queue, and
   * perform accepts no new ones while 12 are tracked.
   */
  private final ExecutorService workers = Executors.newFixedThreadPool(2);
  /**
   * Keyed by request ID; perform uses putIfAbsent so a duplicate ID is rejected.
   */
  private final ConcurrentMap<String, Operation> operations = new ConcurrentHashMap<>();
  /**
   * Keyed by requestId concatenated with assetId, held until the upload finishes or the entry is
   * released.
   */
  private final ConcurrentMap<String, Staged> staged = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, Downloaded> downloads = new ConcurrentHashMap<>();
  /**
   * Set by close; check and emit both read it, so nothing runs or reports afterwards.
   */
  private volatile boolean closed;

  public InpatientCloudClient(
      Activity activity,
      CloudAnalysisClient.Events events,
      AccountSession account) {
    this.activity = activity;
    this.events = events;
    this.account = account;
  }

  /**
   * Builds an object from alternating key/value arguments, e.g. json("ok", true, "error", msg)
   * gives two fields; an odd count or a non-string key is rethrown as an unchecked exception.
   */
  private static JSONObject json(Object... values) {
    JSONObject root = new JSONObject();
    try {
      for (int index = 0; index < values.length; index += 2) {
        root.put((String) values[index], values[index + 1]);
      }
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
    return root;
  }

  private static boolean validId(String value) {
    // Allows letters, digits, underscore and hyphen, 1 to 96 characters, so IDs contain no slashes
    // or other path characters when spliced into URL paths.
    return value != null && value.matches("[a-zA-Z0-9_-]{1,96}");
  }

  /**
   * Throws when the client is closed, the account is signed out, or the caller's scope differs
   * from the account's current scope, so work started under one account stops after a switch.
   */
  private void check(String scope) throws IOException {
    if (closed || !account.isSignedIn() || !scope.equals(account.currentScope())) {
      throw new IOException("登录状态已变化，资料保留在本机");
    }
  }

  /**
   * Adds the cancellation tests: the flag set by cancel or cancelAll, and the interrupt that
   * shutdownNow delivers to worker threads.
   */
  private void check(Operation operation) throws IOException {
    check(operation.scope);
    if (operation.cancelled || Thread.currentThread().isInterrupted()) {
      throw new IOException("请求已取消");
    }
  }

  private void emit(Operation operation, String stage, JSONObject payload) {
    // Drops the event when the client is closed, the operation is cancelled or the scope has
    // changed, so a stale request never reaches the page.
    if (closed || operation.cancelled || !operation.scope.equals(account.currentScope())) return;
    JSONObject message = json(
        "type", "cloud-v2",
        "requestId", operation.id,
        "scope", operation.scope,
        "stage", stage
    );
    try {
      JSONArray names = payload.names();
      // Copies each payload field into the envelope; if copying fails, the exception is ignored
      // and the envelope is still sent.
      for (int index = 0; names != null && index < names.length(); index += 1) {
        String name = names.getString(index);
        message.put(name, payload.get(name));
      }
    } catch (Exception ignored) {
    }
    events.emit(message);
  }

  /**
   * Registers the operation and queues the task. Returns false when the ID is invalid, 12
   * operations are already tracked, the client is closed, the ID is in use, or the pool rejects
   * the task.
   */
  private boolean perform(String requestId, String scope, Task task) {
    if (!validId(requestId) || operations.size() >= 12 || closed) return false;
    Operation operation = new Operation(requestId, scope);
    // putIfAbsent makes a duplicate request ID fail instead of replacing a running operation and
    // losing its cancel handle.
    if (operations.putIfAbsent(requestId, operation) != null) return false;
    try {
      workers.execute(() -> {
        try {
          check(operation);
          JSONObject result = task.run(operation);
          // Checked again after the task, so a result that finishes after a cancel or an account
          // change is not reported as success.
          check(operation);
          emit(operation, "result", json("result", result));
        } catch (Exception error) {
          // A 401 here has already failed once more with a refreshed token, so the scope's session
          // is marked expired.
          if (error instanceof Failure && ((Failure) error).status == 401) account.expire(scope);
          emit(operation, "error", json(
              "error", error instanceof Failure
                  ? error.getMessage() : "网络请求未完成，可重试；本机资料和已有文书保留",
              "status", error instanceof Failure ? ((Failure) error).status : 0,
              "code", error instanceof Failure ? ((Failure) error).code : "NETWORK_ERROR"
          ));
        } finally {
          // Frees the ID and one of the 12 operation slots once the task ends, whether it
          // succeeded or failed.
          operations.remove(requestId, operation);
        }
      });
      return true;
    } catch (RejectedExecutionException ignored) {
      // The pool was already shut down by close; the registration is undone so the ID is not left
      // occupied.
      operations.remove(requestId, operation);
      return false;
    }
  }

  @JavascriptInterface
  public boolean request(String requestId, String method, String path, String body, String scope) {
    // Accepts only paths under the v2 inpatient prefix, made of ID characters and slashes and at
    // most 400 characters long, only four methods, and bodies up to 6,000,000 characters.
    if (!validId(requestId) || path == null || !path.matches("/api/inpatient/v2/[a-zA-Z0-9_/-]+")
        || path.length() > 400
        || !Arrays.asList("GET", "POST", "PUT", "DELETE").contains(method)
        || (body != null && body.length() > 6_000_000)) {
      return false;
    }
    // An empty body is sent as no body, so no Content-Type header and no output are written.
    return perform(requestId, scope,
        operation -> exchange(operation, method, path,
            body == null || body.isEmpty() ? null : body.getBytes(StandardCharsets.UTF_8), false));
  }

  /**
   * Gets a token for the operation's scope, forcing a refresh on the retry after a 401, then opens
   * a connection to the grant's base URL plus the path and records it on the operation so cancel
   * can reach it.
   */
  private HttpURLConnection connection(
      Operation operation, String method, String path, boolean forceRefresh) throws Exception {
    check(operation);
    AccountSession.Grant grant = account.tokenFor(operation.scope, forceRefresh);
    // The token fetch may block, so this check stops the work before any request is made if a
    // cancel or account switch happened meanwhile.
    check(operation);
    HttpURLConnection connection = (HttpURLConnection) new URL(grant.base + path).openConnection();
    operation.connection = connection;
    // A 3xx reply is not followed; it is handled like any other non-2xx status and ends as a
    // Failure.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(120_000);
    connection.setRequestProperty("Authorization", "Bearer " + grant.token);
    connection.setRequestProperty("X-CyraTro-Test", "true");
    connection.setRequestProperty("X-CyraTro-Clinical-Workflow", "3");
    connection.setRequestProperty("Accept", "application/json");
    return connection;
  }

  /**
   * Reads the body stream for a 2xx status and the error stream otherwise, capped at 16 MiB, and
   * parses it as a JSON object; a missing stream or a non-JSON body becomes a Failure that keeps
   * the HTTP status.
   */
  private JSONObject readJSON(HttpURLConnection connection, int status) throws Exception {
    InputStream stream = status >= 200 && status < 300
        ? connection.getInputStream() : connection.getErrorStream();
    if (stream == null) throw new Failure("服务返回空响应", status, "EMPTY_RESPONSE");
    try (InputStream input = stream;
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16_384];
      for (int read; (read = input.read(buffer)) != -1;) {
        // The size is checked before each write, so the buffer never holds more than 16,777,216
        // bytes.
        if (output.size() + read > 16_777_216) throw new IOException("服务响应过大");
        output.write(buffer, 0, read);
      }
      try {
        return new JSONObject(output.toString("UTF-8"));
      } catch (Exception error) {
        throw new Failure("住院同步服务尚未部署或响应格式无效", status, "INVALID_RESPONSE");
      }
    }
  }

  /**
   * Sends one JSON request. On the first 401 it drops the connection and repeats once with a
   * forced token refresh, so a second 401 becomes a Failure. A non-2xx reply uses the service's
   * error and code fields when its body is JSON.
   */
  private JSONObject exchange(
      Operation operation,
      String method,
      String path,
      byte[] body,
      boolean retried) throws Exception {
    HttpURLConnection connection = connection(operation, method, path, retried);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Fixed-length streaming sends a Content-Length header and keeps the connection from
        // buffering the whole body.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
      }
      int status = connection.getResponseCode();
      if (status == 401 && !retried) {
        connection.disconnect();
        return exchange(operation, method, path, body, true);
      }
      JSONObject value = readJSON(connection, status);
      // A cancel that arrives between the response and the return discards the parsed body.
      check(operation);
      if (status < 200 || status >= 300) {
        throw new Failure(value.optString("error", "住院服务返回HTTP " + status),
            status, value.optString("code", "HTTP_ERROR"));
      }
      return value;
    } finally {
      connection.disconnect();
      // Clears the field only if it still points at this connection, leaving any newer one
      // reachable by cancel.
      if (operation.connection == connection) operation.connection = null;
    }
  }

  /**
   * Starts a staged upload by replacing any earlier temp file for the same request and asset with
   * an empty one in the cache upload folder. At most 4 staged uploads may exist, unless this key
   * already has one. Returns a JSON string with ok set to true, or to false with a message.
   */
  @JavascriptInterface
  public String beginAsset(String requestId, String assetId, String scope) {
    try {
      check(scope);
      if (!validId(requestId) || !validId(assetId)
          || (staged.size() >= 4 && !staged.containsKey(requestId + assetId))) {
        throw new IOException("附件准备任务过多");
      }
      String key = requestId + assetId;
      Staged old = staged.remove(key);
      if (old != null) old.file.delete();
      File root = new File(activity.getCacheDir(), "inpatient-v2-upload");
      if (!root.exists() && !root.mkdirs()) throw new IOException("无法准备本机上传目录");
      File file = File.createTempFile("asset-", ".bin", root);
      staged.put(key, new Staged(file, scope));
      return json("ok", true).toString();
    } catch (Exception error) {
      return json("ok", false, "error", "无法准备附件，请检查登录状态及本机空间").toString();
    }
  }

  @JavascriptInterface
  public String appendAsset(String requestId, String assetId, String dataUrl, String scope) {
    try {
      check(scope);
      Staged item = staged.get(requestId + assetId);
      if (item == null || !item.scope.equals(scope)) throw new IOException();
      // 5,700,000 base64 characters can decode to about 4,275,000 bytes, which is more than CHUNK
      // (4,194,304), so the decoded size is checked again below.
      if (dataUrl == null || dataUrl.length() > 5_700_000) throw new IOException("附件片段过大");
      int comma = dataUrl.indexOf(',');
      if (comma < 0) throw new IOException();
      byte[] chunk = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
      // Locks the item so parallel appends to one file keep its size and contents in step, and the
      // 256 MiB total is tested against the current size.
      synchronized (item) {
        if (chunk.length > CHUNK || item.size + chunk.length > FILE_LIMIT) {
          throw new IOException("附件超过上限");
        }
        try (OutputStream output = new FileOutputStream(item.file, true)) {
          output.write(chunk);
        }
        item.size += chunk.length;
      }
      return json("ok", true).toString();
    } catch (Exception error) {
      return json("ok", false, "error", "附件分片保存失败，请重试并检查存储空间").toString();
    }
  }

  /**
   * Writes each byte as two lower-case hex digits, the same form that downloadAsset requires for
   * an expected SHA-256.
   */
  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder();
    for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return value.toString();
  }

  /**
   * Streams the file through SHA-256 in 64 KiB reads, so the whole file is never held in memory.
   */
  private static String digest(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65_536];
      for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  @JavascriptInterface
  public boolean uploadAsset(String requestId, String caseId, String metaJson, String scope) {
    if (!validId(caseId) || !validId(requestId)) return false;
    return perform(requestId, scope, operation -> {
      JSONObject meta = new JSONObject(metaJson);
      String assetId = meta.getString("id");
      String key = requestId + assetId;
      Staged item = staged.get(key);
      if (item == null || !item.scope.equals(scope)) throw new IOException("附件尚未准备");
      try {
        String sha256 = digest(item.file);
        JSONObject init = json(
            "caseId", caseId, "assetId", assetId, "sourceId", meta.getString("sourceId"),
            "name", meta.getString("name"), "mimeType", meta.getString("mimeType"),
            "size", item.size, "sha256", sha256
        );
        if (meta.has("pageNumber")) init.put("pageNumber", meta.getInt("pageNumber"));
        int version = meta.optInt("workflowVersion", 2);
        // workflowVersion is sent only when it is 3; any other value is left out of the request.
        if (version == 3) init.put("workflowVersion", 3);
        JSONObject command = exchange(operation, "POST", "/api/inpatient/v2/uploads",
            init.toString().getBytes(StandardCharsets.UTF_8), false);
        // The server may report the asset complete at once; then no parts are sent and no complete
        // call is made.
        if (!command.optBoolean("complete")) {
          String uploadId = command.getString("id");
          if (!validId(uploadId)) throw new IOException("上传标识无效");
          JSONArray received = command.getJSONArray("received");
          HashSet<Integer> done = new HashSet<>();
          // Part indexes the server already holds, so a resumed upload sends only the rest.
          for (int index = 0; index < received.length(); index += 1) done.add(received.getInt(index));
          // Ceiling division: a 9 MiB file gives 3 parts, the last one 1 MiB long, and an empty
          // file gives 0 parts.
          int parts = (int) ((item.size + CHUNK - 1) / CHUNK);
          try (RandomAccessFile input = new RandomAccessFile(item.file, "r")) {
            for (int index = 0; index < parts; index += 1) {
              // Checked before every part, skipped ones included, so a cancel stops the upload
              // between parts.
              check(operation);
              if (done.contains(index)) continue;
              long offset = (long) index * CHUNK;
              input.seek(offset);
              byte[] bytes = new byte[(int) Math.min(CHUNK, item.size - offset)];
              input.readFully(bytes);
              putPart(operation, uploadId, index, bytes, false);
              // Skipped parts send no event but count as done: with 3 parts and part 0 already
              // received, the first event reads 2/3 with progress 66.
              emit(operation, "progress", json(
                  "message", "上传附件分片 " + (index + 1) + "/" + parts,
                  "progress", (index + 1) * 100 / parts
              ));
            }
          }
          command = exchange(operation, "POST",
              "/api/inpatient/v2/uploads/" + uploadId + "/complete",
              (version == 3 ? "{\"workflowVersion\":3}" : "{}").getBytes(StandardCharsets.UTF_8), false);
        }
        return json("assetId", assetId, "sha256", sha256,
            "complete", command.optBoolean("complete"));
      } finally {
        // Runs on both success and failure, so a failed upload must be staged again with
        // beginAsset and appendAsset.
        staged.remove(key, item);
        item.file.delete();
      }
    });
  }

  /**
   * Sends one part with its SHA-256 in a header. As in exchange, a first 401 is retried once with
   * a refreshed token, and any status other than 200 becomes a Failure.
   */
  private void putPart(
      Operation operation,
      String uploadId,
      int index,
      byte[] bytes,
      boolean retried) throws Exception {
    HttpURLConnection connection = connection(operation, "PUT",
        "/api/inpatient/v2/uploads/" + uploadId + "/parts/" + index, retried);
    try {
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(bytes.length);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setRequestProperty("X-Chunk-SHA256",
          hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      int status = connection.getResponseCode();
      if (status == 401 && !retried) {
        connection.disconnect();
        putPart(operation, uploadId, index, bytes, true);
        return;
      }
      // The reply body is read even on 200, so a 200 without a JSON body fails with
      // INVALID_RESPONSE or EMPTY_RESPONSE.
      JSONObject value = readJSON(connection, status);
      if (status != 200) {
        throw new Failure(value.optString("error", "分片上传失败"), status,
            value.optString("code", "UPLOAD_ERROR"));
      }
    } finally {
      connection.disconnect();
      if (operation.connection == connection) operation.connection = null;
    }
  }

  @JavascriptInterface
  public boolean downloadAsset(
      String requestId, String assetId, String expectedSha256, String scope) {
    // Only assetId and the hash are checked here; perform checks the request ID.
    if (!validId(assetId) || expectedSha256 == null || !expectedSha256.matches("[a-f0-9]{64}")) {
      return false;
    }
    return perform(requestId, scope, operation -> download(
        operation, assetId, expectedSha256, false));
  }

  /**
   * Streams the asset into a temp file while hashing it, and keeps the file only if the lower-case
   * hex hash equals expectedSha256. The result gives the download ID (the request ID), the size
   * and the slice size to use with readDownloadPart.
   */
  private JSONObject download(
      Operation operation, String assetId, String expectedSha256, boolean retried) throws Exception {
    HttpURLConnection connection = connection(operation, "GET",
        "/api/inpatient/v2/assets/" + assetId, retried);
    File partial = null;
    try {
      int status = connection.getResponseCode();
      if (status == 401 && !retried) {
        connection.disconnect();
        return download(operation, assetId, expectedSha256, true);
      }
      if (status != 200) {
        JSONObject value = readJSON(connection, status);
        throw new Failure(value.optString("error", "下载失败"), status,
            value.optString("code", "DOWNLOAD_ERROR"));
      }
      File root = new File(activity.getCacheDir(), "inpatient-v2-download");
      if (!root.exists() && !root.mkdirs()) throw new IOException();
      partial = File.createTempFile("download-", ".bin", root);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long size = 0;
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(partial)) {
        byte[] buffer = new byte[65_536];
        for (int read; (read = input.read(buffer)) != -1;) {
          // Checked on every 64 KiB read, so a cancel or account switch stops a long download.
          check(operation);
          size += read;
          if (size > FILE_LIMIT) throw new IOException("附件过大");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
        }
      }
      if (!hex(digest.digest()).equals(expectedSha256)) {
        throw new IOException("附件校验失败");
      }
      // The file is registered only after the hash matches; setting partial to null stops the
      // finally block from deleting the file that downloads now holds.
      downloads.put(operation.id, new Downloaded(partial, operation.scope));
      partial = null;
      return json("downloadId", operation.id, "size", size, "chunkBytes", READ_CHUNK);
    } finally {
      connection.disconnect();
      if (operation.connection == connection) operation.connection = null;
      if (partial != null) partial.delete();
    }
  }

  @JavascriptInterface
  public String readDownloadPart(String downloadId, int index, String scope) {
    try {
      check(scope);
      Downloaded item = downloads.get(downloadId);
      if (item == null || !item.scope.equals(scope) || index < 0) throw new IOException();
      try (RandomAccessFile input = new RandomAccessFile(item.file, "r")) {
        long offset = (long) index * READ_CHUNK;
        if (offset >= input.length()) throw new IOException();
        input.seek(offset);
        byte[] bytes = new byte[(int) Math.min(READ_CHUNK, input.length() - offset)];
        input.readFully(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
      }
    } catch (Exception ignored) {
      return "";
    }
  }

  @JavascriptInterface
  public void releaseDownload(String downloadId, String scope) {
    Downloaded item = downloads.get(downloadId);
    // Deletes the file only if the scope matches and this call is the one that removed the entry.
    if (item != null && item.scope.equals(scope) && downloads.remove(downloadId, item)) {
      item.file.delete();
    }
  }

  @JavascriptInterface
  public void releaseStaged(String requestId, String assetId, String scope) {
    Staged item = staged.get(requestId + assetId);
    if (item != null && item.scope.equals(scope) && staged.remove(requestId + assetId, item)) {
      item.file.delete();
    }
  }

  @JavascriptInterface
  public void cancel(String requestId) {
    Operation operation = operations.get(requestId);
    if (operation != null) {
      operation.cancelled = true;
      if (operation.connection != null) operation.connection.disconnect();
    }
  }

  /**
   * Cancels every tracked operation and deletes all staged and downloaded files; unlike close, it
   * leaves the client able to take new requests.
   */
  public void cancelAll() {
    for (Operation operation : operations.values()) {
      operation.cancelled = true;
      if (operation.connection != null) operation.connection.disconnect();
    }
    for (Map.Entry<String, Staged> entry : staged.entrySet()) {
      if (staged.remove(entry.getKey(), entry.getValue())) entry.getValue().file.delete();
    }
    for (Map.Entry<String, Downloaded> entry : downloads.entrySet()) {
      if (downloads.remove(entry.getKey(), entry.getValue())) entry.getValue().file.delete();
    }
  }

  @Override
  public void close() {
    // Set first so that check and emit refuse work during the cancels; shutdownNow then interrupts
    // the running workers, which their next check notices.
    closed = true;
    cancelAll();
    workers.shutdownNow();
  }
}
