/*
 * Hosts a single-page web UI in a WebView, answering every page request locally from a fixed list
 * of packaged assets under a virtual HTTPS host, and exposes native helper objects to its
 * JavaScript. Native helpers push JSON events through emitEvent, which holds them in a queue until
 * onPageFinished marks the app page ready and then delivers them by evaluating script on the UI
 * thread. Web media permissions, the file chooser and the PDF and attachment exports each launch a
 * system dialog. The pending state each dialog needs is kept in fields until
 * onRequestPermissionsResult or onActivityResult consumes it. onDestroy answers anything still
 * pending, closes the helpers, detaches the bridges and closes any unfinished PDF.
 */
package com.cyratro.inpatient.demo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String TAG = "CyraTroInpatientDemo";
    /**
     * The host only has to appear in URLs: shouldInterceptRequest answers every request for it
     * from packaged assets, or with a 404.
     */
    private static final String VIRTUAL_HOST = "appassets.androidplatform.net";
    private static final String APP_URL = "https://" + VIRTUAL_HOST + "/assets/index.html";
    /**
     * Request codes tell the dialog results apart; the scanner and the recording controller get
     * the first look at results, so their codes must not clash with these.
     */
    private static final int CODE_PICK_FILES = 702;
    private static final int CODE_SAVE_PDF = 703;
    private static final int CODE_SAVE_ASSET = 704;
    private static final int CODE_WEB_PERMISSIONS = 701;

    /**
     * FIFO buffer for events emitted before the app page is showing; it is drained in order by
     * onPageFinished.
     */
    private final ConcurrentLinkedQueue<JSONObject> queuedEvents = new ConcurrentLinkedQueue<>();
    /**
     * Guards pdfDocument, pdfPages and pdfName, because JavascriptInterface methods run on a
     * WebView binder thread while onDestroy runs on the UI thread.
     */
    private final Object pdfLock = new Object();
    private WebView webView;
    private AccountSession accountSession;
    private CloudAnalysisClient cloudClient;
    private InpatientCloudClient inpatientClient;
    private RecordingController recordingController;
    private DocumentScannerController scanner;
    /**
     * At most one chooser callback is outstanding; each one must be answered exactly once, with
     * null meaning cancelled.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Set together with pendingWebResources while the system permission dialog is open, and
     * cleared together.
     */
    private PermissionRequest pendingMediaPermission;
    private String[] pendingWebResources;
    private PdfDocument pdfDocument;
    private File pendingPdf;
    private File pendingAsset;
    /**
     * Pages added to the current PDF; it also supplies the 1-based page number and enforces the
     * 50-page cap.
     */
    private int pdfPages = 0;
    private String pdfName = "住院资料组";
    /**
     * Becomes true when APP_URL finishes loading; nothing here sets it back to false.
     */
    private boolean pageReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(false);
        // The account session is created first because every other helper takes it; on
        // invalidation, cloud work is cancelled and the recorder is told.
        accountSession = new AccountSession(this, this::emitEvent);
        cloudClient = new CloudAnalysisClient(this, this::emitEvent, accountSession);
        inpatientClient = new InpatientCloudClient(this, this::emitEvent, accountSession);
        recordingController = new RecordingController(this, accountSession, this::emitEvent);
        accountSession.setOnInvalidated(() -> {
            cloudClient.cancelAll();
            inpatientClient.cancelAll();
            recordingController.onAccountInvalidated();
        });
        // The scanner receives the saved bundle so it can restore the state it wrote in
        // onSaveInstanceState.
        scanner = new DocumentScannerController(this, savedInstanceState, this::emitEvent);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(247, 247, 248));
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        // Bridges are registered before loadUrl so they already exist on the first page load.
        webView.addJavascriptInterface(new PdfBridge(), "CyraTroAndroid");
        webView.addJavascriptInterface(cloudClient, "CyraTroCloud");
        webView.addJavascriptInterface(inpatientClient, "CyraTroInpatient");
        webView.addJavascriptInterface(accountSession, "CyraTroAccount");
        webView.addJavascriptInterface(scanner, "CyraTroScanner");
        webView.addJavascriptInterface(new UpdateBridge(), "CyraTroUpdates");
        webView.addJavascriptInterface(recordingController, "CyraTroRecorder");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (!"https".equals(uri.getScheme())
                || !VIRTUAL_HOST.equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return forbidden();
            }
            String path = uri.getPath();
            String file;
            String mime;
            // Explicit path-to-asset map with a MIME type per file; a new asset must be added here
            // or it will return 404.
            if ("/assets/index.html".equals(path)) { file = "index.html"; mime = "text/html"; }
            else if ("/assets/styles.css".equals(path)) { file = "styles.css"; mime = "text/css"; }
            else if ("/assets/app.mjs".equals(path)) { file = "app.mjs"; mime = "text/javascript"; }
            else if ("/assets/workflow.mjs".equals(path)) { file = "workflow.mjs"; mime = "text/javascript"; }
            else if ("/assets/account-ui.mjs".equals(path)) { file = "account-ui.mjs"; mime = "text/javascript"; }
            else if ("/assets/inpatient-v2.mjs".equals(path)) { file = "inpatient-v2.mjs"; mime = "text/javascript"; }
            else if ("/assets/sync-client.mjs".equals(path)) { file = "sync-client.mjs"; mime = "text/javascript"; }
            else if ("/assets/patient-management.mjs".equals(path)) { file = "patient-management.mjs"; mime = "text/javascript"; }
            else if ("/assets/interaction-feedback.mjs".equals(path)) { file = "interaction-feedback.mjs"; mime = "text/javascript"; }
            else if ("/assets/patient-management.css".equals(path)) { file = "patient-management.css"; mime = "text/css"; }
            else if ("/assets/clinical-workflow.mjs".equals(path)) { file = "clinical-workflow.mjs"; mime = "text/javascript"; }
            else if ("/assets/clinical-ui.mjs".equals(path)) { file = "clinical-ui.mjs"; mime = "text/javascript"; }
            else if ("/assets/direct-ui.mjs".equals(path)) { file = "direct-ui.mjs"; mime = "text/javascript"; }
            else if ("/assets/clinical-ui.css".equals(path)) { file = "clinical-ui.css"; mime = "text/css"; }
            else if ("/assets/native-recording.mjs".equals(path)) { file = "native-recording.mjs"; mime = "text/javascript"; }
            else return forbidden();
            try {
                // The stream is handed to the response without being closed here, because the
                // WebView reads it after this method returns.
                InputStream input = getAssets().open(file);
                WebResourceResponse response = new WebResourceResponse(mime, "UTF-8", input);
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                headers.put("X-Content-Type-Options", "nosniff");
                // no-store stops the WebView from caching assets; the policy limits scripts and
                // styles to this origin, and connect-src 'none' blocks fetch and XHR, so all
                // network work has to go through the native bridges.
                headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src blob: data:; media-src blob: data:; connect-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'none'");
                response.setResponseHeaders(headers);
                return response;
            } catch (Exception error) {
                // An asset missing from the APK is logged and answered with a 404, not an
                // exception.
                Log.e(TAG, "Offline HTML unavailable", error);
                return forbidden();
            }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // An exact string comparison blocks every other navigation, including APP_URL with an
            // added query or fragment.
            return !APP_URL.equals(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            // Only the app page counts as ready; after the flag is set, the queue is flushed
            // before the scanner is notified.
            if (!APP_URL.equals(url)) return;
            pageReady = true;
            JSONObject event;
            while ((event = queuedEvents.poll()) != null) emitEvent(event);
            scanner.onPageReady();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
            // Handled on the UI thread, where the pending-permission fields are read and written.
            runOnUiThread(() -> grantBrowserMediaPermission(request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
            // Only the outstanding request is cleared; onRequestPermissionsResult then finds null
            // and does nothing.
            if (request == pendingMediaPermission) {
                pendingMediaPermission = null;
                pendingWebResources = null;
            }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An earlier unanswered callback is resolved with null before it is replaced, so no
            // callback is left hanging.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Returning true tells the WebView the chooser is handled; if no picker app exists,
            // the callback is answered with null straight away.
            try { startActivityForResult(intent, CODE_PICK_FILES); }
            catch (ActivityNotFoundException error) {
                fileCallback.onReceiveValue(null); fileCallback = null;
                Toast.makeText(MainActivity.this, "没有可用的文件选择器", Toast.LENGTH_LONG).show();
            }
            return true;
            }
        });
        webView.loadUrl(APP_URL);
    }

    /**
     * May be called from any thread; all work is posted to the UI thread, where the WebView and
     * the flags are touched.
     */
    private void emitEvent(JSONObject event) {
        runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        // Events stay queued if the page isn't ready or the WebView has left APP_URL; they wait
        // for the next onPageFinished on APP_URL.
        if (!pageReady || webView == null
            || !APP_URL.equals(webView.getUrl())) {
            queuedEvents.add(event);
            return;
        }
        // JSONObject output is pasted into script as a literal; U+2028 and U+2029 are legal inside
        // JSON strings but were line terminators in older JavaScript, so they are escaped to keep
        // the expression parseable.
        String json = event.toString()
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
        // The existence check avoids a script error if the receiver isn't defined yet; in that
        // case the event is dropped, not queued.
        webView.evaluateJavascript("window.CyraTroEvents && window.CyraTroEvents.receive(" + json + ")", null);
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Scanner state is written before super so it is included in the saved bundle.
        if (scanner != null) scanner.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private WebResourceResponse forbidden() {
        // The page sees every rejection as a plain 404 with an empty body.
        WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", null);
        response.setStatusCodeAndReasonPhrase(404, "Not Found");
        return response;
    }

    /**
     * Checks run in order: signed in, activity alive, origin is the virtual host, only audio or
     * video requested, no other request pending. The request is then either granted at once or
     * parked while runtime permissions are requested.
     */
    private void grantBrowserMediaPermission(PermissionRequest request) {
        if (!accountSession.isSignedIn()) { request.deny(); return; }
        if (isFinishing() || isDestroyed()
            || request.getOrigin() == null
            || !"https".equals(request.getOrigin().getScheme())
            || !VIRTUAL_HOST.equals(request.getOrigin().getHost())
            || (request.getOrigin().getPort() != -1
                && request.getOrigin().getPort() != 443)) { request.deny(); return; }
        List<String> resources = new ArrayList<>();
        List<String> platformPermissions = new ArrayList<>();
        // Example: a request for audio and video, with CAMERA already held and RECORD_AUDIO not,
        // keeps both resources and asks only for RECORD_AUDIO.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                resources.add(resource);
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                    platformPermissions.add(Manifest.permission.RECORD_AUDIO);
                }
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                resources.add(resource);
                if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                    platformPermissions.add(Manifest.permission.CAMERA);
                }
            } else {
                // Any other resource type rejects the whole request.
                request.deny();
                return;
            }
        }
        if (resources.isEmpty()) { request.deny(); return; }
        // Only one request can wait for the system dialog; a second one arriving meanwhile is
        // denied, not queued.
        if (pendingMediaPermission != null) {
            request.deny();
            return;
        }
        // If every needed runtime permission is already held, the web request is granted without
        // showing a dialog.
        if (platformPermissions.isEmpty()) {
            request.grant(resources.toArray(new String[0]));
            return;
        }
        pendingMediaPermission = request;
        pendingWebResources = resources.toArray(new String[0]);
        requestPermissions(platformPermissions.toArray(new String[0]),
            CODE_WEB_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // The recording controller gets the result first and returns true when the code is its
        // own.
        if (recordingController != null
            && recordingController.onRequestPermissionsResult(requestCode)) return;
        if (requestCode != CODE_WEB_PERMISSIONS) return;
        PermissionRequest request = pendingMediaPermission;
        String[] resources = pendingWebResources;
        // Pending fields are cleared before grant or deny so that a new web request can be
        // accepted afterwards.
        pendingMediaPermission = null;
        pendingWebResources = null;
        if (request == null || resources == null) return;
        // Granted only when there is at least one result, results match permissions one-to-one and
        // all of them are GRANTED; an empty array from a dismissed dialog leads to deny.
        boolean granted = grants.length > 0 && grants.length == permissions.length;
        for (int result : grants) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) request.grant(resources);
        else request.deny();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner consumes its own results first.
        if (scanner != null && scanner.onActivityResult(requestCode, resultCode, data)) return;
        if (requestCode == CODE_PICK_FILES) {
        if (fileCallback == null) return;
        Uri[] uris = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // A multi-selection comes back as ClipData, a single pick may come only through
            // getData; a cancel or empty result passes null, which the WebView treats as
            // cancelled.
            if (clip != null && clip.getItemCount() > 0) {
            int count = clip.getItemCount();
            uris = new Uri[count];
            for (int i = 0; i < count; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) uris = new Uri[]{data.getData()};
        }
        fileCallback.onReceiveValue(uris);
        fileCallback = null;
    } else if (requestCode == CODE_SAVE_PDF) {
        // Copies the cached PDF into the chosen document in 8 KB chunks; pendingPdf is cleared
        // whatever the outcome, and the cache file stays until the next export overwrites it.
        if (resultCode == RESULT_OK && data != null && data.getData() != null && pendingPdf != null) {
        try (InputStream input = new FileInputStream(pendingPdf);
            OutputStream output = getContentResolver().openOutputStream(data.getData())) {
            // openOutputStream can return null, which is turned into the error path here.
            if (output == null) throw new IllegalStateException("系统没有返回可写文件");
            byte[] buffer = new byte[8192]; int length;
            while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
            Toast.makeText(this, "多页 PDF 已保存", Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            Toast.makeText(this, "保存 PDF 失败", Toast.LENGTH_LONG).show();
            Log.e(TAG, "PDF save failed", error);
        }
        }
        pendingPdf = null;
    } else if (requestCode == CODE_SAVE_ASSET) {
        // Same copy for an attachment; the fixed cache file is overwritten by the next saveAsset.
        if (resultCode == RESULT_OK && data != null && data.getData() != null && pendingAsset != null) {
        try (InputStream input = new FileInputStream(pendingAsset);
            OutputStream output = getContentResolver().openOutputStream(data.getData())) {
            if (output == null) throw new IllegalStateException("系统返回了不可写的位置");
            byte[] buffer = new byte[8192]; int length;
            while ((length = input.read(buffer)) >= 0)
            output.write(buffer, 0, length);
            Toast.makeText(this, "附件已保存", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Log.e(TAG, "Save attachment failed", error);
            Toast.makeText(this, "附件保存失败", Toast.LENGTH_LONG).show();
        }
        }
        pendingAsset = null;
    }
    }

    @Override
    public void onBackPressed() {
        // Before the page is ready, the system back behaviour applies directly.
        if (!pageReady) { super.onBackPressed(); return; }
        // Boolean() makes the result "true" or "false"; the default back action runs
        // asynchronously in the callback only when the page did not handle it.
        webView.evaluateJavascript("Boolean(window.CyraTroApp && window.CyraTroApp.handleBack())", result -> {
        if (!"true".equals(result)) super.onBackPressed();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the recorder the activity is in the foreground again; onPause sends the opposite.
        if (recordingController != null) recordingController.onForegroundChanged(true);
    }

    @Override
    protected void onPause() {
        if (recordingController != null) recordingController.onForegroundChanged(false);
        // Asks the page to pause its own media while the activity is in the background.
        if (pageReady && webView != null) webView.evaluateJavascript("window.CyraTroApp && window.CyraTroApp.suspendMedia()", null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending web requests are answered first so the page is not left waiting on a destroyed
        // activity.
        if (pendingMediaPermission != null) pendingMediaPermission.deny();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (cloudClient != null) cloudClient.close();
        if (inpatientClient != null) inpatientClient.close();
        if (recordingController != null) recordingController.close();
        if (accountSession != null) accountSession.close();
        if (scanner != null) scanner.close();
        if (webView != null) {
        webView.stopLoading();
        webView.removeJavascriptInterface("CyraTroAndroid");
        webView.removeJavascriptInterface("CyraTroCloud");
        webView.removeJavascriptInterface("CyraTroInpatient");
        webView.removeJavascriptInterface("CyraTroAccount");
        webView.removeJavascriptInterface("CyraTroScanner");
        webView.removeJavascriptInterface("CyraTroUpdates");
        webView.removeJavascriptInterface("CyraTroRecorder");
        webView.destroy();
        }
        // Closed under the lock because a PDF bridge call may still be running on a binder thread.
        synchronized (pdfLock) {
        if (pdfDocument != null) pdfDocument.close();
        pdfDocument = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the update screen only when the activity is alive and the app page is the one shown.
     */
    private final class UpdateBridge {
        @JavascriptInterface
        public void open() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()
                || !pageReady || webView == null
                || !APP_URL.equals(webView.getUrl())) return;
            startActivity(new Intent(MainActivity.this, AppUpdateActivity.class));
        });
        }
    }

    private final class PdfBridge {
        @JavascriptInterface
        public void saveAsset(String name, String mimeType, String dataUrl) {
        try {
            if (dataUrl == null || dataUrl.length() > 30_000_000)
            throw new IllegalArgumentException("文件过大");
            int comma = dataUrl.indexOf(',');
            if (comma < 0) throw new IllegalArgumentException("文件格式无效");
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            File cache = new File(getCacheDir(), "cyratro-asset-export.bin");
            try (FileOutputStream output = new FileOutputStream(cache)) {
            output.write(bytes);
            }
            // Characters \ / : * ? " < > | become underscores, so "a/b:c.txt" becomes "a_b_c.txt";
            // a null name gets the default title.
            final String safe = name == null ? "MedSight附件" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
            // A null or blank MIME type falls back to application/octet-stream.
            final String mime = mimeType == null || mimeType.trim().isEmpty()
                ? "application/octet-stream" : mimeType;
            runOnUiThread(() -> {
            // Set on the UI thread just before the save dialog opens; onActivityResult reads it
            // and then clears it.
            pendingAsset = cache;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType(mime);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_TITLE, safe);
            try { startActivityForResult(intent, CODE_SAVE_ASSET); }
            catch (ActivityNotFoundException error) {
                Toast.makeText(MainActivity.this,
                "没有可用的文件保存应用", Toast.LENGTH_LONG).show();
            }
            });
        } catch (Exception error) {
            // Bad input or a failed write is logged and reported with a toast posted to the UI
            // thread, because this runs on a bridge thread.
            Log.e(TAG, "Asset export failed", error);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "导出附件失败",
            Toast.LENGTH_LONG).show());
        }
        }

        @JavascriptInterface
        public void beginPhotoPdf(String name) {
        // Starting a new PDF discards any unfinished one; a blank name falls back to the default
        // and others are trimmed.
        synchronized (pdfLock) {
            if (pdfDocument != null) pdfDocument.close();
            pdfDocument = new PdfDocument(); pdfPages = 0;
            pdfName = name == null || name.trim().isEmpty() ? "住院资料组" : name.trim();
        }
        }

        @JavascriptInterface
        public boolean addPhotoPdfPage(String dataUrl) {
        synchronized (pdfLock) {
            // Returns false with no open document, after 50 pages, for a string without a comma,
            // or for one over 12,000,000 characters.
            if (pdfDocument == null || pdfPages >= 50) return false;
            int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
            if (comma < 0 || dataUrl.length() > 12_000_000) return false;
            try {
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) return false;
            // 595 x 842 points is A4 at 72 points per inch; the pre-increment makes the first page
            // number 1.
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(595, 842, ++pdfPages).create();
            PdfDocument.Page page = pdfDocument.startPage(info);
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            // The image is scaled, up or down, to fit a 551 x 790 box, centred with a left offset
            // of 22 and a top offset of 25. Example: a 1000 x 2000 bitmap gives scale = min(0.551,
            // 0.395) = 0.395 and a 395 x 790 image drawn from (100, 25) to (495, 815).
            float scale = Math.min(551f / bitmap.getWidth(), 790f / bitmap.getHeight());
            float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
            RectF target = new RectF((551f - width) / 2f + 22f, (790f - height) / 2f + 25f,
                (551f + width) / 2f + 22f, (790f + height) / 2f + 25f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, null, target, paint);
            pdfDocument.finishPage(page);
            // The bitmap is recycled once its page is finished, since it has already been drawn
            // into the PDF.
            bitmap.recycle();
            return true;
            } catch (Exception error) {
            Log.e(TAG, "Invalid photo page", error);
            return false;
            }
        }
        }

        @JavascriptInterface
        public void cancelPhotoPdf() {
        // Drops the document and its pages without writing anything.
        synchronized (pdfLock) {
            if (pdfDocument != null) pdfDocument.close();
            pdfDocument = null; pdfPages = 0;
        }
        }

        @JavascriptInterface
        public void finishPhotoPdf() {
        // Writes the PDF under the lock; with no pages or a failed write, output stays null. The
        // document is always closed afterwards, so a new beginPhotoPdf is needed before more pages
        // can be added.
        final File output;
        final String title;
        synchronized (pdfLock) {
            if (pdfDocument == null) return;
            File file = null;
            if (pdfPages > 0) {
            try {
                file = new File(getCacheDir(), "cyratro-inpatient-export.pdf");
                try (FileOutputStream stream = new FileOutputStream(file)) {
                pdfDocument.writeTo(stream);
                }
            } catch (Exception error) {
                Log.e(TAG, "PDF generation failed", error);
                file = null;
            }
            }
            pdfDocument.close();
            pdfDocument = null;
            output = file;
            title = pdfName;
        }
        // The save dialog must be launched on the UI thread; pendingPdf links the result in
        // onActivityResult back to this cache file.
        runOnUiThread(() -> {
            if (output == null) {
            Toast.makeText(MainActivity.this, "没有可导出的页面", Toast.LENGTH_LONG).show();
            return;
            }
            pendingPdf = output;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The title uses the same character replacement as saveAsset, with ".pdf" appended.
            intent.putExtra(Intent.EXTRA_TITLE, title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf");
            try { startActivityForResult(intent, CODE_SAVE_PDF); }
            catch (ActivityNotFoundException error) { Toast.makeText(MainActivity.this, "没有可用的 PDF 保存应用", Toast.LENGTH_LONG).show(); }
        });
        }
    }
}
