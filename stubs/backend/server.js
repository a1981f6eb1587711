// Stand-in for the app's Parse backend: parse-server on PostgreSQL at 127.0.0.1:1337/parse with the
// app's cloud code (cloud/main.js). At start it makes the classes, sets the config values and the
// hashtags from data.json; /parse/health answers once that is done.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // logs go to stdout (server.log), not to ./logs
const express = require('express');
const { ParseServer } = require('parse-server');
const data = require('./data.json');

const { appId, masterKey } = data.server, port = +process.env.BACKEND_PORT || data.server.port;
const url = `http://127.0.0.1:${port}/parse`;

const T = type => ({ type }), S = T('String'), N = T('Number'), B = T('Boolean'), D = T('Date'), A = T('Array');
const P = targetClass => ({ type: 'Pointer', targetClass }), R = targetClass => ({ type: 'Relation', targetClass });
const schemas = {
  _User: { hashtags: R('Hashtag'), followNicknames: R('Nickname'), isBanned: B, decidedCountry: S, interestedGroup: A, rewardReadAt: D },
  Hashtag: { hashtag: S, collection: S, hint: S, group: N, order: N },
  Post: { user: P('_User'), hashtag: P('Hashtag'), serialId: P('Post'), likedUsers: R('_User'), heartUsers: R('_User'),
    location: T('GeoPoint'), text: S, title: S, nickname: S, nicknameColor: S, likesCount: N, commentsCount: N, flagsCount: N,
    flaggedUsers: A, isBanned: N, isDeleted: B, isChatRoomReady: B, episodeIndex: N, activeAt: D, viewsCount: N,
    linkUrl: S, linkTitle: S, linkImage: S },
  Comment: { user: P('_User'), post: P('Post'), location: T('GeoPoint'), text: S, likesCount: N, isInvited: N, isBanned: N, flagsCount: N, flaggedUsers: A },
  UserCommentLike: { user: P('_User'), comment: P('Comment'), post: P('Post'), liked: N },
  ChatRoom: { post: P('Post'), comment: P('Comment'), title: S, members: A },
  Message: { user: P('_User'), chatRoom: P('ChatRoom'), text: S },
  Inbox: { user: P('_User'), post: P('Post'), chatRoom: P('ChatRoom'), title: S, message: S, unreadCount: N, muteUntil: D,
    myUpdatedAt: D, isDeleted: B, followNicknameNotification: B },
  Nickname: { user: P('_User'), nickname: S, color: S },
  RewardRecord: { user: P('_User'), type: S, reward: N, level: N, content: S, title: S, target: S },
  Block: { user: P('_User'), blocked: P('_User'), post: S, comment: S },
  Newsfeed: { user: P('_User'), typeOfList: N, postIds: A, pageCount: N, lastVisibleItem: N, postId: S, viewedPostsId: A },
};

async function rest(method, path, body) {
  const res = await fetch(url + path, { method, body: body && JSON.stringify(body),
    headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' } });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}

async function setup() {
  const have = Object.fromEntries((await rest('GET', '/schemas')).results.map(s => [s.className, s.fields]));
  for (const [cls, fields] of Object.entries(schemas)) {
    const missing = Object.fromEntries(Object.entries(fields).filter(([k]) => !(have[cls] || {})[k]));
    if (!have[cls]) await rest('POST', '/schemas/' + cls, { className: cls, fields: missing });
    else if (Object.keys(missing).length) await rest('PUT', '/schemas/' + cls, { className: cls, fields: missing });
  }
  await rest('PUT', '/config', { params: data.config });
  const old = (await rest('GET', '/classes/Hashtag?limit=1000')).results;
  let order = 0;
  for (const c of data.collections) {
    for (const h of c.hashtags) {
      const body = { ...h, collection: c.collection, order: order++ }, o = old.find(x => x.hashtag === h.hashtag);
      if (!o) await rest('POST', '/classes/Hashtag', body);
      else if (Object.entries(body).some(([k, v]) => o[k] !== v)) await rest('PUT', '/classes/Hashtag/' + o.objectId, body);
    }
  }
}

async function main() {
  const server = new ParseServer({
    appId, masterKey, serverURL: url,
    databaseURI: process.env.DATABASE_URI || data.server.databaseURI,
    databaseOptions: { allowPublicExplain: false },
    cloud: __dirname + '/cloud/main.js',
    allowClientClassCreation: true,
    // The app sets a password on its automatic user while other calls still carry the first token.
    revokeSessionOnPasswordReset: false,
    encodeParseObjectInCloudFunction: true,
    enableInsecureAuthAdapters: false,
    logLevel: process.env.LOG_LEVEL || 'warn',
  });
  await server.start();
  let ready = false;
  const app = express();
  // The app sends a blank application id (its key is hidden); it stands for this server's.
  app.use('/parse', (req, res, next) => {
    if (!req.headers['x-parse-application-id']) req.headers['x-parse-application-id'] = appId;
    if (req.path === '/health' && !ready) return res.status(503).json({ status: 'starting' });
    next();
  });
  app.use('/parse', server.app);
  // The storage stand-in's objects (stubs/java AmazonS3Client writes <dir>/<bucket>/<key>), served at /s3/<bucket>/<key>;
  // the same folder as the app's default (java.io.tmpdir/honestly-s3) unless HONESTLY_S3DIR names another.
  app.use('/s3', express.static(process.env.HONESTLY_S3DIR || '/tmp/honestly-s3'));
  app.listen(port, '127.0.0.1', async () => {
    try {
      await setup();
      ready = true;
      console.log(`backend stand-in ready at ${url}`);
    } catch (e) {
      console.error(e);
      process.exit(1);
    }
  });
}

main().catch(e => { console.error(e); process.exit(1); });
