# A stand-in OSS server for the tests and the example: one bucket, objects kept in memory, answering
# the requests aliyun-openservices 1.2.3 makes with an IP endpoint (put, copy, get, head, delete, list,
# presigned get). Usage: python3 stubs/oss/oss_server.py PORT  (listens on 127.0.0.1)
import hashlib, sys, threading, time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

objects = {}  # key -> (data, mtime, etag, content type)
lock = threading.Lock()


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(t)) + ".%03dZ" % (int(t * 1000) % 1000)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # also makes the handler answer Expect: 100-continue

    def reply(self, code, body=b"", headers=()):
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":  # a HEAD reply has the GET reply's headers and no body
            self.wfile.write(body)

    def error(self, code, name):
        xml = "<Error><Code>%s</Code><Message>%s</Message><RequestId/><HostId/></Error>" % (name, name)
        self.reply(code, xml.encode(), [("Content-Type", "application/xml")])

    def target(self):
        url = urlsplit(self.path)
        return unquote(url.path)[1:], {k: v[0] for k, v in parse_qs(url.query).items()}

    def do_PUT(self):
        key, _ = self.target()
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        source = self.headers.get("x-oss-copy-source")
        with lock:
            if source is not None:
                # "/bucket/key", sent as raw UTF-8 bytes that http.server decoded as Latin-1
                src = source.encode("latin-1").decode("utf-8").split("/", 2)[2]
                if src not in objects:
                    return self.error(404, "NoSuchKey")
                data, _, _, ctype = objects[src]
            else:
                ctype = self.headers.get("Content-Type", "application/octet-stream")
            etag, mtime = '"%s"' % hashlib.md5(data).hexdigest().upper(), time.time()
            objects[key] = (data, mtime, etag, ctype)
        if source is None:
            return self.reply(200, headers=[("ETag", etag)])
        xml = "<CopyObjectResult><LastModified>%s</LastModified><ETag>%s</ETag></CopyObjectResult>" % (
            iso(mtime), escape(etag))
        self.reply(200, xml.encode(), [("Content-Type", "application/xml")])

    def do_GET(self):
        key, query = self.target()
        if key == "":
            return self.list(query)
        with lock:
            found = objects.get(key)
        if found is None:
            return self.error(404, "NoSuchKey")
        data, mtime, etag, ctype = found
        self.reply(200, data, [("ETag", etag), ("Last-Modified", formatdate(mtime, usegmt=True)),
                               ("Content-Type", ctype)])

    do_HEAD = do_GET

    def list(self, query):
        prefix, marker = query.get("prefix", ""), query.get("marker", "")
        limit = int(query.get("max-keys", 100))
        with lock:
            keys = sorted(k for k in objects if k.startswith(prefix) and k > marker)
            page = [(k,) + objects[k] for k in keys[:limit]]
        truncated = len(keys) > limit
        xml = "<ListBucketResult><Prefix>%s</Prefix><Marker>%s</Marker><MaxKeys>%d</MaxKeys>" % (
            escape(prefix), escape(marker), limit)
        xml += "<IsTruncated>%s</IsTruncated>" % ("true" if truncated else "false")
        if truncated:
            xml += "<NextMarker>%s</NextMarker>" % escape(page[-1][0])
        for key, data, mtime, etag, _ in page:
            xml += "<Contents><Key>%s</Key><LastModified>%s</LastModified><ETag>%s</ETag><Size>%d</Size>" \
                   "<Owner/></Contents>" % (escape(key), iso(mtime), escape(etag), len(data))
        self.reply(200, (xml + "</ListBucketResult>").encode(), [("Content-Type", "application/xml")])

    def do_DELETE(self):
        key, _ = self.target()
        with lock:
            objects.pop(key, None)
        self.reply(204)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
