/*
 * Runs one microphone capture session at a time as a foreground service, writing PCM audio through
 * PcmWavFile and session metadata through RecordingStore. A caller goes through start, which
 * reserves a scope and id under START_LOCK and launches the service with a numbered reservation
 * token. onStartCommand begins capture only if that token still matches, then hands the work to a
 * single worker thread running capture. Pause, resume and finish arrive through command,
 * finishActive or notification intents, which set volatile flags and notify pauseLock so the loop
 * wakes early. On exit the loop repairs the WAV, saves or records a failure, and stops the service
 * on the main thread.
 */
package com.cyratro.inpatient.demo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingService extends Service {
    /**
     * Called from changed() on whichever thread triggers it, the worker or the main thread, with
     * the current scope and session id; exceptions thrown by a listener are swallowed.
     */
    public interface StateListener { void onRecordingStateChanged(String scope, String id); }

    private static final String CHANNEL = "inpatient-recording-v1";
    private static final int NOTIFICATION_ID = 8107;
    private static final String ACTION_START = "com.cyratro.inpatient.demo.recording.START";
    private static final String ACTION_PAUSE = "com.cyratro.inpatient.demo.recording.PAUSE";
    private static final String ACTION_RESUME = "com.cyratro.inpatient.demo.recording.RESUME";
    private static final String ACTION_FINISH = "com.cyratro.inpatient.demo.recording.FINISH";
    /**
     * Copy-on-write, so changed() can iterate while listeners are added or removed from other
     * threads.
     */
    private static final CopyOnWriteArraySet<StateListener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Guards every reservation field below and the static counters, and orders start against
     * finishActive, onStartCommand and the end of capture.
     */
    private static final Object START_LOCK = new Object();
    /**
     * Set in onCreate and cleared in onDestroy; volatile so command can read it without taking
     * START_LOCK.
     */
    private static volatile RecordingService runningInstance;
    private static String reservedScope;
    private static String reservedId;
    /**
     * A single thread, so capture never overlaps itself; shutdownNow in onDestroy interrupts its
     * blocking waits.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Object pauseLock = new Object();
    private PowerManager.WakeLock wakeLock;
    private RecordingStore store;
    /**
     * Written by command, finishActive, notification intents or onDestroy and read by the worker
     * loop, so each is volatile.
     */
    private volatile boolean captureStarted, foreground, manualPaused, finishing, destroyed, silenced;
    private volatile String scope, sessionId, sourceId, patientId, finishMessage = "录音已结束，请导入";
    private JSONObject session; private File wavePath; private PcmWavFile wav; private volatile AudioRecord audio;
    private AudioManager.AudioRecordingCallback recordingCallback; private long startedAt;
    private long checkpointAt; private long syncAt;
    /**
     * reservationCounter only grows, so each start gets a distinct token and a late intent
     * carrying an older token is rejected.
     */
    private static long reservedAt; private static long reservationCounter, reservedToken; private static boolean reservationCancelled;

    public static void addStateListener(StateListener listener) { if (listener != null) LISTENERS.add(listener); }
    public static void removeStateListener(StateListener listener) { LISTENERS.remove(listener); }

    /**
     * If the matching session is already capturing, or a reservation for it is pending, the call
     * returns quietly, so repeated starts are harmless. A different session in either state
     * throws.
     */
    public static void start(Context context, String scope, String id, String sourceId, String patientId) {
        RecordingStore.validateScope(scope); RecordingStore.validateId(id);
        RecordingStore.validateId(sourceId); RecordingStore.validateId(patientId);
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("请先允许麦克风权限");
        synchronized (START_LOCK) {
            RecordingService service = runningInstance;
            if (service != null && service.captureStarted) {
                if (service.finishing || service.destroyed) throw new IllegalStateException("录音正在保存，请稍候重试");
                if (!scope.equals(service.scope) || !id.equals(service.sessionId))
                    throw new IllegalStateException("已有录音正在进行，请先结束");
                return;
            }
            // A reservation whose service never came up is dropped after ten seconds.
            if (reservedId != null && runningInstance == null
                    && SystemClock.elapsedRealtime() - reservedAt > 10_000L) clearReservation();
            if (reservedId != null) {
                if (!reservedId.equals(id) || !reservedScope.equals(scope))
                    throw new IllegalStateException("已有录音正在进行，请先结束");
                return;
            }
            reservedScope = scope; reservedId = id;
            reservedAt = SystemClock.elapsedRealtime();
            // The token travels in the intent and must equal reservedToken when onStartCommand
            // runs.
            reservedToken = ++reservationCounter;
            reservationCancelled = false;
            Intent intent = new Intent(context, RecordingService.class).setAction(ACTION_START)
                    .putExtra("scope", scope).putExtra("id", id).putExtra("sourceId", sourceId)
                    .putExtra("patientId", patientId).putExtra("reservation", reservedToken);
            // If the service cannot be started, the reservation is dropped so it does not block
            // the next start.
            try { context.startForegroundService(intent); }
            catch (RuntimeException error) { clearReservation(); throw error; }
        }
    }

    /**
     * Only the running instance with the same scope and id is affected. Before onCreate has run,
     * runningInstance is null and this throws.
     */
    public static void command(Context context, String scope, String id, String action) {
        RecordingStore.validateScope(scope); RecordingStore.validateId(id);
        RecordingService service = runningInstance;
        if (service == null || !scope.equals(service.scope) || !id.equals(service.sessionId))
            throw new IllegalStateException("当前录音已结束或不可用");
        if ("pause".equals(action)) service.manualPaused = true;
        else if ("resume".equals(action)) service.manualPaused = false;
        else if ("finish".equals(action)) service.finishing = true;
        else throw new IllegalArgumentException("录音操作无效");
        // Wakes the worker out of its pause or retry wait so the new flag takes effect at once
        // instead of after the timeout.
        synchronized (service.pauseLock) { service.pauseLock.notifyAll(); }
    }

    public static void finishActive(Context context, String reason) {
        RecordingService service;
        synchronized (START_LOCK) {
            service = runningInstance;
            // A reservation whose capture has not begun is marked cancelled, so the later
            // onStartCommand refuses it and records a failure.
            if (reservedId != null && (service == null || !service.captureStarted))
                reservationCancelled = true;
        }
        if (service == null) return;
        service.finishMessage = "登录已结束，录音已保存，重新登录原账号后可导入";
        service.finishing = true;
        synchronized (service.pauseLock) { service.pauseLock.notifyAll(); }
    }

    /**
     * Every caller holds START_LOCK.
     */
    private static void clearReservation() {
        reservedScope = null; reservedId = null; reservedAt = 0; reservedToken = 0;
        reservationCancelled = false;
    }

    @Override public void onCreate() {
        // runningInstance is published here, before any start command is delivered, so command and
        // finishActive can reach a service that is still preparing.
        super.onCreate(); store = new RecordingStore(this); runningInstance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "后台录音", NotificationManager.IMPORTANCE_LOW));
        wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":recording");
        // Not reference counted, so one release drops the lock however many times acquire ran.
        wakeLock.setReferenceCounted(false);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent cannot carry a session, so the service stops.
        if (intent == null) { stopSelf(startId); return START_NOT_STICKY; }
        String action = intent.getAction();
        if (!ACTION_START.equals(action)) {
            // Notification actions are matched against the session already loaded. A mismatch
            // stops the service only when nothing is being captured.
            if (scope == null || !scope.equals(intent.getStringExtra("scope"))
                    || !sessionId.equals(intent.getStringExtra("id"))) {
                if (!captureStarted) stopSelf(startId);
                return START_NOT_STICKY;
            }
            if (ACTION_PAUSE.equals(action)) manualPaused = true;
            else if (ACTION_RESUME.equals(action)) manualPaused = false;
            else if (ACTION_FINISH.equals(action)) finishing = true;
            synchronized (pauseLock) { pauseLock.notifyAll(); }
            return START_NOT_STICKY;
        }
        // A second start intent reaching a capturing service is ignored.
        if (captureStarted) return START_NOT_STICKY;
        // Assigned before the reservation check so the failure paths below can write to the store
        // under this scope and id.
        scope = intent.getStringExtra("scope"); sessionId = intent.getStringExtra("id");
        sourceId = intent.getStringExtra("sourceId"); patientId = intent.getStringExtra("patientId");
        synchronized (START_LOCK) {
            // Only the start request matching the current, uncancelled reservation may begin capturing.
            if (reservationCancelled || reservedId == null || !reservedId.equals(sessionId)
                    || !reservedScope.equals(scope) || reservedToken != intent.getLongExtra("reservation", -1)) {
                // The reservation is cleared only when it belongs to this intent's id, so a newer
                // reservation for another session survives.
                if (sessionId != null && sessionId.equals(reservedId)) clearReservation();
                if (scope != null && sessionId != null)
                    store.failure(scope, sessionId, "登录状态已改变，本次录音未启动");
                changed(); stopSelf(startId); return START_NOT_STICKY;
            }
        }
        try {
            // Extras are checked again because the intent may not have come from start.
            RecordingStore.validateScope(scope); RecordingStore.validateId(sessionId);
            RecordingStore.validateId(sourceId); RecordingStore.validateId(patientId);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("请先允许麦克风权限");
            Notification notification = notification("正在准备录音");
            // From API 30 the microphone foreground type must be declared to record while in the
            // background.
            if (Build.VERSION.SDK_INT >= 30) startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTIFICATION_ID, notification);
            // captureStarted is set before the worker runs, so a concurrent start sees the session
            // as active.
            foreground = true; captureStarted = true;
            worker.execute(this::capture);
        } catch (Exception error) {
            if (scope != null && sessionId != null)
                store.failure(scope, sessionId, "录音未能启动，请检查麦克风权限并重试");
            // On any failure the reservation is released so a new start can proceed.
            changed(); synchronized (START_LOCK) { clearReservation(); }
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void capture() {
        // Defaults for a loop that ends without finishing, such as a device error or an exception.
        String finishReason = "interrupted", finishState = "录音已中断，已有音频已保存，请导入";
        try {
            startedAt = SystemClock.elapsedRealtime(); checkpointAt = 0; syncAt = 0;
            session = store.begin(scope, sessionId, sourceId, patientId, Instant.now().toString());
            wavePath = store.audioFile(scope, sessionId); acquireWakeLock(); changed();
            byte[] buffer = new byte[6_400];
            while (true) {
                if (destroyed || finishing) break;
                // Reaching the duration or size limit is treated as a normal finish with its own
                // message.
                if (wallMs() >= PcmWavFile.MAX_DURATION_MS || wav != null && wav.atLimit()) {
                    finishing = true; finishMessage = "已达到录音时长或大小上限，音频已保存，请导入"; break;
                }
                if (manualPaused) {
                    // Pausing gives up the microphone and wake lock. The open gap is closed so a
                    // pause is not counted as an interruption. The wait lasts up to 500 ms before
                    // the loop checks its flags again.
                    releaseAudio(); releaseWakeLock(); closeGap(); state("paused", "已暂停，点击继续后恢复录音");
                    checkpoint(false); synchronized(pauseLock){ if(manualPaused && !finishing && !destroyed) pauseLock.wait(500);} continue;
                }
                acquireWakeLock();
                // Reopens the microphone after a pause, a device error or a failed attempt,
                // retrying each second while it fails.
                if (audio == null) {
                    try { openAudio(); }
                    catch (SecurityException error) { openGap("microphone_permission"); state("blocked", "麦克风权限不可用；任务保留，可结束后重新授权"); checkpoint(false); waitRetry(1_000); continue; }
                    catch (RuntimeException error) { openGap("audio_device_unavailable"); state("blocked", "麦克风暂不可用，正在自动重试"); checkpoint(false); waitRetry(1_000); continue; }
                }
                AudioRecord current = audio;
                // onDestroy may release and null audio from another thread, so the loop works on a
                // local copy.
                if (current == null) continue;
                int read = current.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                if (read > 0) {
                    // Partial frames are dropped: with 2-byte frames, a read of 6,399 bytes keeps
                    // 6,398.
                    read -= read % PcmWavFile.BYTES_PER_FRAME; if (read == 0) continue;
                    // Silencing is polled here as well as reported through the callback registered
                    // in openAudio.
                    AudioRecordingConfiguration configuration = current.getActiveRecordingConfiguration();
                    if (configuration != null) silenced = configuration.isClientSilenced();
                    // While the system silences the microphone, silence is written to keep the timeline intact.
                    if (silenced) {
                        openGap("microphone_silenced"); state("blocked", "麦克风被系统或通话暂时占用，已标记中断；释放后自动恢复");
                        Arrays.fill(buffer, 0, read, (byte) 0);
                    } else { closeGap(); state("recording", "正在录音"); }
                    if (wav == null) wav = new PcmWavFile(wavePath);
                    wav.append(buffer, 0, read); checkpoint(false);
                } else if (read == AudioRecord.ERROR_BAD_VALUE) {
                    finishState = "录音参数异常，已有音频已保存，请结束后重试"; break;
                } else if (read < 0) {
                    // Other errors drop the recorder and retry after 500 ms. The gap stays open
                    // until audio flows again.
                    openGap(read == AudioRecord.ERROR_DEAD_OBJECT ? "audio_record_dead" : "audio_record_error");
                    state("blocked", "音频设备中断，正在重建录音；已有音频保留"); releaseAudio(); checkpoint(true); waitRetry(500);
                } else waitRetry(20);
            }
            // Only a finish request that did not come from onDestroy is saved as finished with the
            // pending message.
            if (finishing && !destroyed) { finishReason = "finished"; finishState = finishMessage; }
        } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        catch (Exception error) { finishState = "录音遇到错误，已有音频保留，请导入后重试"; }
        finally {
            // The recorder is released and any open gap is closed before the final save, so
            // interruption durations end at the stop time.
            releaseAudio(); closeGap();
            try {
                if (wav != null) wav.close();
                // repair returns the count of audio data bytes, and the header size is added for
                // the stored total; zero means nothing usable was captured.
                long audioBytes = wavePath == null ? 0 : PcmWavFile.repair(wavePath);
                if (session != null && audioBytes > 0) {
                    session.put("durationMs", PcmWavFile.durationForDataBytes(audioBytes))
                            .put("wallDurationMs", wallMs()).put("bytes", audioBytes + PcmWavFile.HEADER_BYTES)
                            .put("state", finishReason).put("message", RecordingStore.interruptionMessage(session, finishState));
                    store.save(session, true);
                } else {
                    // An empty session is removed and replaced by a failure record telling the
                    // user to record again.
                    if (session != null) store.abandonEmpty(scope, sessionId);
                    store.failure(scope, sessionId, "未采集到可导入的音频，请重新录音");
                }
            } catch (Exception error) {
                store.failure(scope, sessionId, "录音保存未完成，已有文件保留，重新打开后将恢复");
            } finally {
                // Runs on every exit path: frees the store entry and wake lock, notifies
                // listeners, drops this session's reservation and stops the service.
                store.release(scope, sessionId); releaseWakeLock(); changed();
                synchronized (START_LOCK) {
                    if (sessionId != null && sessionId.equals(reservedId)) clearReservation();
                }
                // stopForeground and stopSelf are posted to the main thread rather than called
                // from the worker.
                getMainExecutor().execute(() -> { if (foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; } stopSelf(); });
            }
        }
    }

    private void openAudio() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Microphone permission revoked");
        int minimum = AudioRecord.getMinBufferSize(PcmWavFile.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException("PCM format unavailable");
        AudioRecord created = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(PcmWavFile.SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minimum << 1, 12_800)).build();
        try {
            if (created.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("AudioRecord unavailable");
            // This local sessionId is the audio session of this recorder, not the recording id;
            // the callback uses it to find its own configuration.
            int sessionId = created.getAudioSessionId();
            AudioManager.AudioRecordingCallback callback = new AudioManager.AudioRecordingCallback() {
                @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) {
                    // Events for a recorder that has since been replaced are ignored.
                    if (audio != created) return;
                    for (AudioRecordingConfiguration configuration : configurations) {
                        if (configuration.getClientAudioSessionId() == sessionId) {
                            silenced = configuration.isClientSilenced();
                            return;
                        }
                    }
                }
            };
            // audio is assigned before registering so the callback's identity check passes at
            // once.
            audio = created; recordingCallback = callback; silenced = false;
            created.registerAudioRecordingCallback(getMainExecutor(), callback);
            created.startRecording();
            if (created.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IllegalStateException("Microphone start failed");
            AudioRecordingConfiguration configuration = created.getActiveRecordingConfiguration();
            if (configuration != null) silenced = configuration.isClientSilenced();
        } catch (RuntimeException error) {
            // releaseAudio covers a recorder already stored in audio. The extra release covers a
            // failure before that assignment, such as an uninitialized state.
            releaseAudio();
            try { created.release(); } catch (Exception ignored) {}
            throw error;
        }
    }

    private void releaseAudio() {
        // Fields are cleared first so the loop and the callback stop using the recorder before it
        // is stopped.
        AudioRecord current = audio; audio = null;
        AudioManager.AudioRecordingCallback callback = recordingCallback; recordingCallback = null;
        if (current != null) {
            if (callback != null) try { current.unregisterAudioRecordingCallback(callback); }
            catch (Exception ignored) {}
            try { current.stop(); } catch (Exception ignored) {}
            try { current.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns 0 before capture has set startedAt, and never a negative value.
     */
    private long wallMs() { return startedAt == 0 ? 0 : Math.max(0, SystemClock.elapsedRealtime() - startedAt); }
    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire(Math.max(1_000L, 7_201_000L - wallMs()));
    }
    private void releaseWakeLock() { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }
    private void waitRetry(long millis) throws InterruptedException {
        // No wait once finishing or destroyed, so shutdown is not delayed.
        synchronized (pauseLock) { if (!finishing && !destroyed) pauseLock.wait(millis); }
    }

    private void openGap(String reason) throws Exception {
        if (session == null) return;
        JSONArray gaps = session.getJSONArray("interruptions");
        // At most one gap is open at a time: if the latest has no endMs, a new reason is not
        // recorded.
        if (gaps.length() > 0 && gaps.getJSONObject(gaps.length() - 1).isNull("endMs")) return;
        RecordingStore.appendInterruption(session, reason, wallMs(), null);
    }

    /**
     * Errors are swallowed because this also runs from the finally block of capture.
     */
    private void closeGap() {
        if (session == null) return;
        try {
            JSONArray gaps = session.getJSONArray("interruptions");
            if (gaps.length() == 0) return;
            JSONObject gap = gaps.getJSONObject(gaps.length() - 1);
            if (gap.isNull("endMs")) {
                long now = wallMs();
                gap.put("endMs", now).put("durationMs", Math.max(0, now - gap.optLong("startMs")));
            }
        } catch (Exception ignored) {}
    }

    private void state(String value, String message) throws Exception {
        message = RecordingStore.interruptionMessage(session, message);
        // Unchanged state and message return early, so writing "recording" for every buffer does
        // not force a save each time.
        if (value.equals(session.optString("state")) && message.equals(session.optString("message"))) return;
        session.put("state", value).put("message", message);
        checkpoint(true);
    }

    private void checkpoint(boolean force) throws Exception {
        if (session == null) return; long now = SystemClock.elapsedRealtime();
        // Unforced calls are limited to one save per second, and the audio file is synced every
        // five seconds. At now 12,300 with checkpointAt 11,000 and syncAt 8,000, the save proceeds
        // but the sync does not, since 4,300 is under 5,000.
        if (!force && now - checkpointAt < 1_000) return;
        if (wav != null) wav.checkpoint(force || now - syncAt >= 5_000);
        if (force || now - syncAt >= 5_000) syncAt = now;
        session.put("durationMs", wav == null ? 0 : wav.durationMs())
                .put("wallDurationMs", wallMs()).put("bytes", wav == null ? 0 : wav.dataBytes() + PcmWavFile.HEADER_BYTES);
        JSONArray gaps = session.getJSONArray("interruptions");
        if (gaps.length() > 0) {
            JSONObject gap = gaps.getJSONObject(gaps.length() - 1);
            // An open gap's duration is updated to the present so stored metadata shows how long
            // it has lasted.
            if (gap.isNull("endMs")) gap.put("durationMs", Math.max(0, wallMs() - gap.optLong("startMs")));
        }
        store.save(session, false); checkpointAt = now; changed();
        // The message is read on the worker before posting, since session keeps changing on that
        // thread.
        String message = session.optString("message");
        getMainExecutor().execute(() -> { if (foreground && !destroyed)
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(message)); });
    }

    private void changed() {
        if (scope == null || sessionId == null) return;
        for (StateListener listener : LISTENERS) {
            // A failing listener does not stop the others or the capture loop.
            try { listener.onRecordingStateChanged(scope, sessionId); } catch (RuntimeException ignored) {}
        }
    }

    private PendingIntent actionIntent(String action, int request) {
        // Pause and resume share one request code, so the toggle replaces the earlier intent;
        // finish uses another. UPDATE_CURRENT refreshes the scope and id extras.
        return PendingIntent.getService(this, request,
                new Intent(this, RecordingService.class).setAction(action)
                        .putExtra("scope", scope).putExtra("id", sessionId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification notification(String message) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_app).setContentTitle("CyraTro 正在录音").setContentText(message)
            .setContentIntent(content).setOnlyAlertOnce(true).setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(new Notification.Action.Builder(null, manualPaused ? "继续" : "暂停",
                    actionIntent(manualPaused ? ACTION_RESUME : ACTION_PAUSE, NOTIFICATION_ID + 1)).build())
            .addAction(new Notification.Action.Builder(null, "结束并保存",
                    actionIntent(ACTION_FINISH, NOTIFICATION_ID + 2)).build());
        // From API 31 the notification is shown at once instead of possibly being delayed.
        if (Build.VERSION.SDK_INT >= 31) builder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    @Override public void onDestroy() {
        // Setting destroyed and notifying wakes the loop; shutdownNow then interrupts a blocking
        // wait.
        destroyed = true;
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        releaseAudio();
        releaseWakeLock();
        worker.shutdownNow();
        if (runningInstance == this) runningInstance = null;
        // A reservation whose capture never began is released here; otherwise capture's finally
        // block clears it.
        synchronized (START_LOCK) { if (!captureStarted) clearReservation(); }
        super.onDestroy();
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
