// The app page. Every native job is reached through the bridges that MainActivity registers;
// native code answers through window.CyraTroEvents.receive. The CSP allows no fetch, so all
// network work goes through the bridges.
const $ = (id) => document.getElementById(id);
const newId = (prefix) => `${prefix}-${Date.now().toString(36)}${Math.random().toString(36).slice(2, 8)}`;
const CHUNK = 4 * 1024 * 1024;
const TYPES = { account: '账号', analysis: '云端解析', 'cloud-v2': '住院同步', scanner: '扫描', recording: '录音' };

let account = { signedIn: false };
let analysisId = null;
let uploaded = null;
let stream = null;
let recordings = { active: null, pending: [] };
const pages = [];
/** Request id to the handler waiting for its events. */
const handlers = new Map();

function log(text, error = false) {
  const item = document.createElement('li');
  item.textContent = `${new Date().toLocaleTimeString()} ${text}`;
  if (error) item.className = 'error';
  $('event-log').prepend(item);
  while ($('event-log').children.length > 50) $('event-log').lastChild.remove();
}

function button(text, action) {
  const element = document.createElement('button');
  element.type = 'button';
  element.textContent = text;
  element.addEventListener('click', () => run(action));
  return element;
}

async function run(action) {
  try {
    await action();
  } catch (error) {
    log(error.message || String(error), true);
  }
}

function scope() {
  if (!account.signedIn) throw new Error('请先登录');
  return account.scope;
}

function caseId() {
  const value = $('case-id').value.trim();
  if (!/^[a-zA-Z0-9_-]{1,96}$/.test(value)) throw new Error('病例号只能包含字母、数字、_ 和 -');
  return value;
}

function dataUrlOf(blob) {
  return new Promise((resolve, reject) => {
    const reader = new FileReader();
    reader.onload = () => resolve(reader.result);
    reader.onerror = () => reject(new Error('文件读取失败'));
    reader.readAsDataURL(blob);
  });
}

const bytesOf = (base64) => Uint8Array.from(atob(base64), (c) => c.charCodeAt(0));

/** Starts a request whose outcome comes back as "result" or "error" events. */
function track(requestId, start, status) {
  return new Promise((resolve, reject) => {
    handlers.set(requestId, (event) => {
      if (event.stage === 'progress') status.textContent = `${event.message}（${event.progress}%）`;
      if (event.stage !== 'result' && event.stage !== 'error') return;
      handlers.delete(requestId);
      if (event.stage === 'result') resolve(event.result);
      else reject(new Error(`${event.error}（${event.code}）`));
    });
    if (!start()) {
      handlers.delete(requestId);
      reject(new Error('请求未能发送，请检查登录状态和输入'));
    }
  });
}

// Account

function readAccount() {
  account = JSON.parse(CyraTroAccount.getState());
  $('account-state').textContent = account.signedIn
    ? `已登录：${account.username}（${account.baseUrl}）` : '未登录';
  $('sign-in').hidden = account.signedIn;
  $('sign-out').hidden = !account.signedIn;
  refreshRecordings();
}

function signIn(event) {
  event.preventDefault();
  const ok = CyraTroAccount.signIn(newId('login'), $('base-url').value, $('username').value, $('password').value);
  if (!ok) log('请填写完整的 http(s) 服务地址、用户名和密码', true);
  else $('account-state').textContent = '正在登录…';
}

// Cloud analysis

