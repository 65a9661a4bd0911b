// Stand-in for the app's own server, which can't be had here: the CALL operations. Each handler
// gets the call's argument (options[0]) and {st, me, path}; what it returns is the CALL's
// `result`, what it throws goes back as response_error. Every change queues dirtyPaths, which
// server.js pushes to each socket that has read the changed node.
'use strict';
const crypto = require('crypto');
const seed = require('./seed');
const { db, newId, newUser, convsOf, convBetween, visibleMessages, playlistOf } = require('./data');

// ---- dirty paths ---------------------------------------------------------------------------

let pending = [];
const dirty = (root, id, ...rest) =>
  pending.push({ key: `${root}/${id}`, path: [[root], [id], ...rest.map(x => [x])] });
const takeDirty = () => { const d = pending; pending = []; return d; };
const recosChanged = () => db.users.forEach(u => u.sockets > 0 && dirty('usersById', u._id, 'usersByIdRecommendedContacts'));
function touchUser(u) {   // a profile change shows in the user node, conversation users and recommendations
  dirty('usersById', u._id);
  convsOf(u._id).forEach(c => dirty('conversationsById', c._id));
  recosChanged();
}
const touchConv = c => { dirty('conversationsById', c._id); c.users.forEach(id => dirty('usersById', id, 'conversations')); };

// ---- helpers -------------------------------------------------------------------------------

class CallError extends Error { constructor(m) { super(m); this.expected = true; } }
const fail = msg => { throw new CallError(msg); };
const b64 = buf => buf.toString('base64');
const sha256 = s => crypto.createHash('sha256').update(s, 'utf8').digest();
// The client's PasswordAuthProvider: simpleHash = b64(sha256(sha256(pw))), the stored key is
// b64(PBKDF2-HMAC-SHA1(simpleHash, authSalt, 1000 rounds, 64 bytes)).
const simpleHash = pw => b64(crypto.createHash('sha256').update(sha256(pw)).digest());
const deriveKey = (hash, salt) => b64(crypto.pbkdf2Sync(hash, salt, 1000, 64, 'sha1'));
const normIdent = s => String(s || '').trim().toLowerCase();
const idOf = v => (v && typeof v === 'object' ? v._id : v);
const optRef = (v, list) => { const id = Number(idOf(v)); return list.some(x => x._id === id) ? id : null; };
const userOrFail = id => db.users.get(Number(id)) || fail('user not found');

function claim(ticket, type, me) {
  const m = db.media.get(Number(ticket));
  if (!m || m.type !== type) fail(`no ${type} upload with ticketId ${ticket}`);
  if (m.owner != null && m.owner !== me._id) fail('ticketId belongs to another user');
  m.owner = me._id;
  return m._id;
}

function createAccount(ident, passwordCrypt) {
  ident = normIdent(ident);
  if (!ident || !passwordCrypt) fail('authIdentifier and passwordCrypt are required');
  if (db.byIdent.has(ident)) fail('error user exitsts');   // spelled as the client matches it
  const salt = b64(crypto.randomBytes(16));
  const u = newUser(ident, salt, deriveKey(passwordCrypt, salt));
  recosChanged();
  return u;
}

function deliverPending(u) {   // messages to u count as received once u is logged in
  for (const c of convsOf(u._id)) {
    let changed = false;
    for (const m of visibleMessages(c, u._id)) {
      if (m.from !== u._id && !m.receiveStatus[u._id]) {
        m.receiveStatus[u._id] = Date.now(); changed = true; dirty('messagesById', m._id);
      }
    }
    if (changed) dirty('conversationsById', c._id);
  }
}

function setTyping(c, uid, on) {
  if (c.typing.has(uid) === on) return;
  if (on) c.typing.add(uid); else c.typing.delete(uid);
  dirty('conversationsById', c._id, 'currentTypingUserIds');
}

const timers = new Map();
function scheduleExpiry(m) {   // self-destruct: drop the message when availableUntil passes
  clearTimeout(timers.get(m._id));
  const wait = m.availableUntil - Date.now();
  if (m.availableUntil === -1 || wait > 2 ** 31 - 1) return;
  timers.set(m._id, setTimeout(() => { removeMessage(m); module.exports.onAsyncChange(); }, Math.max(0, wait)));
}

