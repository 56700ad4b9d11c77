/*
 * Stand-in for ML Kit's document scanner, which no registry here serves; the device scanner it
 * opens is not rebuilt. Its start intent opens the system picker for images instead, so photos
 * picked there stand for scanned pages. Task and Tasks are the real play-services-tasks.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GmsDocumentScanning {
  private GmsDocumentScanning() {}

  public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
    return new GmsDocumentScanner(options);
  }

  public static final class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
      this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
      try {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit > 1)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        GmsDocumentScanningResult.pageLimit = options.pageLimit;
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, picker,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
      } catch (RuntimeException error) {
        return Tasks.forException(error);
      }
    }
  }
}