async function analyze() {
  const current = scope();
  const files = [...$('analysis-files').files];
  const text = $('analysis-text').value.trim();
  if (!text && !files.length) throw new Error('请输入病情文字或选择附件');
  const requestId = newId('analysis');
  analysisId = requestId;
  $('analysis-status').textContent = '正在准备附件';
  const assets = [];
  for (const [index, file] of files.entries()) {
    const assetId = `a${index + 1}`;
    const mimeType = file.type || 'application/octet-stream';
    const reply = JSON.parse(CyraTroCloud.stageAsset(requestId, assetId, mimeType, await dataUrlOf(file), current));
    if (!reply.ok) {
      CyraTroCloud.cancel(requestId);
      throw new Error(`${file.name}：${reply.error}`);
    }
    assets.push({ id: assetId, name: file.name, mimeType, size: file.size });
  }
  const sources = text ? [{ id: 'text', kind: 'text', text }] : [];
  for (const asset of assets) sources.push({ id: `source-${asset.id}`, kind: 'asset', assetId: asset.id, name: asset.name });
  const manifest = {
    requestId, schemaVersion: 1, revision: 1, createdAt: new Date().toISOString(),
    localAccountScope: current, accountScope: account.accountScope, sources, assets,
  };
  handlers.set(requestId, onAnalysis);
  if (!CyraTroCloud.analyze(requestId, JSON.stringify(manifest))) $('analysis-status').textContent = '解析未开始';
}

function onAnalysis(event) {
  const progress = event.stage === 'uploading' ? `（${event.progress}%）` : '';
  $('analysis-status').textContent = `${event.message}${progress}`;
  if (event.stage === 'result') $('analysis-result').textContent = JSON.stringify(event.result, null, 2);
  if (['result', 'failed', 'cancelled'].includes(event.stage)) handlers.delete(event.requestId);
}

// Scanned and photographed pages

function renderPages() {
  $('page-list').replaceChildren(...pages.map((page, index) => {
    const item = document.createElement('li');
    const image = document.createElement('img');
    image.src = page;
    image.alt = `第 ${index + 1} 页`;
    item.append(image,
      button('另存为附件', () => CyraTroAndroid.saveAsset(`${$('pdf-name').value}-第${index + 1}页.jpg`, 'image/jpeg', page)),
      button('删除', () => { pages.splice(index, 1); renderPages(); }));
    return item;
  }));
  $('pages-status').textContent = pages.length ? `共 ${pages.length} 页` : '还没有页面';
}

function onScanner(event) {
  if (event.stage === 'ready') {
    $('pages-status').textContent = `${event.message}：读取第 1/${event.pageCount} 页`;
    CyraTroScanner.readPage(event.requestId, 0);
  } else if (event.stage === 'page') {
    pages.push(event.dataUrl);
    renderPages();
    if (event.index + 1 < event.pageCount) CyraTroScanner.readPage(event.requestId, event.index + 1);
    else CyraTroScanner.finish(event.requestId);
  } else {
    $('pages-status').textContent = event.message;
    if (event.stage === 'failed') CyraTroScanner.finish(event.requestId);
  }
}

async function openCamera() {
  scope();
  stream = await navigator.mediaDevices.getUserMedia({ video: { facingMode: 'environment' }, audio: false });
  $('camera-view').srcObject = stream;
  $('camera').hidden = false;
}

function takePhoto() {
  const video = $('camera-view');
  if (!stream || !video.videoWidth) throw new Error('相机尚未就绪');
  const canvas = document.createElement('canvas');
  canvas.width = video.videoWidth;
  canvas.height = video.videoHeight;
  canvas.getContext('2d').drawImage(video, 0, 0);
  pages.push(canvas.toDataURL('image/jpeg', 0.9));
  renderPages();
}

function closeCamera() {
  if (!stream) return false;
  stream.getTracks().forEach((track) => track.stop());
  stream = null;
  $('camera-view').srcObject = null;
  $('camera').hidden = true;
  return true;
}

function exportPdf() {
  if (!pages.length) throw new Error('还没有可导出的页面');
  CyraTroAndroid.beginPhotoPdf($('pdf-name').value);
  for (const [index, page] of pages.entries()) {
    if (!CyraTroAndroid.addPhotoPdfPage(page)) {
      CyraTroAndroid.cancelPhotoPdf();
      throw new Error(`第 ${index + 1} 页无法加入 PDF`);
    }
  }
  CyraTroAndroid.finishPhotoPdf();
}

