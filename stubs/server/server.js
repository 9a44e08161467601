'use strict';
// Stand-in for the app's servers, run on this machine for tests and local runs: the SSO server,
// the AG/API server (user, apps, APK store), the geocoding/routing server and the sync server
// (CouchDB replication protocol, handed on to express-pouchdb over in-memory PouchDB).
// Start: node server.js [port]   (or PORT=...; binds 127.0.0.1, default port 8642)
// State lives in memory; with STATE_FILE=<file> the accounts are also read from and written to it.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const express = require('express');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-changes-filter'))
  .defaults({adapter: 'memory'});

const PORT = Number(process.argv[2] || process.env.PORT || 8642);
const STATE_FILE = process.env.STATE_FILE || '';
const APK_DIR = process.env.APK_DIR || path.join(__dirname, 'apks');
const DAY = 24 * 3600 * 1000;
const TRIAL_DAYS = 14, PASSWORD_DAYS = 180, MAX_FAILED_LOGINS = 5;

let state = {
  users: {},          // username -> account
  tickets: {},        // SSO ticket -> username
  sessions: {},       // sync session cookie -> username
  apps: {},           // app catalogue: appId -> {name, filename, version, apk, displayNameI18n, minLauncherVersion, roles, versionCode}
  defaultApps: [],    // apps a new account is entitled to
  minLauncherVersion: 0,
  configuration: {apkRepoAppStoreToUse: 'obrolio'},
  gtc: {title: 'Terms and conditions', content: '<p>Use of the service is subject to these terms.</p>'},
  places: [
    {display_name: 'Brandenburger Tor, Pariser Platz, Mitte, Berlin, 10117, Deutschland', lat: 52.51628, lon: 13.37770},
    {display_name: 'Marienplatz, Altstadt, München, 80331, Deutschland', lat: 48.13725, lon: 11.57542},
    {display_name: 'Rathausmarkt, Altstadt, Hamburg, 20095, Deutschland', lat: 53.55072, lon: 9.99268},
  ],
  nextUserId: 1001,
};
if (STATE_FILE && fs.existsSync(STATE_FILE)) Object.assign(state, JSON.parse(fs.readFileSync(STATE_FILE, 'utf8')));
const save = () => { if (STATE_FILE) fs.writeFileSync(STATE_FILE, JSON.stringify(state, null, 1)); };
const hash = (s) => crypto.createHash('sha256').update(String(s)).digest('hex');
const token = () => crypto.randomBytes(20).toString('hex');
const origin = (req) => req.protocol + '://' + req.get('host');

function createUser(username, password, fields) {
  const u = Object.assign({
    userId: state.nextUserId++, username: username.toLowerCase().trim(), passwordHash: hash(password),
    passwordSetAt: Date.now(), nfc: null, social: null, status: 'ACTIVE', failedLogins: 0, gtcAccepted: false,
    trialCustomer: true, trialEnd: Date.now() + TRIAL_DAYS * DAY, apps: state.defaultApps.slice(), installed: [],
    roles: ['user'], blockedCode: null, history: [],
    limits: {documentUploadEnabled: true, pictureUploadEnabled: true, videoUploadEnabled: true, audioUploadEnabled: true,
      maxSizePerDocument: 20e6, maxSizePerPicture: 20e6, maxSizePerVideo: 200e6, maxSizePerAudio: 50e6,
      freeBytesPerDocument: 1e9, freeBytesPerPicture: 1e9, freeBytesPerVideo: 1e9, freeBytesPerAudio: 1e9, accountFreeBytes: 5e9},
  }, fields);
  u.company = u.company || 'company' + u.userId;
  state.users[u.username] = u;
  save();
  return u;
}

// ---- SSO ----
const passwordDaysLeft = (u) => Math.max(0, Math.ceil((u.passwordSetAt + PASSWORD_DAYS * DAY - Date.now()) / DAY));
const ssoFail = (code, u) => ({code, error: 'fail', userName: u ? u.username : null, accStatus: u ? u.status : null});
const userByTicket = (req) => state.users[state.tickets[req.get('Authorization')]];

function ssoUser(u, ticket) {
  return {code: '0', error: 'none', ticket, userId: u.userId, userName: u.username, accStatus: u.status,
    passwordDaysLeft: passwordDaysLeft(u), obrolioGtcAccepted: u.gtcAccepted, obrolioGtc: u.gtcAccepted ? null : state.gtc};
}

