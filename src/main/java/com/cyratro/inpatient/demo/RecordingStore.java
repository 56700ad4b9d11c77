/*
 * Keeps recording sessions on disk as one JSON metadata file plus one WAV file per id, inside a
 * directory named by the SHA-256 hex of the login scope under the app's no-backup files directory.
 * Static maps shared by all instances hold in-progress sessions (LIVE) and the last failure per
 * scope (ERRORS). Each instance method that touches these maps holds the static LOCK. A session is
 * created by begin and updated by save until it is saved as complete or dropped by release. Once
 * terminal, it is listed by getState, streamed out by readChunk and deleted by ack, while load
 * recovers non-terminal sessions left behind when no recorder owns them.
 */
package com.cyratro.inpatient.demo;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingStore {
    /**
     * Upper bound on the length one readChunk call may request, 262144 bytes.
     */
    public static final int MAX_CHUNK_BYTES = 256 * 1024;
    /**
     * Cap on entries in a session's interruptions array, counting the single summary entry that
     * absorbs overflow.
     */
    public static final int MAX_INTERRUPTION_EVENTS = 256;
    /**
     * Limit of 2 MiB, applied both when write serializes metadata and while load reads it back.
     */
    private static final int MAX_METADATA_BYTES = 2 * 1024 * 1024;
    private static final String MERGED_NOTICE = "多次中断已合并，请回听核对";
    /**
     * Static, so every RecordingStore instance serializes on one monitor for LIVE, ERRORS and the
     * files.
     */
    private static final Object LOCK = new Object();
    /**
     * Copies of in-progress sessions keyed by key(scope, id); a session present here is not
     * recovered by load and is refused by ack.
     */
    private static final Map<String, JSONObject> LIVE = new LinkedHashMap<>();
    /**
     * Keyed by the scope hash alone, so each new failure replaces the previous one for that scope,
     * and begin clears it.
     */
    private static final Map<String, JSONObject> ERRORS = new LinkedHashMap<>();
    private final File root;

    public RecordingStore(Context context) {
        root = new File(context.getApplicationContext().getNoBackupFilesDir(), "recordings-v1");
    }

    /**
     * Rejects null, empty, NUL-containing or over-4096-character scopes; only the scope's hash
     * ever becomes a path element.
     */
    static void validateScope(String scope) {
        if (scope == null || scope.isEmpty() || scope.length() > 4096 || scope.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("登录范围无效");
        }
    }

    /**
     * Allows 1 to 96 ASCII letters, digits, underscores or hyphens, so an id cannot bring dots or
     * separators into the .json and .wav names built from it.
     */
    public static void validateId(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IllegalArgumentException("录音标识无效");
        }
    }

    /**
     * Formats each digest byte as two lowercase hex digits, 64 characters in all, with Locale.ROOT
     * so output is the same on every device locale.
     */
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : digest) {
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return out.toString();
    }

    private String key(String scope, String id) throws Exception {
        return hash(scope) + ":" + id;
    }

    /**
     * Both paths are canonicalized and the result must be a direct child of the canonical root;
     * otherwise nothing is created.
     */
    private File directory(String scope) throws Exception {
        validateScope(scope);
        File parent = root.getCanonicalFile();
        File directory = new File(parent, hash(scope)).getCanonicalFile();
        if (!parent.equals(directory.getParentFile())) {
            throw new IOException("录音路径无效");
        }
        // Throws only when the directory is absent and mkdirs could not create it.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建录音目录");
        }
        return directory;
    }

    private File metadataFile(String scope, String id) throws Exception {
        validateId(id);
        return new File(directory(scope), id + ".json");
    }

    /**
     * Unlike metadataFile, the WAV path is canonicalized and checked to sit directly inside the
     * scope directory.
     */
    File audioFile(String scope, String id) throws Exception {
        validateId(id);
        File directory = directory(scope);
        File value = new File(directory, id + ".wav").getCanonicalFile();
        if (!directory.equals(value.getParentFile())) {
            throw new IOException("录音路径无效");
        }
        return value;
    }

    /**
     * Round-trips through JSON text so nested arrays such as interruptions are not shared with the
     * original.
     */
    private static JSONObject duplicate(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * An open interruption (endMs null) is stored with durationMs 0. When the array already holds
     * MAX_INTERRUPTION_EVENTS entries, the array stays at 256 entries.
     */
    static void appendInterruption(JSONObject session, String reason, long startMs, Long endMs)
            throws Exception {
        if (startMs < 0 || (endMs != null && endMs < startMs)) {
            throw new IllegalArgumentException("Invalid interruption time");
        }
        JSONArray source = session.optJSONArray("interruptions");
        if (source == null) source = new JSONArray();
        JSONObject interruption = new JSONObject()
                .put("reason", reason)
                .put("startMs", startMs)
                .put("endMs", endMs == null ? JSONObject.NULL : endMs)
                .put("durationMs", endMs == null ? 0 : endMs - startMs);
        if (source.length() < MAX_INTERRUPTION_EVENTS) {
            source.put(interruption);
        } else {
            // Keep the first entries and fold the tail plus the new event into one summary entry.
            JSONArray compact = new JSONArray();
            // Indexes 0 through 254 are copied unchanged; slot 255 is reserved for the summary.
            for (int index = 0; index < MAX_INTERRUPTION_EVENTS - 1; index++) {
                compact.put(source.getJSONObject(index));
            }
            long mergedStart = startMs;
            long mergedEnd = endMs == null ? startMs : endMs;
            long count = 1;
            // An ordinary entry adds one to count and an earlier summary adds its own count.
            // Example: 256 ordinary entries plus a new event give a summary with count 2; the next
            // event folds that summary for count 3.
            for (int index = MAX_INTERRUPTION_EVENTS - 1;
                    index < source.length(); index++) {
                JSONObject old = source.getJSONObject(index);
                mergedStart = Math.min(mergedStart,
                        Math.max(0, old.optLong("startMs")));
                // An old entry with no end is treated as ending at its start plus its non-negative
                // duration.
                long oldEnd = old.isNull("endMs")
                        ? old.optLong("startMs") + Math.max(0,
                                old.optLong("durationMs"))
                        : old.optLong("endMs");
                mergedEnd = Math.max(mergedEnd, oldEnd);
                count += "additional_interruptions".equals(
                        old.optString("reason"))
                        ? Math.max(1, old.optLong("count", 1)) : 1;
            }
            // The summary stays open when the newest event is open, yet its durationMs still spans
            // the merged range.
            compact.put(new JSONObject()
                    .put("reason", "additional_interruptions")
                    .put("count", count)
                    .put("startMs", mergedStart)
                    .put("endMs", endMs == null ? JSONObject.NULL : mergedEnd)
                    .put("durationMs", Math.max(0, mergedEnd - mergedStart)));
            source = compact;
        }
        session.put("interruptions", source);
        session.put("message", interruptionMessage(session,
                session.optString("message")));
    }

    /**
     * Adds the notice after a full-width semicolon only when the last entry is a summary and base
     * lacks it, so repeated calls never stack it.
     */
    static String interruptionMessage(JSONObject session, String base) {
        JSONArray interruptions = session == null ? null
                : session.optJSONArray("interruptions");
        JSONObject latest = interruptions == null || interruptions.length() == 0
                ? null : interruptions.optJSONObject(interruptions.length() - 1);
        if (latest != null
                && "additional_interruptions".equals(latest.optString("reason"))
                && !base.contains(MERGED_NOTICE)) {
            return base + "；" + MERGED_NOTICE;
        }
        return base;
    }

    /**
     * Only these states are listed in getState, readable by readChunk and deletable by ack.
     */
    static boolean terminal(String state) {
        return "finished".equals(state) || "interrupted".equals(state)
                || "error".equals(state);
    }

    /**
     * Every caller (begin, save, load) holds LOCK. Oversized JSON is rejected before disk is
     * touched, and a failed write goes through failWrite so the previous file is kept.
     */
    private void write(JSONObject value) throws Exception {
        String scope = value.getString("scope");
        String id = value.getString("id");
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_METADATA_BYTES) {
            throw new IOException("录音中断记录过多");
        }
        AtomicFile atomic = new AtomicFile(metadataFile(scope, id));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * Returns null when no metadata exists, and refuses a record whose stored scope or id differs
     * from the request. It may rewrite the record during recovery, so callers must hold LOCK.
     */
    private JSONObject load(String scope, String id) throws Exception {
        File metadata = metadataFile(scope, id);
        // The .bak sibling counts too, since AtomicFile can hold the last good copy there.
        if (!metadata.exists()
                && !new File(metadata.getPath() + ".bak").exists()) return null;
        byte[] data;
        try (FileInputStream input = new AtomicFile(metadata).openRead();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before appending, so an oversized file fails without buffering past the
                // limit.
                if (output.size() + read > MAX_METADATA_BYTES) {
                    throw new IOException("录音元数据过大");
                }
                output.write(buffer, 0, read);
            }
            data = output.toByteArray();
        }
        JSONObject value = new JSONObject(
                new String(data, StandardCharsets.UTF_8));
        if (!scope.equals(value.optString("scope"))
                || !id.equals(value.optString("id"))) {
            throw new IOException("录音归属校验失败");
        }
        // A non-terminal session that is not live was cut off by a process death; recover what was captured.
        if (!terminal(value.optString("state")) && !LIVE.containsKey(key(scope, id))) {
            // The returned count is treated as audio data bytes, excluding the WAV header.
            long bytes = PcmWavFile.repair(audioFile(scope, id));
            // With no audio data the session is deleted and a scope failure recorded, so callers
            // see it as absent.
            if (bytes == 0) {
                abandonEmptyLocked(scope, id);
                failureLocked(scope, id, "前次启动未采集到音频，请重新录音");
                return null;
            }
            // Example: 3200 data bytes give a bytes field of 3200 plus HEADER_BYTES, while
            // durationMs comes from the 3200 data bytes alone.
            value.put("state", "interrupted")
                    .put("bytes", bytes + PcmWavFile.HEADER_BYTES)
                    .put("durationMs", PcmWavFile.durationForDataBytes(bytes))
                    .put("message", "录音进程已中断，已有音频已恢复，请导入；未自动重启麦克风");
            appendInterruption(value, "process_interrupted",
                    value.optLong("wallDurationMs"), null);
            // Persisting the terminal state means later loads skip recovery.
            write(value);
        }
        return value;
    }

    JSONObject begin(String scope, String id, String sourceId, String patientId,
            String recordedAt) throws Exception {
        synchronized (LOCK) {
            validateScope(scope);
            validateId(id);
            validateId(sourceId);
            validateId(patientId);
            String liveKey = key(scope, id);
            // LIVE spans all scopes and instances, so only one recording can be in progress at a
            // time.
            if (!LIVE.isEmpty() && !LIVE.containsKey(liveKey)) {
                throw new IOException("已有录音正在进行");
            }
            File metadata = metadataFile(scope, id);
            // Any leftover metadata, backup or audio with this id is refused, so an earlier
            // recording is never overwritten.
            if (metadata.exists() || new File(metadata.getPath() + ".bak").exists()
                    || audioFile(scope, id).exists()) {
                throw new IOException("此录音已存在，请使用新的录音标识");
            }
            JSONObject value = new JSONObject()
                    .put("id", id)
                    .put("sourceId", sourceId)
                    .put("patientId", patientId)
                    .put("scope", scope)
                    .put("state", "recording")
                    .put("durationMs", 0)
                    .put("wallDurationMs", 0)
                    .put("bytes", 0)
                    .put("mimeType", "audio/wav")
                    .put("recordedAt", recordedAt)
                    .put("interruptions", new JSONArray())
                    .put("message", "正在录音");
            // If the write throws, the live entry is removed again, so a failed begin leaves
            // nothing blocking the next one.
            LIVE.put(liveKey, duplicate(value));
            ERRORS.remove(hash(scope));
            try {
                write(value);
            } catch (Exception saveError) {
                LIVE.remove(liveKey);
                throw saveError;
            }
            return value;
        }
    }

    /**
     * The write happens first, so LIVE changes only after a successful save: complete drops the
     * entry, otherwise its copy is replaced.
     */
    void save(JSONObject value, boolean complete) throws Exception {
        synchronized (LOCK) {
            String scope = value.getString("scope");
            String id = value.getString("id");
            write(value);
            if (complete) {
                LIVE.remove(key(scope, id));
            } else {
                LIVE.put(key(scope, id), duplicate(value));
            }
        }
    }

    /**
     * The stored record keeps its last state, so a non-terminal one goes through recovery on its
     * next load.
     */
    void release(String scope, String id) {
        synchronized (LOCK) {
            try {
                LIVE.remove(key(scope, id));
            } catch (Exception ignored) {
            }
        }
    }

    void failure(String scope, String id, String message) {
        synchronized (LOCK) {
            try {
                failureLocked(scope, id, message);
            } catch (Exception ignored) {
            }
        }
    }

    private void failureLocked(String scope, String id, String message) throws Exception {
        validateScope(scope);
        validateId(id);
        ERRORS.put(hash(scope), new JSONObject().put("id", id).put("message", message));
    }

    /**
     * Refuses when the WAV is longer than HEADER_BYTES, so recorded audio is never discarded here.
     * AtomicFile.delete also removes the backup copy.
     */
    private void abandonEmptyLocked(String scope, String id) throws Exception {
        File audio = audioFile(scope, id);
        if (audio.exists() && audio.length() > PcmWavFile.HEADER_BYTES) {
            throw new IOException("录音已有内容，不能撤回为空启动");
        }
        if (audio.exists() && !audio.delete()) {
            throw new IOException("无法撤回空录音");
        }
        new AtomicFile(metadataFile(scope, id)).delete();
        LIVE.remove(key(scope, id));
    }

    void abandonEmpty(String scope, String id) throws Exception {
        synchronized (LOCK) {
            abandonEmptyLocked(scope, id);
        }
    }

    /**
     * Takes the instance monitor, then LOCK. Loading pending sessions may recover and rewrite
     * interrupted ones as a side effect.
     */
    public synchronized JSONObject getState(String scope) throws Exception {
        synchronized (LOCK) {
        validateScope(scope);
        JSONObject active = null;
        // If several live entries share the scope, the last in insertion order wins.
        for (JSONObject value : LIVE.values()) {
            if (scope.equals(value.optString("scope"))) active = duplicate(value);
        }
        Set<String> ids = new HashSet<>();
        File[] files = directory(scope).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Example: "a1.json.bak" becomes "a1.json", then "a1"; the set merges it with the
                // id from "a1.json".
                if (name.endsWith(".json.bak")) {
                    name = name.substring(0, name.length() - 4);
                }
                if (!name.endsWith(".json")) continue;
                String id = name.substring(0, name.length() - 5);
                if (id.matches("[A-Za-z0-9_-]{1,96}")) ids.add(id);
            }
        }
        // Sorting makes pending order independent of directory listing order.
        ArrayList<String> orderedIds = new ArrayList<>(ids);
        Collections.sort(orderedIds);
        JSONArray pending = new JSONArray();
        for (String id : orderedIds) {
            // Live sessions are reported as active, never pending, and are not loaded, which keeps
            // recovery off them.
            if (LIVE.containsKey(key(scope, id))) continue;
            JSONObject value = load(scope, id);
            if (value != null && terminal(value.optString("state"))) {
                pending.put(duplicate(value));
            }
        }
        JSONObject error = ERRORS.get(hash(scope));
        return new JSONObject()
                .put("apiVersion", 1)
                .put("active", active == null ? JSONObject.NULL : active)
                .put("pending", pending)
                .put("lastError", error == null ? JSONObject.NULL
                        : duplicate(error));
        }
    }

    /**
     * Returns a copy of the live snapshot if present; otherwise load may recover the stored record
     * or return null.
     */
    public synchronized JSONObject getSession(String scope, String id) throws Exception {
        synchronized (LOCK) {
        validateScope(scope);
        validateId(id);
        JSONObject live = LIVE.get(key(scope, id));
        return live == null ? load(scope, id) : duplicate(live);
        }
    }

    /**
     * The nested getSession call re-enters monitors this thread already holds, which Java allows.
     */
    public synchronized JSONObject readChunk(String scope, String id, long offset,
            int length) throws Exception {
        synchronized (LOCK) {
        JSONObject session = getSession(scope, id);
        if (session == null) throw new IOException("录音不存在");
        if (!terminal(session.optString("state"))) {
            throw new IOException("请结束录音后再导入");
        }
        // An offset equal to the file size is allowed and yields an empty chunk with eof true.
        if (offset < 0 || length <= 0 || length > MAX_CHUNK_BYTES) {
            throw new IllegalArgumentException("录音分块参数无效");
        }
        File audio = audioFile(scope, id);
        long total = audio.length();
        if (!audio.isFile() || offset > total) {
            throw new IOException("录音文件不可读取");
        }
        // Example: total 1000, offset 900 and length 4096 give 100 bytes and eof true.
        int actual = (int) Math.min(length, total - offset);
        byte[] data = new byte[actual];
        try (RandomAccessFile input = new RandomAccessFile(audio, "r")) {
            input.seek(offset);
            input.readFully(data);
        }
        return new JSONObject()
                .put("ok", true)
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
                .put("eof", offset + actual >= total)
                .put("totalBytes", total);
        }
    }

    /**
     * A missing session reports alreadyAcknowledged, so repeated acknowledgements succeed.
     */
    public synchronized JSONObject ack(String scope, String id) throws Exception {
        synchronized (LOCK) {
        JSONObject session = getSession(scope, id);
        if (session == null) {
            return new JSONObject().put("ok", true).put("alreadyAcknowledged", true);
        }
        // The LIVE check also refuses a session saved with a terminal state but not marked
        // complete.
        if (!terminal(session.optString("state")) || LIVE.containsKey(key(scope, id))) {
            throw new IOException("录音尚未结束，不能确认导入");
        }
        // Audio goes first; if its deletion fails, the metadata remains and the session can be
        // acknowledged again.
        File audio = audioFile(scope, id);
        if (audio.exists() && !audio.delete()) {
            throw new IOException("录音已导入，但本机文件暂时无法删除");
        }
        new AtomicFile(metadataFile(scope, id)).delete();
        // Rechecked because AtomicFile.delete returns no result.
        if (metadataFile(scope, id).exists()) {
            throw new IOException("录音已导入，但元数据暂时无法删除");
        }
        return new JSONObject().put("ok", true);
        }
    }
}
