/*
 * Robolectric tests that drive MainActivity's bridges and WebView clients as the page and the
 * system would, then check what the page receives and what the app writes. Each test gets a fresh
 * activity whose page is marked ready, plus a local StubServer with one known user. Tests that
 * need a session sign in through AppHarness and pass the returned scope to each recorder call.
 * Microphone input, content URIs and save targets are faked through Robolectric shadows, and
 * results are awaited as page events matched by request id.
 */
package com.cyratro.inpatient.demo;

import static com.cyratro.inpatient.demo.AppHarness.await;
import static com.cyratro.inpatient.demo.AppHarness.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.cyratro.inpatient.stub.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Recording, scanning, exports, web permissions, the file chooser, back and pause. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.PageShadow.class, HostShadows.RecordingMonitor.class, HostShadows.Pdf.class})
public class DeviceJobsTest {
  private StubServer server;
  private MainActivity activity;
  private Application app;

  @Before
  public void start() throws Exception {
    // Tests sign in against server.baseUrl() with the one user in this map.
    server = new StubServer(0, Map.of("doctor", "secret"), 3600);
    app = RuntimeEnvironment.getApplication();
    activity = AppHarness.launch().get();
    AppHarness.pageReady(activity);
  }

  @After
  public void stop() {
    // Closed after every test, so each test starts its own server.
    server.close();
  }

