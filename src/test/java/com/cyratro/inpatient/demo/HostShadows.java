package com.cyratro.inpatient.demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.media.AudioRecordingConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Pieces of the Android host that Robolectric 4.18.1 lacks. */
final class HostShadows {
  private HostShadows() {}

  /** AudioRecord's monitor, which has no shadow: no recording configuration is known. */
  @Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
  public static class RecordingMonitor {
    @Implementation
    protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
      return null;
    }
  }

  /** PdfDocument's natives, which have no backend here: the written file only names its pages. */
  @Implements(PdfDocument.class)
  public static class Pdf {
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
      return 1;
    }

    /** Each page draws on a canvas of Robolectric's own, as a real page does on the PDF's. */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
      Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
      return ReflectionHelpers.getField(canvas, "mNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long document) {
      pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream output, byte[] chunk) throws IOException {
      output.write(("%PDF-1.4 pages " + pages + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {}
  }
}
