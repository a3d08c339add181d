#!/usr/bin/env python3
"""Stand-in for the licence (MRC) server: not the real service, and it always refuses.

Answers every GET with "INIT", a zero byte, then one record: type byte 1 holding the status
"1" (non-zero: refused), zero-terminated. Listens on this machine only.
Usage: python3 stubs/licence_server.py [port]   (default 8765, the port the shipped JAD names)
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ANSWER = b"INIT\x00" + b"\x01" + b"1\x00"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(ANSWER)))
        self.end_headers()
        self.wfile.write(ANSWER)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
