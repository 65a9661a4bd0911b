// Stand-in for the app's own server, which can't be had here: the data held in memory, and the
// tree that GET operations read. The tree follows what the client's TreeSync and models read:
// branches are plain objects, leaves primitives, and
//   {"$node":{"type":"ref","value":[root,id]}}        a to-one relation,
//   {"$node":{"type":"refArray","value":[[root,id]…]}} a list read with getModelList,
//   {"$node":{"type":"atom","value":x}}               a map or array delivered whole.
// Lists read with getIndexedModels (messages, recommended contacts) are branches keyed 0,1,….
'use strict';
const seed = require('./seed');

const db = {
  users: new Map(), byIdent: new Map(), conversations: new Map(), messages: new Map(),
  gallery: new Map(), playlist: new Map(), media: new Map(), reports: [], pushes: [], nextId: 1,
};
const newId = () => db.nextId++;

const ref = (...path) => ({ $node: { type: 'ref', value: path } });
const refs = paths => ({ $node: { type: 'refArray', value: paths } });
const atom = value => ({ $node: { type: 'atom', value } });
const iso = ms => new Date(ms).toISOString();

class Denied extends Error {
  constructor(msg = 'Fehlende Berechtigung') { super(msg); this.expected = true; }
}

// ---- records -------------------------------------------------------------------------------

function newUser(ident, authSalt, key) {
  const now = Date.now(), u = {
    _id: newId(), ident, authSalt, key, firstname: '', lastname: '', city: '', status: '',
    description: '', birthday: null, gender: null, country: null, picture: null, background: null,
    isPremium: false, createdAt: now, lastLogin: null, lastOnlineAt: null, nameChangeTimestamp: null,
    sockets: 0, bookmarks: new Set(), blocked: new Set(), visitors: new Set(), routes: new Set(),
    readStatus: {},
    filter: { _id: newId(), createdAt: now, updatedAt: now, minAge: -1, maxAge: -1, domicile: '', radius: -1, gender: null, country: null },
    setting: {
      privacy: 'public', showContacts: true, showAge: true, chatBackgroundColor: '#EDE6DE',
      textCircleInColor: '#FAFAFA', textCircleOutColor: '#DCF8C7', textFontInColor: '#033333',
      textFontOutColor: '#033333', fontOptionItalic: false, fontOptionBold: false, soundSignals: true,
      readConfirmation: true, onlineStatusVisible: true, notifications: true, silenceNotifications: false,
    },
  };
  db.users.set(u._id, u);
  db.byIdent.set(ident, u);
  return u;
}

const isOnline = u => !!u && u.sockets > 0 && u.setting.onlineStatusVisible;
const convsOf = uid => [...db.conversations.values()].filter(c => c.users.includes(uid));
const convBetween = (a, b) => convsOf(a).find(c => c.users.length === 2 && c.users.includes(b));
const galleryOf = uid => [...db.gallery.values()].filter(g => g.owner === uid);
const playlistOf = uid => [...db.playlist.values()].filter(p => p.owner === uid);

// The messages of a conversation one member still sees, oldest first: not cleared by a one-sided
// delete, not deleted for them, not past their self-destruct time.
function visibleMessages(c, uid) {
  const now = Date.now();
  return c.msgs.map(id => db.messages.get(id)).filter(m => m && m._id > (c.clearedUpTo[uid] || 0)
    && !m.hiddenFor.has(uid) && (m.availableUntil === -1 || m.availableUntil > now));
}
const unreadCount = (c, uid) =>
  visibleMessages(c, uid).filter(m => m.from !== uid && m._id > (c.readUpTo[uid] || 0)).length;

const ageOf = birthday => Math.floor((Date.now() - birthday) / (365.2425 * 864e5));
const cityKey = s => String(s || '').split(',')[0].trim().toLowerCase();

function distanceKm([la1, lo1], [la2, lo2]) {
  const r = Math.PI / 180, a = Math.sin((la2 - la1) * r / 2) ** 2
    + Math.cos(la1 * r) * Math.cos(la2 * r) * Math.sin((lo2 - lo1) * r / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(a));
}