// Recording

function refreshRecordings() {
  if (!account.signedIn) return renderRecordings({ active: null, pending: [] });
  const state = JSON.parse(CyraTroRecorder.getState(account.scope));
  if (!state.ok) throw new Error(state.error);
  renderRecordings(state);
}

function renderRecordings(state) {
  recordings = state;
  const { active, lastError } = state;
  $('recording-status').textContent = active
    ? `${active.message}（${Math.round(active.durationMs / 1000)} 秒）`
    : lastError ? lastError.message : '没有进行中的录音';
  $('recording-list').replaceChildren(...state.pending.map((session) => {
    const item = document.createElement('li');
    item.append(`${session.recordedAt.slice(0, 19).replace('T', ' ')}，${Math.round(session.durationMs / 1000)} 秒：${session.message} `,
      button('播放', async () => play(await importRecording(session.id))),
      button('保存', async () => CyraTroAndroid.saveAsset(`录音-${session.id}.wav`, 'audio/wav', await dataUrlOf(await importRecording(session.id)))),
      button('确认移交', () => acknowledge(session.id)));
    return item;
  }));
}

function startRecording() {
  const payload = { id: newId('rec'), sourceId: newId('source'), patientId: caseId() };
  if (!CyraTroRecorder.start(newId('start'), JSON.stringify(payload), scope())) throw new Error('无法开始录音');
}

function controlRecording(action) {
  if (!recordings.active) throw new Error('没有进行中的录音');
  if (!CyraTroRecorder.control(newId(action), recordings.active.id, action, scope())) throw new Error('录音操作无效');
}

async function importRecording(id) {
  const parts = [];
  let offset = 0;
  for (let eof = false; !eof;) {
    const chunk = JSON.parse(CyraTroRecorder.readChunk(id, offset, 262144, scope()));
    if (!chunk.ok) throw new Error(chunk.error);
    const bytes = bytesOf(chunk.data);
    parts.push(bytes);
    offset += bytes.length;
    eof = chunk.eof;
  }
  return new Blob(parts, { type: 'audio/wav' });
}

function play(blob) {
  const player = $('recording-player');
  if (player.src) URL.revokeObjectURL(player.src);
  player.src = URL.createObjectURL(blob);
  player.hidden = false;
  player.play();
}

function acknowledge(id) {
  const reply = JSON.parse(CyraTroRecorder.acknowledge(id, scope()));
  if (!reply.ok) throw new Error(reply.error);
  log('录音已确认移交，本机文件已删除');
  refreshRecordings();
}

// Inpatient sync

const notePath = () => `/api/inpatient/v2/cases/${caseId()}/notes/current`;

async function saveNote() {
  const requestId = newId('note');
  const body = JSON.stringify({ text: $('case-note').value, savedAt: new Date().toISOString() });
  await track(requestId, () => CyraTroInpatient.request(requestId, 'PUT', notePath(), body, scope()), $('inpatient-status'));
  $('inpatient-status').textContent = '病程记录已保存';
}

async function loadNote() {
  const requestId = newId('note');
  const note = await track(requestId, () => CyraTroInpatient.request(requestId, 'GET', notePath(), null, scope()), $('inpatient-status'));
  $('case-note').value = note.text || '';
  $('inpatient-status').textContent = `已读取 ${note.savedAt || ''} 保存的记录`;
}

