#!/usr/bin/env python3
"""Stand-in for the publisher's back end the app talks to:
catalog and configuration web service, content delivery (covers, issue packages, pages), user
accounts, purchase receipts and authorizations, advertising, tracker, push registration and RSS.
Everything it serves is built from content/ when first asked for: SQLite files with the schemas
the app reads, zips, the configuration tar, one-page PDFs and solid-colour placeholder images.
Purchases stay unpaid (no authorizations, no active subscriptions; receipts, coupons and external
subscription codes refused). Accounts, tickets, tracking and push registrations live in memory;
GET /_recorded shows what was recorded (?clear=1 empties it).
Start: python3 stubs/server/server.py [--port N]  (or env STUB_PORT; default 8089); 127.0.0.1 only.
Standard library only."""
import colorsys, datetime, email.utils, hashlib, io, json, os, re, secrets, sqlite3, struct, sys
import tarfile, tempfile, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit
from xml.sax.saxutils import escape

C = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content')
def load(*p):
    with open(os.path.join(C, *p), encoding='utf-8') as f:
        return json.load(f)
PUB = load('publisher.json')
ISSUES = {}
for _n in sorted(os.listdir(os.path.join(C, 'issues'))):
    _i = load('issues', _n); _i['file'] = os.path.join(C, 'issues', _n); ISSUES[_i['code']] = _i
MAGS = [m['id'] for m in PUB['magazines']]
LOCK, CACHE = threading.RLock(), {}
REC = {k: [] for k in ('requests', 'tracking', 'push', 'receipts', 'coupons', 'externalSubscriptions',
                       'recoveries', 'configuration')}
AUTH = {}      # auth id -> skus granted; stays empty: no purchase is ever accepted
USERS, SESSIONS, TRACK_IDS, TICKETS = {}, {}, {}, {}
PAD = '%03d'   # filemanager.pdfFormat / rasterFormat / articleFormat of the app's defaults

def cached(key, build):
    with LOCK:
        if key not in CACHE:
            CACHE[key] = build()
        return CACHE[key]

# ---------------------------------------------------------------- art (placeholders, no drawing)
def rgb(key, s=0.55, v=0.8):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(zlib.crc32(key.encode()) % 360 / 360, s, v))

def png(w, h, col):
    row = b'\0' + bytes(col) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))

def pdf(w, h, col):
    stream = '%.2f %.2f %.2f rg 0 0 %d %d re f' % (*(c / 255 for c in col), w, h)
    objs = ['<</Type/Catalog/Pages 2 0 R>>', '<</Type/Pages/Kids[3 0 R]/Count 1>>',
            '<</Type/Page/Parent 2 0 R/MediaBox[0 0 %d %d]/Resources<<>>/Contents 4 0 R>>' % (w, h),
            '<</Length %d>>\nstream\n%s\nendstream' % (len(stream), stream)]
    out, offs = '%PDF-1.4\n', []
    for n, o in enumerate(objs, 1):
        offs.append(len(out)); out += '%d 0 obj\n%s\nendobj\n' % (n, o)
    xref = len(out)
    out += 'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + ''.join('%010d 00000 n \n' % o for o in offs)
    return (out + 'trailer\n<</Size %d/Root 1 0 R>>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)).encode()

def wav(seconds=1, rate=8000):   # silence, 8-bit mono
    n = seconds * rate
    return b'RIFF' + struct.pack('<I4s4sIHHIIHH4sI', 36 + n, b'WAVE', b'fmt ', 16, 1, 1, rate, rate, 1, 8, b'data', n) + b'\x80' * n

def mp4():   # an ISO-BMFF file holding only its movie header: a clip of no frames
    box = lambda t, d: struct.pack('>I', 8 + len(d)) + t + d
    mvhd = struct.pack('>IIIII', 0, 0, 0, 1000, 0) + struct.pack('>IH10x', 0x10000, 0x100) \
        + struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000) + b'\0' * 24 + struct.pack('>I', 1)
    return box(b'ftyp', b'isom\0\0\2\0isommp41') + box(b'moov', box(b'mvhd', mvhd))

def media(name):
    """Bytes of an extra's file: from content/extras if the folder has it, else a placeholder by extension."""
    p = os.path.join(C, 'extras', name)
    if os.path.isfile(p):
        with open(p, 'rb') as f:
            return f.read()
    ext = name.rsplit('.', 1)[-1].lower()
    if ext in ('png', 'jpg'):
        return png(640, 320 if '360' in name else 480, rgb(name))
    return {'wav': wav, 'mp4': mp4}[ext]()

