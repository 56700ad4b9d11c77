/*
 * Stand-in for ML Kit's document scanner options, which no registry here serves: only the members
 * that DocumentScannerController calls. See GmsDocumentScanning.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
  public static final int RESULT_FORMAT_JPEG = 1;
  public static final int SCANNER_MODE_FULL = 1;

  final int pageLimit;

  private GmsDocumentScannerOptions(int pageLimit) {
    this.pageLimit = pageLimit;
  }

  public static final class Builder {
    private int pageLimit = 1;

    /** The stand-in always picks from the gallery. */
    public Builder setGalleryImportAllowed(boolean allowed) {
      return this;
    }

    public Builder setPageLimit(int limit) {
      pageLimit = Math.max(1, limit);
      return this;
    }

    /** The stand-in only gives JPEG pages. */
    public Builder setResultFormats(int format, int... more) {
      return this;
    }

    /** The stand-in has a single mode: picking photos. */
    public Builder setScannerMode(int mode) {
      return this;
    }

    public GmsDocumentScannerOptions build() {
      return new GmsDocumentScannerOptions(pageLimit);
    }
  }
}
