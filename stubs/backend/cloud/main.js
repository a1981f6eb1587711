// Cloud code of the backend stand-in: every cloud function the app calls, and the triggers that keep
// counters, inbox entries and reward records. Errors the app reads back carry {"code": n} as message.
const data = require('../data.json');
const RW = data.rewards, PAGE = data.feed.pageSize, M = { useMasterKey: true };

function fail(code) { throw new Parse.Error(Parse.Error.SCRIPT_FAILED, JSON.stringify({ code })); }
function me(r) {
  if (!r.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session token');
  return r.user;
}
function ptr(cls, id) { const o = new Parse.Object(cls); o.id = id; return o; }
const Q = cls => new Parse.Query(cls);
// A saved object with extra keys for this caller only.
const full = (o, extra) => Object.assign(o.toJSON(), { __type: 'Object', className: o.className }, extra);
const ownAcl = id => { const acl = new Parse.ACL(); acl.setReadAccess(id, true); acl.setWriteAccess(id, true); return acl; };
const postTitle = p => p.get('title') || (p.get('text') || '').slice(0, 30);

// ---- posts and feeds ----

async function blockedIds(u) {
  return (await Q('Block').equalTo('user', u).limit(1000).find(M)).map(b => b.get('blocked').id);
}

async function postQuery(u) {
  const q = Q('Post').notEqualTo('isDeleted', true).include('hashtag');
  const blocked = await blockedIds(u);
  if (blocked.length) q.notContainedIn('user', blocked.map(id => ptr('_User', id)));
  return q;
}

const wrap = posts => posts.map(parseObj => ({ parseObj }));
const list = async q => wrap(await q.limit(1000).find(M));

// Lists 0 (the user's groups), 1 (all groups, latest) and 2 (one hashtag), in the order asked for.
async function feedQuery(p, u) {
  const q = await postQuery(u), t = p.typeOfList;
  if (t === 2) q.equalTo('hashtag', ptr('Hashtag', p.hashtag));
  if (t === 0) {
    const tags = await u.relation('hashtags').query().limit(1000).find(M);
    if (tags.length) q.containedIn('hashtag', tags);
  }
  if (p.latest || t === 1 || t === 2) q.descending('createdAt');
  else if (p.popular) q.greaterThan('createdAt', new Date(Date.now() - data.feed.popularDays * 864e5)).descending('likesCount,createdAt');
  else q.descending('activeAt,createdAt');
  return q;
}

async function postsByIds(ids, u) {
  const posts = await (await postQuery(u)).containedIn('objectId', ids).limit(ids.length).find(M);
  return wrap(ids.map(id => posts.find(o => o.id === id)).filter(Boolean));
}

// Scroll state of a feed: pages loaded, furthest row, its post, the posts opened (null if no such feed).
async function saveScroll(p) {
  const f = p.newsfeedId && await Q('Newsfeed').get(p.newsfeedId, M).catch(() => null);
  if (!f) return null;
  f.set({ pageCount: p.pageCount, lastVisibleItem: p.lastVisibleItem });
  if (p.postId) f.set('postId', p.postId);
  f.addAllUnique('viewedPostsId', p.viewedPostsId || []);
  await f.save(null, M);
  return f;
}

// A feed is a snapshot of post ids; newsfeedId names it, and getPosts_down pages through it.
Parse.Cloud.define('getPosts_up', async r => {
  const u = me(r), p = r.params;
  await saveScroll(p);
  const q = await feedQuery(p, u);
  let ids = (await q.select('objectId').limit(data.feed.maxPosts).find(M)).map(o => o.id);
  if (p.specialPostId) ids = [p.specialPostId, ...ids.filter(id => id !== p.specialPostId)];
  const feed = new Parse.Object('Newsfeed', { user: u, typeOfList: p.typeOfList, postIds: ids, pageCount: 0, viewedPostsId: [] });
  feed.setACL(ownAcl(u.id));
  await feed.save(null, M);
  const items = await postsByIds(ids.slice(0, PAGE), u);
  if (items.length) items[0].newsfeedId = feed.id;
  return items;
});

Parse.Cloud.define('getPosts_down', async r => {
  const u = me(r), p = r.params, page = p.pageCount || 1;
  const f = await saveScroll(p);
  if (f) return postsByIds(f.get('postIds').slice(page * PAGE, (page + 1) * PAGE), u);
  if (![0, 1, 2].includes(p.typeOfList)) return [];
  return wrap(await (await feedQuery(p, u)).skip(page * PAGE).limit(PAGE).find(M));
});

Parse.Cloud.define('updateScrollInformation', async r => { me(r); await saveScroll(r.params); return true; });

Parse.Cloud.define('getMyPosts', async r => {
  const u = me(r);
  return list((await postQuery(u)).equalTo('user', u).descending('createdAt'));
});

Parse.Cloud.define('getHeartPosts', async r => {
  const u = me(r);
  return list((await postQuery(u)).equalTo('heartUsers', u).descending('createdAt'));
});

Parse.Cloud.define('getNicknamePosts', async r => {
  const u = me(r);
  return list((await postQuery(u)).equalTo('nickname', r.params.nickname).descending('createdAt'));
});

// A serial is its first post and every post whose serialId points at it, in episode order.
Parse.Cloud.define('getSerialPosts', async r => {
  const u = me(r), id = r.params.serialId;
  const q = Parse.Query.or(Q('Post').equalTo('objectId', id), Q('Post').equalTo('serialId', ptr('Post', id)));
  const blocked = await blockedIds(u);
  q.notEqualTo('isDeleted', true).include('hashtag').ascending('episodeIndex,createdAt');
  if (blocked.length) q.notContainedIn('user', blocked.map(b => ptr('_User', b)));
  return list(q);
});

// Posts written under the pen names the user follows.
Parse.Cloud.define('getCarerPosts', async r => {
  const u = me(r);
  const names = (await u.relation('followNicknames').query().limit(1000).find(M)).map(n => n.get('nickname'));
  return list((await postQuery(u)).containedIn('nickname', names).descending('createdAt'));
});

Parse.Cloud.define('getAPostById', async r => {
  me(r);
  const post = await Q('Post').include('hashtag').get(r.params.postId, M).catch(() => fail(404));
  if (post.get('isDeleted')) fail(404);
  return { parseObj: post };
});

Parse.Cloud.define('viewPost', async r => {
  me(r);
  const post = ptr('Post', r.params.postId);
  post.increment('viewsCount');
  await post.save(null, M);
  return true;
});

async function block(u, userId, extra, on) {
  const old = await Q('Block').equalTo('user', u).equalTo('blocked', ptr('_User', userId)).first(M);
  if (on === false) { if (old) await old.destroy(M); return true; }
  if (!old) {
    const b = new Parse.Object('Block', { user: u, blocked: ptr('_User', userId), ...extra });
    b.setACL(ownAcl(u.id));
    await b.save(null, M);
  }
  return true;
}
Parse.Cloud.define('blockPoster', r => block(me(r), r.params.userId, { post: r.params.postId }, r.params.block));
Parse.Cloud.define('blockCommenter', r => block(me(r), r.params.userId, { comment: r.params.commentId }, r.params.block));

const DEFAULTS = { likesCount: 0, commentsCount: 0, flagsCount: 0, isBanned: 0, isDeleted: false, episodeIndex: 0, isChatRoomReady: true };

async function author(r) {
  const u = r.user || r.object.get('user');
  return u ? u.fetch(M) : fail(400);
}

// The link preview of a new post: the first http(s) link of its text, its page's og:title (else <title>) and
// og:image. A page that can't be fetched or has no title leaves the post without one.
function metaContent(html, property) {
  for (const tag of html.match(/<meta\b[^>]*>/gi) || []) {
    const attr = k => { const m = new RegExp(`\\b${k}\\s*=\\s*(?:"([^"]*)"|'([^']*)')`, 'i').exec(tag); return m && (m[1] ?? m[2]); };
    if ((attr('property') || attr('name') || '').toLowerCase() === property) return attr('content');
  }
}

async function linkPreview(o) {
  const m = /https?:\/\/[^\s<>"']+/i.exec(o.get('text') || '');
  if (!m) return;
  const link = m[0].replace(/[.,;:!?)\]]+$/, '');
  try {
    const res = await fetch(link, { signal: AbortSignal.timeout(5000), headers: { accept: 'text/html' } });
    if (!res.ok) return;
    const html = await res.text();
    const title = (metaContent(html, 'og:title') || (/<title[^>]*>([^<]*)<\/title>/i.exec(html) || [])[1] || '').trim();
    if (!title) return;
    const image = metaContent(html, 'og:image');
    o.set('linkUrl', link);
    o.set('linkTitle', title);
    if (image) o.set('linkImage', new URL(image, res.url).href);
  } catch (e) {
    console.log(`no link preview for ${link}: ${e.message}`);
  }
}

