"""Stand-in for the search server: GET /search?q=TEXT&type=1|2&limit=N lists, as JSON, at most N
(all if 0) stations (1) or podcasts (2) of search_data.json whose name holds TEXT."""
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(sys.path[0] + "/search_data.json"))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        args = {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}
        found = [p for p in DATA[args["type"]] if args.get("q", "").lower() in p["name"].lower()]
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(found[:int(args["limit"]) or None]).encode())


HTTPServer(("localhost", 8765), Handler).serve_forever()
