package com.cyratro.inpatient.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PageShadow.class)
public class MainActivityTest {
  @Test
  public void startServesThePageAndDeliversQueuedEventsOnceReady() throws Exception {
    MainActivity activity = AppHarness.launch().get();
    WebView view = AppHarness.webView(activity);
    assertEquals(AppHarness.APP_URL, shadowOf(view).getLastLoadedUrl());

    WebResourceResponse page = AppHarness.request(activity, AppHarness.APP_URL);
    assertEquals("text/html", page.getMimeType());
    assertTrue(page.getData().read() >= 0);
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'none'"));
    assertEquals("text/javascript", AppHarness.request(activity, "https://appassets.androidplatform.net/assets/app.mjs").getMimeType());
    assertEquals(404, AppHarness.request(activity, "https://appassets.androidplatform.net/assets/secret.txt").getStatusCode());
    assertEquals(404, AppHarness.request(activity, "https://example.com/assets/index.html").getStatusCode());
    assertEquals(404, AppHarness.request(activity, "http://appassets.androidplatform.net/assets/index.html").getStatusCode());

    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, AppHarness.webRequest("https://example.com/")));
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, AppHarness.webRequest(AppHarness.APP_URL + "#x")));
    assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, AppHarness.webRequest(AppHarness.APP_URL)));

    // Events emitted before the page is ready wait, then arrive in order.
    AccountSession account = AppHarness.bridge(activity, "CyraTroAccount");
    CloudAnalysisClient cloud = AppHarness.bridge(activity, "CyraTroCloud");
    account.signOut();
    cloud.cancel("job1");
    AppHarness.idle();
    assertTrue(AppHarness.events(activity).isEmpty());
    AppHarness.pageReady(activity);
    List<JSONObject> events = AppHarness.events(activity);
    assertEquals(2, events.size());
    assertEquals("signed-out", events.get(0).getString("stage"));
    assertEquals("job1", events.get(1).getString("requestId"));
  }

  @Test
  public void updateBridgeOpensTheUpdateScreenOnlyOnceThePageIsReady() throws Exception {
    MainActivity activity = AppHarness.launch().get();
    Object updates = AppHarness.bridge(activity, "CyraTroUpdates");
    AppHarness.call(updates, "open");
    AppHarness.idle();
    assertNull(shadowOf(activity).getNextStartedActivity());

    AppHarness.pageReady(activity);
    AppHarness.call(updates, "open");
    AppHarness.idle();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(AppUpdateActivity.class.getName(), opened.getComponent().getClassName());

    AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class, opened).setup().get();
    LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    Button download = (Button) layout.getChildAt(1);
    download.performClick();
    Intent browser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse(BuildConfig.UPDATE_BASE_URL), browser.getData());
  }
}
