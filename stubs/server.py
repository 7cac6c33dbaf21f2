#!/usr/bin/env python3
"""Stand-in for the app's REST server, for runs and tests on this machine (standard library only).

Usage: python3 stubs/server.py PORT [DATA_JSON]   (data: stubs/data.json by default)

GET /rest/search/<table>?filter=[{"property":..,"value":..}]&start=&limit=
    answers {"success": true, "rows": [...], "total": N}: the table's rows whose every filtered
    property equals its value, paged by start and limit. Every /rest call carries the account's
    auth query (imei, token); one that does not match the data's account is refused with 401.

The places web service, from stubs/places.json (the app's places_base_url: http://localhost:PORT/place):
GET /place/autocomplete/json?input=TEXT  {"status", "predictions": [{"place_id", "description"}]}: the
    places whose description contains TEXT, case-insensitive.
GET /place/details/json?place_id=ID  {"status": "OK", "result": {"formatted_address", "geometry":
    {"location": {"lat", "lng"}}}}; an unknown ID is answered 404 NOT_FOUND.
GET /rest/photo/<key>
    answers stubs/photos/<key>.png, a member's photo by IMEI or unit id, or 404 when it has none.
GET /rest/save/<table>?data=<JSON object>
    puts the object first in the table (creating it), newest first, so that search returns it; answers
    {"success": true}. Saved rows live in memory only: data.json is not written.
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def matches(row, filters):
    return all(str(row.get(f["property"])) == str(f["value"]) for f in filters)


class Handler(BaseHTTPRequestHandler):
    data = None

    def answer(self, status, body, content_type="application/json"):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def authorized(self, query):
        account = self.data["account"]
        return (query.get("imei", [""])[0] == account["imei"]
                and query.get("token", [""])[0] == account["token"])

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        parts = [p for p in url.path.split("/") if p]
        if parts[:1] == ["rest"] and not self.authorized(query):
            return self.answer(401, {"success": False, "message": "not authorized"})
        if parts[:2] == ["rest", "search"] and len(parts) == 3:
            return self.search(parts[2], query)
        if parts[:1] == ["place"] and parts[2:] == ["json"]:
            return self.place(parts[1], query.get("input", query.get("place_id", [""]))[0])
        if parts[:2] == ["rest", "photo"] and len(parts) == 3:
            return self.photo(os.path.basename(parts[2]))
        if parts[:2] == ["rest", "save"] and len(parts) == 3:
            return self.save(parts[2], query)
        return self.answer(404, {"success": False, "message": "not found"})

    def photo(self, key):
        path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "photos", key + ".png")
        if not os.path.isfile(path):
            return self.answer(404, {"success": False, "message": "no photo"})
        with open(path, "rb") as f:
            self.answer(200, f.read(), "image/png")

    def search(self, table, query):
        with LOCK:
            rows = self.data["tables"].get(table)
            if rows is None:
                return self.answer(404, {"success": False, "message": "no table " + table})
            try:
                filters = json.loads(query.get("filter", ["[]"])[0])
                start = int(query.get("start", ["0"])[0])
                limit = int(query.get("limit", ["25"])[0])
            except ValueError:
                return self.answer(400, {"success": False, "message": "bad query"})
            found = [row for row in rows if matches(row, filters)]
            self.answer(200, {"success": True, "rows": found[start:start + limit], "total": len(found)})

    def place(self, call, value):
        if call == "autocomplete":
            found = [{"place_id": p["place_id"], "description": p["description"]}
                     for p in self.places if value.lower() in p["description"].lower()]
            return self.answer(200, {"status": "OK" if found else "ZERO_RESULTS", "predictions": found})
        for p in self.places:
            if call == "details" and p["place_id"] == value:
                location = {"lat": p["lat"], "lng": p["lng"]}
                return self.answer(200, {"status": "OK", "result": {
                    "formatted_address": p["description"], "geometry": {"location": location}}})
        return self.answer(404, {"status": "NOT_FOUND"})
    def save(self, table, query):
        try:
            row = json.loads(query.get("data", [""])[0])
        except ValueError:
            row = None
        if not isinstance(row, dict):
            return self.answer(400, {"success": False, "message": "data is no JSON object"})
        with LOCK:
            self.data["tables"].setdefault(table, []).insert(0, row)
        self.answer(200, {"success": True})

    def log_message(self, fmt, *args):
        pass


def main():
    port = int(sys.argv[1])
    default = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
    Handler.data = load(sys.argv[2] if len(sys.argv) > 2 else default)
    Handler.places = load(os.path.join(os.path.dirname(default), "places.json"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on", port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