function login(u, credentialsOk) {
  if (!u) return ssoFail('1');
  if (u.status !== 'ACTIVE' || u.failedLogins >= MAX_FAILED_LOGINS) return ssoFail('4', u);
  if (!credentialsOk) { u.failedLogins++; save(); return ssoFail('3', u); }
  if (passwordDaysLeft(u) === 0) return ssoFail('30', u);
  u.failedLogins = 0;
  const ticket = 'ST-' + token();
  state.tickets[ticket] = u.username;
  save();
  return ssoUser(u, ticket);
}

function loginStatus(u, code, password) {
  if (code !== '0') return {loginStatus: {code, error: 'fail'}};
  const ticket = 'ST-' + token();
  state.tickets[ticket] = u.username;
  save();
  return {loginStatus: {code, error: null, ticket, username: u.username, password}};
}

// ---- AG/API ----
function agUser(u, req) {
  const db = syncDbName(u.company);
  let session = Object.keys(state.sessions).find((s) => state.sessions[s] === u.username);
  if (!session) { session = token(); state.sessions[session] = u.username; save(); }
  return {
    userId: String(u.userId), userName: u.username, company: u.company, roles: u.roles,
    applications: u.apps.filter((a) => state.apps[a]).map((a) => Object.assign({}, state.apps[a], {isInstalled: u.installed.includes(a)})),
    replicationDetails: {url: origin(req) + '/sync/' + db, cookies: {SyncGatewaySession: session}},
    userLimits: u.limits,
  };
}

// Answers an api/ag/user request with the status codes the app handles, or hands on the user.
function agAuth(req, res, next) {
  const u = userByTicket(req);
  if (!u) return res.status(401).json({code: 1001, message: 'invalid or expired ticket'});
  if (u.status !== 'ACTIVE') return res.status(401).json({code: 8088, message: 'account disabled'});
  if (u.blockedCode) return res.status(403).json({code: u.blockedCode, message: 'disabled'});
  if (Number(req.query.launcherVersion || 0) < state.minLauncherVersion) return res.status(403).json({code: 1018, message: 'launcher too old'});
  req.user = u;
  ensureSyncDb(syncDbName(u.company)).then(() => next(), next);
}

// ---- sync: one database per company; pulls filter by channel through sync_gateway/bychannel ----
const syncDbName = (company) => 'obrolio_' + String(company).toLowerCase().replace(/[^a-z0-9_$()+-]/g, '_');
const byChannel = function (doc, req) {
  if (doc._deleted) return true;
  var wanted = String(req.query.channels || '').split(',');
  var channels = doc.channels || [];
  for (var i = 0; i < channels.length; i++) if (wanted.indexOf(channels[i]) !== -1) return true;
  return false;
};
const syncDbs = new Set();
function ensureSyncDb(name) {
  if (syncDbs.has(name)) return Promise.resolve();
  return new PouchDB(name).put({_id: '_design/sync_gateway', filters: {bychannel: byChannel.toString()}})
    .catch((e) => { if (e.status !== 409) throw e; })
    .then(() => { syncDbs.add(name); });
}

// ---- geocoding / routing ----
function distance(a, b) {
  const r = Math.PI / 180, dLat = (b.lat - a.lat) * r, dLon = (b.lon - a.lon) * r;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a.lat * r) * Math.cos(b.lat * r) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(h));
}
const place = (p, i) => ({place_id: i + 1, lat: String(p.lat), lon: String(p.lon), display_name: p.display_name});

const app = express();
const json = express.json({limit: '10mb', type: () => true});

