#!/usr/bin/env python3
"""Stand-in server for the app's placeholder hosts (the real services can't be had).

It answers, on 127.0.0.1, the paths of every server URL the app names: the dictionary store
(dicts.json and the dictionary zips), the main pack, word of the day, word sounds (espeak-ng),
translation, version info, action and stat logs, the Google Drive v2 calls of the backup and the
QoS config and submit. Everything it sends is made from the sample data in stubs/data/; the
databases and zips are built into <work>/build/ at start (kept while the data is unchanged) and
what clients send is kept in <work>/state/.

    python3 stubs/server.py [--port N] [--work DIR] [--write-obb PATH]

prints http://127.0.0.1:PORT once it listens (--port 0 picks a free port). The app is pointed
at it with the system property dict.server.
"""
import argparse
import email.parser
import email.policy
import fcntl
import gzip
import hashlib
import json
import os
import random
import re
import shutil
import sqlite3
import subprocess
import sys
import threading
import time
import unicodedata
import urllib.parse
import uuid
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
PAGE = 1024
COMMENT_MAX = 2000  # zip4j 1.3 looks for the end record in the last 3,000 bytes only
LOCK = threading.Lock()


# ---------------------------------------------------------------- sample data

def read_entries(path):
    """Entries of a text file in the entry format: each starts at an "@" line; earlier lines are notes."""
    entries = []
    with open(path, encoding='utf-8') as f:
        for line in unicodedata.normalize('NFC', f.read()).splitlines():
            if line.startswith('@'):
                entries.append([line.strip()])
            elif entries and line.strip():
                entries[-1].append(line.strip())
    return [{'word': e[0][1:].strip(), 'content': '\n'.join(e)} for e in entries]


def fold(word):
    """The alternate form kept in parsedword: lower case, without accents, hyphens or apostrophes."""
    s = unicodedata.normalize('NFD', word.lower().replace('đ', 'd'))
    return ''.join(c for c in s if unicodedata.category(c) != 'Mn' and c not in "-'’")


def senses(entry):
    """Headword and structures ("#" lines) of an entry with the first sense of each: the first "-"
    line that belongs to it, up to a comma or semicolon."""
    found, key = {}, entry['word']
    for line in entry['content'].split('\n')[1:]:
        tag, text = line[:1], line[1:].strip()
        if tag in '*#':
            key = entry['word'] if tag == '*' else text
        elif tag == '-' and text:
            found.setdefault(key, re.split('[,;]', text)[0].strip())
    return found


def dict_entries(unzip_name):
    return read_entries(os.path.join(DATA, 'dicts', os.path.splitext(unzip_name)[0] + '.txt'))


# ---------------------------------------------------------------- build: databases and zips

def make_db(path, entries, filler=0, noise=0, seed=''):
    """A plain dictionary database (data.md: fts_words, user_version 1) with 1024-byte pages; a
    filler row of `filler` bytes, the first `noise` of them random, pads it."""
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('PRAGMA page_size = %d' % PAGE)
    # android_metadata is there already, so that opening the file on Android adds no page to it
    db.execute('CREATE TABLE android_metadata (locale TEXT)')
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    db.execute('CREATE VIRTUAL TABLE fts_words USING fts4(word, content, parsedword, tokenize=unicode61)')
    db.executemany('INSERT INTO fts_words(rowid, word, content, parsedword) VALUES (?, ?, ?, ?)',
                   [(i + 1, e['word'], e['content'], fold(e['word'])) for i, e in enumerate(entries)])
    if filler:
        db.execute('CREATE TABLE filler(data BLOB)')
        db.execute('INSERT INTO filler VALUES (?)', (random.Random(seed).randbytes(noise) + bytes(filler - noise),))
    db.execute('PRAGMA user_version = 1')
    db.commit()
    db.close()


def vacuum_size(path):
    """Size of the copy VACUUM INTO makes (the app's encrypted copy is made the same way)."""
    out = path + '.vacuum'
    db = sqlite3.connect(path)
    db.execute('VACUUM INTO ?', (out,))
    db.close()
    size = os.path.getsize(out)
    os.remove(out)
    return size