function removeMessage(m) {
  clearTimeout(timers.get(m._id));
  timers.delete(m._id);
  if (!db.messages.has(m._id)) return;
  const c = db.conversations.get(m.conv);
  db.messages.delete(m._id);
  c.msgs = c.msgs.filter(id => id !== m._id);
  dirty('messagesById', m._id);
  touchConv(c);
}

function memberConv(id, me) {
  const c = db.conversations.get(Number(id)) || fail('conversation not found');
  return c.users.includes(me._id) ? c : fail('Fehlende Berechtigung');
}

// ---- the calls -----------------------------------------------------------------------------

const PUBLIC = new Set(['loginStep1', 'loginStep2', 'register', 'registerWithValidation', 'pwreset']);

const calls = {
  register(a, { st }) {
    const u = createAccount(a.authIdentifier, a.passwordCrypt);
    module.exports.login(st, u);   // the socket is logged in as the new user
    return { customData: u._id };
  },

  loginStep1(a, { st }) {
    const u = db.byIdent.get(normIdent(a.authIdentifier)) || fail('authIdentifier not found');
    st.pendingLogin = { ident: u.ident, sessionSalt: b64(crypto.randomBytes(16)) };
    return { authSalt: u.authSalt, sessionSalt: st.pendingLogin.sessionSalt };
  },

  // authHashedPassword = b64(sha256(sessionSalt + derivedKey)), derivedKey as stored at register.
  loginStep2(a, { st }) {
    const u = db.byIdent.get(normIdent(a.authIdentifier)) || fail('authIdentifier not found');
    const p = st.pendingLogin;
    st.pendingLogin = null;
    if (!p || p.ident !== u.ident || a.authHashedPassword !== b64(sha256(p.sessionSalt + u.key))) {
      fail('no valid login data');
    }
    module.exports.login(st, u);
    return { customData: u._id };
  },

  // No mail can be sent here: the new password is printed on the server's console instead.
  pwreset(email) {
    const u = db.byIdent.get(normIdent(email)) || fail('authIdentifier not found');
    const pw = crypto.randomBytes(6).toString('hex');
    u.authSalt = b64(crypto.randomBytes(16));
    u.key = deriveKey(simpleHash(pw), u.authSalt);
    console.log(`pwreset: new password for ${u.ident}: ${pw}`);
    return true;
  },

  // {firstname,lastname,city,status,description,birthday(ms|-1),gender(id|-1),country(id|{_id}|{}|-1)}
  updateUserById(a, { me, path }) {
    if (path[1] && path[1].some(id => Number(id) !== me._id)) fail('Fehlende Berechtigung');
    for (const k of ['firstname', 'lastname', 'city', 'status', 'description']) {
      if (typeof a[k] === 'string') me[k] = a[k].trim();
    }
    if ('birthday' in a) { const b = Number(a.birthday); me.birthday = Number.isFinite(b) && b !== -1 ? b : null; }
    if ('gender' in a) me.gender = optRef(a.gender, seed.genders);
    if ('country' in a) me.country = optRef(a.country, seed.countries);
    touchUser(me);
    return true;
  },

  updateUserByIdName(a, { me }) {
    me.firstname = String(a.firstname ?? me.firstname).trim();
    me.lastname = String(a.lastname ?? me.lastname).trim();
    me.nameChangeTimestamp = Date.now();
    touchUser(me);
    return true;
  },

  // ticketId: an image upload; -1 removes the picture.
  updateUserPicture(a, { me }) {
    me.picture = String(a.ticketId) === '-1' ? null : claim(a.ticketId, 'image', me);
    touchUser(me);
    return true;
  },

  updateProfileBackgroundPicture(a, { me }) {
    me.background = String(a.ticketId) === '-1' ? null : claim(a.ticketId, 'image', me);
    touchUser(me);
    return true;
  },

  // Marks a profile tab ("newImages", "newVideos", "newMusic", "newFavs") of a user as seen.
  readStatus(a, { me }) {
    me.readStatus[`${a.type}:${a.user}`] = Date.now();
    return true;
  },

  updateFilter(a, { me }) {
    const f = me.filter, num = v => (Number.isFinite(Number(v)) ? Number(v) : -1);
    Object.assign(f, {
      maxAge: num(a.maxAge), minAge: num(a.minAge), radius: num(a.radius),
      domicile: typeof a.domicile === 'string' ? a.domicile.trim() : '',
      gender: optRef(a.gender, seed.genders), country: optRef(a.country, seed.countries),
      updatedAt: Date.now(),
    });
    dirty('usersById', me._id, 'filter');
    dirty('usersById', me._id, 'usersByIdRecommendedContacts');
    return true;
  },

  addBookmark(id, { me }) { return bookmark(me, userOrFail(id), true); },
  removeBookmark(id, { me }) { return bookmark(me, userOrFail(id), false); },
  blockUser(id, { me }) { return block(me, userOrFail(id), true); },
  unblockUser(id, { me }) { return block(me, userOrFail(id), false); },

  // {reportedUser|galleryItem, reportReasonId}; one report per reporter and target.
  upsertReport(a, { me }) {
    const reason = optRef(a.reportReasonId, seed.reportReasons) ?? fail('unknown reportReasonId');
    const target = a.galleryItem != null ? { galleryItem: Number(a.galleryItem) } : { reportedUser: userOrFail(a.reportedUser)._id };
    if (target.galleryItem != null && !db.gallery.has(target.galleryItem)) fail('gallery item not found');
    let r = db.reports.find(x => x.reporter === me._id && x.reportedUser === target.reportedUser && x.galleryItem === target.galleryItem);
    if (!r) db.reports.push(r = { _id: newId(), reporter: me._id, ...target });
    Object.assign(r, { reportReasonId: reason, updatedAt: Date.now() });
    console.log(`report ${r._id}: user ${me._id} reports ${JSON.stringify(target)} for reason ${reason}`);
    return { _id: r._id };
  },

  // {conversationId?, userId (partner), type, text?, secondText?, ticketIdMedia?, ticketIdVideo?,
  //  ticketIdAudio?, ticketIdPDF?} -> {conversationId, messageId}
  sendMessage(a, { me }) {
    let c = a.conversationId != null ? memberConv(a.conversationId, me) : null;
    if (!c) {
      const partner = userOrFail(a.userId);
      if (partner === me) fail('cannot send a message to yourself');
      c = convBetween(me._id, partner._id);
      if (!c) {
        c = { _id: newId(), users: [me._id, partner._id], creatorId: me._id, name: '', createdAt: Date.now(),
          msgs: [], hiddenBy: new Set(), clearedUpTo: {}, readUpTo: {}, typing: new Set() };
        db.conversations.set(c._id, c);
        c.users.forEach(id => dirty('usersById', id, 'conversationIdWith'));
      }
    }
    const others = c.users.filter(id => id !== me._id).map(id => db.users.get(id));
    if (others.some(o => o.blocked.has(me._id))) fail('message not sent: you have been blocked by this user');
    if (others.some(o => me.blocked.has(o._id))) fail('message not sent: you have blocked this user');
    const type = String(a.type || 'text');
    if (!['text', 'image', 'audio', 'video', 'pdf', 'ring', 'location', 'contact'].includes(type)) fail(`unknown message type ${type}`);
    const now = Date.now(), m = {
      _id: newId(), conv: c._id, from: me._id, type, text: String(a.text ?? ''), secondText: String(a.secondText ?? ''),
      createdAt: now, availableUntil: -1, readingStatus: { [me._id]: now }, receiveStatus: { [me._id]: now },
      hiddenFor: new Set(),
      media: a.ticketIdMedia != null ? claim(a.ticketIdMedia, 'image', me) : null,
      video: type === 'video' ? claim(a.ticketIdVideo, 'video', me) : null,
      audio: type === 'audio' ? claim(a.ticketIdAudio, 'audio', me) : null,
      pdf: type === 'pdf' ? claim(a.ticketIdPDF, 'pdf', me) : null,
    };
    if (type === 'image' && !m.media) fail('image message needs ticketIdMedia');
    for (const o of others) if (o.sockets > 0) m.receiveStatus[o._id] = now;
    db.messages.set(m._id, m);
    c.msgs.push(m._id);
    c.readUpTo[me._id] = m._id;
    c.hiddenBy.clear();   // a new message brings a one-sidedly deleted conversation back
    setTyping(c, me._id, false);
    touchConv(c);
    for (const o of others) {
      if (!o.routes.size || !o.setting.notifications) continue;
      console.log(`push: message ${m._id} for user ${o._id} via ${o.routes.size} route(s)`);
      // The data message handed to Firebase for each of the user's devices (FBMessagingService reads it)
      const title = `${me.firstname} ${me.lastname}`.trim() || me.ident;
      const data = JSON.stringify({ conversation: c._id, user: me._id, type, timestamp: now });
      o.routes.forEach(token => db.pushes.push({ token, data: { title, body: m.text, data } }));
    }
    return { conversationId: c._id, messageId: m._id };
  },

  // {_id, availableUntil: ms | -1}: the sender sets or clears the self-destruct time.
  updateMessage(a, { me }) {
    const m = db.messages.get(Number(a._id)) || fail('message not found');
    if (m.from !== me._id) fail('Fehlende Berechtigung');
    m.availableUntil = Number(a.availableUntil) > 0 ? Number(a.availableUntil) : -1;
    scheduleExpiry(m);
    dirty('messagesById', m._id);
    touchConv(db.conversations.get(m.conv));
    return true;
  },

  // The sender deletes a message for everyone; anyone else only for themselves.
  deleteMessage(id, { me }) {
    const m = db.messages.get(Number(id)) || fail('message not found');
    const c = memberConv(m.conv, me);
    if (m.from === me._id) {
      removeMessage(m);
    } else {
      m.hiddenFor.add(me._id);
      dirty('messagesById', m._id);
      dirty('conversationsById', c._id);
    }
    return true;
  },

  // Hides the conversation and its history so far for the caller only.
  deleteConversationOneSided(id, { me }) {
    const c = memberConv(id, me);
    c.hiddenBy.add(me._id);
    c.clearedUpTo[me._id] = c.readUpTo[me._id] = Math.max(0, ...c.msgs);
    touchConv(c);
    return true;
  },

  startTyping(id, { me }) { setTyping(memberConv(id, me), me._id, true); return true; },
  stopTyping(id, { me }) { setTyping(memberConv(id, me), me._id, false); return true; },

  // Everything in the conversation counts as read by the caller; the senders see it in
  // readingStatus only if the reader's readConfirmation setting is on.
  updateReadingStatus(id, { me }) {
    const c = memberConv(id, me), now = Date.now(), msgs = visibleMessages(c, me._id);
    const newest = Math.max(0, ...msgs.map(m => m._id));
    let changed = newest > (c.readUpTo[me._id] || 0);
    c.readUpTo[me._id] = Math.max(newest, c.readUpTo[me._id] || 0);
    for (const m of msgs) {
      if (m.from === me._id) continue;
      const before = JSON.stringify([m.readingStatus, m.receiveStatus]);
      if (!m.receiveStatus[me._id]) m.receiveStatus[me._id] = now;
      if (me.setting.readConfirmation && !m.readingStatus[me._id]) m.readingStatus[me._id] = now;
      if (before !== JSON.stringify([m.readingStatus, m.receiveStatus])) { dirty('messagesById', m._id); changed = true; }
    }
    if (changed) dirty('conversationsById', c._id);
    return true;
  },

  // {type: "image"|"video", ticketIdMedia, ticketIdVideo?, title} -> {_id}
  addGalleryItem(a, { me }) {
    const type = a.type === 'video' ? 'video' : 'image';
    const g = { _id: newId(), owner: me._id, type, title: String(a.title ?? ''), createdAt: Date.now(),
      media: claim(a.ticketIdMedia, 'image', me), video: type === 'video' ? claim(a.ticketIdVideo, 'video', me) : null,
      viewedBy: new Set() };
    db.gallery.set(g._id, g);
    dirty('usersById', me._id, 'galleryItems');
    dirty('usersById', me._id, 'postCount');
    return { _id: g._id };
  },

  updateGalleryItem(a, { me }) {
    const g = ownGallery(a._id, me);
    g.title = String(a.title ?? '');
    dirty('galleryItemsById', g._id);
    return true;
  },

  deleteGalleryItem(id, { me }) {
    const g = ownGallery(id, me);
    db.gallery.delete(g._id);
    dirty('galleryItemsById', g._id);
    dirty('usersById', me._id, 'galleryItems');
    dirty('usersById', me._id, 'postCount');
    return true;
  },

  viewGalleryItem(id, { me }) {
    const g = db.gallery.get(Number(id)) || fail('gallery item not found');
    if (g.owner !== me._id && !g.viewedBy.has(me._id)) {
      g.viewedBy.add(me._id);
      dirty('galleryItemsById', g._id);
    }
    return true;
  },

  // {youtubeId, title, duration, previewImageUrl, private, withFeed}; one item per youtubeId.
  upsertPlaylistItem(a, { me }) {
    if (!a.youtubeId) fail('youtubeId is required');
    const own = playlistOf(me._id);
    let p = own.find(x => x.youtubeId === String(a.youtubeId));
    if (!p) {
      p = { _id: newId(), owner: me._id, youtubeId: String(a.youtubeId), createdAt: Date.now(),
        orderIndex: Math.max(-1, ...own.map(x => x.orderIndex)) + 1, viewedBy: new Set() };
      db.playlist.set(p._id, p);
    }
    Object.assign(p, { title: String(a.title ?? ''), duration: String(a.duration ?? ''),
      previewImageUrl: String(a.previewImageUrl ?? ''), private: !!a.private, withFeed: !!a.withFeed });
    dirty('usersById', me._id, 'playlistItems');
    dirty('playlistItemsById', p._id);
    return { _id: p._id };
  },

  deletePlaylistItem(id, { me }) {
    const p = db.playlist.get(Number(id));
    if (!p || p.owner !== me._id) fail('playlist item not found');
    db.playlist.delete(p._id);
    dirty('usersById', me._id, 'playlistItems');
    dirty('playlistItemsById', p._id);
    return true;
  },

  // {<setting key>: value}, e.g. {soundSignals: true}.
  updateUserSetting(a, { me }) {
    for (const [k, v] of Object.entries(a || {})) {
      if (!(k in me.setting)) fail(`unknown setting ${k}`);
      if (typeof v !== typeof me.setting[k]) fail(`setting ${k} must be a ${typeof me.setting[k]}`);
      me.setting[k] = v;
    }
    if ('onlineStatusVisible' in a || 'privacy' in a || 'showContacts' in a) touchUser(me);
    else dirty('usersById', me._id, 'setting');
    return true;
  },

  // A purchase BillingManager saw go through: the premium account (sku premium_user_399).
  addPurchase(sku, { me }) {
    if (sku !== 'premium_user_399') fail(`unknown sku ${sku}`);
    me.isPremium = true;
    dirty('usersById', me._id, 'isPremium');
    return true;
  },

  androidAddRoute(a, { me }) { me.routes.add(String(a.token)); return logRoutes(me); },
  androidRemoveRoute(a, { me }) { me.routes.delete(String(a.token)); return logRoutes(me); },
};
calls.registerWithValidation = calls.register;