Parse.Cloud.beforeSave('Post', async r => {
  const o = r.object;
  if (r.original) {
    if (o.get('flagsCount') >= RW.flagLimit) o.set('isBanned', 1);
    return;
  }
  if ((await author(r)).get('isBanned')) fail(400);
  for (const [k, v] of Object.entries(DEFAULTS)) if (o.get(k) === undefined) o.set(k, v);
  o.set('activeAt', new Date());
  await linkPreview(o);
  const serial = o.get('serialId');
  if (serial) o.set('episodeIndex', 1 + await Q('Post').equalTo('serialId', serial).notEqualTo('objectId', serial.id).count(M));
});

Parse.Cloud.afterSave('Post', async r => {
  const o = r.object, user = o.get('user');
  if (r.original) return popular('popularPost', o);
  const serial = o.get('serialId');
  if (serial) {
    const root = await Q('Post').get(serial.id, M);
    if (!root.get('serialId')) await root.save({ serialId: root }, M);
  }
  // beginner mission on the first post, then a daily one at most every 21 h 58 min
  const last = await Q('RewardRecord').equalTo('user', user).equalTo('type', 'beginnerMission').descending('createdAt').first(M);
  if (!last) await reward(user, 'beginnerMission', RW.beginner, { level: 0 });
  else if (Date.now() - last.createdAt > (21 * 60 + 58) * 60000) await reward(user, 'beginnerMission', RW.daily, { level: 1 });
  // followers of the pen name hear about the new post
  const nick = o.get('nickname') && await Q('Nickname').equalTo('nickname', o.get('nickname')).first(M);
  if (nick) {
    const fans = await Q('_User').equalTo('followNicknames', nick).limit(1000).find(M);
    for (const f of fans) {
      if (f.id !== user.id) await inbox(f.id, 'post', o, { title: postTitle(o), message: o.get('text'), followNicknameNotification: true }, true);
    }
  }
});

