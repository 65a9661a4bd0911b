// Stand-in for the app's own server, which can't be had here: the seed data the app can't create
// itself (countries, genders, report reasons, a city table for the radius search, a small track
// catalogue for the playlist search) and, only on request, a few demo users.
'use strict';

// Gender ids are the ones model/Store.getGenderName knows: 4 male, 5 unknown, 6 female.
const genders = [
  { _id: 4, name: 'männlich' },
  { _id: 5, name: 'unbekannt' },
  { _id: 6, name: 'weiblich' },
];

// Report reason ids are the ones model/Store.getReportReasonName knows (1 to 3).
const reportReasons = [
  { _id: 1, name: 'Unangemessener Inhalt' },
  { _id: 2, name: 'Sexueller Inhalt' },
  { _id: 3, name: 'Verfassungswidriger Inhalt' },
];

const countries = ['Deutschland', 'Österreich', 'Schweiz', 'Niederlande', 'Belgien', 'Dänemark',
  'Frankreich', 'Italien', 'Spanien', 'Polen', 'Vereinigtes Königreich', 'Vereinigte Staaten']
  .map((name, i) => ({ _id: i + 1, name }));

// City name -> [latitude, longitude], for the filter's domicile and radius (km).
const cities = {
  hamburg: [53.551, 9.994], berlin: [52.520, 13.405], münchen: [48.137, 11.575],
  köln: [50.938, 6.960], frankfurt: [50.110, 8.682], bremen: [53.079, 8.802],
  hannover: [52.375, 9.732], kiel: [54.323, 10.123], lübeck: [53.866, 10.687],
  leipzig: [51.340, 12.375], stuttgart: [48.776, 9.183], düsseldorf: [51.228, 6.774],
  wien: [48.208, 16.373], zürich: [47.377, 8.542], amsterdam: [52.370, 4.895],
};

// The catalogue behind /yt/search and /yt/videos; each track's audio is a generated WAV of
// `seconds` length at /yt/stream/<videoId>, a tune built from `notes` (Hz).
const tracks = [
  { videoId: 'stubTrack01', title: 'Harbour Lights', channel: 'Elbe Quartet', seconds: 24, notes: [262, 330, 392, 523] },
  { videoId: 'stubTrack02', title: 'Rainy Sunday', channel: 'The Alster Band', seconds: 30, notes: [220, 262, 330, 262] },
  { videoId: 'stubTrack03', title: 'Night Train to Berlin', channel: 'Nordlicht', seconds: 20, notes: [196, 247, 294, 392] },
  { videoId: 'stubTrack04', title: 'Summer in the City', channel: 'Elbe Quartet', seconds: 28, notes: [294, 370, 440, 587] },
];

// Demo users, created only with SEED_USERS=1 (or --seed-users). Password for all: "demo1234".
const demoPassword = 'demo1234';
const demoUsers = [
  { ident: 'anna@example.com', firstname: 'Anna', lastname: 'Albers', city: 'Hamburg', gender: 6, country: 1, birthday: '1994-05-12' },
  { ident: 'ben@example.com', firstname: 'Ben', lastname: 'Brandt', city: 'Lübeck', gender: 4, country: 1, birthday: '1990-09-03' },
  { ident: 'clara@example.com', firstname: 'Clara', lastname: 'Conrad', city: 'München', gender: 6, country: 1, birthday: '1988-01-20' },
];

module.exports = { genders, reportReasons, countries, cities, tracks, demoPassword, demoUsers };