// No push can be sent from here: the server's console tells what became of a user's devices.
function logRoutes(me) {
  console.log(`push: user ${me._id} has ${me.routes.size} route(s)`);
  return true;
}

function ownGallery(id, me) {
  const g = db.gallery.get(Number(idOf(id)));
  return g && g.owner === me._id ? g : fail('gallery item not found');
}

function bookmark(me, u, on) {
  if (u === me) fail('cannot bookmark yourself');
  if (me.bookmarks.has(u._id) !== on) {
    if (on) me.bookmarks.add(u._id); else me.bookmarks.delete(u._id);
    dirty('usersById', me._id, 'bookmarks');
    dirty('usersById', me._id, 'contactsCount');
    dirty('usersById', u._id, 'isBookmarkedBy');
  }
  return true;
}

function block(me, u, on) {
  if (u === me) fail('cannot block yourself');
  if (me.blocked.has(u._id) !== on) {
    if (on) { me.blocked.add(u._id); bookmark(me, u, false); } else me.blocked.delete(u._id);
    for (const [who, what] of [[me, 'blockedUser'], [me, 'hasBlocked'], [me, 'blockedUserCount'],
      [me, 'usersByIdRecommendedContacts'], [u, 'usersByIdRecommendedContacts']]) dirty('usersById', who._id, what);
  }
  return true;
}

module.exports = {
  calls, PUBLIC, takeDirty, dirty, touchUser, recosChanged, deliverPending, setTyping,
  createAccount, simpleHash, deriveKey, scheduleExpiry, fail,
  login: null, onAsyncChange: () => {},   // set by server.js
};