// ---- comments ----

Parse.Cloud.beforeSave('Comment', async r => {
  const o = r.object;
  if (r.original) {
    if (o.get('flagsCount') >= RW.flagLimit) o.set('isBanned', 1);
    return;
  }
  const u = await author(r);
  if (u.get('isBanned')) fail(400);
  const post = await Q('Post').get(o.get('post').id, M).catch(() => fail(401));
  if (post.get('isDeleted') || post.get('isBanned') === 1) fail(401);
  if (await Q('Block').equalTo('user', post.get('user')).equalTo('blocked', ptr('_User', u.id)).first(M)) fail(405);
  for (const k of ['likesCount', 'isInvited', 'isBanned', 'flagsCount']) if (o.get(k) === undefined) o.set(k, 0);
});

Parse.Cloud.afterSave('Comment', async r => {
  const c = r.object;
  if (r.original) return popular('popularComment', c);
  const post = await Q('Post').get(c.get('post').id, M), by = c.get('user').id, owner = post.get('user').id;
  const first = !post.get('commentsCount');
  post.increment('commentsCount');
  post.set('activeAt', new Date());
  await post.save(null, M);
  if (first && by !== owner) {
    const n = await Q('RewardRecord').equalTo('user', c.get('user')).equalTo('type', 'firstComment').count(M);
    await reward(c.get('user'), 'firstComment', RW.firstComment, { level: Math.min(2, Math.floor(n / 10)), target: c.id });
  }
  // the post's author and everyone who commented on it; an invite only reaches the author
  const ids = new Set([owner, by]);
  if (!c.get('isInvited')) {
    (await Q('Comment').equalTo('post', post).select('user').limit(1000).find(M)).forEach(x => ids.add(x.get('user').id));
  }
  for (const id of ids) {
    await inbox(id, 'post', post, { title: postTitle(post), message: c.get('text'), followNicknameNotification: false }, id !== by);
  }
});