// SSO
app.post('/signup.json', json, (req, res) => {
  const b = req.body;
  if (state.users[String(b.username).toLowerCase().trim()]) return res.json(loginStatus(null, '9'));
  const u = createUser(b.username, b.password, {language: b.language || req.query.language, gtcAccepted: b.accepted === true});
  res.json(loginStatus(u, '0', null));
});
app.post(['/fauth', '/gauth'], json, (req, res) => {
  const social = req.path.slice(1) + ':' + hash(req.query.accessToken || req.query.authCode);
  if (Object.values(state.users).some((u) => u.social === social)) return res.json(loginStatus(null, '9'));
  const password = token().slice(0, 12);
  const u = createUser(req.path.slice(1) + '-' + social.slice(6, 16) + '@users.obrolio.test', password,
    {social, language: req.query.language, gtcAccepted: req.body.accepted === true});
  res.json(loginStatus(u, '0', password));
});
app.post('/login.json', json, (req, res) => {
  const u = state.users[String(req.body.username).toLowerCase().trim()];
  res.json(login(u, u && u.passwordHash === hash(req.body.password)));
});
app.post('/login_nfc.json', json, (req, res) => {
  const u = Object.values(state.users).find((x) => x.nfc && x.nfc === req.body.nfc);
  res.json(login(u, true));
});
app.get('/ticket.json', (req, res) => {
  const u = userByTicket(req);
  if (!u) return res.status(401).json(ssoFail('1'));
  res.json(ssoUser(u, req.get('Authorization')));
});
app.post('/refresh.json', (req, res) => {
  const u = userByTicket(req);
  if (!u) return res.status(401).json(ssoFail('1'));
  const refreshed = login(u, true);
  if (refreshed.code === '0') delete state.tickets[req.get('Authorization')];
  res.json(refreshed);
});
app.post('/reset_password.json', json, (req, res) => {
  if (req.body.ticket) { // the new password, sent with the reset link that carries the account's resetTicket
    const r = Object.values(state.users).find((x) => x.resetTicket && String(req.body.ticket).includes(x.resetTicket));
    if (!r || !req.body.password) return res.json(ssoFail('1'));
    Object.assign(r, {passwordHash: hash(req.body.password), passwordSetAt: Date.now(), failedLogins: 0, resetTicket: null});
    save();
    return res.json({code: '0', error: 'none', userName: r.username});
  }
  const u = state.users[String(req.body.username).toLowerCase().trim()];
  if (!u) return res.json(ssoFail('1'));
  u.resetRequestedAt = Date.now();
  u.resetTicket = token();
  save();
  res.json({code: '0', error: 'none', userName: u.username});
});
app.get('/user.json', (req, res) => {
  const u = userByTicket(req);
  if (!u) return res.status(401).json(ssoFail('1'));
  res.json({trialCustomer: u.trialCustomer, accountStatus: u.status, trialEnd: u.trialEnd});
});
app.post('/save_eula.json', json, (req, res) => {
  const u = userByTicket(req);
  if (!u) return res.status(401).json(ssoFail('1'));
  u.gtcAccepted = req.body.accepted === true;
  save();
  res.json({accepted: u.gtcAccepted});
});

// AG/API
app.get('/api/ping', (req, res) => res.type('text').send('pong'));
app.get('/api/general/now', (req, res) => res.type('text').send(String(Date.now())));
app.get('/api/ag/user', agAuth, (req, res) => res.json(agUser(req.user, req)));
app.post('/api/ag/user', json, agAuth, (req, res) => {
  if (req.query.doTrack === 'true') { req.user.history.push({receivedAt: Date.now(), history: req.body}); save(); }
  res.json(agUser(req.user, req));
});
app.get('/api/ag/user/install/:appId', agAuth, (req, res) => {
  const appId = req.params.appId;
  if (!state.apps[appId]) return res.status(404).json({code: 404, message: 'unknown app ' + appId});
  if (!req.user.apps.includes(appId)) return res.status(403).json({code: 403, message: 'app not enabled for user'});
  if (!req.user.installed.includes(appId)) { req.user.installed.push(appId); save(); }
  res.json(agUser(req.user, req));
});
// The files of entries, as CouchFileStore writes them: a "file" document named by the file id, with the
// entry's id and the content as its attachment of the same name, in a company's sync database.
app.get('/api/ag/attachment/:entryId/:fileId', async (req, res, next) => {
  try {
    for (const name of syncDbs) {
      const db = new PouchDB(name);
      const file = await db.get(req.params.fileId).catch(() => null);
      if (file && file.$type === 'file' && file.entryId === req.params.entryId) {
        return res.type(file.contentType || 'application/octet-stream').send(await db.getAttachment(file._id, file._id));
      }
    }
    res.status(404).json({code: 404, message: 'no file ' + req.params.fileId + ' of entry ' + req.params.entryId});
  } catch (e) { next(e); }
});
app.get('/api/general/configuration/all', (req, res) =>
  res.json(Object.assign({apkRepoUrl: origin(req) + '/repo/'}, state.configuration)));
