// Stand-in for the app's own server, which can't be had here: a small working replacement that
// speaks the client's protocol (lib/sync, lib/auth, lib/upload) with all data held in memory.
//
// Start: `npm install && npm start` in stubs/server (Node 20). Environment:
//   PORT=3000        port, on 127.0.0.1; prints "listening on <port>" when ready
//   SEED_USERS=1     (or the flag --seed-users) adds demo users anna@, ben@, clara@example.com,
//                    password "demo1234", with one bookmark, one conversation and Ben's playlist;
//                    SEED_USERS=<n> above 3 adds users single4@ … single<n>@example.com with only a
//                    last name, the first of them with a photo in the gallery
//   DEBUG=1          logs every packet
//
// socket.io 2.x (Engine.IO 3, for socket-io-client-java 1.0) at /socket.io/. Envelope: the
// client emits "event" {id, packet}; the answer is "response" {id, packet} or "response_error"
// {id, packet: {error, stack}}. Packets: requestSession, diffDirtyTreeObject, {operations:[GET|CALL]}.
// The server pushes "event" {id, packet: {type: "dirtyPaths", payload: [path…]}} to each socket
// that has read a node a call changed.
//
// HTTP on the same port; the media host the client builds URLs from is http://127.0.0.1:PORT:
//   POST /media                         upload (MediaUploader), answers {"error":false,"ticketId"}
//   GET  /media/<id>/<size>.jpg         pictures; size is tiny|tinySmall|small|smallMiddle|middle|
//                                       middleLarge|large|original, all the uploaded bytes (no resizing)
//   GET  /media/<id>/<filename>         videos (video.size.original), audio (audio.url), PDFs (pdf.url)
//   GET  /media/<id>/thumb.png          placeholder thumbnail of a PDF
//   GET  /yt/search?q=<query>&maxResults=<n>   YouTube Data API search shape, over the seed catalogue
//   GET  /yt/videos?id=<id>,<id>,&part=contentDetails   durations (contentDetails.duration)
//   GET  /yt/thumb/<videoId>.png        a track's thumbnail (snippet.thumbnails.high.url)
//   GET  /yt/stream/<videoId>           a track's audio as WAV: what a YouTubeExtractor stand-in
//                                       returns for http://youtube.com/watch?v=<videoId>
//   GET  /push/<token>                  the push data messages the server handed to Firebase for
//                                       this device token (androidAddRoute), oldest first; the
//                                       server itself delivers no push
'use strict';
const http = require('http');
const crypto = require('crypto');
const socketio = require('socket.io');
const data = require('./data');
const C = require('./calls');
const media = require('./media');
const seed = require('./seed');

const PORT = Number(process.env.PORT) || 3000;
const DEBUG = !!process.env.DEBUG;
const sessions = new Map();   // sessionId -> socket state; also the upload's customdata.sessionId
const clients = new Set();    // socket states {socket, sid, user, seen, listed, pendingLogin}
let eventId = 0;

function flushDirty() {
  const changes = C.takeDirty();
  if (!changes.length) return;
  for (const st of clients) {
    const paths = new Set(changes.filter(d => st.seen.has(d.key)).map(d => JSON.stringify(d.path)));
    if (!paths.size) continue;
    const packet = { type: 'dirtyPaths', payload: [...paths].map(p => JSON.parse(p)) };
    if (DEBUG) console.log('->', st.user, JSON.stringify(packet));
    st.socket.emit('event', { id: ++eventId, packet });
  }
}
C.onAsyncChange = flushDirty;

// Online status shows in the user node and in the users of each of their conversations.
function presence(u) {
  C.dirty('usersById', u._id, 'online');
  C.dirty('usersById', u._id, 'lastOnlineAt');
  data.convsOf(u._id).forEach(c => { C.dirty('conversationsById', c._id, 'users'); C.dirty('conversationsById', c._id, 'online'); });
}

C.login = (st, u) => {
  if (st.user === u._id) return;
  logout(st);
  st.user = u._id;
  u.lastLogin = u.lastOnlineAt = Date.now();
  if (u.sockets++ === 0) presence(u);
  C.deliverPending(u);
};

function logout(st) {
  const u = data.db.users.get(st.user);
  st.user = null;
  if (!u || --u.sockets > 0) return;
  u.lastOnlineAt = Date.now();
  data.convsOf(u._id).forEach(c => C.setTyping(c, u._id, false));
  presence(u);
}