Parse.Cloud.define('queryComments', async r => {
  const u = me(r), p = r.params;
  const q = Q('Comment').equalTo('post', ptr('Post', p.postId)).ascending('createdAt').limit(p.limit || 1000);
  if (p.createdAt) q.greaterThan('createdAt', p.createdAt);
  const blocked = new Set(await blockedIds(u));
  return (await q.find(M)).map(c => (blocked.has(c.get('user').id) ? full(c, { isBanned: 1 }) : c));
});

// ---- chat ----

async function inviteCost(u) {
  const n = await Q('RewardRecord').equalTo('user', u).equalTo('type', 'spent').equalTo('title', 'invite')
    .greaterThan('createdAt', new Date(Date.now() - 864e5)).count(M);
  return RW.inviteBase + RW.inviteStep * n;
}
Parse.Cloud.define('getCreateInviteMessageReward', r => inviteCost(me(r)));

Parse.Cloud.define('createInviteComment', async r => {
  const u = me(r), p = r.params;
  const post = await Q('Post').get(p.post, M);
  if (!post.get('isChatRoomReady')) fail(402);
  const cost = await inviteCost(u);
  if (await balance(u) < cost) fail(401);
  const c = new Parse.Object('Comment', { user: ptr('_User', u.id), post, text: p.text, likesCount: 0, isInvited: 1 });
  if (p.location) c.set('location', p.location);
  await c.save(null, { sessionToken: u.getSessionToken() });
  await reward(u, 'spent', -cost, { title: 'invite', content: p.text, target: c.id });
  return full(c, { nextInviteReward: await inviteCost(u) });
});

// The post's author opens a chat with the commenter who invited them.
Parse.Cloud.define('createChatRoom', async r => {
  const u = me(r), p = r.params;
  const comment = await Q('Comment').get(p.comment, M), post = await Q('Post').get(p.post, M);
  if (post.get('user').id !== u.id) fail(403);
  let room = await Q('ChatRoom').equalTo('comment', comment).first(M);
  if (!room) {
    const members = [u.id, comment.get('user').id];
    room = new Parse.Object('ChatRoom', { title: p.title, post: ptr('Post', post.id), comment: ptr('Comment', comment.id), members });
    await room.save(null, M);
    await comment.save({ isInvited: 2 }, M);
    for (const id of members) await inbox(id, 'chatRoom', room, { title: p.title, message: p.title }, id !== u.id);
  }
  return room;
});

Parse.Cloud.afterSave('Message', async r => {
  if (r.original) return;
  const m = r.object, room = await Q('ChatRoom').get(m.get('chatRoom').id, M);
  for (const id of room.get('members')) await inbox(id, 'chatRoom', room, { message: m.get('text') }, id !== m.get('user').id);
});

Parse.Cloud.define('queryMessage', async r => {
  me(r);
  const p = r.params, q = Q('Message').equalTo('chatRoom', ptr('ChatRoom', p.chatRoomId)).ascending('createdAt').limit(1000);
  if (p.lastQueryTime) q.greaterThan('createdAt', p.lastQueryTime);
  return q.find(M);
});

// ---- inbox ----

// One entry per user and post (or chat room): latest message, time and unread count.
async function inbox(userId, key, target, fields, unread) {
  let e = await Q('Inbox').equalTo('user', ptr('_User', userId)).equalTo(key, target).first(M);
  if (!e) {
    e = new Parse.Object('Inbox', { user: ptr('_User', userId), [key]: ptr(target.className, target.id), unreadCount: 0, isDeleted: false });
    e.setACL(ownAcl(userId));
  }
  e.set({ ...fields, myUpdatedAt: new Date() });
  if (unread) e.increment('unreadCount');
  await e.save(null, M);
}

Parse.Cloud.define('getInbox', async r => {
  const u = me(r);
  const rows = await Q('Inbox').equalTo('user', u).notEqualTo('isDeleted', true).include(['post', 'post.hashtag', 'chatRoom'])
    .descending('myUpdatedAt').limit(200).find(M);
  const postIds = rows.filter(e => e.get('post')).map(e => e.get('post').id);
  const liked = new Set((await Q('Post').containedIn('objectId', postIds).equalTo('likedUsers', u).select('objectId').limit(1000).find(M)).map(o => o.id));
  return rows.map(e => ({ inbox: e, liked: !!e.get('post') && liked.has(e.get('post').id) }));
});

// ---- groups ----