// Recommended contacts: everyone but oneself and blocks either way, narrowed by the search
// filter (gender, age range, country, domicile with radius in km), newest accounts first.
function recommend(me) {
  const f = me.filter, home = cityKey(f.domicile), homePos = seed.cities[home];
  return [...db.users.values()].filter(u => {
    if (u === me || me.blocked.has(u._id) || u.blocked.has(me._id)) return false;
    if (f.gender != null && u.gender !== f.gender) return false;
    if (f.country != null && u.country !== f.country) return false;
    if (f.minAge > 0 || f.maxAge > 0) {
      if (u.birthday == null) return false;
      const age = ageOf(u.birthday);
      if ((f.minAge > 0 && age < f.minAge) || (f.maxAge > 0 && age > f.maxAge)) return false;
    }
    if (home) {
      const pos = seed.cities[cityKey(u.city)];
      if (f.radius > 0 && homePos && pos) return distanceKm(homePos, pos) <= f.radius;
      return cityKey(u.city) === home;
    }
    return true;
  }).sort((a, b) => b.createdAt - a.createdAt || b._id - a._id);
}

// ---- the tree GETs read, as seen by user `me` ------------------------------------------------

const SIZES = ['tiny', 'tinySmall', 'small', 'smallMiddle', 'middle', 'middleLarge', 'large', 'original'];
const sizes = fn => Object.fromEntries(SIZES.map(s => [s, fn(s)]));
const mediaUrl = m => `/media/${m._id}/${m.filename ? encodeURIComponent(m.filename) : 'file'}`;
const pictureNode = m => m && { _id: m._id, size: sizes(s => `/media/${m._id}/${s}.jpg`) };
const byId = (list, k) => list.find(x => x._id === +k);

function inlineUser(id) {
  const u = db.users.get(id);
  return u && {
    _id: u._id, firstname: u.firstname, lastname: u.lastname, city: u.city, status: u.status,
    online: isOnline(u), lastOnlineAt: u.lastOnlineAt ?? -1, birthday: u.birthday ?? -1,
    gender: byId(seed.genders, u.gender), profileImage: pictureNode(db.media.get(u.picture)),
  };
}

function userNode(u, me) {
  if (!u) return undefined;
  const own = u._id === me;
  const s = u.setting;
  return {
    _id: u._id, firstname: u.firstname, lastname: u.lastname, city: u.city, status: u.status,
    description: u.description, birthday: u.birthday ?? -1, online: isOnline(u),
    lastOnlineAt: u.lastOnlineAt ?? -1, lastLogin: u.lastLogin ?? -1, isPremium: u.isPremium,
    visitorsCount: u.visitors.size, postCount: galleryOf(u._id).length,
    contactsCount: u.bookmarks.size, blockedUserCount: own ? u.blocked.size : undefined,
    nameChangeTimestamp: u.nameChangeTimestamp ?? -1, _createdAt: iso(u.createdAt),
    isBookmarkedBy: k => !!db.users.get(+k)?.bookmarks.has(u._id),
    visitedBy: k => u.visitors.has(+k),
    hasBlocked: k => u.blocked.has(+k),
    conversationIdWith: k => convBetween(u._id, +k)?._id ?? -1,
    country: u.country != null ? ref('countrysById', u.country) : undefined,
    gender: u.gender != null ? ref('gendersById', u.gender) : undefined,
    profileImage: u.picture ? ref('picturesById', u.picture) : undefined,
    profileBackgroundImage: u.background ? ref('picturesById', u.background) : undefined,
    setting: own ? { _id: u._id, ...s, theme: { _id: 1, name: 'default' } }
      : { privacy: s.privacy, showContacts: s.showContacts, showAge: s.showAge },
    filter: own ? {
      _id: u.filter._id, _createdAt: iso(u.filter.createdAt), _updatedAt: iso(u.filter.updatedAt),
      maxAge: u.filter.maxAge, minAge: u.filter.minAge, domicile: u.filter.domicile, radius: u.filter.radius,
      gender: u.filter.gender != null ? ref('gendersById', u.filter.gender) : undefined,
      country: u.filter.country != null ? ref('countrysById', u.filter.country) : undefined,
      user: ref('usersById', u._id),
    } : undefined,
    get bookmarks() {
      if (!own && !s.showContacts) throw new Denied();
      return refs([...u.bookmarks].filter(id => db.users.has(id)).map(id => ['usersById', id]));
    },
    blockedUser: own ? refs([...u.blocked].filter(id => db.users.has(id)).map(id => ['usersById', id])) : undefined,
    conversations: own ? refs(convsOf(u._id).map(c => ['conversationsById', c._id])) : undefined,
    galleryItems: refs(galleryOf(u._id).map(g => ['galleryItemsById', g._id])),
    playlistItems: refs(playlistOf(u._id).filter(p => own || !p.private)
      .sort((a, b) => a.orderIndex - b.orderIndex).map(p => ['playlistItemsById', p._id])),
    get usersByIdRecommendedContacts() {
      return own ? Object.assign({}, recommend(u).map(r => ref('usersById', r._id))) : undefined;
    },
  };
}

