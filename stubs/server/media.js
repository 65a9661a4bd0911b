// Stand-in for the app's own server, which can't be had here: the HTTP side. Uploads as
// lib/upload/MediaUploader posts them, the uploaded media served back, and a tiny YouTube
// stand-in (search and video details in the YouTube Data API's JSON shape that AddAudioFragment
// reads, a generated thumbnail and a generated WAV stream per track of the seed catalogue).
'use strict';
const zlib = require('zlib');
const seed = require('./seed');
const { db, newId } = require('./data');

const json = (res, status, body) => {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
};

// ---- upload: POST /media -----------------------------------------------------------------
// Header customdata: {"sessionId","type":"image|pdf|audio|video","duration","filename"}; body
// multipart with one part named "media". The boundary is "*****", which is not a valid RFC 2046
// boundary, so the body is split by hand. Answers {"error":false,"ticketId":"<media id>"}.

function mediaPart(body, boundary) {
  const next = Buffer.from(`\r\n--${boundary}`);
  let pos = body.indexOf(`--${boundary}`);
  while (pos >= 0) {
    const headEnd = body.indexOf('\r\n\r\n', pos);
    if (headEnd < 0) return null;
    const end = body.indexOf(next, headEnd + 4);
    if (/name="media"/.test(body.toString('utf8', pos, headEnd))) return body.subarray(headEnd + 4, end < 0 ? body.length : end);
    pos = end < 0 ? -1 : end + 2;
  }
  return null;
}

const MIME = { image: 'image/jpeg', video: 'video/mp4', audio: 'audio/mp4', pdf: 'application/pdf' };
function sniff(type, b) {
  if (b.subarray(1, 4).toString() === 'PNG') return 'image/png';
  if (b[0] === 0xff && b[1] === 0xd8) return 'image/jpeg';
  if (b.subarray(0, 4).toString() === 'RIFF') return type === 'audio' ? 'audio/wav' : 'image/webp';
  if (b.subarray(0, 3).toString() === 'ID3') return 'audio/mpeg';
  if (b.subarray(4, 8).toString() === 'ftyp') return type === 'audio' ? 'audio/mp4' : 'video/mp4';
  return MIME[type];
}

function upload(req, res, sessions) {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    let meta = {};
    try { meta = JSON.parse(req.headers.customdata || '{}'); } catch { /* answered below */ }
    const boundary = (/boundary="?([^";]+)"?/i.exec(req.headers['content-type'] || '') || [])[1];
    const data = boundary && mediaPart(Buffer.concat(chunks), boundary);
    if (!data || !MIME[meta.type]) {
      return json(res, 400, { error: true, message: 'needs customdata {type: image|pdf|audio|video} and a multipart part "media"' });
    }
    const st = sessions.get(meta.sessionId);
    const m = { _id: newId(), type: meta.type, data, mime: sniff(meta.type, data), owner: st ? st.user : null,
      filename: String(meta.filename || `${meta.type}-upload`), duration: Number(meta.duration) || 0, createdAt: Date.now() };
    db.media.set(m._id, m);
    json(res, 200, { error: false, ticketId: String(m._id) });
  });
}

// ---- sending bytes, with Range for the audio and video players --------------------------

function send(req, res, mime, data) {
  const r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  const head = { 'Content-Type': mime, 'Accept-Ranges': 'bytes' };
  if (r && (r[1] || r[2])) {
    const start = r[1] ? Number(r[1]) : Math.max(0, data.length - Number(r[2]));
    const end = r[1] && r[2] ? Math.min(Number(r[2]), data.length - 1) : data.length - 1;
    if (start > end) {
      res.writeHead(416, { 'Content-Range': `bytes */${data.length}` });
      return res.end();
    }
    res.writeHead(206, { ...head, 'Content-Range': `bytes ${start}-${end}/${data.length}`, 'Content-Length': end - start + 1 });
    return res.end(data.subarray(start, end + 1));
  }
  res.writeHead(200, { ...head, 'Content-Length': data.length });
  res.end(data);
}

// ---- generated placeholders: solid-colour PNG, 8-bit mono WAV ----------------------------

