/*
 * Connects a web page to the ML Kit document scanner and streams the scanned pages back to it as
 * JSON events. The page calls startScan, and the host activity must pass its result to
 * onActivityResult. The page then calls readPage once per page index and calls finish at the end.
 * The field pendingId holds the single active request and gates every stage, and the pages list
 * holds its image URIs. The constructor and saveState carry both across activity recreation, and
 * onPageReady announces the saved pages again. Page decoding runs on one worker thread, and the
 * reading flag allows one decode at a time.
 */
package com.cyratro.inpatient.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class DocumentScannerController implements AutoCloseable {
  /**
   * Request code for the scanner activity; onActivityResult returns false for any other code, so
   * the host can pass the result on to other handlers.
   */
  public static final int REQUEST_SCAN = 705;

  private final Activity activity;
  private final CloudAnalysisClient.Events events;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set while a page decode is running; a readPage call that finds it set returns without any
   * event, so the page has to call again.
   */
  private final AtomicBoolean reading = new AtomicBoolean();
  /**
   * Synchronized because the UI thread writes it and the worker thread reads its size.
   */
  private final List<Uri> pages = Collections.synchronizedList(new ArrayList<>());
  /**
   * Null means no scan is active; read on the worker thread, hence volatile.
   */
  private volatile String pendingId;
  private volatile boolean closed;

  public DocumentScannerController(
      Activity activity, Bundle savedState, CloudAnalysisClient.Events events) {
    this.activity = activity;
    this.events = events;
    // Restores what saveState wrote, using the same keys, so a scan that finishes after the
    // activity is recreated still matches its id.
    if (savedState != null) {
      pendingId = savedState.getString("scanRequestId");
      ArrayList<String> uris = savedState.getStringArrayList("scanPageUris");
      if (uris != null) for (String uri : uris) pages.add(Uri.parse(uri));
    }
  }

  // Extras are passed as alternating key/value pairs.
  private void emit(String id, String status, String text, Object... extras) {
    // After close no event goes out; any exception while building or sending, such as a non-string
    // key in extras, drops the event silently.
    if (closed) return;
    JSONObject event = new JSONObject();
    try {
      event.put("type", "scanner");
      event.put("requestId", id);
      event.put("stage", status);
      event.put("message", text);
      for (int index = 0; index < extras.length; index += 2) {
        event.put((String) extras[index], extras[index + 1]);
      }
      events.emit(event);
    } catch (Exception ignored) {}
  }

  @JavascriptInterface
  public void startScan(String id) {
    activity.runOnUiThread(
        () -> {
          // Ids must be 1 to 96 letters, digits, underscores or hyphens; anything else is ignored
          // with no event.
          if (closed || id == null || !id.matches("[a-zA-Z0-9_-]{1,96}")) return;
          if (pendingId != null) {
            emit(id, "failed", "已有扫描任务，请先完成或取消");
            return;
          }
          // The id is claimed before the asynchronous intent request, so a second startScan
          // arriving meanwhile gets the already-busy failure.
          pendingId = id;
          pages.clear();
          emit(id, "starting", "正在准备文档扫描，首次使用可能需要下载组件");
          GmsDocumentScannerOptions options =
              new GmsDocumentScannerOptions.Builder()
                  .setGalleryImportAllowed(true)
                  .setPageLimit(50)
                  .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                  .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                  .build();
          GmsDocumentScanning.getClient(options)
              .getStartScanIntent(activity)
              .addOnSuccessListener(
                  sender -> {
                    // The listener runs later, so the request may have been finished or the
                    // activity torn down by then; launching would then be useless.
                    if (closed || !id.equals(pendingId) || activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                      activity.startIntentSenderForResult(sender, REQUEST_SCAN, null, 0, 0, 0);
                      emit(id, "scanning", "识别纸张边缘后自动拍摄，可裁边、校正和增强");
                    } catch (Exception error) {
                      // Releases the claim so the page can start a new scan.
                      pendingId = null;
                      emit(id, "failed", "此设备暂时无法打开文档扫描，可使用连续拍照");
                    }
                  })
              .addOnFailureListener(
                  error -> {
                    // Clears only if this request is still the active one, so a newer scan is not
                    // cancelled.
                    if (id.equals(pendingId)) {
                      pendingId = null;
                      emit(id, "failed", "文档扫描组件暂不可用，可使用连续拍照或稍后重试");
                    }
                  });
        });
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_SCAN) return false;
    String id = pendingId;
    // A result with no active request is still consumed but reports nothing.
    if (id == null) return true;
    if (resultCode != Activity.RESULT_OK) {
      pendingId = null;
      emit(id, "cancelled", "已取消扫描");
      return true;
    }
    GmsDocumentScanningResult result = GmsDocumentScanningResult.fromActivityResultIntent(data);
    if (result == null || result.getPages() == null || result.getPages().isEmpty()) {
      pendingId = null;
      emit(id, "failed", "扫描未返回页面，请重试");
      return true;
    }
    // Replaces any pages restored from saved state with this scan's pages.
    pages.clear();
    for (GmsDocumentScanningResult.Page page : result.getPages()) pages.add(page.getImageUri());
    emit(id, "ready", "正在保存扫描页面", "pageCount", pages.size());
    return true;
  }

  @JavascriptInterface
  public void readPage(String id, int index) {
    // The index is checked against the current page count; out-of-range or stale-id calls return
    // with no event.
    if (closed || id == null || !id.equals(pendingId) || index < 0 || index >= pages.size()) return;
    Uri uri = pages.get(index);
    if (!reading.compareAndSet(false, true)) return;
    worker.execute(
        () -> {
          Bitmap source = null;
          Bitmap scaled = null;
          String dataUrl = null;
          String failure = null;
          try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // First pass reads only the image dimensions, allocating no pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
              BitmapFactory.decodeStream(stream, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalStateException();
            // Decode at a power-of-two sample size, then cap the long edge at 2000 px.
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            while (longEdge / decode.inSampleSize > 2_400) decode.inSampleSize *= 2;
            try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
              source = BitmapFactory.decodeStream(stream, null, decode);
            }
            if (source == null) throw new IllegalStateException();
            float scale = Math.min(1f, 2_000f / Math.max(source.getWidth(), source.getHeight()));
            scaled = scale < 1f
                ? Bitmap.createScaledBitmap(
                    source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)),
                    true)
                : source;
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // A failed compress or output over 6 MiB is reported as a page failure.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, encoded) || encoded.size() > 6_291_456) {
              throw new IllegalStateException();
            }
            dataUrl =
                "data:image/jpeg;base64,"
                    + Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
          } catch (Exception error) {
            failure = "有扫描页面无法保存，已保存的页面仍保留";
          } finally {
            // scaled is the same object as source when no resize happened, so it is recycled only
            // once.
            if (scaled != null && scaled != source) scaled.recycle();
            if (source != null) source.recycle();
            // Cleared in finally so a failed read does not block later reads.
            reading.set(false);
          }
          // Drops the result if the scan was finished or replaced during the decode.
          if (!id.equals(pendingId)) return;
          if (failure != null) {
            emit(id, "failed", failure);
            return;
          }
          if (dataUrl != null) {
            emit(
                id,
                "page",
                "扫描页面已读取",
                "index",
                index,
                "pageCount",
                pages.size(),
                "dataUrl",
                dataUrl);
          }
        });
  }

  @JavascriptInterface
  public void finish(String id) {
    activity.runOnUiThread(
        () -> {
          // Runs on the UI thread like startScan, so clearing the request cannot race with a scan
          // launch.
          if (id == null || !id.equals(pendingId)) return;
          pendingId = null;
          pages.clear();
        });
  }

  public void onPageReady() {
    // Sends ready again with the current page count, so the page can keep reading a scan that is
    // still pending, for example after a restore.
    if (pendingId != null && !pages.isEmpty()) {
      emit(pendingId, "ready", "继续保存扫描页面", "pageCount", pages.size());
    }
  }

  public void saveState(Bundle state) {
    // The id may be null, which the constructor restores as idle.
    state.putString("scanRequestId", pendingId);
    ArrayList<String> uris = new ArrayList<>();
    for (Uri uri : pages) uris.add(uri.toString());
    state.putStringArrayList("scanPageUris", uris);
  }

  @Override
  public void close() {
    // Set first so no later event goes out; shutdownNow interrupts the running decode and drops
    // queued ones.
    closed = true;
    worker.shutdownNow();
  }
}