def padded_db(path, entries, target):
    """Makes the database whose VACUUM INTO copy has exactly `target` bytes; returns the filler length."""
    filler = 0
    for _ in range(20):
        make_db(path, entries, filler)
        size = vacuum_size(path)
        if size == target:
            return filler
        filler = max(1, filler + (target - size) // PAGE * (PAGE - 4))
    raise SystemExit('cannot pad %s to %d bytes' % (path, target))


def make_zip(path, members, size=None):
    """Zips the databases at the zip's root; a given size is reached with the archive comment.
    Returns how far the plain zip is from that size (0 when it was reached)."""
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, src in members:
            z.write(src, name)
    if size is None:
        return 0
    gap = size - os.path.getsize(path)
    if not 0 <= gap <= COMMENT_MAX:
        return gap
    with zipfile.ZipFile(path, 'a') as z:
        z.comment = b' ' * gap
    assert os.path.getsize(path) == size
    return 0


def build_pack(out, zip_name, zip_size, dbs):
    """Builds one zip of dictionary databases. dbs: [{unzip_name, encrypt_size or None}]. Databases
    with an encrypt size are padded to it; a zip size is met by making part of the largest filler
    random (it does not compress) and filling the rest with the archive comment."""
    fillers = []
    for d in dbs:
        path = os.path.join(out, d['unzip_name'])
        entries = dict_entries(d['unzip_name'])
        d['words'] = '{:,}'.format(len(entries))
        if d.get('encrypt_size'):
            fillers.append(padded_db(path, entries, d['encrypt_size']))
        else:
            make_db(path, entries)
            fillers.append(0)
    members = [(d['unzip_name'], os.path.join(out, d['unzip_name'])) for d in dbs]
    zip_path = os.path.join(out, 'extra', zip_name)
    big = fillers.index(max(fillers))
    noise = 0
    for _ in range(20):
        gap = make_zip(zip_path, members, zip_size)
        if gap == 0:
            break
        noise += gap - COMMENT_MAX // 2
        if not 0 <= noise <= fillers[big]:
            raise SystemExit('cannot bring %s to %d bytes' % (zip_name, zip_size))
        name = dbs[big]['unzip_name']
        make_db(members[big][1], dict_entries(name), fillers[big], noise, name)
    else:
        raise SystemExit('cannot bring %s to %d bytes' % (zip_name, zip_size))
    for d, (_, path) in zip(dbs, members):
        d['unzip_size'] = os.path.getsize(path)
        size = vacuum_size(path)
        assert d.setdefault('encrypt_size', size) == size
        os.remove(path)
    return os.path.getsize(zip_path)


def build(out):
    os.makedirs(os.path.join(out, 'extra'))
    with open(os.path.join(DATA, 'dicts.json'), encoding='utf-8') as f:
        store = json.load(f)
    for group in store['items']:
        for d in group['dicts']:
            d['zip_size'] = build_pack(out, d['zip_name'], d.get('zip_size'), [d])
    with open(os.path.join(out, 'dicts.json'), 'w', encoding='utf-8') as f:
        json.dump(store, f, indent=1)
    with open(os.path.join(DATA, 'main-pack.json'), encoding='utf-8') as f:
        main = json.load(f)
    build_pack(out, main['names'][0], main['zip_size'], main['databases'])


def ensure_built(work):
    """Builds the sample files into <work>/build unless the data and this script are unchanged."""
    out = os.path.join(work, 'build')
    h = hashlib.sha1(('%s %s ' % (sqlite3.sqlite_version, zlib.ZLIB_RUNTIME_VERSION)).encode())
    for root, _, files in sorted(os.walk(DATA)):
        for name in sorted(files):
            with open(os.path.join(root, name), 'rb') as f:
                h.update(name.encode() + f.read())
    with open(__file__, 'rb') as f:
        h.update(f.read())
    stamp = os.path.join(out, 'stamp')
    os.makedirs(work, exist_ok=True)
    with open(os.path.join(work, 'build.lock'), 'w') as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        if os.path.exists(stamp) and open(stamp).read() == h.hexdigest():
            return out
        print('building the sample databases and zips in %s ...' % out, file=sys.stderr, flush=True)
        shutil.rmtree(out, ignore_errors=True)
        build(out)
        with open(stamp, 'w') as f:
            f.write(h.hexdigest())
    return out


# ---------------------------------------------------------------- services

class Store:
    """Paths and data the handlers share."""
    build = state = None
    main_names = []
    translate = {}  # (src, dst) -> {lower-case headword or structure: its first sense}

    @classmethod
    def load(cls, build_dir, state):
        cls.build, cls.state = build_dir, state
        with open(os.path.join(DATA, 'main-pack.json'), encoding='utf-8') as f:
            main = json.load(f)
        cls.main_names = main['names']
        ev, ve = [d['unzip_name'] for d in main['databases']]
        for pair, name in ((('en', 'vi'), ev), (('vi', 'en'), ve)):
            index = {}
            entries = dict_entries(name)
            for e in entries:  # headwords first: they win over structures of the same text
                if e['word'] in senses(e):
                    index.setdefault(e['word'].lower(), senses(e)[e['word']])
            for e in entries:
                for phrase, meaning in senses(e).items():
                    index.setdefault(phrase.lower(), meaning)
            cls.translate[pair] = index


def state_path(*parts):
    path = os.path.join(Store.state, *parts)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path


def append_jsonl(name, items):
    with open(state_path(name), 'a', encoding='utf-8') as f:
        for item in items:
            f.write(json.dumps(item) + '\n')


def read_jsonl(name):
    path = state_path(name)
    if not os.path.exists(path):
        return []
    with open(path, encoding='utf-8') as f:
        return [json.loads(line) for line in f if line.strip()]


WORD = re.compile(r"[^\W_]+(?:['’-][^\W_]+)*")


def translate_text(text, index):
    """Word by word: each longest run of words (up to four) that is a headword becomes its first
    meaning; other words and everything between words stay as they are."""
    tokens = re.findall(r"[^\W_]+(?:['’-][^\W_]+)*|\s+|.", unicodedata.normalize('NFC', text), re.S)
    out, i = [], 0
    while i < len(tokens):
        for n in range(4, 0, -1) if WORD.fullmatch(tokens[i]) else ():
            span = tokens[i:i + 2 * n - 1]
            if len(span) < 2 * n - 1 or not all(t.isspace() for t in span[1::2]) \
                    or not all(WORD.fullmatch(t) for t in span[::2]):
                continue
            meaning = index.get(' '.join(span[::2]).lower())
            if meaning:
                before = ''.join(out).rstrip()
                if tokens[i][0].isupper() and (not before or before[-1] in '.!?'):
                    meaning = meaning[0].upper() + meaning[1:]
                out.append(meaning)
                i += len(span)
                break
        else:
            out.append(tokens[i])
            i += 1
    return ''.join(out)


def drive_now():
    t = time.time()
    return time.strftime('%Y-%m-%dT%H:%M:%S', time.gmtime(t)) + '.%03dZ' % (int(t * 1000) % 1000)


class File(str):
    """A file to send as the body of an answer."""


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'StandIn/1'

    def do_GET(self):
        self.handle_request('GET')

    def do_HEAD(self):
        self.handle_request('HEAD')

    def do_POST(self):
        self.handle_request('POST')

    def do_PUT(self):
        self.handle_request('PUT')

    def do_DELETE(self):
        self.handle_request('DELETE')

    # -- plumbing

    def read_body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            body = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                body += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return body
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def base(self):
        return 'http://' + (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])

    def form(self):
        """Query and url-encoded form fields: name -> list of values."""
        fields = urllib.parse.parse_qs(self.url.query, keep_blank_values=True)
        if 'x-www-form-urlencoded' in self.headers.get('Content-Type', ''):
            for k, v in urllib.parse.parse_qs(self.body.decode('utf-8'), keep_blank_values=True).items():
                fields.setdefault(k, []).extend(v)
        return fields

    def field(self, name, default=''):
        return self.form().get(name, [default])[0]

    def handle_request(self, method):
        self.url = urllib.parse.urlsplit(self.path)
        self.body = self.read_body()
        path = re.sub('/+', '/', self.url.path)
        for methods, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and (method if method != 'HEAD' else 'GET') in methods:
                with LOCK:
                    answer = fn(self, *m.groups())
                return self.send(method, *answer)
        allowed = any(re.fullmatch(p, path) for _, p, _ in ROUTES)
        self.send(method, 405 if allowed else 404, {'error': 'no such call: %s %s' % (method, path)})

    def send(self, method, status, body, ctype=None, headers=()):
        if isinstance(body, File):
            return self.send_file(method, status, body, ctype)
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body).encode(), ctype or 'application/json; charset=UTF-8'
        elif isinstance(body, str):
            body, ctype = body.encode('utf-8'), ctype or 'text/plain; charset=UTF-8'
        self.send_response(status)
        for k, v in list(headers) + [('Content-Type', ctype), ('Content-Length', str(len(body)))]:
            self.send_header(k, v)
        self.end_headers()
        if method != 'HEAD':
            self.wfile.write(body)

    def send_file(self, method, status, body, ctype):
        """Sends a file whole, or from a "bytes=N-[M]" range."""
        size, start, headers = os.path.getsize(body), 0, []
        end = size - 1
        r = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range', ''))
        if r:
            start, end = int(r.group(1)), min(int(r.group(2) or size - 1), size - 1)
            if start > end:
                return self.send(method, 416, '', headers=[('Content-Range', 'bytes */%d' % size)])
            status = 206
            headers = [('Content-Range', 'bytes %d-%d/%d' % (start, end, size))]
        self.send_response(status)
        for k, v in list(headers) + [('Content-Type', ctype), ('Content-Length', str(end - start + 1)),
                                     ('Accept-Ranges', 'bytes')]:
            self.send_header(k, v)
        self.end_headers()
        if method == 'HEAD':
            return
        with open(body, 'rb') as f:
            f.seek(start)
            left = end - start + 1
            while left:
                chunk = f.read(min(left, 1 << 20))
                self.wfile.write(chunk)
                left -= len(chunk)

    # -- store, downloads

    def store(self):
        with open(os.path.join(Store.build, 'dicts.json'), 'rb') as f:
            return 200, f.read(), 'application/json; charset=UTF-8'

    def download(self, name):
        if name in Store.main_names:
            name = Store.main_names[0]
        path = os.path.join(Store.build, 'extra', name)
        if not os.path.isfile(path):
            return 404, 'no such file: %s' % name
        return 200, File(path), 'application/zip' if name.endswith('.zip') else 'application/octet-stream'

    # -- word of the day

    def word_of_day(self):
        entries = read_entries(os.path.join(DATA, 'wordofday.txt'))
        feed = {'version': len(entries),
                'data': [{'word': e['word'].split()[0], 'phrasalVerb': e['word'], 'content': e['content']}
                         for e in entries]}
        body = json.dumps(feed).encode()
        if 'gzip' in self.headers.get('Accept-Encoding', ''):
            return 200, gzip.compress(body), 'application/json; charset=UTF-8', [('Content-Encoding', 'gzip')]
        return 200, body, 'application/json; charset=UTF-8'

    # -- sounds

    def sound(self):
        word, voice = self.field('word').strip(), {'us': 'en-us', 'uk': 'en-gb'}.get(self.field('accent'))
        if not voice or not re.search(r'[^\W\d_]', word):
            return 200, ''
        accent = self.field('accent')
        name = hashlib.sha1(word.lower().encode()).hexdigest()[:20] + '.wav'
        path = state_path('sound', accent, name)
        if not os.path.exists(path):
            try:
                done = subprocess.run(['espeak-ng', '-v', voice, '-w', path + '.tmp', '--stdin'],
                                      input=word.encode(), capture_output=True, timeout=30)
            except (OSError, subprocess.TimeoutExpired):
                return 200, ''
            if done.returncode != 0 or not os.path.exists(path + '.tmp'):
                return 200, ''
            os.replace(path + '.tmp', path)
        return 200, '%s/dict/sound/%s/%s' % (self.base(), accent, name)

    def sound_file(self, accent, name):
        path = os.path.join(Store.state, 'sound', accent, name)
        if not os.path.isfile(path):
            return 404, 'no such sound'
        return 200, File(path), 'audio/wav'

    # -- translation

    def translate(self):
        fields = self.form()
        lang = fields.get('lang', [''])[0]
        index = Store.translate.get(tuple(lang.split('-', 1)))
        if index is None:
            return 501, {'code': 501, 'message': 'The specified translation direction is not supported'}
        return 200, {'code': 200, 'lang': lang, 'text': [translate_text(t, index) for t in fields.get('text', [])]}

    # -- version info, logs

    def version_info(self):
        with open(os.path.join(DATA, 'version-info.json'), encoding='utf-8') as f:
            return 200, json.load(f)

    def post_log(self, kind):
        try:
            items = json.loads(self.field('data'))
        except ValueError:
            items = None
        if not isinstance(items, list):
            return 400, {'error': 'form field data must be a JSON array'}
        append_jsonl(os.path.join('log', kind + '.jsonl'), items)
        return 200, {}

    def list_log(self, kind):
        return 200, read_jsonl(os.path.join('log', kind + '.jsonl'))

    # -- Google Drive v2 (files of the account named by the token)

    def drive_dir(self):
        m = re.fullmatch(r'Bearer stand-in-token:(.+)', self.headers.get('Authorization', ''))
        return m and os.path.join(Store.state, 'drive', urllib.parse.quote(m.group(1), safe=''))

    def drive_meta(self, folder, file_id):
        path = os.path.join(folder, file_id + '.json')
        if not os.path.exists(path):
            return None
        with open(path, encoding='utf-8') as f:
            meta = json.load(f)
        if meta['mimeType'] != 'application/vnd.google-apps.folder':
            meta['downloadUrl'] = '%s/drive/v2/files/%s?alt=media' % (self.base(), file_id)
        return meta

    def drive_save(self, folder, meta, content):
        os.makedirs(folder, exist_ok=True)
        if content is not None:
            with open(os.path.join(folder, meta['id'] + '.bin'), 'wb') as f:
                f.write(content)
            meta['fileSize'] = str(len(content))
        meta['modifiedDate'] = drive_now()
        meta.pop('downloadUrl', None)
        with open(os.path.join(folder, meta['id'] + '.json'), 'w', encoding='utf-8') as f:
            json.dump(meta, f)
        return 200, self.drive_meta(folder, meta['id'])

    def multipart(self):
        """The metadata and content parts of an upload (form-data parts File-info and File-content
        as httpmime sends them, or the first two parts of multipart/related)."""
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + self.headers.get('Content-Type', '').encode() + b'\r\n\r\n' + self.body)
        parts = list(msg.iter_parts()) if msg.is_multipart() else []
        named = {p.get_param('name', header='content-disposition'): p for p in parts}
        info = named.get('File-info') or (parts[0] if parts else None)
        content = named.get('File-content') or (parts[1] if len(parts) > 1 else None)
        info = json.loads(info.get_payload(decode=True) or b'{}') if info else {}
        return info, content.get_payload(decode=True) if content else None

    def drive(fn):
        def checked(self, *args):
            folder = self.drive_dir()
            if not folder:
                return 401, {'error': {'code': 401, 'message': 'Invalid Credentials'}}, None, \
                    [('WWW-Authenticate', 'Bearer realm="https://accounts.google.com/"')]
            return fn(self, folder, *args)
        return checked

    def drive_missing(self, file_id):
        return 404, {'error': {'code': 404, 'message': 'File not found: %s' % file_id}}

    @drive
    def drive_children(self, folder, parent):
        m = re.fullmatch(r"\s*title\s*=\s*'((?:[^'\\]|\\.)*)'\s*", self.field('q'))
        title = m and re.sub(r'\\(.)', r'\1', m.group(1))
        items = []
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else ():
            if name.endswith('.json'):
                meta = self.drive_meta(folder, name[:-5])
                if {'id': parent} in meta['parents'] and (title is None or meta['title'] == title):
                    items.append({'kind': 'drive#childReference', 'id': meta['id']})
        return 200, {'items': items}

    @drive
    def drive_create(self, folder):
        if 'multipart' in self.headers.get('Content-Type', ''):
            info, content = self.multipart()
        else:
            info, content = json.loads(self.body or b'{}'), None
        meta = {'kind': 'drive#file', 'id': uuid.uuid4().hex, 'title': info.get('title', 'Untitled'),
                'mimeType': info.get('mimeType', 'application/octet-stream'),
                'parents': [{'id': p['id']} for p in info.get('parents', [{'id': 'root'}])]}
        return self.drive_save(folder, meta, content if content is not None or 'folder' in meta['mimeType'] else b'')

    @drive
    def drive_update(self, folder, file_id):
        meta = self.drive_meta(folder, file_id)
        if meta is None:
            return self.drive_missing(file_id)
        info, content = self.multipart()
        meta.update({k: info[k] for k in ('title', 'mimeType') if k in info})
        return self.drive_save(folder, meta, content)

    @drive
    def drive_get(self, folder, file_id):
        meta = self.drive_meta(folder, file_id)
        if meta is None:
            return self.drive_missing(file_id)
        if self.field('alt') == 'media':
            with open(os.path.join(folder, file_id + '.bin'), 'rb') as f:
                return 200, f.read(), meta['mimeType']
        return 200, meta

    @drive
    def drive_delete(self, folder, file_id):
        if self.drive_meta(folder, file_id) is None:
            return self.drive_missing(file_id)
        for ext in ('.json', '.bin'):
            if os.path.exists(os.path.join(folder, file_id + ext)):
                os.remove(os.path.join(folder, file_id + ext))
        return 204, b''

    # -- QoS

    def qos_config(self):
        with open(os.path.join(DATA, 'qos.json'), encoding='utf-8') as f:
            spec = json.load(f)
        tests = []
        for t in spec['data']:
            if 'url' in t:
                if t['cmd'] == 1 and 'expectedContentLength' not in t:
                    t['expectedContentLength'] = len(self.local_get(t['url']))
                t['url'] = self.base() + t['url']
            tests.append(t)
        answer = {'errorCode': 0, 'expiredTime': spec['expiredTime'], 'trackingLink': self.base() + spec['trackingLink'],
                  'data': tests, 'app_cmds': spec['app_cmds']}
        answer['checksum'] = hashlib.sha1(json.dumps(answer, sort_keys=True).encode()).hexdigest()
        answer['ismodify'] = self.field('checksum') != answer['checksum']
        end = int(time.time() * 1000) + spec['expiredTime']
        for t in tests:
            t.setdefault('endDate', end)
        return 200, answer

    def local_get(self, path):
        """The body this server sends for a GET of one of its own paths."""
        for methods, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and 'GET' in methods:
                body = fn(self, *m.groups())[1]
                return json.dumps(body).encode() if isinstance(body, (dict, list)) else body
        return b''

    def qos_submit(self):
        body = self.body
        if self.headers.get('Content-Encoding', '').lower() == 'gzip' or body[:2] == b'\x1f\x8b':
            body = gzip.decompress(body)
        try:
            data = json.loads(body.decode('utf-8'))
        except ValueError:
            return 400, {'errorCode': -1, 'message': 'body must be JSON'}
        query = {k: v[0] for k, v in urllib.parse.parse_qs(self.url.query).items()}
        append_jsonl(os.path.join('qos', 'submit.jsonl'), [{'query': query, 'body': data}])
        return 200, {'errorCode': 0}

    def qos_list(self):
        return 200, read_jsonl(os.path.join('qos', 'submit.jsonl'))


