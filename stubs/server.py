# This is a stand-in for the game's online server, which can't be had.
# It speaks the game's NetRequest protocol and always refuses the licence:
# no key is ever handed out.
#
# Usage: python3 stubs/server.py [port]   (default 8765, binds 127.0.0.1)
#
# Request (HTTP POST, any path), big-endian:
#   byte type
#   byte n; n bytes UTF-8   device id
#   byte n; n bytes UTF-8   licence key held by the phone (may be empty)
#   rest                    payload
# Reply: HTTP 200, application/octet-stream: byte status, then payload.

import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

NO_KEY = 0        # type 3: no key for this device
REFUSED = 1       # unknown type or unreadable request
KEY_REFUSED = 5   # type 2: typed key refused


def parse(body):
    """Return (type, device, key, payload), or None if too short."""
    if len(body) < 2:
        return None
    kind, pos = body[0], 1
    fields = []
    for _ in range(2):
        if pos >= len(body):
            return None
        n = body[pos]
        if pos + 1 + n > len(body):
            return None
        fields.append(body[pos + 1:pos + 1 + n].decode("utf-8", "replace"))
        pos += 1 + n
    return kind, fields[0], fields[1], body[pos:]


def answer(body):
    req = parse(body)
    if req is None:
        return REFUSED
    if req[0] == 3:
        return NO_KEY
    if req[0] == 2:
        return KEY_REFUSED
    return REFUSED


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        reply = bytes([answer(self.rfile.read(length))])
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def do_GET(self):
        self.send_response(405)
        self.send_header("Allow", "POST")
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