def zipped(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            z.writestr(name, data)
    return buf.getvalue()

def sqlite_file(schema, fill):
    fd, path = tempfile.mkstemp(suffix='.sqlite'); os.close(fd)
    try:
        db = sqlite3.connect(path); db.executescript(schema); fill(db); db.commit(); db.close()
        with open(path, 'rb') as f:
            return f.read()
    finally:
        os.remove(path)

# ---------------------------------------------------------------- catalog
CATALOG_SQL = '''
create table publisher(id text, name text);
create table magazine(id text, name text, publisher_id text, release_period text, sharing_url text);
create table magazine_edition(id text, name text, magazine_id text, position integer, default_language text);
create table magazine_supplement(application_name text, parent_magazine_id text, supplement_magazine_id text);
create table issue(id integer, issue_code text, magazine_id text, magazine_edition_id text, year integer, number text,
 label text, teaser text, sku text, language text, published text not null, test text not null, free text not null,
 release_date text, release_id integer, release_rank integer, latest_export text, summary text, preview text);
create table category(id integer, parent integer, item text, type text, position integer);
create table category_localization(category_id integer, language text, item text);
create table issue_properties(issue_id integer, name text, value text);
create table issue_reader_properties(issue_id integer, portrait_pages integer, landscape_pages integer,
 h_direction integer, v_direction integer);
create table subscription(store text, duration integer, magazine text, sku text, name text, duration_unit text,
 app_name text, active text);
create table purchaseable_product(product_sku text, content_sku text not null, store text, type text);
create table purchaseable_product_release(type text, store text, purchaseable_product_sku text not null,
 content_sku text not null, purchase text);'''
tf = lambda b: 'true' if b else 'false'
sku = lambda i: i.get('sku', '%s.%s' % (i['magazine'], i['code'])).lower()
exported = lambda i: time.strftime('%Y-%m-%d %H:%M:%S.0', time.localtime(os.path.getmtime(i['file'])))

def catalog(test, base):
    def fill(db):
        p = PUB['publisher']; db.execute('insert into publisher values(?,?)', (p['id'], p['name']))
        for m in PUB['magazines']:
            db.execute('insert into magazine values(?,?,?,?,?)', (m['id'], m['name'], p['id'], m['period'], '%s/about.html#%s' % (base, m['id'])))
            for pos, (eid, name, lang) in enumerate(m['editions'], 1):
                db.execute('insert into magazine_edition values(?,?,?,?,?)', (eid, name, m['id'], pos, lang))
        for parent, child in PUB.get('supplements', []):
            db.execute('insert into magazine_supplement values(?,?,?)', (PUB['appId'], parent, child))
        for i in ISSUES.values():
            if i.get('test') and not test:
                continue
            db.execute('insert into issue values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)', (
                i['id'], i['code'], i['magazine'], i['edition'], i['year'], i['number'], i['label'], i['teaser'], sku(i),
                i['language'], 'true', tf(i.get('test')), tf(i['free']), i['release'], i['id'], 1, exported(i),
                tf(i.get('summary')), tf(i.get('previewPages'))))
            db.execute('insert into issue_properties values(?,?,?)', (i['id'], 'pages', str(len(i['pages']))))
            db.execute('insert into issue_reader_properties values(?,?,?,?,?)', (i['id'], 1, 2, 0, 0))
        n = 0
        for pos, cat in enumerate(PUB['categories'], 1):
            n += 1; top = n
            db.execute('insert into category values(?,?,?,?,?)', (top, None, cat['name'], cat['type'], pos))
            for lang, name in cat.get('names', {}).items():
                db.execute('insert into category_localization values(?,?,?)', (top, lang, name))
            for cpos, (kind, item) in enumerate(cat['items'], 1):
                n += 1; db.execute('insert into category values(?,?,?,?,?)', (n, top, item, kind, cpos))
        for s, name, mag, dur, unit in PUB['subscriptions']:
            db.execute('insert into subscription values(?,?,?,?,?,?,?,?)', ('all', dur, mag, s, name, unit, PUB['appId'], 'true'))
        for r in PUB['releases']:
            for c in r['skus']:
                db.execute('insert into purchaseable_product values(?,?,?,?)', (r['product'], c, 'all', 'bundle'))
                db.execute('insert into purchaseable_product_release values(?,?,?,?,?)', ('bundle', 'all', r['product'], c, 'true'))
    return sqlite_file(CATALOG_SQL, fill)

# ---------------------------------------------------------------- issue parts
ISSUE_SQL = '''
create table page(id integer, issue_id integer, position integer, label text, raster text, width real, height real,
 preview text not null);
create table page_set(id integer, first_page_position integer, last_page_position integer);
create table section(id integer, issue_id integer, name text, position integer);
create table article(id integer, issue_id integer, section_id integer, title text, teaser text, author text, type text,
 summary text);
create table article_page(article_id integer, page_id integer);
create table area(area_id integer, page_id integer, type text, x real, y real, width real, height real, x_norm real,
 y_norm real, z_index integer);
create table extra_content(page_id integer, area_id integer, type text, title text, caption text, embedded text,
 view_mode text, definition text, group_id integer, restricted text, icon text, anchor_position integer);'''
TERMS_SQL = '''create table term(id integer, name text, type text);
create table article_term(term_id integer, article_id integer, score integer);
create table page_term(term_id integer, page_id integer, x real, y real, width real, height real);
create table content_term(term_id integer, extra_content_id integer);'''
EXTRAS_SQL = 'create table file(name text, page_position integer); create table page(position integer, dimension integer);'
pid = lambda i, pos: i['id'] * 100 + pos          # page ids are unique across issues (binder keys)
aid = lambda i, n: i['id'] * 100 + n
W, H = 595, 842                                   # A4 in points
BOX = [50, 120, 495, 600]                         # text block of an article on its pages

def page_rgb(i, pos):
    return rgb('%s-%d' % (i['code'], pos), 0.25, 0.95)

def extra_items(i, e, base):
    items = []
    for k, it in enumerate(e['items'], 1):
        it = dict(it); it.setdefault('id', k)
        if 'target' in e:   # pageLink: page position; pageSetLink: page set id
            it['fileName'] = str(i['id'] * 10 + e['target'] if e['type'] == 'pageSetLink' else e['target'])
        if 'baseUri' in it:
            it['baseUri'] = it['baseUri'].replace('{base}', base)
        items.append(it)
    return items

def descriptor(i, base):
    def fill(db):
        for pos, label in enumerate(i['pages'], 1):
            # raster 'false': every page comes as a PDF (a raster page has only its image)
            db.execute('insert into page values(?,?,?,?,?,?,?,?)', (pid(i, pos), i['id'], pos, label, 'false', W, H,
                                                                   tf(pos in i.get('previewPages', []))))
        for n, (a, b) in enumerate(i.get('pageSets', []), 1):
            db.execute('insert into page_set values(?,?,?)', (i['id'] * 10 + n, a, b))
        for n, s in enumerate(i['sections'], 1):
            db.execute('insert into section values(?,?,?,?)', (i['id'] * 10 + n, i['id'], s, n))
        for n, a in enumerate(i['articles'], 1):
            db.execute('insert into article values(?,?,?,?,?,?,?,?)', (aid(i, n), i['id'], i['id'] * 10 + a['section'],
                       a['title'], a['teaser'], a['author'], 'article', 'true'))
            for pos in a['pages']:
                db.execute('insert into article_page values(?,?)', (aid(i, n), pid(i, pos)))
        for n, e in enumerate(i.get('extras', []), 1):
            page, area = pid(i, e['page']), pid(i, e['page']) * 10 + n
            db.execute('insert into area values(?,?,?,?,?,?,?,?,?,?)', (area, page, 'extra', *e['box'], W, H, n))
            db.execute('insert into extra_content values(?,?,?,?,?,?,?,?,?,?,?,?)', (
                page, area, e['type'], e['title'], e.get('caption', ''), tf(e.get('embedded')), e.get('view', 'button'),
                json.dumps({'items': extra_items(i, e, base), 'icon': 'default'}), None, 'false', 'default', 0))
    return zipped([('issue.sqlite', sqlite_file(ISSUE_SQL, fill))])

def plain_text(html):
    return re.sub(r'<[^>]+>', ' ', html)

def searchdata(i):
    def fill(db):
        terms = {}
        for n, a in enumerate(i['articles'], 1):
            counts = {}
            for w in re.findall(r'[^\W\d_]{6,}', plain_text(a['title'] + ' ' + a['html']).lower()):
                counts[w] = counts.get(w, 0) + 1
            for w, c in sorted(counts.items()):
                if w not in terms:
                    terms[w] = i['id'] * 1000 + len(terms) + 1
                    db.execute('insert into term values(?,?,?)', (terms[w], w, 'word'))
                db.execute('insert into article_term values(?,?,?)', (terms[w], aid(i, n), c))
                for pos in a['pages']:
                    db.execute('insert into page_term values(?,?,?,?,?,?)', (terms[w], pid(i, pos), *a.get('box', BOX)))
    return zipped([('terms.sqlite', sqlite_file(TERMS_SQL, fill))])

def articles(i):
    with open(os.path.join(C, 'article.html'), encoding='utf-8') as f:
        tpl = f.read()
    with open(os.path.join(C, 'richtext.js'), 'rb') as f:
        entries = [('articles/', b''), ('articles/richtext.js', f.read())]
    for n, a in enumerate(i['articles'], 1):
        html = tpl.replace('{lang}', i['language']).replace('{title}', escape(a['title'])) \
            .replace('{author}', escape(a['author'])).replace('{body}', a['html'])
        entries.append(('articles/' + PAD % aid(i, n), html.encode()))
    return zipped(entries)

def extra_files(i, e):
    out = []
    for it in e['items']:
        f = it.get('fileName')
        if e.get('embedded') and f:
            d = os.path.join(C, 'extras', f)
            if os.path.isdir(d):
                out += [(f + '/' + x, media(f + '/' + x)) for x in sorted(os.listdir(d))]
            else:
                out.append((f, media(f)))
    return out

def extras(i):
    """Common extras zip; the files of perPage extras come page by page, listed in extras.sqlite."""
    common, per_page = [], {}
    for e in i.get('extras', []):
        if e.get('embedded'):
            (per_page.setdefault(e['page'], []) if e.get('perPage') else common).extend(extra_files(i, e))
    def fill(db):
        for pos, files in sorted(per_page.items()):
            db.executemany('insert into file values(?,?)', [(f, pos) for f, _ in files])
            db.execute('insert into page values(?,?)', (pos, len(page_extras(i, pos))))
    entries = [('extras/', b'')] + [('extras/' + f, d) for f, d in common]
    return zipped(entries + [('extras.sqlite', sqlite_file(EXTRAS_SQL, fill))])   # lands in the issue dir

def page_extras(i, pos):
    return cached(('xp', i['code'], pos), lambda: zipped([f for e in i.get('extras', [])
                  if e.get('perPage') and e.get('embedded') and e['page'] == pos for f in extra_files(i, e)]))

def page_pdf(i, pos):
    return pdf(W, H, page_rgb(i, pos))

def rasters(i):   # the app names rasters .jpg; image decoders go by the content, a PNG here
    return zipped([((PAD % p) + '.jpg', png(W // 5, H // 5, page_rgb(i, p))) for p in range(1, len(i['pages']) + 1)])

# ---------------------------------------------------------------- configuration tar
def config_tar():
    panels = load('config', 'catalogPanels.json')
    images = sorted({it['imageName'] for p in panels['panels'] for it in p.get('items') or [] if it.get('imageName')})
    buf = io.BytesIO()
    with tarfile.open(fileobj=buf, mode='w', format=tarfile.USTAR_FORMAT) as t:
        def add(name, data=None):
            ti = tarfile.TarInfo(name); ti.mtime = int(time.time())
            if data is None:
                ti.type, ti.mode = tarfile.DIRTYPE, 0o755; t.addfile(ti)
            else:
                ti.size, ti.mode = len(data), 0o644; t.addfile(ti, io.BytesIO(data))
        add('descriptors/'); add('resources/')   # directories come before their files (jtar makes no parents)
        add('descriptors/catalogPanels.json', json.dumps(panels, indent=1).encode())
        for n in images:
            add('resources/%s.png' % n, png(240, 240, rgb(n)))
    return panels['defaultConfigurationVersion'], buf.getvalue()

# ---------------------------------------------------------------- advertising
def ads_descriptor(base):
    out = []
    for s in PUB['bannerSets']:
        act = json.loads(json.dumps(s['action']).replace('{base}', base))
        out.append({'setName': s['setName'], 'version': s['version'], 'weight': s['weight'], 'platform': 'android',
                    'startTime': s['startTime'], 'endTime': s['endTime'],
                    'action': act, 'viewSpace': None, 'banners': [
                        {'position': b[0], 'duration': b[3], 'type': 'png', 'version': s['version'],
                         'action': b[4] if len(b) > 4 and b[4] else act, 'definition': {'fileName': b[0]},
                         'viewSpace': b[5] if len(b) > 5 else None} for b in s['banners']]})
    return out

def banner_png(set_name, file_name, orientation):
    for s in PUB['bannerSets']:
        for b in s['banners']:
            if s['setName'] == set_name and b[0] == file_name:
                w, h = b[1], b[2]
                if (orientation == 'land') == (h > w) and h != w and min(w, h) >= 720:   # full-screen art turns
                    w, h = h, w
                return png(w, h, rgb(file_name, 0.7, 0.75))

# ---------------------------------------------------------------- RSS
def rss(base):
    n = PUB['news']
    items = ''.join(
        '<item><title>%s</title><link>%s</link><description>%s</description><pubDate>%s</pubDate>'
        '<enclosure url="%s/rss/img/%d.png" type="image/png" length="0"/><content:encoded><![CDATA[%s]]></content:encoded></item>'
        % (escape(it['title']), escape(base + it['link']), escape(it['text']),
           email.utils.format_datetime(datetime.datetime.fromisoformat(it['date']).replace(tzinfo=datetime.timezone.utc)),
           base, k, it['html']) for k, it in enumerate(n['items'], 1))
    return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/">'
            '<channel><title>%s</title><link>%s/about.html</link><description>%s</description><language>en</language>%s'
            '</channel></rss>' % (escape(n['title']), base, escape(n['description']), items)).encode()

# ---------------------------------------------------------------- accounts
def pw_hash(p):
    return hashlib.sha256(('stub:' + p).encode()).hexdigest()

def add_user(username, password, **kw):
    u = {'id': str(5000 + len(USERS) + 1), 'username': username, 'pw': pw_hash(password), 'privacy': 'false',
         'privacy3rd': 'false', 'firstName': '', 'lastName': ''}
    u.update({k: str(v).lower() if isinstance(v, bool) else v for k, v in kw.items()})
    USERS[username.lower()] = u
    return u

for _u in PUB['users']:
    add_user(**_u)

def session_user(h, f):
    u = SESSIONS.get(h.headers.get('session_token'))
    return u if u and u['id'] == f.get('user_id') else None

def um(status, http=200, headers=None, **kw):
    return http, json.dumps(dict(status=str(status), **kw)).encode(), 'application/json', headers or {}

def user_route(h, m, f):
    op = m.group(1)
    if op == 'user/login':
        u = USERS.get(f.get('username', '').lower())
        if not u or u['pw'] != pw_hash(f.get('password', '')):
            return um(102, 403)
        tok = secrets.token_hex(16); SESSIONS[tok] = u
        return um(0, headers={'session_token': tok}, userId=u['id'], id=u['id'], username=u['username'],
                  session_token=tok, privacy=u['privacy'], privacy3rd=u['privacy3rd'], firstName=u['firstName'],
                  lastName=u['lastName'], email=u['username'] if '@' in u['username'] else '', gender='', phone='',
                  birthdate='', country='', city='', province='', address='', zip='')
    if op == 'user/linkRegister':
        name, pw = f.get('username', '').strip(), f.get('password', '')
        if name.lower() in USERS:
            return um(101, 409)
        if not name or len(pw) < 6 or f.get('privacy') != 'true':
            return um(108, 400)
        u = add_user(name, pw, privacy=True, privacy3rd=f.get('privacy3rd') == 'true',
                     firstName=f.get('firstName', ''), lastName=f.get('lastName', ''))
        tok = secrets.token_hex(16); SESSIONS[tok] = u
        extra = {'couponStatus': '203'} if f.get('coupon') else {}   # no coupon exists
        return um(1007, headers={'session_token': tok}, userId=u['id'], id=u['id'], username=u['username'], **extra)
    if op == 'user/edit/password':
        u = USERS.get(f.get('username', '').lower())
        if not u or u['pw'] != pw_hash(f.get('old_password', '')):
            return um(102, 403)
        if len(f.get('new_password', '')) < 6:
            return um(108, 400)
        u['pw'] = pw_hash(f['new_password'])
        return um(0)
    u = session_user(h, f)
    if not u:
        return um(105, 403)
    if op == 'user/edit/account':
        u['privacy'], u['privacy3rd'] = f.get('privacy', u['privacy']), f.get('privacy3rd', u['privacy3rd'])
        return um(0, privacy=u['privacy'], privacy3rd=u['privacy3rd'])
    if op == 'sendCoupon':
        REC['coupons'].append({'user_id': u['id'], 'coupon': f.get('coupon')})
        return um(203, 404)
    try:
        d = json.loads(f.get('descriptor') or '{}')
    except ValueError:
        d = {}
    REC['externalSubscriptions'].append({'user_id': u['id'], 'magazine_id': f.get('magazine_id'), 'descriptor': d})
    return um(303, 404) if d.get('pressdiCode') else um(301, 400)

# ---------------------------------------------------------------- HTTP
def issue_for(code, q):
    i = ISSUES.get(code)
    if i and i.get('test') and not (q.get('type') == 'test' and q.get('test_password') == PUB['testPassword']):
        return None
    return i

def opened(i, q):   # free, or an authorization the server granted for this sku
    return i['free'] or sku(i) in AUTH.get(q.get('auth_id'), [])

def content_route(h, m, q, base):
    code, rest = unquote_plus(m.group(1)), m.group(2) or ''
    i = issue_for(code, q)
    if not i:
        return 404, b'unknown issue', 'text/plain', {}
    if rest in ('', '/', '/descriptor', '/descriptor/'):
        return ok(cached(('d', code, base), lambda: descriptor(i, base)), 'application/zip')
    c = re.fullmatch(r'/cover/(75|30)', rest)
    if c:
        w = 300 if c.group(1) == '75' else 120
        return ok(png(w, w * 4 // 3, rgb(code)), 'image/png')
    n = len(i['pages'])
    p = re.fullmatch(r'/(page|previewPage)/(\d+)/(pdf|vpp)(/.*)?', rest)
    if p:
        pos = int(p.group(2))
        if not 1 <= pos <= n or p.group(3) == 'vpp':
            return 404, b'no such page', 'text/plain', {}
        if not (opened(i, q) or pos in i.get('previewPages', [])):
            return 403, b'not authorized', 'text/plain', {}
        return ok(page_pdf(i, pos), 'application/pdf')
    if rest == '/pdfSize':   # total size the requester may fetch page by page (HEAD by the app)
        allowed = range(1, n + 1) if opened(i, q) else i.get('previewPages', [])
        size = sum(len(page_pdf(i, pos)) for pos in allowed)
        return 200, str(size).encode(), 'text/plain', {'_length': size} if h.command == 'HEAD' else {}
    if not opened(i, q):
        return 403, b'not authorized', 'text/plain', {}
    if rest == '/raster/30':
        return ok(cached(('r', code), lambda: rasters(i)), 'application/zip')
    if rest == '/searchdata':
        return ok(cached(('s', code), lambda: searchdata(i)), 'application/zip')
    if rest == '/articles':
        return ok(cached(('a', code), lambda: articles(i)), 'application/zip') if i['articles'] else (404, b'none', 'text/plain', {})
    if rest in ('/extras', '/extras/common'):
        return ok(cached(('x', code), lambda: extras(i)), 'application/zip') if i.get('extras') else (404, b'none', 'text/plain', {})
    e = re.fullmatch(r'/extras/page/(\d+)', rest)
    if e:
        data = page_extras(i, int(e.group(1)))
        return ok(data, 'application/zip') if len(data) > 22 else (404, b'none', 'text/plain', {})
    if rest == '/pages/pdf':
        return ok(cached(('p', code), lambda: zipped([('pdf/', b'')] + [('pdf/%s.pdf' % (PAD % k), page_pdf(i, k))
                                                         for k in range(1, n + 1)])), 'application/zip')
    return 404, b'unknown part', 'text/plain', {}

def ok(body, ctype, headers=None):
    return 200, body, ctype, headers or {}

def web_page(name):
    p = os.path.join(C, 'web', name + '.html')
    if not os.path.isfile(p):
        return 404, b'not found', 'text/plain', {}
    with open(p, 'rb') as f:
        return ok(f.read(), 'text/html; charset=utf-8')

def recover_page(h, q, f):
    if h.command == 'POST':
        mail = f.get('email', '').strip()
        REC['recoveries'].append({'email': mail, 'known': mail.lower() in USERS, 'app_name': f.get('app_name')})
        body = '<p>If an account exists for %s, a message with the next steps has been sent.</p>' % escape(mail)
    else:
        body = ('<form method="post"><input type="hidden" name="app_name" value="%s"><p>Your e-mail address:</p>'
                '<input name="email" type="email"><button type="submit">Recover password</button></form>'
                % escape(q.get('app_name', '')))
    return ok(('<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width"><title>Password recovery'
               '</title></head><body><h1>Password recovery</h1>%s</body></html>' % body).encode(), 'text/html; charset=utf-8')

def tracker_send(h, m, f):
    events = []
    for ev in filter(None, f.get('data', '').split('/')):
        parts = [unquote_plus(v) for v in ev.split(',')]
        events.append({'code': parts[0], 'timestamp': parts[1] if len(parts) > 1 else '', 'values': parts[2:]})
    if not events:
        return 400, b'no events', 'text/plain', {}
    REC['tracking'].append({'device': m.group(1), 'app': m.group(2), 'staging': h.headers.get('staging'), 'events': events})
    return ok(b'OK', 'text/plain')

def track_id(kind, key):
    return ok(str(TRACK_IDS.setdefault((kind, key), 700 + len(TRACK_IDS) + 1)).encode(), 'text/plain')

def push(h, m, f):
    if not f.get('regId'):
        return 400, b'regId missing', 'text/plain', {}
    if m.group(1) == 'register':
        REC['push'] = [r for r in REC['push'] if r['regId'] != f['regId']] + [
            {k: f.get(k) for k in ('regId', 'appId', 'domainid', 'deviceId')}]
        return ok(b'OK', 'text/plain')
    known = any(r['regId'] == f['regId'] for r in REC['push'])
    REC['push'] = [r for r in REC['push'] if r['regId'] != f['regId']]
    return ok(b'OK', 'text/plain') if known else (404, b'unknown regId', 'text/plain', {})

def handle(h, q, f, raw, base):
    path, app = urlsplit(h.path).path, PUB['appId']
    m = re.fullmatch(r'/ws/catalog/([^/]+)', path)
    if m:
        if unquote_plus(m.group(1)) != app:
            return 404, b'unknown catalog', 'text/plain', {}
        test = q.get('type') == 'test'
        if test and q.get('test_password') != PUB['testPassword']:
            return 403, b'wrong test password', 'text/plain', {}
        return ok(catalog(test, base), 'application/x-sqlite3')
    m = re.fullmatch(r'/ws/issue/([^/]+)(/.*)?', path)
    if m:
        return content_route(h, m, q, base)
    m = re.fullmatch(r'/ws/authorizationTicket/([^/]+)/?', path)
    if m:
        if not issue_for(unquote_plus(m.group(1)), q):
            return 404, b'unknown issue', 'text/plain', {}
        tok = secrets.token_hex(12); TICKETS[tok] = m.group(1)
        return ok(json.dumps({'ticket': tok}).encode(), 'application/json', {'ticket': tok})
    if re.fullmatch(r'/ws/application/%s/update/configuration' % re.escape(app), path):
        version, data = cached('conf', config_tar)
        REC['configuration'].append({'v': q.get('v'), 'resources': q.get('resources'), 'buildnumber': h.headers.get('buildnumber')})
        have = int(q['v']) if q.get('v', '').isdigit() else 0
        return (304, b'', 'text/plain', {}) if have >= version else ok(data, 'application/x-tar')
    if path == '/ws/advertising/%s/descriptor' % app:
        return ok(json.dumps(ads_descriptor(base)).encode(), 'application/json',
                  {'v': str(int(os.path.getmtime(os.path.join(C, 'publisher.json')) * 1000))})
    m = re.fullmatch(r'/ws/advertising/%s/([^/]+)/([^/]+)' % re.escape(app), path)
    if m:
        img = banner_png(m.group(1), m.group(2), q.get('orientation'))
        return ok(img, 'image/png') if img else (404, b'no such banner', 'text/plain', {})
    m = re.fullmatch(r'/um/getCDNCodes/issue/([^/]+)', path)
    if m:   # no CDN edges here: an empty set of codes for a known issue
        return ok(b'{}', 'application/json') if issue_for(unquote_plus(m.group(1)), q) else (404, b'unknown issue', 'text/plain', {})
    m = re.fullmatch(r'/um/(user/login|user/linkRegister|user/edit/password|user/edit/account|sendCoupon|sendExternalSubscription)', path)
    if m and h.command == 'POST':
        return user_route(h, m, f)
    if path in ('/pur/getAuthorizations', '/pur/sendReceipts'):
        if path == '/pur/sendReceipts':
            try:
                receipts = json.loads(raw.decode() or '[]')
            except ValueError:
                return 400, b'bad receipts', 'text/plain', {}
            REC['receipts'].append({'store': q.get('store'), 'restore': q.get('restore'), 'user_id': q.get('user_id'), 'receipts': receipts})
            ids = []   # nothing is verified with a store here, so no receipt is accepted
        else:
            ids = [r for r in q.get('receipts', '').split(',') if r]
        return ok(json.dumps({a: {'skus': AUTH[a]} for a in ids if a in AUTH}).encode(), 'application/json')
    if path == '/pur/getActiveSubscriptions':
        return ok(b'[]', 'application/json')
    if path == '/pur/user/getExternalCatalog':
        return ok(b'{}', 'application/json')
    if path == '/pur/user/recoverPassword':
        return recover_page(h, q, f)
    m = re.fullmatch(r'/trk/register(Application|Device)/?', path)
    if m and h.command == 'POST':
        return track_id(m.group(1), q.get('name') if m.group(1) == 'Application' else q.get('uid'))
    m = re.fullmatch(r'/trk/send/device/(\d+)/app/(\d+)/?', path)
    if m and h.command == 'POST':
        return tracker_send(h, m, f)
    m = re.fullmatch(r'/gcm/(register|unregister)', path)
    if m and h.command == 'POST':
        return push(h, m, f)
    if path == '/rss':
        return ok(rss(base), 'application/rss+xml; charset=utf-8')
    m = re.fullmatch(r'/rss/img/(\d+)\.png', path)
    if m:
        return ok(png(400, 240, rgb('news' + m.group(1))), 'image/png')
    m = re.fullmatch(r'/([a-z0-9_-]+)\.html', path)
    if m:
        return web_page(m.group(1))
    if path == '/_recorded':
        out = dict(REC, users=[{'id': u['id'], 'username': u['username']} for u in USERS.values()],
                   tickets=len(TICKETS), trackerIds=['%s %s=%s' % (k[0], k[1], v) for k, v in TRACK_IDS.items()])
        data = json.dumps(out, indent=1).encode()
        if q.get('clear'):
            for v in REC.values():
                v.clear()
        return ok(data, 'application/json')
    return 404, b'no such route', 'text/plain', {}

class Handler(BaseHTTPRequestHandler):
    server_version = 'StubPublisher/1.0'

    def do_GET(self):
        self.serve()
    do_HEAD = do_POST = do_GET

    def serve(self):
        n = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(n) if n else b''
        q = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query, keep_blank_values=True).items()}
        f = {k: v[0] for k, v in parse_qs(raw.decode('utf-8', 'replace'), keep_blank_values=True).items()} \
            if 'form-urlencoded' in (self.headers.get('Content-Type') or '') else {}
        base = 'http://%s' % (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port)
        try:
            status, body, ctype, headers = handle(self, q, f, raw, base)
        except Exception as e:   # a fault of the stand-in shows as a 500, the server keeps running
            status, body, ctype, headers = 500, repr(e).encode(), 'text/plain', {}
        REC['requests'].append('%s %s -> %d' % (self.command, urlsplit(self.path).path, status))
        del REC['requests'][:-500]
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(headers.pop('_length', len(body))))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD' and status != 304:
            self.wfile.write(body)

    def log_message(self, fmt, *args):
        if os.environ.get('STUB_QUIET') != '1':
            sys.stderr.write('stub %s\n' % (fmt % args))

def main():
    port = int(os.environ.get('STUB_PORT', 8089))
    if '--port' in sys.argv:
        port = int(sys.argv[sys.argv.index('--port') + 1])
    ThreadingHTTPServer.request_queue_size = 64   # the app opens many connections at once (covers, HEAD probes)
    srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('stub publisher server on http://127.0.0.1:%d (app %s, %d issues)' % (port, PUB['appId'], len(ISSUES)), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == '__main__':
    main()