function convNode(c, me) {
  if (!c) return undefined;
  if (!c.users.includes(me)) throw new Denied();
  const newest = visibleMessages(c, me).reverse();
  // A one-to-one conversation shows the partner's name and picture to each side.
  const partner = c.users.length === 2 ? db.users.get(c.users.find(id => id !== me)) : null;
  const picture = c.picture || partner?.picture;
  const messages = Object.assign({ length: newest.length }, newest.map(m => ref('messagesById', m._id)));
  return {
    _id: c._id, type: c.users.length > 2 ? 'group' : 'single', creatorId: c.creatorId,
    name: c.name || (partner ? `${partner.firstname} ${partner.lastname}`.trim() : ''),
    picture: picture ? ref('picturesById', picture) : undefined,
    lastMessage: newest.length ? ref('messagesById', newest[0]._id) : undefined,
    hiddenBy: k => c.hiddenBy.has(+k),
    unreadMessagesCountBy: k => (c.users.includes(+k) ? unreadCount(c, +k) : 0),
    currentTypingUserIds: atom([...c.typing]),
    users: atom(Object.assign({}, c.users.map(inlineUser))),
    online: c.users.some(id => id !== me && isOnline(db.users.get(id))),
    messages,
  };
}

function messageNode(m, me) {
  if (!m) return undefined;
  const c = db.conversations.get(m.conv);
  if (!c.users.includes(me)) throw new Denied();
  if (!visibleMessages(c, me).includes(m)) return undefined;
  const [video, audio, pdf] = [m.video, m.audio, m.pdf].map(id => db.media.get(id));
  return {
    _id: m._id, type: m.type, text: m.text, secondText: m.secondText, createdAt: m.createdAt,
    availableUntil: m.availableUntil, userFromId: m.from,
    readingStatus: atom(m.readingStatus), receiveStatus: atom(m.receiveStatus),
    media: m.media ? ref('picturesById', m.media) : undefined,
    video: video && { size: { original: mediaUrl(video) } },
    audio: audio && { url: mediaUrl(audio), duration: audio.duration, fileSize: audio.data.length },
    pdf: pdf && {
      url: mediaUrl(pdf), filesize: pdf.data.length, filename: pdf.filename,
      thumbnail: { size: sizes(() => `/media/${pdf._id}/thumb.png`) },
    },
    user: ref('usersById', m.from),
  };
}

function galleryNode(g) {
  const video = g && db.media.get(g.video);
  return g && {
    _id: g._id, type: g.type, title: g.title, viewCount: g.viewedBy.size, createdAt: g.createdAt,
    media: g.media ? ref('picturesById', g.media) : undefined,
    video: video && { size: { original: mediaUrl(video) } },
    user: ref('usersById', g.owner), viewedBy: k => g.viewedBy.has(+k),
  };
}