ROUTES = [
    ('GET', r'/dict_store/dicts\.json', Handler.store),
    ('GET', r'/extra/([^/]+)', Handler.download),
    ('POST', r'/wordofday', Handler.word_of_day),
    ('POST', r'/dict/sound', Handler.sound),
    ('GET', r'/dict/sound/(us|uk)/(\w+\.wav)', Handler.sound_file),
    (('GET', 'POST'), r'/api/v1\.5/tr\.json/translate', Handler.translate),
    ('GET', r'/lbdict-version\.info', Handler.version_info),
    ('POST', r'/log/(dict|dictstats)', Handler.post_log),
    ('GET', r'/log/(dict|dictstats)', Handler.list_log),
    ('GET', r'/drive/v2/files/([^/]+)/children', Handler.drive_children),
    (('POST',), r'/(?:upload/)?drive/v2/files', Handler.drive_create),
    ('PUT', r'/upload/drive/v2/files/([^/]+)', Handler.drive_update),
    ('GET', r'/drive/v2/files/([^/]+)', Handler.drive_get),
    ('DELETE', r'/drive/v2/files/([^/]+)', Handler.drive_delete),
    ('GET', r'/qos/get-list', Handler.qos_config),
    ('POST', r'/qos/submit', Handler.qos_submit),
    ('GET', r'/qos/submit', Handler.qos_list),
]
ROUTES = [((m,) if isinstance(m, str) else m, p, fn) for m, p, fn in ROUTES]


def main():
    parser = argparse.ArgumentParser(description='Stand-in server for the app\'s placeholder hosts.')
    parser.add_argument('--port', type=int, default=8765, help='port on 127.0.0.1 (0: a free one)')
    parser.add_argument('--work', default=os.path.join(HERE, '..', 'target', 'stub-server'),
                        help='folder for the built files and what clients send')
    parser.add_argument('--write-obb', metavar='PATH', help='also copy the main pack to PATH')
    args = parser.parse_args()
    work = os.path.abspath(args.work)
    Store.load(ensure_built(work), os.path.join(work, 'state'))
    if args.write_obb:
        shutil.copyfile(os.path.join(Store.build, 'extra', Store.main_names[0]), args.write_obb)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print('http://127.0.0.1:%d' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
