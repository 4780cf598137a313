// Stand-in for the app's backend, which cannot be had here: the HTTP JSON calls of server.Request
// (/api/clans, /api/clans/party) and the socket.io events of Objects/SocketHelper.java, with the
// clans kept in memory. Start: node stubs/server/server.js (127.0.0.1, port 8080 unless PORT is set).
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const WAR_MILLIS = 24 * 60 * 60 * 1000;
const clans = new Map();

function newId() {
    return crypto.randomBytes(12).toString('hex');
}

function startWar(clan) {
    clan.state = 'war';
    clan.endTime = Date.now() + WAR_MILLIS;
    clan.round = 1;
    clan.round1 = {};
    clan.round2 = {};
}

function playerLevel(clan, nickname) {
    if (nickname === clan.leader) return 'leader';
    return clan.managers.includes(nickname) ? 'co-leader' : 'member';
}

function warUpdate(clan) {
    const current = clan.round === 2 ? clan.round2 : clan.round1;
    return {
        state: clan.state,
        seconds: Math.max(0, Math.round((clan.endTime - Date.now()) / 1000)),
        code: clan.password,
        targets: clan.targets,
        attackCurrent: Object.values(current).filter((t) => t.stars > 0).length,
        attackMax: clan.targets,
        badgeNumber: clan.badgeNumber,
        leader: clan.leader,
        managers: clan.managers,
    };
}

function targetsUpdate(clan) {
    const withLevels = (round) => {
        const out = {};
        for (const [number, t] of Object.entries(round)) {
            out[number] = Object.assign({}, t, { playerLevel: playerLevel(clan, t.nickname) });
        }
        return out;
    };
    return { round1: withLevels(clan.round1), round2: withLevels(clan.round2) };
}

function membersList(clan) {
    return { members: clan.members };
}

function chatMessage(clan) {
    return { messages: clan.messages };
}

function sendWholeState(target, clan) {
    target.emit('war update', warUpdate(clan));
    target.emit('targets update', targetsUpdate(clan));
    target.emit('members list', membersList(clan));
    target.emit('chat message', chatMessage(clan));
}

function addMember(clan, nickname) {
    if (!clan.members.some((m) => m.nickname === nickname)) {
        clan.members.push({ _id: newId(), nickname: nickname, stars: 0 });
    }
}

// HTTP: POST with a JSON body, JSON reply.
const routes = {
    '/api/clans': (body) => {
        if (clans.has(body.clan)) return { status: 'error', errorCode: 101 };
        const clan = {
            name: body.clan,
            leader: body.leader,
            password: body.password,
            badgeNumber: body['badge-number'],
            targets: body.targets,
            members: [],
            managers: [],
            messages: [],
        };
        addMember(clan, body.leader);
        startWar(clan);
        clans.set(body.clan, clan);
        return { status: 'ok' };
    },
    '/api/clans/party': (body) => {
        const clan = clans.get(body.clan);
        if (!clan || clan.password !== body.password) return { status: 'error', errorCode: 102 };
        addMember(clan, body.nickname);
        return { status: 'ok' };
    },
};

const server = http.createServer((req, res) => {
    const route = routes[req.url];
    if (req.method !== 'POST' || !route) {
        res.writeHead(404).end();
        return;
    }
    let data = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => {
        let reply;
        try {
            const body = JSON.parse(data);
            reply = body !== null && typeof body === 'object' ? route(body) : { status: 'servererror' };
        } catch (e) {
            reply = { status: 'servererror' };
        }
        res.writeHead(200, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify(reply));
    });
});

const io = new Server(server);

io.on('connection', (socket) => {
    const query = socket.handshake.query;
    const clan = clans.get(query.clan);
    if (!clan || clan.password !== query.password) {
        socket.disconnect(true);
        return;
    }
    const room = io.to(clan.name);
    socket.join(clan.name);
    sendWholeState(socket, clan);

    const targetOf = (data, create) => {
        const round = data.round === 2 ? clan.round2 : clan.round1;
        if (!round[data.target] && create) {
            round[data.target] = { number: data.target, approved: false, nickname: '', destroyed: false, stars: 0 };
        }
        return round[data.target];
    };

    socket.on('apply target', (data) => {
        const target = targetOf(data, true);
        if (target.nickname === '') {
            target.nickname = data.nickname;
            target.approved = false;
            room.emit('targets update', targetsUpdate(clan));
        }
    });

    socket.on('update target', (data) => {
        const target = targetOf(data, false);
        if (!target) return;
        if (data.action === 'approved') {
            target.approved = true;
        } else if (data.action === 'attacked') {
            target.stars = data.stars;
            target.destroyed = data.stars === 3;
        } else if (data.action === 'rejected') {
            target.nickname = '';
            target.approved = false;
            if (data.keepStars !== true) {
                target.stars = 0;
                target.destroyed = false;
            }
        } else {
            return;
        }
        room.emit('targets update', targetsUpdate(clan));
        room.emit('war update', warUpdate(clan));
    });

    socket.on('update war', (data) => {
        if (data.action === 'start') {
            if (data.passphrase !== clan.password) return;
            startWar(clan);
        } else if (data.action === 'round2start') {
            clan.round = 2;
            clan.round2 = {};
            for (let number = 1; number <= clan.targets; number++) {
                const first = clan.round1[number];
                if (!first || !first.destroyed) {
                    clan.round2[number] = { number: number, approved: false, nickname: '', destroyed: false, stars: 0 };
                }
            }
        } else if (data.action === 'add manager') {
            if (clan.managers.includes(data.nickname)) return;
            clan.managers.push(data.nickname);
        } else {
            return;
        }
        room.emit('war update', warUpdate(clan));
        room.emit('targets update', targetsUpdate(clan));
    });

    socket.on('update member', (data) => {
        const member = clan.members.find((m) => m._id === data.id);
        if (!member) return;
        member.stars = data.stars;
        room.emit('members list', membersList(clan));
    });

    socket.on('chat message', (data) => {
        clan.messages.push({
            nickname: query.nickname,
            message: data.text,
            type: data.type,
            date: new Date().toISOString(),
        });
        room.emit('chat message', chatMessage(clan));
    });

    socket.on('war state', () => sendWholeState(socket, clan));
});

const port = Number(process.env.PORT || 8080);
server.listen(port, '127.0.0.1', () => {
    console.log('stand-in server listening on 127.0.0.1:' + port);
});