Parse.Cloud.define('getHashtags', async r => {
  const p = r.params, tags = await Q('Hashtag').ascending('order').limit(1000).find(M);
  const mine = new Set(p.withUserHashtags && r.user ? (await r.user.relation('hashtags').query().limit(1000).find(M)).map(t => t.id) : []);
  const out = [];
  let col;
  for (const t of tags) {
    if (p.withCollection && t.get('collection') !== col) out.push({ collection: (col = t.get('collection')) });
    out.push({ parseObj: t, inUserHashtags: mine.has(t.id) });
  }
  return out;
});

// The interest groups chosen on first start (indices 0-7) become the user's hashtags.
Parse.Cloud.define('saveInterestedGroup', async r => {
  const u = me(r), groups = r.params.interestedGroup || [], rel = u.relation('hashtags');
  for (const t of await Q('Hashtag').limit(1000).find(M)) (groups.includes(t.get('group')) ? rel.add(t) : rel.remove(t));
  u.set('interestedGroup', groups);
  await u.save(null, M);
  return true;
});

// ---- pen names ----

async function myNicknames(u) {
  return (await Q('Nickname').equalTo('user', u).ascending('createdAt').find(M)).map(n => ({ nickname: n.get('nickname'), color: n.get('color') }));
}
Parse.Cloud.define('getNicknames', async r => ({ nicknames: await myNicknames(me(r)) }));

Parse.Cloud.define('createNickname', async r => {
  const u = me(r), { nickname, color } = r.params, cost = data.config.createNicknameReward;
  if (await Q('Nickname').equalTo('nickname', nickname).first(M)) return { success: false, code: 402 };
  if (await balance(u) < cost) return { success: false, code: 401 };
  const n = new Parse.Object('Nickname', { user: ptr('_User', u.id), nickname, color });
  await n.save(null, M);
  await reward(u, 'spent', -cost, { title: 'nickname', content: nickname, target: n.id });
  return { success: true, nicknames: await myNicknames(u) };
});

Parse.Cloud.define('followNickname', async r => {
  const u = me(r), p = r.params;
  const n = await Q('Nickname').equalTo('nickname', p.nickname).first(M);
  if (!n) fail(404);
  const rel = u.relation('followNicknames');
  p.isFollowed ? rel.add(n) : rel.remove(n);
  await u.save(null, M);
  return (await rel.query().limit(1000).find(M)).map(x => ({ nickname: x.get('nickname'), color: x.get('color') }));
});

// ---- rewards ----

async function reward(user, type, amount, extra) {
  const rec = new Parse.Object('RewardRecord', { user: ptr('_User', user.id), type, reward: amount, level: 0, ...extra });
  rec.setACL(ownAcl(user.id));
  return rec.save(null, M);
}

async function popular(type, o) {
  const likes = o.get('likesCount') || 0, levels = RW[type];
  for (let i = 0; i < levels.length; i++) {
    if (likes < levels[i][0]) break;
    if (!(await Q('RewardRecord').equalTo('type', type).equalTo('target', o.id).equalTo('level', i).first(M))) {
      await reward(o.get('user'), type, levels[i][1], { level: i, target: o.id, content: (o.get('text') || '').slice(0, 60) });
    }
  }
}

const records = u => Q('RewardRecord').equalTo('user', u).descending('createdAt').limit(10000).find(M);
const balance = async u => (await records(u)).reduce((s, x) => s + x.get('reward'), 0);

Parse.Cloud.define('getUserRewardValueAndNumber', async r => {
  if (!r.user) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, "Cannot read property 'get' of undefined");
  const recs = await records(r.user), seen = r.user.get('rewardReadAt') || new Date(0);
  return { value: recs.reduce((s, x) => s + x.get('reward'), 0), unreadNum: recs.filter(x => x.createdAt > seen).length };
});

Parse.Cloud.define('getUserRewardRecord', async r => {
  const u = me(r), recs = await records(u);
  u.set('rewardReadAt', new Date());
  await u.save(null, M);
  return [{ type: 'totalReward', reward: recs.reduce((s, x) => s + x.get('reward'), 0) },
    ...recs.map(x => ({ type: x.get('type'), reward: x.get('reward'), level: x.get('level'), createdAt: x.createdAt, content: x.get('content'), title: x.get('title') }))];
});