  @Test
  public void recordingCapturesPausesFinishesAndIsImportedThenAcknowledged() throws Exception {
    String scope = AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    // 3 × 6,400 = 19,200 bytes of a repeating pattern, so the audio read back can be compared byte
    // for byte.
    byte[] pcm = new byte[3 * 6_400];
    for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
    AtomicInteger fed = new AtomicInteger();
    // Hands out pcm in order, then returns reads of 0 bytes. fed counts what was taken, so the
    // test can wait until the recorder has consumed it all.
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
        int start = fed.get();
        int count = Math.min(length, pcm.length - start);
        System.arraycopy(pcm, start, buffer, offset, count);
        fed.addAndGet(count);
        return count;
      }
    });
    RecordingController recorder = AppHarness.bridge(activity, "CyraTroRecorder");
    assertTrue(recorder.start("go", "{\"id\":\"r1\",\"sourceId\":\"s1\",\"patientId\":\"p1\"}", scope));
    AppHarness.idle();
    // The system starts the service with the intent the app sent.
    Robolectric.buildService(RecordingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    await(activity, reply("r1", "state"));
    while (fed.get() < pcm.length) Thread.sleep(10);

    assertTrue(recorder.control("pause1", "r1", "pause", scope));
    await(activity, reply("pause1", "state"));
    // The service's own change reaches the page through the controller's listener.
    await(activity, event -> "r1".equals(event.optString("requestId")) && event.toString().contains("\"state\":\"paused\""));
    assertTrue(recorder.control("resume1", "r1", "resume", scope));
    await(activity, reply("resume1", "state"));
    assertTrue(recorder.control("finish1", "r1", "finish", scope));
    // Finishing is confirmed once an event for r1 lists one pending recording in its result.
    await(activity, event -> "r1".equals(event.optString("requestId"))
        && event.optJSONObject("result").optJSONArray("pending").length() == 1);

    JSONObject state = new JSONObject(recorder.getState(scope));
    assertEquals("finished", state.getJSONArray("pending").getJSONObject(0).getString("state"));
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    // Each read asks for up to 4,096 bytes, using the bytes collected so far as the offset, until
    // a chunk reports eof.
    for (boolean eof = false; !eof;) {
      JSONObject chunk = new JSONObject(recorder.readChunk("r1", wav.size(), 4_096, scope));
      wav.write(Base64.getDecoder().decode(chunk.getString("data")));
      eof = chunk.getBoolean("eof");
    }
    byte[] file = wav.toByteArray();
    assertEquals("RIFF", new String(file, 0, 4, StandardCharsets.US_ASCII));
    // The 44-byte WAV header precedes the samples, so the bytes from offset 44 must equal all
    // 19,200 fed bytes.
    assertArrayEquals(pcm, Arrays.copyOfRange(file, 44, file.length));
    // Acknowledging removes the recording from the pending list, which the next line checks.
    assertTrue(AppHarness.ok(recorder.acknowledge("r1", scope)));
    assertEquals(0, new JSONObject(recorder.getState(scope)).getJSONArray("pending").length());
  }

  @Test
  public void refusedMicrophoneEndsInAnErrorAndADeadSessionIsRecovered() throws Exception {
    String scope = AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    RecordingController recorder = AppHarness.bridge(activity, "CyraTroRecorder");
    assertTrue(recorder.start("go", "{\"id\":\"r2\",\"sourceId\":\"s1\",\"patientId\":\"p1\"}", scope));
    AppHarness.idle();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(RecordingController.PERMISSION_REQUEST, asked.requestCode);
    // The results are all zero, the value of PERMISSION_GRANTED, while the shadow still reports
    // the permission denied; the test expects the error event.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[asked.requestedPermissions.length]);
    assertEquals("请允许麦克风权限后重新开始录音", await(activity, reply("go", "error")).getString("error"));

    // A process that died while recording left its metadata and audio, and nothing live.
    RecordingStore store = new RecordingStore(activity);
    // begin followed by release leaves a recording on disk that nothing is holding.
    store.begin(scope, "r3", "s1", "p1", "2026-12-16T08:00:00Z");
    store.release(scope, "r3");
    try (PcmWavFile audio = new PcmWavFile(store.audioFile(scope, "r3"))) {
      audio.append(new byte[32_000], 0, 32_000);
    }
    JSONObject recovered = new JSONObject(recorder.getState(scope)).getJSONArray("pending").getJSONObject(0);
    assertEquals("interrupted", recovered.getString("state"));
    // 32,000 appended bytes plus the 44-byte header give 32,044.
    assertEquals(32_044, recovered.getLong("bytes"));
  }

  @Test
  public void scannedPagesAreReadAndSurviveARestart() throws Exception {
    DocumentScannerController scanner = AppHarness.bridge(activity, "CyraTroScanner");
    scanner.startScan("scan1");
    AppHarness.idle();
    // The scanner asks for an IntentSender result, and sending it must start an open-document
    // picker.
    ShadowActivity.IntentSenderRequest picker = shadowOf(activity).getLastIntentSenderRequest();
    assertEquals(DocumentScannerController.REQUEST_SCAN, picker.requestCode);
    picker.send();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app).getNextStartedActivity().getAction());
    await(activity, reply("scan1", "scanning"));

    Intent result = new Intent();
    // Two PNG pages of different sizes are served from registered content URIs.
    result.setClipData(ClipData.newRawUri("页", image("content://photos/1", 300, 200)));
    result.getClipData().addItem(new ClipData.Item(image("content://photos/2", 120, 160)));
    activity.onActivityResult(DocumentScannerController.REQUEST_SCAN, Activity.RESULT_OK, result);
    assertEquals(2, await(activity, reply("scan1", "ready")).getInt("pageCount"));
    scanner.readPage("scan1", 1);
    // "/9j/" is how base64 of a JPEG's opening bytes begins, so the page comes back as JPEG
    // although PNGs went in.
    assertTrue(await(activity, reply("scan1", "page")).getString("dataUrl").startsWith("data:image/jpeg;base64,/9j/"));

    // A new activity built from the saved Bundle reports the same scan with both pages once its
    // page is ready.
    Bundle saved = new Bundle();
    activity.onSaveInstanceState(saved);
    MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    AppHarness.pageReady(restored);
    assertEquals(2, await(restored, reply("scan1", "ready")).getInt("pageCount"));

    scanner.finish("scan1");
    scanner.startScan("scan2");
    AppHarness.idle();
    // A cancelled result for the next scan ends in a cancelled event for scan2.
    activity.onActivityResult(DocumentScannerController.REQUEST_SCAN, Activity.RESULT_CANCELED, null);
    await(activity, reply("scan2", "cancelled"));
  }

  @Test
  public void photoPdfIsWrittenAndCopiedIntoTheChosenDocument() throws Exception {
    // As on a device, bytes that are no image decode to nothing.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    Object pdf = AppHarness.bridge(activity, "CyraTroAndroid");
    AppHarness.call(pdf, "beginPhotoPdf", "住院/资料:1");
    String page = AppHarness.dataUrl("image/png", png(400, 600));
    assertEquals(true, AppHarness.call(pdf, "addPhotoPdfPage", page));
    assertEquals(true, AppHarness.call(pdf, "addPhotoPdfPage", page));
    // A data URL that is not an image is refused with false and not counted, so the written PDF
    // names 2 pages.
    assertEquals(false, AppHarness.call(pdf, "addPhotoPdfPage", "data:text/plain;base64,aGVsbG8="));
    AppHarness.call(pdf, "finishPhotoPdf");
    AppHarness.idle();
    Intent save = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    // The slash and colon in the title become underscores, and .pdf is appended.
    assertEquals("住院_资料_1.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("%PDF-1.4 pages 2\n", new String(saveTo(save), StandardCharsets.US_ASCII));

    // Finishing a PDF with no pages opens no save dialog.
    AppHarness.call(pdf, "beginPhotoPdf", "空");
    AppHarness.call(pdf, "finishPhotoPdf");
    AppHarness.idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void attachmentIsSavedUnderASafeName() throws Exception {
    byte[] report = "检验报告".getBytes(StandardCharsets.UTF_8);
    AppHarness.call(AppHarness.bridge(activity, "CyraTroAndroid"), "saveAsset", "检验/报告:1.txt", "text/plain",
        AppHarness.dataUrl("text/plain", report));
    AppHarness.idle();
    Intent save = shadowOf(activity).getNextStartedActivity();
    // Attachments get the same name sanitising, and their MIME type becomes the save intent's
    // type.
    assertEquals("检验_报告_1.txt", save.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/plain", save.getType());
    assertArrayEquals(report, saveTo(save));
  }

  @Test
  public void webMediaPermissionIsGrantedAskedForOrDenied() throws Exception {
    WebChromeClient chrome = shadowOf(AppHarness.webView(activity)).getWebChromeClient();
    String page = "https://appassets.androidplatform.net/";
    // Before sign-in, camera access is denied even for the app's own origin.
    assertEquals("denied", ask(chrome, page, PermissionRequest.RESOURCE_VIDEO_CAPTURE));

    AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("granted", ask(chrome, page, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    // Pages from other origins are denied even when signed in with the camera permission granted.
    assertEquals("denied", ask(chrome, "https://example.com/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));

    AtomicReference<String> answer = new AtomicReference<>("none");
    // Audio is first asked from Android. The web request stays unanswered ("none") until the
    // permission result arrives.
    chrome.onPermissionRequest(request(answer, page, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
    assertEquals("none", answer.get());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", answer.get());
  }

  @Test
  public void fileChooserHandsThePickedFilesToThePage() throws Exception {
    WebView view = AppHarness.webView(activity);
    AtomicReference<Uri[]> picked = new AtomicReference<>();
    // true means the app took the callback and will answer it.
    assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::set, null));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
    Intent result = new Intent();
    result.setClipData(ClipData.newRawUri("文件", Uri.parse("content://docs/a")));
    result.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/b")));
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
    // Several picks arrive as ClipData and are all passed on in order.
    assertEquals(Uri.parse("content://docs/b"), picked.get()[1]);

    // Set to a non-null value first, so the null afterwards shows the cancel reached the callback.
    picked.set(new Uri[0]);
    shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::set, null);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertNull(picked.get());
  }

  @Test
  public void backAndPauseAreForwardedToThePage() {
    // This activity's page was never marked ready, and back finishes the activity.
    ActivityController<MainActivity> other = AppHarness.launch();
    other.get().onBackPressed();
    assertTrue(other.get().isFinishing());

    WebView view = AppHarness.webView(activity);
    activity.onBackPressed();
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.CyraTroApp.handleBack()"));
    // The page answering true keeps the activity; answering false finishes it.
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());

    ActivityController<MainActivity> paused = AppHarness.launch();
    AppHarness.pageReady(paused.get());
    // Pausing the activity asks the page to suspend its media.
    paused.pause();
    assertTrue(shadowOf(AppHarness.webView(paused.get())).getLastEvaluatedJavascript().contains("window.CyraTroApp.suspendMedia()"));
  }

  /** Answers the save dialog with a document and returns what the app wrote into it. */
  private byte[] saveTo(Intent save) {
    ByteArrayOutputStream document = new ByteArrayOutputStream();
    // Hashing the title gives each file name its own content URI.
    Uri uri = Uri.parse("content://documents/" + save.getStringExtra(Intent.EXTRA_TITLE).hashCode());
    shadowOf(app.getContentResolver()).registerOutputStream(uri, document);
    // Delivering the result makes the app write the document into the registered stream.
    shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(uri));
    return document.toByteArray();
  }

  private Uri image(String address, int width, int height) throws Exception {
    byte[] bytes = png(width, height);
    Uri uri = Uri.parse(address);
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    return uri;
  }

  private static byte[] png(int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // Draws a filled rectangle so the image has content, then encodes it as PNG with ImageIO.
    image.getGraphics().fillRect(10, 10, width / 2, height / 2);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  private String ask(WebChromeClient chrome, String origin, String resource) {
    AtomicReference<String> answer = new AtomicReference<>("none");
    // The answer stays "none" if the app neither grants nor denies during the idle.
    chrome.onPermissionRequest(request(answer, origin, resource));
    AppHarness.idle();
    return answer.get();
  }

  private static PermissionRequest request(AtomicReference<String> answer, String origin, String resource) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return new String[] {resource}; }
      @Override public void grant(String[] resources) { answer.set("granted"); }
      @Override public void deny() { answer.set("denied"); }
    };
  }
}
