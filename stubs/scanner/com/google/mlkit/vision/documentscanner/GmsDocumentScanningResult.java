/*
 * Stand-in for ML Kit's scan result: the images picked in the stand-in scanner's picker (see
 * GmsDocumentScanning), at most the page limit, each one a page.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class GmsDocumentScanningResult {
  /** The page limit of the last scan started. */
  static volatile int pageLimit = 1;

  private final List<Page> pages;

  private GmsDocumentScanningResult(List<Page> pages) {
    this.pages = pages;
  }

  public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
    if (data == null) return null;
    List<Page> pages = new ArrayList<>();
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount() && pages.size() < pageLimit; i++) {
        Uri uri = clip.getItemAt(i).getUri();
        if (uri != null) pages.add(new Page(uri));
      }
    } else if (data.getData() != null) {
      pages.add(new Page(data.getData()));
    }
    return pages.isEmpty() ? null : new GmsDocumentScanningResult(pages);
  }

  public List<Page> getPages() {
    return pages;
  }

  public static final class Page {
    private final Uri imageUri;

    Page(Uri imageUri) {
      this.imageUri = imageUri;
    }

    public Uri getImageUri() {
      return imageUri;
    }
  }
}
