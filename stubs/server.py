#!/usr/bin/env python3
# Stand-in for the outside services the app talks to: QQ Music (y.qq.com, u.y.qq.com, c.y.qq.com,
# y.gtimg.cn), the maker's music web API (api.music-proxy.example), its remote config
# (app.example) with its ad reward server, and the playback/lyric sources (api.vkeys.cn, api.qijieya.cn, music.163.com,
# source-*.example). Every answer is computed from stubs/catalog.json and the request; audio, covers
# and video are generated at start. Python 3.11 stdlib only.
# Usage: python3 stubs/server.py --cert CERT.pem --key KEY.pem [--port 443] [--catalog F] [--config F]
import argparse, hashlib, io, json, math, os, re, signal, ssl, struct, sys, time, traceback, wave, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROUTES = {}  # host -> [(path, handler)]; a path ending in * is a prefix
MODULES = {}  # (module, method) -> handler of a musicu.fcg operation
QUALITY = {"128": ("M500", "wav"), "320": ("M800", "wav"), "flac": ("F000", "flac")}
BR = {"128": "128", "320": "320", "999": "flac", "2000": "flac"}
IMG = "https://y.gtimg.cn/music/photo_new/T%sR300x300M000%s.jpg"  # kinds: 001 singer, 002 album, 005 playlist, 015 mv


class NotFound(Exception):
    pass


def route(hosts, path):
    def add(fn):
        for h in hosts.split():
            ROUTES.setdefault(h, []).append((path, fn))
        return fn
    return add


def find(host, path):
    for p, fn in ROUTES.get(host, []):
        if p == path or p.endswith("*") and path.startswith(p[:-1]):
            return fn


def js(obj, status=200):
    return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode(), {}


def text(s, status=200, ctype="text/plain; charset=utf-8"):
    return status, ctype, s.encode(), {}


def num(q, key, default=None):
    v = q.get(key, default)
    if v is None:
        raise ValueError("missing " + key)
    return int(v)


def matches(keyword, *fields):
    words = [w.lower() for w in keyword.split() if any(c.isalnum() for c in w)]
    hay = " ".join(fields).lower()
    return bool(words) and all(w in hay for w in words)


# ---- catalog ----
class Catalog:
    def __init__(self, path):
        d = json.load(open(path, encoding="utf-8"))
        self.singers, self.albums, self.songs = d["singers"], d["albums"], d["songs"]
        self.playlists, self.rankings, self.mvs = d["playlists"], d["rankings"], d["mvs"]
        self.by = {"singer": {x["mid"]: x for x in self.singers}, "album": {x["mid"]: x for x in self.albums},
                   "song": {x["mid"]: x for x in self.songs}, "playlist": {x["id"]: x for x in self.playlists},
                   "ranking": {str(x["id"]): x for x in self.rankings}, "mv": {x["vid"]: x for x in self.mvs},
                   "media": {x["media"]: x for x in self.songs}, "songid": {str(x["id"]): x for x in self.songs}}

    def get(self, kind, key):
        x = self.by[kind].get(str(key))
        if x is None:
            raise NotFound(f"{kind} {key} not found")
        return x

    def names(self, mids):
        return " / ".join(self.by["singer"][m]["name"] for m in mids)

    def singer_list(self, mids):
        return [{"mid": m, "name": self.by["singer"][m]["name"]} for m in mids]

    def album_name(self, s):
        return self.by["album"][s["album"]]["name"]

    def search_songs(self, keyword):
        return [s for s in self.songs if matches(keyword, s["title"], self.names(s["singers"]), self.album_name(s))]

    def singer_songs(self, mid):
        return [s for s in self.songs if mid in s["singers"]]

    def singer_albums(self, mid):
        return sorted((a for a in self.albums if mid in a["singers"]), key=lambda a: a["date"], reverse=True)

    def album_songs(self, mid):
        return [s for s in self.songs if s["album"] == mid]

    def new_songs(self, kind):  # 5 = every region
        found = [s for s in self.songs if "region" in s and kind in (5, s["region"])]
        return sorted(found, key=lambda s: self.by["album"][s["album"]]["date"], reverse=True)

    def audio_url(self, s, quality):
        prefix, ext = QUALITY[quality]
        return f"https://y.gtimg.cn/stub/audio/{prefix}{s['media']}.{ext}" if s.get("audio", True) else ""

    def lyric_lines(self, s):
        lines = []
        for line in s.get("lyric", "").splitlines():
            stamps = re.findall(r"\[(\d+):(\d+)(?:\.(\d+))?\]", line)
            words = re.sub(r"\[[^\]]*\]", "", line).strip()
            for m, sec, frac in stamps:
                lines.append({"time_ms": int(m) * 60000 + int(sec) * 1000 + int((frac + "00")[:3]), "text": words})
        return sorted(lines, key=lambda x: x["time_ms"])


