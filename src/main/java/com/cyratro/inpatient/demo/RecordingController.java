/*
 * Connects a web page's recording requests to a background recording service and reports the
 * outcomes back to the page as events. `start` checks the request, turns it into a pending request
 * and finishes on the main thread. There it either begins recording or asks for permissions, and
 * the permission result or a return to the foreground resumes it. Every bridge call checks that
 * the scope matches the signed-in account. `authGeneration` is bumped on account loss and on
 * close, so queued work from an older session does nothing.
 */
package com.cyratro.inpatient.demo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class RecordingController implements AutoCloseable {
    /**
     * The host activity passes its permission results to `onRequestPermissionsResult`, which
     * returns false for any other code so the host can handle it.
     */
    public static final int PERMISSION_REQUEST = 705;
    /**
     * Holds one start request across the permission prompt; `permissionGranted` marks a request
     * that has its microphone grant and is only waiting for the foreground.
     */
    private static final class Pending {
        final String requestId, scope, id, sourceId, patientId;
        final int generation;
        boolean permissionGranted;
        /**
         * A missing key makes `getString` throw, and an id failing `validId` throws
         * `IllegalArgumentException`; `start` catches both and returns false.
         */
        Pending(String r,String s,JSONObject p,int g) throws Exception{requestId=r;scope=s;generation=g;id=p.getString("id");sourceId=p.getString("sourceId");patientId=p.getString("patientId");if(!validId(id)||!validId(sourceId)||!validId(patientId))throw new IllegalArgumentException();}
    }
    private final Activity activity; private final AccountSession account; private final CloudAnalysisClient.Events events;
    private final RecordingStore store; private final Handler main=new Handler(Looper.getMainLooper());
    // Bumped on sign-out and close so that queued work from an earlier session is dropped.
    private final AtomicInteger authGeneration=new AtomicInteger(); private volatile boolean foreground,closed;
    /**
     * At most one start request is held at a time; a second `start` while this is set only gets an
     * error event.
     */
    private Pending pending;
    // The service reports each change from its worker; the page hears it on the main thread.
    private final RecordingService.StateListener listener=(scope,id)->main.post(()->emitState(id,scope));
    /**
     * The listener is registered on the static service here and removed in `close`.
     */
    public RecordingController(Activity a,AccountSession s,CloudAnalysisClient.Events e){activity=a;account=s;events=e;store=new RecordingStore(a);RecordingService.addStateListener(listener);}
    /**
     * Allows 1 to 96 letters, digits, underscores or hyphens: "rec_01" passes, while null, an
     * empty string or "a b" fail.
     */
    private static boolean validId(String v){return v!=null&&v.matches("[a-zA-Z0-9_-]{1,96}");}
    private static JSONObject json(Object...v){return AccountSession.json(v);}
    private boolean authorized(String scope){return !closed&&account.isSignedIn()&&scope!=null&&!scope.isEmpty()&&scope.equals(account.currentScope());}
    /**
     * The generation check refuses a request made before a sign-out, even if the same scope signs
     * back in.
     */
    private boolean authorized(Pending p){return p.generation==authGeneration.get()&&authorized(p.scope);}
    private void emitError(String requestId,String scope,String message){if(!authorized(scope))return;events.emit(json("type","recording","stage","error","requestId",requestId,"scope",scope,"error",message));}
    private void emitState(String requestId,String scope){if(!authorized(scope))return;try{events.emit(json("type","recording","stage","state","requestId",requestId,"scope",scope,"result",store.getState(scope)));}catch(Exception e){emitError(requestId,scope,"录音状态暂时无法读取，原始文件保留");}}
    @JavascriptInterface public String getState(String scope){if(!authorized(scope))return json("ok",false,"error","登录状态已变化，录音文件按原账号保留").toString();try{JSONObject result=store.getState(scope);result.put("ok",true);return result.toString();}catch(Exception e){return json("ok",false,"error","录音状态暂时无法读取，原始文件保留").toString();}}
    @JavascriptInterface public boolean start(String requestId,String payload,String scope){
        // A true result only means the request was queued; the outcome reaches the page later as
        // an event.
        if(!validId(requestId)||!authorized(scope)||payload==null||payload.length()>2048)return false;
        final Pending p;try{p=new Pending(requestId,scope,new JSONObject(payload),authGeneration.get());}catch(Exception e){return false;}
        // Authorization is checked again because the account may change between the bridge call
        // and this posted task.
        main.post(()->{if(!authorized(p))return;if(pending!=null){emitError(requestId,scope,"正在处理麦克风授权，请稍候");return;}
            if(!foreground||activity.isFinishing()||activity.isDestroyed()){emitError(requestId,scope,"请在应用前台点击开始录音");return;}
            pending=p;boolean micGranted=activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED;
            // Below API 33 notifications need no runtime grant, so they count as granted.
            boolean notificationGranted=Build.VERSION.SDK_INT<33||activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;
            // If only notifications are missing, just that permission is requested; `pending`
            // stays set until the result arrives.
            if(micGranted&&notificationGranted)begin(p);else if(micGranted)activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},PERMISSION_REQUEST);
            else{String[] request=Build.VERSION.SDK_INT>=33?new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.POST_NOTIFICATIONS}:new String[]{Manifest.permission.RECORD_AUDIO};activity.requestPermissions(request,PERMISSION_REQUEST);}});
        return true;
    }
    /**
     * The microphone grant is read again instead of from the result arrays, so a denied
     * notification permission still lets recording start.
     */
    public boolean onRequestPermissionsResult(int requestCode){if(requestCode!=PERMISSION_REQUEST)return false;Pending p=pending;if(p==null)return true;
        if(!authorized(p)){pending=null;return true;}
        if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){pending=null;emitError(p.requestId,p.scope,"请允许麦克风权限后重新开始录音");return true;}
        // In the background it waits 3000 ms; the `pending!=p` check makes the timer do nothing if
        // another path has already started or cleared the request.
        p.permissionGranted=true;if(foreground)begin(p);else main.postDelayed(()->{if(pending!=p)return;if(foreground)begin(p);else{pending=null;emitError(p.requestId,p.scope,"请回到应用前台后重新开始录音");}},3000);return true;
    }
    /**
     * If the app is in the background, the request stays pending and marked as granted, so
     * `onForegroundChanged` can start it later.
     */
    private void begin(Pending p){if(pending!=p)return;if(!authorized(p)){pending=null;return;}if(!foreground){p.permissionGranted=true;return;}pending=null;
        try{RecordingService.start(activity,p.scope,p.id,p.sourceId,p.patientId);emitState(p.requestId,p.scope);}
        catch(Exception e){emitError(p.requestId,p.scope,"无法启动后台录音，请检查麦克风权限、可用空间及现有录音");}
    }
    @JavascriptInterface public boolean control(String requestId,String id,String action,String scope){
        if(!validId(requestId)||!validId(id)||!authorized(scope)||(!"pause".equals(action)&&!"resume".equals(action)&&!"finish".equals(action)))return false;
        // The session must exist in the store for this scope; otherwise the thrown exception is
        // reported as an error event.
        int generation=authGeneration.get();main.post(()->{if(generation!=authGeneration.get()||!authorized(scope))return;try{if(store.getSession(scope,id)==null)throw new IllegalArgumentException();RecordingService.command(activity,scope,id,action);emitState(requestId,scope);}catch(Exception e){emitError(requestId,scope,"录音操作未完成，已有音频保留，请刷新状态后重试");}});return true;
    }
    /**
     * Runs on the calling bridge thread; length must be from 1 to `MAX_CHUNK_BYTES`.
     */
    @JavascriptInterface public String readChunk(String id,long offset,int length,String scope){if(!validId(id)||!authorized(scope)||offset<0||length<1||length>RecordingStore.MAX_CHUNK_BYTES)return json("ok",false,"error","录音读取请求无效或登录状态已变化").toString();
        try{return store.readChunk(scope,id,offset,length).toString();}catch(Exception e){return json("ok",false,"error","录音片段读取失败，原始文件保留，可重试").toString();}
    }
    @JavascriptInterface public String acknowledge(String id,String scope){if(!validId(id)||!authorized(scope))return json("ok",false,"error","登录状态已变化，原始录音保留").toString();
        try{store.ack(scope,id);return json("ok",true).toString();}catch(Exception e){return json("ok",false,"error","原始录音尚未确认移交，文件保留").toString();}
    }
    /**
     * Only a request that has already been granted resumes here; one still waiting on a permission
     * prompt waits for its result.
     */
    public void onForegroundChanged(boolean value){foreground=value;if(value&&pending!=null&&pending.permissionGranted)begin(pending);}
    /**
     * `pending` is cleared through the main thread, where the start flow reads and writes it.
     */
    public void onAccountInvalidated(){authGeneration.incrementAndGet();RecordingService.finishActive(activity,"登录状态已变化，录音已结束并按原账号保留");main.post(()->pending=null);}
    /**
     * Removing all callbacks also cancels the delayed 3000 ms foreground retry.
     */
    @Override public void close(){closed=true;RecordingService.removeStateListener(listener);authGeneration.incrementAndGet();pending=null;main.removeCallbacksAndMessages(null);}
}