const CRC = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
const crc32 = b => { let c = ~0; for (const x of b) c = CRC[(c ^ x) & 255] ^ (c >>> 8); return ~c >>> 0; };
function png(w, h, rgb) {
  const chunk = (type, data) => {
    const body = Buffer.concat([Buffer.from(type), data]), out = Buffer.alloc(body.length + 8);
    out.writeUInt32BE(data.length, 0); body.copy(out, 4); out.writeUInt32BE(crc32(body), body.length + 4);
    return out;
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;   // 8-bit RGB
  const row = Buffer.from([0, ...Array.from({ length: w * 3 }, (_, i) => rgb[i % 3])]);
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function wav(track) {
  const rate = 8000, n = rate * track.seconds, b = Buffer.alloc(44 + n);
  b.write('RIFF', 0); b.writeUInt32LE(36 + n, 4); b.write('WAVEfmt ', 8); b.writeUInt32LE(16, 16);
  b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22); b.writeUInt32LE(rate, 24); b.writeUInt32LE(rate, 28);
  b.writeUInt16LE(1, 32); b.writeUInt16LE(8, 34); b.write('data', 36); b.writeUInt32LE(n, 40);
  for (let i = 0; i < n; i++) {   // half-second notes, each fading out
    const t = i / rate, f = track.notes[Math.floor(t * 2) % track.notes.length];
    b[44 + i] = 128 + Math.round(70 * (1 - (t * 2 % 1) * 0.8) * Math.sin(2 * Math.PI * f * t));
  }
  return b;
}

const cache = new Map();
const once = (key, make) => cache.get(key) || cache.set(key, make()).get(key);
const colour = track => track.notes.slice(0, 3).map(f => f % 200 + 40);
const isoDuration = s => `PT${Math.floor(s / 60)}M${s % 60}S`;
const squash = s => String(s || '').toLowerCase().replace(/\s+/g, '');

// ---- routes ------------------------------------------------------------------------------

function route(req, res, sessions) {
  const url = new URL(req.url, 'http://stub');
  const base = `http://${req.headers.host}`;
  const p = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  if (req.method === 'POST' && url.pathname === '/media') return upload(req, res, sessions);
  if (req.method !== 'GET' && req.method !== 'HEAD') return json(res, 405, { error: 'method not allowed' });

  if (p[0] === 'media' && p.length === 3) {   // /media/<id>/<size>.jpg | <filename> | thumb.png
    const m = db.media.get(Number(p[1]));
    if (!m) return json(res, 404, { error: 'no such media' });
    if (p[2] === 'thumb.png') return send(req, res, 'image/png', once(`thumb:${m.type}`, () => png(64, 80, [200, 60, 50])));
    return send(req, res, m.mime, m.data);
  }

  const track = seed.tracks.find(t => t.videoId === (p[2] || '').replace(/\.png$/, ''));
  if (p[0] === 'yt' && p[1] === 'search') {   // ?q=<query without spaces>&maxResults=<n>
    const q = squash(url.searchParams.get('q'));
    const found = seed.tracks.filter(t => squash(t.title + t.channel).includes(q) || squash(t.title).includes(q));
    return json(res, 200, {
      kind: 'youtube#searchListResponse',
      items: found.slice(0, Number(url.searchParams.get('maxResults')) || 10).map(t => ({
        kind: 'youtube#searchResult', id: { kind: 'youtube#video', videoId: t.videoId },
        snippet: { title: t.title, channelTitle: t.channel, description: `${t.title} by ${t.channel}`,
          thumbnails: Object.fromEntries(['default', 'medium', 'high'].map(k => [k, { url: `${base}/yt/thumb/${t.videoId}.png` }])) },
      })),
    });
  }
  if (p[0] === 'yt' && p[1] === 'videos') {   // ?id=a,b,&part=contentDetails
    const ids = (url.searchParams.get('id') || '').split(',').filter(Boolean);
    return json(res, 200, {
      kind: 'youtube#videoListResponse',
      items: seed.tracks.filter(t => ids.includes(t.videoId))
        .map(t => ({ kind: 'youtube#video', id: t.videoId, contentDetails: { duration: isoDuration(t.seconds) } })),
    });
  }
  if (p[0] === 'yt' && p[1] === 'thumb' && track) return send(req, res, 'image/png', once(`png:${track.videoId}`, () => png(120, 90, colour(track))));
  if (p[0] === 'yt' && p[1] === 'stream' && track) return send(req, res, 'audio/wav', once(`wav:${track.videoId}`, () => wav(track)));

  // What Firebase would deliver to the device holding this token: the data of each push, oldest first
  if (p[0] === 'push' && p.length === 2) return json(res, 200, db.pushes.filter(x => x.token === p[1]).map(x => x.data));
  if (url.pathname === '/') return json(res, 200, { server: 'datingmessenger stub', socketio: '/socket.io/' });
  json(res, 404, { error: 'not found' });
}

module.exports = { route, png };