# ---- generated media ----
RATE = 22050


def tone():
    n = int(RATE * 2.5)
    return [int(9000 * math.sin(2 * math.pi * 440 * i / RATE) * min(1, i / 800, (n - i) / 800)) for i in range(n)]


def wav(samples):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(RATE)
        w.writeframes(struct.pack(f"<{len(samples)}h", *samples))
    return out.getvalue()


def crc(data, poly, width):
    c, top, mask = 0, 1 << (width - 1), (1 << width) - 1
    for b in data:
        c ^= b << (width - 8)
        for _ in range(8):
            c = ((c << 1) ^ poly if c & top else c << 1) & mask
    return c


def flac(samples):  # verbatim subframes, mono 16-bit, 4096-sample blocks
    n, size = len(samples), 4096
    info = struct.pack(">HH", size, size) + bytes(6) + ((RATE << 44) | (15 << 36) | n).to_bytes(8, "big")
    out = [b"fLaC\x80\x00\x00\x22", info, hashlib.md5(struct.pack(f"<{n}h", *samples)).digest()]
    for k, i in enumerate(range(0, n, size)):
        block = samples[i:i + size]
        head = bytes([0xFF, 0xF8, 0x76, 0x08, k]) + struct.pack(">H", len(block) - 1)
        frame = head + bytes([crc(head, 0x07, 8)]) + b"\x02" + struct.pack(f">{len(block)}h", *block)
        out.append(frame + struct.pack(">H", crc(frame, 0x8005, 16)))
    return b"".join(out)


def png(key, size=64):
    r, g, b = hashlib.md5(key.encode()).digest()[:3]
    row = b"\0" + bytes([r, g, b]) * size

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def ue(v):
    b = bin(v + 1)[2:]
    return "0" * (len(b) - 1) + b