function operation(st, op) {
  const path = (op.path || []).map(s => (Array.isArray(s) ? s : [s]));
  const name = path[0] && String(path[0][0]);
  if (op.type === 'GET') {
    if (st.user == null && !data.PUBLIC_ROOTS.has(name)) throw new data.Denied('Fehlende Berechtigung: not logged in');
    const other = name === 'usersById' && path[1] && path[1].length === 1 && data.db.users.get(Number(path[1][0]));
    if (other && other._id !== st.user && !other.visitors.has(st.user)) {   // a profile visit
      other.visitors.add(st.user);
      C.dirty('usersById', other._id, 'visitorsCount');
      C.dirty('usersById', other._id, 'visitedBy');
    }
    return { cache: data.get(st.user, path, st) };
  }
  if (op.type === 'CALL') {
    const fn = Object.hasOwn(C.calls, name) ? C.calls[name] : C.fail(`unknown call ${name}`);
    if (st.user == null && !C.PUBLIC.has(name)) throw new data.Denied('Fehlende Berechtigung: not logged in');
    const arg = Array.isArray(op.options) ? op.options[0] ?? null : null;
    return { result: fn(arg, { st, me: data.db.users.get(st.user), path }) };
  }
  return C.fail(`unknown operation type ${op.type}`);
}

function handle(st, p) {
  if (!p || typeof p !== 'object') return C.fail('packet must be an object');
  if (p.type === 'requestSession') {
    if (st.sid) sessions.delete(st.sid);
    st.sid = crypto.randomBytes(12).toString('hex');
    sessions.set(st.sid, st);
    return { sessionId: st.sid, hasOldSession: false };
  }
  if (p.type === 'diffDirtyTreeObject') {
    // No history is kept per session, so everything a reconnecting client has cached is stale.
    return Object.fromEntries(Object.keys(p.dirtyTreeObject || {}).map(k => [k, 1]));
  }
  if (Array.isArray(p.operations)) return p.operations.map(op => operation(st, op));
  return C.fail(`unknown packet type ${p.type}`);
}

const server = http.createServer((req, res) => media.route(req, res, sessions));
const io = socketio(server, { serveClient: false });

io.on('connection', socket => {
  const st = { socket, sid: null, user: null, seen: new Set(), listed: new Set(), pendingLogin: null };
  clients.add(st);
  socket.on('event', msg => {
    if (DEBUG) console.log('<-', st.user, JSON.stringify(msg));
    const id = msg && msg.id;
    try {
      socket.emit('response', { id, packet: handle(st, msg && msg.packet) });
    } catch (e) {
      if (!e.expected) console.error(e);
      socket.emit('response_error', { id, packet: { error: e.message, stack: '' } });
    }
    flushDirty();
  });
  socket.on('disconnect', () => {
    logout(st);
    clients.delete(st);
    sessions.delete(st.sid);
    flushDirty();
  });
});

function seedDemoUsers() {
  const users = seed.demoUsers.map(d => Object.assign(C.createAccount(d.ident, C.simpleHash(seed.demoPassword)), {
    firstname: d.firstname, lastname: d.lastname, city: d.city, gender: d.gender, country: d.country,
    birthday: Date.parse(d.birthday),
  }));
  const [anna, ben] = users;
  anna.bookmarks.add(ben._id);
  const { conversationId } = C.calls.sendMessage({ userId: ben._id, type: 'text', text: 'Hallo Ben!' }, { me: anna });
  C.calls.sendMessage({ conversationId, type: 'text', text: 'Hi Anna :)' }, { me: ben });
  for (let i = users.length + 1; i <= Number(process.env.SEED_USERS); i++) {
    users.push(Object.assign(C.createAccount(`single${i}@example.com`, C.simpleHash(seed.demoPassword)), { lastname: `Single ${i}` }));
  }
  if (users[3]) {   // the first of them has posted a photo
    const pic = { _id: data.newId(), type: 'image', data: media.png(40, 40, [70, 130, 180]), mime: 'image/png', filename: 'photo.png', createdAt: Date.now() };
    data.db.media.set(pic._id, pic);
    C.calls.addGalleryItem({ type: 'image', ticketIdMedia: pic._id, title: 'Harbour' }, { me: users[3] });
  }
  // Ben's playlist: the first three tracks public, the last one private.
  seed.tracks.forEach((t, i) => C.calls.upsertPlaylistItem({ youtubeId: t.videoId, title: t.title, duration: `PT0M${t.seconds}S`,
    previewImageUrl: `http://127.0.0.1:${PORT}/yt/thumb/${t.videoId}.png`, private: i === 3 }, { me: ben }));
  C.takeDirty();
  console.log(`seeded ${users.length} demo users (password "${seed.demoPassword}"): ${users.map(u => `${u.ident}=${u._id}`).join(', ')}`);
}

if (Number(process.env.SEED_USERS) >= 1 || process.argv.includes('--seed-users')) seedDemoUsers();
server.listen(PORT, '127.0.0.1', () => console.log(`listening on ${PORT}`));
