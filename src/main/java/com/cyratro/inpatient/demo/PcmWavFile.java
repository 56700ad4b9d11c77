/*
 * Writes a 16 kHz, mono, 16-bit PCM WAV file as audio arrives. The constructor creates a new file
 * with a header claiming zero data. append writes whole frames up to a two-hour cap. checkpoint
 * rewrites the size fields and returns to the end of the data, and close runs a final synced
 * checkpoint. repair trims a file left unclosed to whole frames within the cap and rewrites its
 * header. Instance methods are synchronized, so appends and header rewrites never interleave their
 * file positions.
 */
package com.cyratro.inpatient.demo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class PcmWavFile implements Closeable {
  public static final int SAMPLE_RATE = 16_000;
  public static final int CHANNELS = 1;
  public static final int BYTES_PER_FRAME = 2;
  public static final int HEADER_BYTES = 44;
  public static final long MAX_DURATION_MS = 2L * 60 * 60 * 1_000;
  public static final long MAX_FILE_BYTES = 256L * 1024 * 1024;
  /**
   * 16,000 × 2 × 7,200 s = 230,400,000 bytes.
   */
  public static final long MAX_DATA_BYTES = SAMPLE_RATE * BYTES_PER_FRAME * (MAX_DURATION_MS / 1_000);

  private final RandomAccessFile file;
  private long dataBytes;
  private boolean closed;

  public PcmWavFile(File target) throws IOException {
    // Refuses to overwrite an existing recording.
    if (!target.createNewFile()) throw new IOException("Recording file already exists");
    RandomAccessFile opened = null;
    try {
      opened = new RandomAccessFile(target, "rw");
      // A zero-size header makes the file valid before any audio is written.
      writeHeader(opened, 0);
      opened.seek(HEADER_BYTES);
      file = opened;
    } catch (IOException error) {
      if (opened != null) try { opened.close(); } catch (IOException ignored) {}
      throw error;
    }
  }

  public synchronized int append(byte[] source, int offset, int length) throws IOException {
    if (closed) throw new IOException("Recording is closed");
    if (source == null || offset < 0 || length < 0 || offset > source.length - length) {
      throw new IllegalArgumentException("Invalid PCM buffer");
    }
    // Example: 1,001 bytes become 1,000, then are clamped to the remaining capacity; the return
    // value can be less than requested and is 0 at the limit.
    length -= length % BYTES_PER_FRAME;
    length = (int) Math.min(length, MAX_DATA_BYTES - dataBytes);
    if (length > 0) {
      file.write(source, offset, length);
      dataBytes += length;
    }
    return length;
  }

  public synchronized long dataBytes() {
    return dataBytes;
  }

  public synchronized long durationMs() {
    // 32,000 bytes per second, so 48,000 bytes give 1,500 ms.
    return dataBytes * 1_000 / (SAMPLE_RATE * BYTES_PER_FRAME);
  }

  public synchronized boolean atLimit() {
    return dataBytes >= MAX_DATA_BYTES;
  }

  public synchronized void checkpoint(boolean sync) throws IOException {
    if (closed) return;
    writeHeader(file, dataBytes);
    // writeHeader leaves the position inside the header, so this seek makes the next append
    // continue after the data.
    file.seek(HEADER_BYTES + dataBytes);
    if (sync) file.getFD().sync();
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) return;
    // Keeps the first error but still closes the file, and marks the object closed even when an
    // error is thrown.
    IOException first = null;
    try {
      checkpoint(true);
    } catch (IOException error) {
      first = error;
    }
    try {
      file.close();
    } catch (IOException error) {
      if (first == null) first = error;
    }
    closed = true;
    if (first != null) throw first;
  }

  public static long repair(File target) throws IOException {
    if (!target.isFile()) return 0;
    try (RandomAccessFile repaired = new RandomAccessFile(target, "rw")) {
      // Example: a 1,045-byte file gives 1,001 bytes, trimmed to 1,000 below; a file shorter than
      // 44 bytes gives 0 and is set to header length.
      long available = Math.max(0, Math.min(MAX_DATA_BYTES, repaired.length() - HEADER_BYTES));
      available -= available % BYTES_PER_FRAME;
      repaired.setLength(HEADER_BYTES + available);
      writeHeader(repaired, available);
      repaired.getFD().sync();
      return available;
    }
  }

  public static long durationForDataBytes(long bytes) {
    // Negative input counts as zero.
    return Math.max(0, bytes) * 1_000 / (SAMPLE_RATE * BYTES_PER_FRAME);
  }

  // Canonical 44-byte RIFF/WAVE header for 16-bit mono PCM.
  private static void writeHeader(RandomAccessFile output, long bytes) throws IOException {
    // The RIFF size is the data size plus 36; the byte rate is 32,000 and the block align is 2.
    output.seek(0);
    output.writeBytes("RIFF");
    little32(output, 36 + bytes);
    output.writeBytes("WAVEfmt ");
    little32(output, 16);
    little16(output, 1);
    little16(output, CHANNELS);
    little32(output, SAMPLE_RATE);
    little32(output, SAMPLE_RATE * BYTES_PER_FRAME);
    little16(output, BYTES_PER_FRAME);
    little16(output, 16);
    output.writeBytes("data");
    little32(output, bytes);
  }

  private static void little16(RandomAccessFile output, int value) throws IOException {
    // Little-endian: low byte first.
    output.write(value & 255);
    output.write(value >>> 8 & 255);
  }

  private static void little32(RandomAccessFile output, long value) throws IOException {
    // Writes the low 32 bits as four little-endian bytes; the data cap keeps sizes well within
    // that range.
    for (int shift = 0; shift < 32; shift += 8) output.write((int) (value >>> shift) & 255);
  }
}