function playlistNode(p, me) {
  if (!p || (p.private && p.owner !== me)) return undefined;
  return {
    _id: p._id, youtubeId: p.youtubeId, title: p.title, description: '', duration: p.duration,
    previewImageUrl: p.previewImageUrl, private: p.private, withFeed: p.withFeed,
    orderIndex: p.orderIndex, viewCount: p.viewedBy.size, _createdAt: iso(p.createdAt),
    viewedBy: k => p.viewedBy.has(+k), user: ref('usersById', p.owner),
  };
}

const PUBLIC_ROOTS = new Set(['allCountrys', 'countrysById', 'allGenders', 'gendersById',
  'allReportReasons', 'reportReasonsById']);

function root(me) {
  const all = (list, name) => refs(list.map(x => [name, x._id]));
  return {
    usersById: k => userNode(db.users.get(+k), me),
    conversationsById: k => convNode(db.conversations.get(+k), me),
    messagesById: k => messageNode(db.messages.get(+k), me),
    galleryItemsById: k => galleryNode(db.gallery.get(+k)),
    playlistItemsById: k => playlistNode(db.playlist.get(+k), me),
    picturesById: k => pictureNode(db.media.get(+k)),
    countrysById: k => byId(seed.countries, k),
    gendersById: k => byId(seed.genders, k),
    reportReasonsById: k => byId(seed.reportReasons, k),
    allCountrys: all(seed.countries, 'countrysById'),
    allGenders: all(seed.genders, 'gendersById'),
    allReportReasons: all(seed.reportReasons, 'reportReasonsById'),
  };
}

const isBranch = v => v !== null && (typeof v === 'function' || (typeof v === 'object' && !v.$node));

// Answers one GET: walks `segs` (arrays of labels) through the tree and writes a patch from the
// root. Refs and refArrays are followed in the same patch. `st.seen` collects "root/id" of
// everything read, for routing dirtyPaths.
// Inside a refArray element every requested label must yield something: TreeSync.collectPaths
// drops an element that yields nothing, and the later elements shift into its index. The client
// also asks for list elements by direct GETs ([galleryItemsById][7][video]…), so `st.listed`
// remembers what this socket got as refArray elements, and under those a missing named field is
// sent as an empty atom.
function get(me, segs, st) {
  const patch = {}, tree = root(me);
  const walk = (out, node, i, path, inList, parent) => {
    const last = i === path.length - 1;
    for (const label of path[i]) {
      const k = String(label);
      if (i === 1) st.seen.add(`${parent}/${k}`);
      const listed = inList || (i === 1 && st.listed.has(`${parent}/${k}`));
      const v = typeof node === 'function' ? node(k) : node[k];
      const n = v && v.$node;
      if (n && (n.type === 'ref' || n.type === 'refArray')) {
        out[k] = v;
        if (n.type === 'refArray') n.value.forEach(target => st.listed.add(target.join('/')));
        if (last) continue;
        for (const target of n.type === 'ref' ? [n.value] : n.value) {
          walk(patch, tree, 0, [...target.map(x => [x]), ...path.slice(i + 1)], listed || n.type === 'refArray');
        }
      } else if (n) {
        out[k] = v;
      } else if (v != null && isBranch(v) && !last) {
        const sub = out[k] = isBranch(out[k]) ? out[k] : {};   // attached first: refs write into the patch meanwhile
        walk(sub, v, i + 1, path, listed, k);
        if (!Object.keys(sub).length) delete out[k];
      } else if (v != null && !isBranch(v) && last) {
        out[k] = v;
      } else if (listed && !/^-?\d+$/.test(k)) {   // named fields only; absent list indexes stay absent
        out[k] = atom({});
      }
    }
  };
  walk(patch, tree, 0, segs, false);
  return patch;
}

module.exports = {
  db, newId, newUser, Denied, PUBLIC_ROOTS, get, isOnline, convsOf, convBetween, visibleMessages,
  playlistOf,
};
