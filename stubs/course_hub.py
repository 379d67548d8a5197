#!/usr/bin/env python3
"""Stand-in for the course hub (a game's server, not rebuilt here): a plain in-memory HTTP server
on loopback that answers every CourseApi call from what was posted to it.

    python3 stubs/course_hub.py PORT [PASSWORD]

With a PASSWORD, requests without it in the x-vercel-protection-bypass header get 401.
"""
import json, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

courses = {}   # id -> {"editor", "record", "comments", "times", "scores"}
names = {}     # lower-case name -> name


def entry(event):
    return {"author": event.get("author") or "Skier", "timeMs": event.get("timeMs", 0),
            "points": event.get("points", 0), "at": int(time.time() * 1000)}


def sort_times(course):
    return sorted(course["times"], key=lambda e: (e["timeMs"], -e["points"], e["at"]))


def sort_scores(course):
    return sorted(course["scores"], key=lambda e: (-e["points"], e["timeMs"], e["at"]))


def board(course, mine):
    times, scores = sort_times(course), sort_scores(course)
    return {"firstClears": [], "times": times[:10], "scores": scores[:10],
            "timeRank": 1 + sum(1 for e in times if e["timeMs"] < mine["timeMs"]),
            "scoreRank": 1 + sum(1 for e in scores if e["points"] > mine["points"]),
            "firstRank": 0, "timeCount": len(times), "scoreCount": len(scores)}


class Hub(BaseHTTPRequestHandler):
    password = None

    def reply(self, status, body=None):
        data = json.dumps(body if body is not None else {}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def allowed(self):
        if Hub.password and self.headers.get("x-vercel-protection-bypass") != Hub.password:
            self.reply(401, {"error": "password"})
            return False
        return True

    def do_GET(self):
        if not self.allowed():
            return
        url = urlparse(self.path)
        if url.path == "/api/courses":
            return self.reply(200, {"courses": list(courses.values())})
        if url.path == "/api/course":
            course = courses.get(parse_qs(url.query).get("id", [""])[0])
            if course is None:
                return self.reply(404, {"error": "unknown course"})
            return self.reply(200, dict(course, times=sort_times(course), scores=sort_scores(course)))
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        if not self.allowed():
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "bad json"})
        path = urlparse(self.path).path
        if path == "/api/courses":
            record = body.get("record") or {}
            editor = body.get("editor") or {}
            cid = record.get("id") or editor.get("id")
            if not cid:
                return self.reply(400, {"error": "no id"})
            old = courses.get(cid, {"comments": [], "times": [], "scores": []})
            record["published"] = True
            courses[cid] = {"editor": editor, "record": record, "comments": old["comments"],
                            "times": old["times"], "scores": old["scores"]}
            return self.reply(200, {"ok": True})
        if path != "/api/course":
            return self.reply(404, {"error": "not found"})
        action = body.get("action")
        if action == "claimName":
            name = (body.get("author") or "").strip()
            previous = (body.get("previousName") or "").strip()
            if name.lower() in names and name.lower() != previous.lower():
                return self.reply(409, {"error": "Name is taken."})
            names.pop(previous.lower(), None)
            names[name.lower()] = name
            return self.reply(200, {"ok": True})
        course = courses.get(body.get("id"))
        if course is None:
            return self.reply(404, {"error": "unknown course"})
        record = course["record"]
        if action == "play":
            record["plays"] = record.get("plays", 0) + 1
        elif action == "clear":
            record["clears"] = record.get("clears", 0) + 1
            mine = entry(body)
            course["times"].append(mine)
            course["scores"].append(dict(mine))
            return self.reply(200, board(course, mine))
        elif action == "vote":
            stars, previous = body.get("stars", 0), body.get("previous", -1)
            if previous < 0:
                record["starCount"] = record.get("starCount", 0) + 1
                record["starSum"] = record.get("starSum", 0) + stars
            elif stars <= 0:
                record["starCount"] = max(0, record.get("starCount", 0) - 1)
                record["starSum"] = max(0, record.get("starSum", 0) - previous)
            else:
                record["starSum"] = max(0, record.get("starSum", 0) - previous) + stars
        elif action == "comment":
            course["comments"].append({"author": body.get("author") or "", "text": body.get("text") or "",
                                       "createdAt": int(time.time() * 1000)})
            record["commentCount"] = len(course["comments"])
        elif action == "delete":
            del courses[body["id"]]
        else:
            return self.reply(400, {"error": "unknown action"})
        self.reply(200, {"ok": True})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    Hub.password = sys.argv[2] if len(sys.argv) > 2 else None
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Hub)
    print("course hub on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
