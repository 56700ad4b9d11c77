package com.cyratro.inpatient.demo;

import static com.cyratro.inpatient.demo.AppHarness.await;
import static com.cyratro.inpatient.demo.AppHarness.dataUrl;
import static com.cyratro.inpatient.demo.AppHarness.ok;
import static com.cyratro.inpatient.demo.AppHarness.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyratro.inpatient.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sign-in, cloud analysis and inpatient sync through the bridges, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PageShadow.class)
public class NetworkJobsTest {
  private static final Map<String, String> USERS = Map.of("doctor", "secret", "nurse", "care");
  private StubServer server;
  private MainActivity activity;
  private InpatientCloudClient inpatient;

  @Before
  public void start() throws Exception {
    server = new StubServer(0, USERS, 3600);
    activity = AppHarness.launch().get();
    AppHarness.pageReady(activity);
    inpatient = AppHarness.bridge(activity, "CyraTroInpatient");
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void signInShowsBothScopesAndSignOutCancelsCloudWork() throws Exception {
    AccountSession account = AppHarness.bridge(activity, "CyraTroAccount");
    assertFalse(account.signIn("bad", "ftp://127.0.0.1/", "doctor", "secret"));
    assertFalse(account.signIn("bad", server.baseUrl(), " ", "secret"));
    assertTrue(account.signIn("wrong", server.baseUrl(), "doctor", "nope"));
    assertEquals("用户名或密码错误", await(activity, reply("wrong", "failed")).getString("message"));

    String scope = AppHarness.signIn(activity, server.baseUrl() + "/", "doctor", "secret");
    JSONObject state = new JSONObject(account.getState());
    assertEquals("doctor@" + server.baseUrl(), state.getString("scope"));
    assertEquals(scope, state.getString("scope"));
    assertEquals("doctor", state.getString("accountScope"));

    CloudAnalysisClient cloud = AppHarness.bridge(activity, "CyraTroCloud");
    assertTrue(ok(cloud.stageAsset("job1", "a1", "text/plain", dataUrl("text/plain", new byte[] {1}), scope)));
    account.signOut();
    await(activity, AppHarness.stage("account", "signed-out"));
    await(activity, reply("job1", "cancelled"));
    assertFalse(new JSONObject(account.getState()).getBoolean("signedIn"));
  }

  @Test
  public void expiredTokenIsRefreshedOnceAndARefusedRefreshSignsOut() throws Exception {
    server.close();
    server = new StubServer(0, USERS, 1);
    String scope = AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    Thread.sleep(1_200);
    assertTrue(inpatient.request("late", "PUT", "/api/inpatient/v2/cases/c1/note", "{\"text\":\"x\"}", scope));
    await(activity, reply("late", "result"));

    // A restarted server knows none of the tokens, so the refresh is refused too.
    int port = URI.create(server.baseUrl()).getPort();
    server.close();
    server = new StubServer(port, USERS, 1);
    assertTrue(inpatient.request("lost", "GET", "/api/inpatient/v2/cases/c1/note", null, scope));
    assertEquals("登录已失效，请重新登录", await(activity, AppHarness.stage("account", "expired")).getString("message"));
    assertFalse(((AccountSession) AppHarness.bridge(activity, "CyraTroAccount")).isSignedIn());
  }

  @Test
  public void analysisSendsTheStagedAttachmentsAndRefusesAnotherAccount() throws Exception {
    String scope = AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    CloudAnalysisClient cloud = AppHarness.bridge(activity, "CyraTroCloud");
    byte[] note = "入院记录".getBytes(StandardCharsets.UTF_8);
    byte[] photo = random(70_000);
    assertTrue(ok(cloud.stageAsset("job", "a1", "text/plain", dataUrl("text/plain", note), scope)));
    assertTrue(ok(cloud.stageAsset("job", "a2", "image/jpeg", dataUrl("image/jpeg", photo), scope)));
    assertFalse(ok(cloud.stageAsset("job", "a3", "text/plain", "data:text/plain;base64,", scope)));
    // The upload waits for its token while the account lock is held, so the second tap finds it queued.
    java.lang.reflect.Field lock = AccountSession.class.getDeclaredField("lock");
    lock.setAccessible(true);
    synchronized (lock.get(AppHarness.bridge(activity, "CyraTroAccount"))) {
      assertTrue(cloud.analyze("job", manifest("job", scope, "doctor", "a1", "a2")));
      assertFalse(cloud.analyze("job", manifest("job", scope, "doctor", "a1", "a2")));
    }
    assertEquals(0, AppHarness.events(activity).stream().filter(reply("job", "failed")).count());
    JSONObject result = await(activity, reply("job", "result")).getJSONObject("result");
    assertEquals(2, result.getInt("sources"));
    JSONArray assets = result.getJSONArray("assets");
    assertEquals(2, assets.length());
    assertEquals(note.length, assets.getJSONObject(0).getInt("bytes"));
    assertEquals(AppHarness.sha256(note), assets.getJSONObject(0).getString("sha256"));
    assertEquals("a2", assets.getJSONObject(1).getString("id"));
    assertEquals(AppHarness.sha256(photo), assets.getJSONObject(1).getString("sha256"));

    assertTrue(ok(cloud.stageAsset("other", "b1", "text/plain", dataUrl("text/plain", note), scope)));
    assertFalse(cloud.analyze("other", manifest("other", scope, "nurse", "b1")));
    assertEquals("资料账号与当前登录账号不一致", await(activity, reply("other", "failed")).getString("message"));
  }

  @Test
  public void caseNoteIsSavedAndReadBackAndAMissingPathIsA404() throws Exception {
    String scope = AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    String path = "/api/inpatient/v2/cases/case1/notes/admission";
    assertTrue(inpatient.request("save", "PUT", path, "{\"text\":\"主诉：发热三天\"}", scope));
    await(activity, reply("save", "result"));
    assertTrue(inpatient.request("read", "GET", path, null, scope));
    assertEquals("主诉：发热三天", await(activity, reply("read", "result")).getJSONObject("result").getString("text"));
    assertTrue(inpatient.request("missing", "GET", "/api/inpatient/v2/cases/none", null, scope));
    assertEquals(404, await(activity, reply("missing", "error")).getInt("status"));
  }

  @Test
  public void largeAttachmentIsUploadedInPartsAndNotSentAgain() throws Exception {
    String scope = AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    byte[] file = random(4 * 1024 * 1024 + 300_000);
    JSONObject first = upload("up1", file, scope);
    assertTrue(first.getBoolean("complete"));
    assertEquals(AppHarness.sha256(file), first.getString("sha256"));
    assertEquals(2, AppHarness.events(activity).stream().filter(reply("up1", "progress")).count());

    assertTrue(upload("up2", file, scope).getBoolean("complete"));
    assertEquals(0, AppHarness.events(activity).stream().filter(reply("up2", "progress")).count());
  }

  @Test
  public void downloadedAttachmentIsCheckedAndReadInParts() throws Exception {
    String scope = AppHarness.signIn(activity, server.baseUrl(), "doctor", "secret");
    byte[] file = random(1_500_000);
    String sha256 = upload("up", file, scope).getString("sha256");

    assertTrue(inpatient.downloadAsset("down", "scan1", sha256, scope));
    JSONObject download = await(activity, reply("down", "result")).getJSONObject("result");
    assertEquals(file.length, download.getLong("size"));
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    for (int index = 0; copy.size() < file.length; index++) {
      copy.write(Base64.getDecoder().decode(inpatient.readDownloadPart(download.getString("downloadId"), index, scope)));
    }
    assertArrayEquals(file, copy.toByteArray());
    inpatient.releaseDownload(download.getString("downloadId"), scope);
    assertEquals("", inpatient.readDownloadPart(download.getString("downloadId"), 0, scope));

    assertTrue(inpatient.downloadAsset("bad", "scan1", "0".repeat(64), scope));
    assertEquals("NETWORK_ERROR", await(activity, reply("bad", "error")).getString("code"));
  }

  private JSONObject upload(String requestId, byte[] file, String scope) throws Exception {
    assertTrue(ok(inpatient.beginAsset(requestId, "scan1", scope)));
    for (int offset = 0; offset < file.length; offset += 1_000_000) {
      byte[] piece = java.util.Arrays.copyOfRange(file, offset, Math.min(file.length, offset + 1_000_000));
      assertTrue(ok(inpatient.appendAsset(requestId, "scan1", dataUrl("application/pdf", piece), scope)));
    }
    String meta = "{\"id\":\"scan1\",\"sourceId\":\"src1\",\"name\":\"扫描.pdf\",\"mimeType\":\"application/pdf\"}";
    assertTrue(inpatient.uploadAsset(requestId, "case1", meta, scope));
    return await(activity, reply(requestId, "result")).getJSONObject("result");
  }

  private static String manifest(String requestId, String scope, String accountScope, String... assets) throws Exception {
    JSONArray list = new JSONArray();
    for (String id : assets) list.put(new JSONObject().put("id", id));
    return new JSONObject().put("requestId", requestId).put("schemaVersion", 1).put("revision", 1)
        .put("sources", new JSONArray().put("病程记录").put("检验报告")).put("assets", list)
        .put("localAccountScope", scope).put("accountScope", accountScope).toString();
  }

  private static byte[] random(int size) {
    byte[] bytes = new byte[size];
    new Random(size).nextBytes(bytes);
    return bytes;
  }
}