app.get('/api/apk/info/:appId', (req, res) => {
  const a = state.apps[req.params.appId];
  if (!a || !a.apk) return res.status(404).json({code: 404, message: 'no apk for ' + req.params.appId});
  res.json({apkName: a.apkName || a.name, appStoreToUse: state.configuration.apkRepoAppStoreToUse,
    properties: {versionCode: a.versionCode}});
});
app.get('/repo/apks/:file', (req, res) => {
  const file = path.join(APK_DIR, path.basename(req.params.file));
  if (!fs.existsSync(file)) return res.status(404).send('not found');
  res.type('application/vnd.android.package-archive').sendFile(file);
});

// geocoding / routing (Nominatim search + reverse, OSRM v4 viaroute)
app.get('/search.php', (req, res) => {
  const words = String(req.query.q || '').toLowerCase().split(/[\s,]+/).filter(Boolean);
  res.json(state.places.map(place).filter((p) => words.length && words.every((w) => p.display_name.toLowerCase().includes(w))));
});
app.get('/reverse', (req, res) => {
  const here = {lat: Number(req.query.lat), lon: Number(req.query.lon)};
  const best = state.places.map((p, i) => ({p, i, d: distance(here, p)})).sort((a, b) => a.d - b.d)[0];
  if (!best || best.d > 50000) return res.json({error: 'Unable to geocode'});
  res.json(place(best.p, best.i));
});
app.get('/viaroute', (req, res) => {
  const points = [].concat(req.query.loc || []).map((l) => l.split(',').map(Number)).map(([lat, lon]) => ({lat, lon}));
  if (points.length < 2) return res.status(400).json({status: 207, status_message: 'Cannot find route between points'});
  let total = 0;
  for (let i = 1; i < points.length; i++) total += distance(points[i - 1], points[i]);
  res.json({status: 0, status_message: 'Found route between points',
    route_summary: {total_distance: Math.round(total), total_time: Math.round(total / 13.9), start_point: '', end_point: ''}});
});

// test administration: create or change accounts, apps and settings
app.get('/admin/state', (req, res) => res.json(state));
app.put('/admin/users/:username', json, (req, res) => {
  const name = req.params.username.toLowerCase().trim();
  const {password, ...fields} = req.body;
  let u = state.users[name];
  if (!u) u = createUser(name, password || token(), fields);
  else Object.assign(u, fields, password ? {passwordHash: hash(password), passwordSetAt: Date.now()} : {});
  save();
  res.json(u);
});
app.put('/admin/apps/:appId', json, (req, res) => {
  const id = req.params.appId;
  state.apps[id] = Object.assign({name: id, filename: id + '.zip', version: '1', apk: false, displayNameI18n: {en: id},
    minLauncherVersion: null, roles: ['user']}, state.apps[id], req.body);
  save();
  res.json(state.apps[id]);
});
app.put('/admin/settings', json, (req, res) => {
  for (const k of ['defaultApps', 'minLauncherVersion', 'configuration', 'gtc', 'places']) if (k in req.body) state[k] = req.body[k];
  save();
  res.json(state);
});

// Couchbase Lite POSTs its _changes options (feed, since, filter, channels ...) as a JSON body;
// express-pouchdb reads them from the query string only.
app.post('/sync/:db/_changes', express.json(), (req, res, next) => {
  for (const [k, v] of Object.entries(req.body || {})) if (k !== 'doc_ids') req.query[k] = typeof v === 'string' ? v : JSON.stringify(v);
  next();
});
// The app sends the session cookie of its replicationDetails; a request without a valid one is refused.
const syncServer = require('express-pouchdb')(PouchDB, {mode: 'minimumForPouchDB'});
app.use('/sync', (req, res, next) => {
  const cookie = /(?:^|;\s*)SyncGatewaySession=([^;]+)/.exec(req.get('Cookie') || '');
  if (!cookie || !state.sessions[cookie[1]]) return res.status(401).json({error: 'unauthorized', reason: 'Login required'});
  next();
}, syncServer);
// test administration of the sync data: the same databases without a session, and ending every session
app.use('/admin/sync', syncServer);
app.delete('/admin/sessions', (req, res) => { state.sessions = {}; save(); res.json({}); });

app.listen(PORT, '127.0.0.1', () => console.log('server stand-in on http://127.0.0.1:' + PORT + '/'));
