package com.cyratro.inpatient.demo;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): runs MainActivity under Robolectric, does the WebView's part of loading
 * the page and prints what was served and which bridges the page can reach.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  private static final String[] BRIDGES = {"CyraTroAccount", "CyraTroCloud", "CyraTroInpatient",
      "CyraTroScanner", "CyraTroRecorder", "CyraTroAndroid", "CyraTroUpdates"};

  @Test
  public void start() throws Exception {
    MainActivity activity = AppHarness.launch().get();
    WebView webView = AppHarness.webView(activity);
    String url = shadowOf(webView).getLastLoadedUrl();
    System.out.println("MainActivity 已启动，加载 " + url);
    List<String> queue = new ArrayList<>(List.of(url));
    for (int i = 0; i < queue.size(); i++) {
      WebResourceResponse response = AppHarness.request(activity, queue.get(i));
      // A response without a status code is served by the WebView as 200.
      int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
      System.out.println("  " + status + " " + response.getMimeType() + "  " + queue.get(i));
      if (response.getData() == null) continue;
      String text;
      try (InputStream input = response.getData(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        input.transferTo(bytes);
        text = bytes.toString(StandardCharsets.UTF_8);
      }
      // The files that a page or module names: src/href attributes and module imports.
      Matcher names = Pattern.compile("(?:src=|href=|from |import )[\"']\\.?/?([\\w.-]+\\.(?:mjs|css|js))[\"']").matcher(text);
      while (names.find()) {
        String asset = url.substring(0, url.lastIndexOf('/') + 1) + names.group(1);
        if (!queue.contains(asset)) queue.add(asset);
      }
    }
    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    AppHarness.idle();
    System.out.println("页面已就绪；原生桥接:");
    for (String name : BRIDGES) {
      Object bridge = shadowOf(webView).getJavascriptInterface(name);
      System.out.println("  window." + name + " -> " + (bridge == null ? "未注册" : bridge.getClass().getSimpleName()));
    }
  }
}
