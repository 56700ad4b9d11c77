/*
 * Test helpers that launch MainActivity under Robolectric and play the WebView engine's part. They
 * feed it resource requests and page-finished callbacks, call its JavaScript bridges, and read
 * back events from the scripts PageShadow records. events parses every recorded script containing
 * .receive(, and await polls those events while idling the main looper. Tests waiting on
 * background work must therefore use await, not only idle. events casts the WebView's shadow to
 * PageShadow, so a test must list PageShadow in its @Config shadows.
 */
package com.cyratro.inpatient.demo;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity as the WebView would, and reads what reaches the page. */
final class AppHarness {
  static final String APP_URL = "https://appassets.androidplatform.net/assets/index.html";

  private AppHarness() {}

  /** Records every script the app evaluates in the page, events among them. */
  @Implements(WebView.class)
  public static class PageShadow extends ShadowWebView {
    /**
     * events holds this list's monitor while iterating, as a synchronized list needs for
     * iteration.
     */
    final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Keeps the default shadow behaviour, so tests can still use getLastEvaluatedJavascript and
      // its callback.
      super.evaluateJavascript(script, callback);
    }
  }

  static ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static WebView webView(MainActivity activity) {
    // The WebView is taken as the first child of the content view. Every helper here depends on
    // that layout.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebResourceResponse request(MainActivity activity, String url) {
    WebView view = webView(activity);
    // Calls the app's interceptor directly, as the WebView would when the page loads a resource.
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, webRequest(url));
  }

  static WebResourceRequest webRequest(String url) {
    // Describes a main-frame GET with no headers and no gesture.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  static void pageReady(MainActivity activity) {
    WebView view = webView(activity);
    // Idling afterwards runs whatever the app posts when the page finishes.
    shadowOf(view).getWebViewClient().onPageFinished(view, APP_URL);
    idle();
  }

  @SuppressWarnings("unchecked")
  static <T> T bridge(MainActivity activity, String name) {
    return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
  }

  /** Calls a bridge method by name, as the page does; MainActivity's own bridges are private classes. */
  static Object call(Object bridge, String name, Object... args) throws Exception {
    // The first public method with a matching name and argument count wins, so overloads that
    // differ only in parameter types are not told apart. setAccessible is needed because the
    // declaring class can be private.
    for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static String dataUrl(String mime, byte[] bytes) {
    return "data:" + mime + ";base64," + java.util.Base64.getEncoder().encodeToString(bytes);
  }

  static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // b & 0xff maps the signed byte to 0..255, so -1 prints as ff.
    for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
    return hex.toString();
  }

  static boolean ok(String reply) throws Exception {
    return new JSONObject(reply).getBoolean("ok");
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The events delivered to window.CyraTroEvents.receive, in order. */
  static List<JSONObject> events(MainActivity activity) {
    PageShadow shadow = (PageShadow) shadowOf(webView(activity));
    List<JSONObject> events = new ArrayList<>();
    synchronized (shadow.scripts) {
      for (String script : shadow.scripts) {
        int start = script.indexOf(".receive(");
        if (start < 0) continue;
        try {
          // 9 is the length of ".receive(". The text from there to the last character, taken to be
          // the closing parenthesis, is parsed as the event.
          events.add(new JSONObject(script.substring(start + 9, script.length() - 1)));
        } catch (Exception error) {
          throw new AssertionError(script, error);
        }
      }
    }
    return events;
  }

  /** Runs the main looper until an event matching the test reaches the page. */
  static JSONObject await(MainActivity activity, Predicate<JSONObject> test) throws Exception {
    // Polls for up to 20 seconds. The 10 ms sleep lets worker threads progress between looper
    // runs.
    long deadline = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < deadline) {
      idle();
      // Every event from the start is scanned each time, so an event delivered before this call
      // also matches. Tests therefore use distinct request ids.
      for (JSONObject event : events(activity)) if (test.test(event)) return event;
      Thread.sleep(10);
    }
    throw new AssertionError("no such event; page got " + events(activity));
  }

  static Predicate<JSONObject> stage(String type, String stage) {
    return event -> type.equals(event.optString("type")) && stage.equals(event.optString("stage"));
  }

  static Predicate<JSONObject> reply(String requestId, String stage) {
    return event -> requestId.equals(event.optString("requestId")) && stage.equals(event.optString("stage"));
  }

  /** Signs in through the page's bridge, as a debuggable build (plain http to this machine); answers the scope. */
  static String signIn(MainActivity activity, String base, String user, String password) throws Exception {
    activity.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
    AccountSession account = bridge(activity, "CyraTroAccount");
    // Derived from the event count, so several sign-ins in one test get distinct ids, e.g. login0
    // and then login3.
    String requestId = "login" + events(activity).size();
    if (!account.signIn(requestId, base, user, password)) throw new AssertionError("sign-in refused");
    return await(activity, reply(requestId, "signed-in")).getString("scope");
  }
}