def rbsp(bits, trailing=True):
    bits += "1" if trailing else ""
    bits += "0" * (-len(bits) % 8)
    return int(bits, 2).to_bytes(len(bits) // 8, "big")


def nal(header, payload):  # adds emulation-prevention bytes
    out, zeros = bytearray([header]), 0
    for b in payload:
        if zeros >= 2 and b <= 3:
            out.append(3)
            zeros = 0
        out.append(b)
        zeros = zeros + 1 if b == 0 else 0
    return bytes(out)


def mp4(mbs=2, frames=8, ms=250):
    """H.264 Baseline video (I_PCM macroblocks, mbs x mbs, solid colours) in an MP4 file."""
    sps = nal(0x67, rbsp("01000010" "11000000" "00001010" + ue(0) + ue(0) + ue(2) + ue(1) + "0"
                         + ue(mbs - 1) + ue(mbs - 1) + "1100"))
    pps = nal(0x68, rbsp(ue(0) + ue(0) + "00" + ue(0) + ue(0) + ue(0) + "000" + "111" + "100"))
    samples = []
    for k in range(frames):
        pcm = bytes([0x30 + 0x14 * k]) * 256 + bytes([0x60]) * 64 + bytes([0xB0 - 0x08 * k]) * 64
        head = ue(0) + ue(7) + ue(0) + "0000" + ue(k % 2) + "00" + ue(0) + ue(1)
        body = rbsp(head + ue(25), False) + pcm + (rbsp(ue(25), False) + pcm) * (mbs * mbs - 1) + b"\x80"
        f = nal(0x65, body)
        samples.append(struct.pack(">I", len(f)) + f)

    def box(t, *parts):
        d = b"".join(parts)
        return struct.pack(">I", 8 + len(d)) + t.encode() + d

    def full(t, flags, *parts):
        return box(t, struct.pack(">I", flags), *parts)
    w, dur = mbs * 16, frames * ms
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    avcc = box("avcC", bytes([1, sps[1], sps[2], sps[3], 0xFF, 0xE1]), struct.pack(">H", len(sps)), sps,
               b"\x01", struct.pack(">H", len(pps)), pps)
    avc1 = box("avc1", bytes(6), struct.pack(">H", 1), bytes(16), struct.pack(">HHIIIH", w, w, 0x480000, 0x480000, 0, 1),
               bytes(32), struct.pack(">Hh", 24, -1), avcc)

    def moov(offset):
        stbl = box("stbl", full("stsd", 0, struct.pack(">I", 1), avc1), full("stts", 0, struct.pack(">III", 1, frames, ms)),
                   full("stsc", 0, struct.pack(">IIII", 1, 1, frames, 1)),
                   full("stsz", 0, struct.pack(">II", 0, frames), *(struct.pack(">I", len(s)) for s in samples)),
                   full("stco", 0, struct.pack(">II", 1, offset)))
        minf = box("minf", full("vmhd", 1, bytes(8)), box("dinf", full("dref", 0, struct.pack(">I", 1), full("url ", 1))), stbl)
        mdia = box("mdia", full("mdhd", 0, struct.pack(">IIIIHH", 0, 0, 1000, dur, 0x55C4, 0)),
                   full("hdlr", 0, bytes(4), b"vide", bytes(12), b"Video\0"), minf)
        tkhd = full("tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, dur), bytes(8), bytes(8), matrix, struct.pack(">II", w << 16, w << 16))
        mvhd = full("mvhd", 0, struct.pack(">IIIIIH", 0, 0, 1000, dur, 0x10000, 0x100), bytes(10), matrix, bytes(24), struct.pack(">I", 2))
        return box("moov", mvhd, box("trak", tkhd, mdia))
    ftyp = box("ftyp", b"isom", struct.pack(">I", 0x200), b"isomiso2avc1mp41")
    return ftyp + moov(len(ftyp) + len(moov(0)) + 8) + box("mdat", *samples)


def ranged(r, data, ctype):
    """Bytes with Range / If-Range support (206 + Content-Range, 416 past the end)."""
    etag = '"%s"' % hashlib.sha1(data).hexdigest()[:16]
    hdrs, total = {"Accept-Ranges": "bytes", "ETag": etag}, len(data)
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", r.headers.get("Range", "").strip())
    if not m or r.headers.get("If-Range", etag) != etag or m.groups() == ("", ""):
        return 200, ctype, data, hdrs
    a, b = m.groups()
    start, end = (int(a), min(int(b or total - 1), total - 1)) if a else (max(0, total - int(b)), total - 1)
    if start >= total or start > end:
        return 416, ctype, b"", {**hdrs, "Content-Range": f"bytes */{total}"}
    return 206, ctype, data[start:end + 1], {**hdrs, "Content-Range": f"bytes {start}-{end}/{total}"}


# ---- api.music-proxy.example: QQMusicWebApi, envelope {ok, data, error} ----
def webapi(name):
    def add(fn):
        def handle(r):
            try:
                return js({"ok": True, "data": fn(r.q), "error": None})
            except NotFound as e:
                return js({"ok": False, "data": None, "error": {"code": "not_found", "message": str(e)}}, 404)
            except (KeyError, ValueError) as e:
                return js({"ok": False, "data": None, "error": {"code": "bad_request", "message": str(e)}}, 400)
        route("api.music-proxy.example", "/music/api/qq/" + name)(handle)
        return fn
    return add


def api_song(s):
    return {"song_id": s["id"], "song_mid": s["mid"], "media_mid": s["media"], "title": s["title"],
            "artist": C.names(s["singers"]), "singer_mid": s["singers"][0], "album": C.album_name(s),
            "album_mid": s["album"], "cover_url": IMG % ("002", s["album"]), "duration_seconds": s["interval"]}


@webapi("search")
def api_search(q):
    keyword, page, limit = q["keyword"].strip(), num(q, "page", 1), num(q, "limit", 20)
    if not keyword or page < 1 or not 0 < limit <= 100:
        raise ValueError("keyword, page or limit")
    found = C.search_songs(keyword)
    return {"songs": [api_song(s) for s in found[(page - 1) * limit:page * limit]], "total": len(found),
            "page": page, "page_size": limit, "has_more": page * limit < len(found)}


@webapi("playlist")
def api_playlist(q):
    p = C.get("playlist", q["id"])
    return {"id": p["id"], "title": p["name"], "creator": p["creator"], "description": p["desc"],
            "cover_url": IMG % ("005", p["id"]), "tracks": [api_song(C.get("song", m)) for m in p["songs"]]}


@webapi("album")
def api_album(q):
    a = C.get("album", q["mid"])
    return {"mid": a["mid"], "title": a["name"], "artist": C.names(a["singers"]), "description": a["desc"],
            "cover_url": IMG % ("002", a["mid"]), "publish_time": a["date"], "tracks": [api_song(s) for s in C.album_songs(a["mid"])]}


@webapi("lyrics")
def api_lyrics(q):
    return {"lines": C.lyric_lines(C.get("song", q["song_mid"]))}


def rank_rows(k):
    return [(i + 1, C.get("song", mid), trend) for i, (mid, trend) in enumerate(k["songs"])]


@webapi("ranking")
def api_ranking(q):
    k, page, limit = C.get("ranking", num(q, "top_id")), num(q, "page", 1), num(q, "limit", 100)
    rows = rank_rows(k)[(page - 1) * limit:page * limit]
    return {"title": k["title"], "update_time": k["update"], "listen_count": k["listen"], "total": len(k["songs"]),
            "songs": [{**api_song(s), "rank": rank, "trend": trend} for rank, s, trend in rows]}


def api_album_item(a):
    return {"mid": a["mid"], "title": a["name"], "publish_time": a["date"], "cover_url": IMG % ("002", a["mid"])}


@webapi("artist")
def api_artist(q):
    g, songs, albums = C.get("singer", q["mid"]), C.singer_songs(q["mid"]), C.singer_albums(q["mid"])
    return {"mid": g["mid"], "name": g["name"], "other_name": g["other"], "image_url": IMG % ("001", g["mid"]),
            "area": g["area"], "birthday": g["birthday"], "description": g["desc"],
            "songs": [api_song(s) for s in songs[:num(q, "song_limit", 30)]], "song_total": len(songs),
            "albums": [api_album_item(a) for a in albums[:num(q, "album_limit", 20)]], "album_total": len(albums),
            "similar_singers": [{"mid": m, "name": C.by["singer"][m]["name"], "image_url": IMG % ("001", m)} for m in g["similar"]]}


@webapi("song/url")
def api_song_url(q):
    s, quality = C.get("song", q["song_mid"]), q.get("quality", "320")
    if quality not in QUALITY:
        raise ValueError("quality")
    url = C.audio_url(s, quality)
    return {"available": bool(url), "url": url, "urls": [url] if url else []}


@webapi("mv/url")
def api_mv_url(q):
    v = C.get("mv", q["video_id"])
    return {"available": True, "url": f"https://y.gtimg.cn/stub/mv/{v['vid']}.mp4"}


# ---- u.y.qq.com/cgi-bin/musicu.fcg: named operations, each answered under its key with a code ----
def op(module, method):
    def add(fn):
        MODULES[(module, method)] = fn
        return fn
    return add


@route("u.y.qq.com", "/cgi-bin/musicu.fcg")
def musicu(r):
    try:
        req = json.loads(r.q["data"] if "data" in r.q else r.body.decode("utf-8"))
        assert isinstance(req, dict)
    except Exception:
        return js({"code": 500, "msg": "bad request data"}, 400)
    out = {"code": 0}
    for key, o in req.items():
        if key == "comm" or not isinstance(o, dict):
            continue
        fn = MODULES.get((o.get("module"), o.get("method")))
        try:
            if fn is None:
                raise LookupError(f"unknown operation {o.get('module')}.{o.get('method')}")
            out[key] = {"code": 0, "data": fn(o.get("param") or {})}
        except NotFound as e:
            out[key] = {"code": 404, "msg": str(e)}
        except (LookupError, ValueError, TypeError, AttributeError) as e:
            out[key] = {"code": 500001, "msg": str(e)}
    return js(out)


def new_song(s):
    return {"mid": s["mid"], "title": s["title"], "singer": C.singer_list(s["singers"]), "interval": s["interval"],
            "album": {"mid": s["album"], "name": C.album_name(s)}, "file": {"media_mid": s["media"]}}


@op("newsong.NewSongServer", "get_new_song_info")
def m_new_songs(p):
    kind = int(p.get("type", 5))
    return {"songlist": [new_song(s) for s in C.new_songs(kind)]}


@op("newalbum.NewAlbumServer", "get_new_album_info")
def m_new_albums(p):
    area, sin, n = int(p.get("area", 1)), int(p.get("sin", 0)), int(p.get("num", 20))
    found = sorted((a for a in C.albums if a["area"] == area), key=lambda a: a["date"], reverse=True)
    return {"total": len(found), "albums": [{"mid": a["mid"], "name": a["name"], "singers": C.singer_list(a["singers"])}
                                             for a in found[sin:sin + n]]}


@op("MvService.MvInfoProServer", "GetNewMv")
def m_new_mvs(p):
    start, size = int(p.get("start", 0)), int(p.get("size", 20))
    found = sorted(C.mvs, key=lambda v: v["date"], reverse=True)
    return {"total": len(found), "list": [{"vid": v["vid"], "title": v["title"], "singers": C.singer_list(v["singers"]),
                                           "playcnt": v["plays"], "picurl": IMG % ("015", v["vid"])} for v in found[start:start + size]]}


SEARCH = {  # search_type -> (list name, rows, keyword fields, row)
    1: ("singer", lambda: C.singers, lambda g: (g["name"], g["other"]),
        lambda g: {"singerMID": g["mid"], "singerName": g["name"], "singerPic": IMG % ("001", g["mid"]),
                   "subtitle": f"单曲:{len(C.singer_songs(g['mid']))} 专辑:{len(C.singer_albums(g['mid']))}"}),
    2: ("item_album", lambda: C.albums, lambda a: (a["name"], C.names(a["singers"])),
        lambda a: {"albummid": a["mid"], "name": a["name"], "description": C.names(a["singers"]), "pic": IMG % ("002", a["mid"])}),
    3: ("item_songlist", lambda: C.playlists, lambda p: (p["name"], p["creator"]),
        lambda p: {"dissid": p["id"], "dissname": p["name"], "nickname": p["creator"], "logo": IMG % ("005", p["id"])}),
    4: ("item_mv", lambda: C.mvs, lambda v: (v["title"], C.names(v["singers"])),
        lambda v: {"vid": v["vid"], "mvname": v["title"], "singername": C.names(v["singers"]), "pic": IMG % ("015", v["vid"])}),
}


@op("music.search.SearchCgiService", "DoSearchForQQMusicMobile")
def m_search(p):
    kind = int(p.get("search_type", 0))
    if kind not in SEARCH:  # songs (0) are searched through the web API and search_for_qq_cp, not here
        raise LookupError(f"search_type {kind} not served")
    name, rows, fields, row = SEARCH[kind]
    page, size, keyword = int(p.get("page_num", 1)), int(p.get("num_per_page", 20)), str(p.get("query", ""))
    found = [x for x in rows() if matches(keyword, *fields(x))]
    more = page * size < len(found)
    return {"code": 0, "body": {name: [row(x) for x in found[(page - 1) * size:page * size]]},
            "meta": {"sum": len(found), "nextpage": page + 1 if more else -1}}


@op("music.musichallSinger.SingerList", "GetSingerListIndex")
def m_singer_list(p):
    want = {"area": int(p.get("area", -100)), "sex": int(p.get("sex", -100)), "genre": int(p.get("genre", -100)),
            "letter": int(p.get("index", -100))}
    if want["area"] == 200:  # the filter's id for 内地, whose area code is 1
        want["area"] = 1
    found = [g for g in C.singers if all(v == -100 or g[k] == v for k, v in want.items())]
    sin = int(p.get("sin", 0))
    return {"total": len(found), "singerlist": [
        {"singer_mid": g["mid"], "singer_name": g["name"], "other_name": g["other"], "area_id": g["area"],
         "singer_pic": IMG % ("001", g["mid"])} for g in found[sin:sin + 80]]}


@op("music.musichallSinger.SingerInfoInter", "GetSingerDetail")
def m_singer_detail(p):
    out = []
    for mid in p.get("singer_mids", []):
        g = C.by["singer"].get(mid)
        if g:
            out.append({"basic_info": {"singer_mid": mid, "name": g["name"]}, "pic": {"pic": IMG % ("001", mid)},
                        "ex_info": {"foreign_name": g["other"], "area": g["area"], "birthday": g["birthday"], "desc": g["desc"]},
                        "wiki": f"<info><desc><![CDATA[{g['desc']}]]></desc></info>"})
    return {"singer_list": out}


@op("music.musichallAlbum.AlbumListServer", "GetAlbumList")
def m_singer_albums(p):
    found, begin = C.singer_albums(p.get("singerMid", "")), int(p.get("begin", 0))
    return {"total": len(found), "albumList": [{"albumMid": a["mid"], "albumName": a["name"], "publishDate": a["date"]}
                                               for a in found[begin:begin + int(p.get("num", 20))]]}


@op("musichall.song_list_server", "GetSingerSongList")
def m_singer_songs(p):
    found, begin = C.singer_songs(p.get("singerMid", "")), int(p.get("begin", 0))
    return {"totalNum": len(found), "songList": [
        {"songInfo": {"mid": s["mid"], "name": s["title"], "singer": C.singer_list(s["singers"]), "interval": s["interval"],
                      "album": {"mid": s["album"], "name": C.album_name(s)}}} for s in found[begin:begin + int(p.get("num", 30))]]}


@op("music.SimilarSingerSvr", "GetSimilarSingerList")
def m_similar(p):
    g = C.get("singer", p.get("singerMid", ""))
    return {"singerlist": [{"singerMid": m, "singerName": C.by["singer"][m]["name"], "singerPic": IMG % ("001", m)}
                           for m in g["similar"][:int(p.get("num", 6))]]}


@op("vkey.GetVkeyServer", "CgiGetVkey")
def m_vkey(p):
    # The key of the server-host list the client reads is blank in the app code, so only midurlinfo is served.
    info = []
    for mid, name in zip(p.get("songmid", []), p.get("filename", [])):
        s, m = C.by["song"].get(mid), re.fullmatch(r"(M500|M800|F000)(.+)\.(mp3|flac)", str(name))
        ok = s and m and m[2] in (s["media"], s["mid"]) and s.get("audio", True)
        info.append({"songmid": mid, "purl": f"stub/audio/{m[1]}{s['media']}.{'flac' if m[3] == 'flac' else 'wav'}" if ok else ""})
    return {"midurlinfo": info}


@op("gosrf.Stream.MvUrlProxy", "GetMvUrls")
def m_mv_urls(p):
    return {v: {"mp4": [{"code": 0, "filetype": 10, "fileSize": len(MP4), "freeflow_url": [f"https://y.gtimg.cn/stub/mv/{v}.mp4"]}]}
            for v in p.get("vids", []) if v in C.by["mv"]}


# ---- y.qq.com home page ----
@route("y.qq.com", "/")
def home(r):
    data = {"hotRecommend": [{"dissid": p["id"], "dissname": p["name"], "listennum": p["listen"], "imgurl": IMG % ("005", p["id"])}
                             for p in C.playlists],
            "newSonglist": [new_song(s) for s in C.new_songs(5)]}
    return text("<!DOCTYPE html><html><head><title>QQ音乐</title></head><body><div id=\"app\"></div><script>"
                f"window.__INITIAL_DATA__ = {json.dumps(data, ensure_ascii=False)};</script></body></html>",
                ctype="text/html; charset=utf-8")


@route("y.qq.com", "/n/ryqq/songDetail/*")
def song_page(r):  # a song's web page: an HTML body, which a playback probe must turn down
    s = C.by["song"].get(r.path.rsplit("/", 1)[-1])
    return s and text(f"<!DOCTYPE html><html><head><title>{s['title']}</title></head><body><h1>{s['title']}</h1></body></html>",
                      ctype="text/html; charset=utf-8")


# ---- c.y.qq.com: public endpoints the repositories fall back to ----
def old_song(s):
    return {"songid": s["id"], "songmid": s["mid"], "strMediaMid": s["media"], "songname": s["title"],
            "singer": C.singer_list(s["singers"]), "albummid": s["album"], "albumname": C.album_name(s), "interval": s["interval"]}


def qq(fn):  # public-endpoint style: {code: 0, ...}; a nonzero code for unknown ids or bad parameters
    def handle(r):
        try:
            return js({"code": 0, **fn(r.q)})
        except NotFound as e:
            return js({"code": -1, "msg": str(e)})
        except (KeyError, ValueError) as e:
            return js({"code": 1, "msg": str(e)})
    return handle


@route("c.y.qq.com", "/soso/fcgi-bin/search_for_qq_cp")
@qq
def c_search(q):
    found, page, n = C.search_songs(q["w"]), num(q, "p", 1), num(q, "n", 20)
    return {"data": {"song": {"list": [old_song(s) for s in found[(page - 1) * n:page * n]], "totalnum": len(found)}}}


@route("c.y.qq.com", "/v8/fcg-bin/fcg_myqq_toplist.fcg")
@qq
def c_toplists(q):
    return {"data": {"topList": [{"id": k["id"], "topTitle": k["title"]} for k in C.rankings]}}


@route("c.y.qq.com", "/v8/fcg-bin/fcg_v8_toplist_cp.fcg")
@qq
def c_toplist(q):
    k, begin, n = C.get("ranking", num(q, "topid")), num(q, "song_begin", 0), num(q, "song_num", 100)
    rows = rank_rows(k)[begin:begin + n]
    return {"songlist": [{"cur_count": rank, "data": {**old_song(s), "rise": trend}} for rank, s, trend in rows],
            "topinfo": {"ListName": k["title"], "update_time": k["update"], "listenCount": k["listen"]},
            "total_song_num": len(k["songs"])}


@route("c.y.qq.com", "/v8/fcg-bin/fcg_v8_album_info_cp.fcg")
@qq
def c_album(q):
    a = C.get("album", q["albummid"])
    return {"data": {"albumname": a["name"], "singername": C.names(a["singers"]), "desc": a["desc"], "aDate": a["date"],
                     "list": [old_song(s) for s in C.album_songs(a["mid"])]}}


@route("c.y.qq.com", "/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg")
@qq
def c_playlist(q):
    p = C.get("playlist", q["disstid"])
    return {"cdlist": [{"dissname": p["name"], "creator": {"nick": p["creator"]},
                        "desc": p["desc"], "logo": IMG % ("005", p["id"]), "songlist": [old_song(C.get("song", m)) for m in p["songs"]]}]}


@route("c.y.qq.com", "/lyric/fcgi-bin/fcg_query_lyric_new.fcg")
@qq
def c_lyric(q):
    return {"lyric": C.get("song", q["songmid"]).get("lyric", "")}


# ---- other playback / lyric sources ----
@route("source-one.example source-two.example source-three.example source-four.example api.qijieya.cn", "*")
def meting(r):  # Meting-style ?server=tencent&type=url|lrc&id=SONGMID[&br=128|320|999|2000]
    q = r.q
    s = C.by["song"].get(q.get("id", "")) if q.get("server") == "tencent" else None
    if s and q.get("type") == "lrc":
        return text(s.get("lyric", ""))
    url = C.audio_url(s, BR[q["br"]]) if s and q.get("type") == "url" and q.get("br") in BR else ""
    return (302, "text/plain", url.encode(), {"Location": url}) if url else js({"error": "not found"}, 404)


@route("api.vkeys.cn", "/v2/music/tencent")
def vkeys(r):  # no quality parameter: answers its best file
    s = C.by["songid"].get(r.q.get("id", ""))
    return js({"code": 200, "data": {"url": C.audio_url(s, "flac")}}) if s else js({"code": 404, "message": "not found"}, 404)


@route("music.163.com", "/api/search/get/web")
def netease_search(r):
    # The key of the song id the client reads is blank in the app code, so the id is not served.
    found = C.search_songs(r.q.get("s", ""))
    off, lim = int(r.q.get("offset", 0)), int(r.q.get("limit", 20))
    return js({"code": 200, "result": {"songCount": len(found), "songs": [
        {"name": s["title"], "artists": [{"name": C.by["singer"][m]["name"]} for m in s["singers"]], "duration": s["interval"] * 1000}
        for s in found[off:off + lim]]}})


# ---- generated files: audio, covers, video ----
@route("y.gtimg.cn", "/stub/audio/*")
def audio(r):
    m = re.fullmatch(r"/stub/audio/(M500|M800|F000)(.+)\.(wav|flac)", r.path)
    s = m and C.by["media"].get(m[2])
    if not s or not s.get("audio", True) or (m[1] == "F000") != (m[3] == "flac"):
        return None
    config = json.load(open(ARGS.config, encoding="utf-8"))
    r.pace = config.get("_audio_bps", 0)  # a test may slow audio down
    if m[3] == "wav" and config.get("_audio_seconds"):  # or make it longer, silence after the tone
        return ranged(r, wav(tone() + [0] * int(RATE * (config["_audio_seconds"] - 2.5))), "audio/wav")
    return ranged(r, FLAC, "audio/flac") if m[3] == "flac" else ranged(r, WAV, "audio/wav")


@route("y.gtimg.cn", "/stub/mv/*")
def mv_file(r):
    m = re.fullmatch(r"/stub/mv/(.+)\.mp4", r.path)
    return ranged(r, MP4, "video/mp4") if m and m[1] in C.by["mv"] else None


@route("y.gtimg.cn y.qq.com", "/music/photo_new/*")
def cover(r):
    m = re.fullmatch(r"/music/photo_new/T(\d{3})R\d+x\d+M000(.+)\.jpg", r.path)
    kind = m and {"001": "singer", "002": "album", "005": "playlist", "015": "mv"}.get(m[1])
    return (200, "image/png", png(m[2]), {}) if kind and m[2] in C.by[kind] else None


# ---- app.example: remote config, start-up ping and the ad reward endpoints ----
@route("app.example", "/kunyue/app.json")
def app_config(r):
    conf = json.load(open(ARGS.config, encoding="utf-8"))
    return js({k: v for k, v in conf.items() if not k.startswith("_")})


@route("app.example", "/kunyue/qd.php")
def startup_ping(r):
    return text("ok")


# The ad reward server that AppAdApi calls, envelope {ok, data, error}. It records each transaction
# the app reports and answers from that record only: a reported transId is granted, an unknown one
# stays pending; the same transId from another device or provider is refused.
REWARDS = {}  # trans_id -> {trans_id, device_id, provider, placement_id, callback_at}


def envelope(data, status=200, code=None):
    return js({"ok": code is None, "data": data, "error": code and {"code": code}}, status)


def recorded(t, device, provider):  # None when another device or provider reported t
    rec = REWARDS.get(t)
    if rec and (rec["device_id"], rec["provider"]) != (device, provider):
        return None
    return {"trans_id": t, "purpose": "", "status": "granted" if rec else "pending"}


@route("app.example", "/kunyue/ad/reward/report")
def reward_report(r):
    b = json.loads(r.body.decode("utf-8"))
    if b["placement_id"] != json.load(open(ARGS.config, encoding="utf-8")).get("jlid"):
        return envelope(None, 400, "placement_not_configured")
    result = recorded(b["trans_id"], b["device_id"], b["provider"])
    if result is None:
        return envelope(None, 409, "transaction_identity_mismatch")
    REWARDS.setdefault(b["trans_id"], {k: b[k] for k in ("trans_id", "device_id", "provider", "placement_id")}
                       | {"callback_at": int(time.time() * 1000)})
    return envelope(result | {"status": "granted"})


@route("app.example", "/kunyue/ad/reward/status")
def reward_status(r):
    result = recorded(r.q["trans_id"], r.q["device_id"], r.q["provider"])
    return envelope(result) if result else envelope(None, 409, "transaction_identity_mismatch")


@route("app.example", "/kunyue/ad/reward/recent")
def reward_recent(r):
    since, who = num(r.q, "since"), (r.q["device_id"], r.q["provider"])
    return envelope({"rewards": [{"trans_id": t["trans_id"], "placement_id": t["placement_id"], "purpose": "",
                                  "callback_at": t["callback_at"]} for t in REWARDS.values()
                                 if (t["device_id"], t["provider"]) == who and t["callback_at"] >= since]})


# ---- server ----
class Req:
    def __init__(self, handler, body):
        u = urlsplit(handler.path)
        self.host = (handler.headers.get("Host") or "").rsplit(":", 1)[0].lower()
        self.path, self.headers, self.body, self.method = u.path, handler.headers, body, handler.command
        self.q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        try:
            self.request.do_handshake()  # in this thread, not the accepting one
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write(f"TLS handshake failed: {e}\n")
            self.handle = lambda: None
        super().setup()

    def do_GET(self):
        self.answer()

    do_POST = do_HEAD = do_GET

    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        r = Req(self, self.rfile.read(length) if length else b"")
        fn = find(r.host, r.path)
        try:
            res = fn(r) if fn else None
        except Exception:
            traceback.print_exc()
            res = text("server error", 500)
        status, ctype, data, hdrs = res or text("not found", 404)
        self.send_response(status)
        for k, v in {"Content-Type": ctype, "Content-Length": str(len(data)), **hdrs}.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            step = getattr(r, "pace", 0) // 10 or len(data) or 1  # paced bytes go out in tenths of a second
            for i in range(0, len(data), step):
                self.wfile.write(data[i:i + step])
                if step < len(data):
                    time.sleep(0.1)


def main():
    global ARGS, C, WAV, FLAC, MP4
    p = argparse.ArgumentParser()
    p.add_argument("--cert", required=True)
    p.add_argument("--key", required=True)
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--catalog", default=os.path.join(HERE, "catalog.json"))
    p.add_argument("--config", default=os.path.join(HERE, "app.json"))
    ARGS = p.parse_args()
    C = Catalog(ARGS.catalog)
    samples = tone()
    WAV, FLAC, MP4 = wav(samples), flac(samples), mp4()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(ARGS.cert, ARGS.key)
    httpd = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("ready", flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