async function uploadFile() {
  const file = $('case-file').files[0];
  if (!file) throw new Error('请先选择附件');
  const current = scope();
  const requestId = newId('upload');
  const assetId = newId('asset');
  const mimeType = file.type || 'application/octet-stream';
  const begin = JSON.parse(CyraTroInpatient.beginAsset(requestId, assetId, current));
  if (!begin.ok) throw new Error(begin.error);
  for (let offset = 0; offset < file.size; offset += CHUNK) {
    $('inpatient-status').textContent = `正在准备附件 ${Math.round(offset * 100 / file.size)}%`;
    const reply = JSON.parse(CyraTroInpatient.appendAsset(requestId, assetId, await dataUrlOf(file.slice(offset, offset + CHUNK)), current));
    if (!reply.ok) {
      CyraTroInpatient.releaseStaged(requestId, assetId, current);
      throw new Error(reply.error);
    }
  }
  const meta = JSON.stringify({ id: assetId, sourceId: newId('source'), name: file.name, mimeType });
  const result = await track(requestId, () => CyraTroInpatient.uploadAsset(requestId, caseId(), meta, current), $('inpatient-status'));
  uploaded = { assetId, sha256: result.sha256, name: file.name, mimeType };
  $('inpatient-status').textContent = `附件已上传：${file.name}`;
}

async function downloadFile() {
  if (!uploaded) throw new Error('请先上传附件');
  const current = scope();
  const requestId = newId('download');
  const result = await track(requestId,
    () => CyraTroInpatient.downloadAsset(requestId, uploaded.assetId, uploaded.sha256, current), $('inpatient-status'));
  const parts = [];
  try {
    for (let index = 0; index * result.chunkBytes < result.size; index++) {
      const part = CyraTroInpatient.readDownloadPart(result.downloadId, index, current);
      if (!part) throw new Error('附件读取失败');
      parts.push(bytesOf(part));
    }
  } finally {
    CyraTroInpatient.releaseDownload(result.downloadId, current);
  }
  $('inpatient-status').textContent = `已下载并校验 ${uploaded.name}（${result.size} 字节）`;
  CyraTroAndroid.saveAsset(uploaded.name, uploaded.mimeType, await dataUrlOf(new Blob(parts, { type: uploaded.mimeType })));
}

// Native events, back and pause

window.CyraTroEvents = {
  receive(event) {
    const quiet = (event.type === 'recording' && event.stage === 'state') || ['progress', 'uploading'].includes(event.stage);
    if (!quiet) {
      const failed = ['failed', 'error', 'expired'].includes(event.stage);
      log(`${TYPES[event.type] || event.type}：${event.message || event.error || event.stage}`, failed);
    }
    if (event.type === 'account') run(readAccount);
    else if (event.type === 'scanner') onScanner(event);
    else if (event.type === 'recording' && event.stage === 'state' && event.scope === account.scope) renderRecordings(event.result);
    const handler = handlers.get(event.requestId);
    if (handler) handler(event);
  },
};

window.CyraTroApp = {
  handleBack() {
    const player = $('recording-player');
    if (closeCamera()) return true;
    if (!player.hidden) {
      player.pause();
      player.hidden = true;
      return true;
    }
    return false;
  },
  suspendMedia() {
    closeCamera();
    $('recording-player').pause();
  },
};

const actions = {
  'open-updates': () => CyraTroUpdates.open(),
  'sign-out': () => CyraTroAccount.signOut(),
  analyze,
  'cancel-analysis': () => analysisId && CyraTroCloud.cancel(analysisId),
  'start-scan': () => CyraTroScanner.startScan(newId('scan')),
  'open-camera': openCamera,
  'take-photo': takePhoto,
  'close-camera': closeCamera,
  'export-pdf': exportPdf,
  'clear-pages': () => { pages.length = 0; renderPages(); },
  'record-start': startRecording,
  'record-pause': () => controlRecording('pause'),
  'record-resume': () => controlRecording('resume'),
  'record-finish': () => controlRecording('finish'),
  'record-refresh': refreshRecordings,
  'save-note': saveNote,
  'load-note': loadNote,
  'upload-file': uploadFile,
  'download-file': downloadFile,
};
for (const [id, action] of Object.entries(actions)) $(id).addEventListener('click', () => run(action));
$('sign-in').addEventListener('submit', signIn);
run(readAccount);
