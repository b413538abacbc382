#!/usr/bin/env python3
"""Stand-in for an SGA, the server that commands its machine: a small REST server that registers
with the broker, keeps it informed, and does the real work here (paths, processes).

Usage: python3 stubs/sga.py NAME BROKER_URI OWN_URI ROOT
"""
import json, os, platform, subprocess, sys, threading, time, urllib.error, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NAME, BROKER, OWN, ROOT = sys.argv[1:5]
jobs = {}    # cmd_id -> (process, start time, actions) of the jobs still running
broker = {}  # the actions of the broker's last registration reply


def post(uri, body):
    request = urllib.request.Request(uri, json.dumps(body).encode(), {"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(request) as response:
            return response.status
    except urllib.error.HTTPError as e:
        return e.code


def nodes():
    mem = os.sysconf("SC_PAGE_SIZE") * os.sysconf("SC_PHYS_PAGES") // 2**20
    return {NAME: {"cpu": str(os.cpu_count()), "mem": str(mem)}}


def register():
    request = urllib.request.Request(BROKER + "sga/register", json.dumps({
        "name": NAME, "type": "jobagent", "platform": platform.system().lower(),
        "project_root_dir": ROOT, "algorithm_root_dir": ROOT, "sandbox_root_dir": ROOT, "nodes": nodes(),
        "actions": {action: OWN + action for action in ("path", "job", "shutdown", "restart")},
        "persistent_data": {"lost": [], "retrieved": [{"cmd_id": i, "actions": job[2]} for i, job in list(jobs.items())]},
    }).encode(), {"Content-Type": "application/json"})
    with urllib.request.urlopen(request) as response:
        broker.update(json.load(response)["actions"])
    print("registered with", BROKER, file=sys.stderr)


def keep_alive():
    while True:
        try:
            if not broker or post(broker["heartbeat"]["uri"], {}) == 404:
                register()
            post(broker["status"]["uri"], {"nodes": nodes()})
        except OSError as e:
            print("broker unreachable:", e, file=sys.stderr)
        time.sleep(broker.get("heartbeat", {}).get("interval_s", 1))


def wait_job(cmd_id, process, start):
    _, status, usage = os.wait4(process.pid, 0)
    process.returncode = os.waitstatus_to_exitcode(status)
    walltime = time.monotonic() - start
    del jobs[cmd_id]
    body = {"cmd_id": cmd_id, "walltime_s": int(walltime), "usertime_s": int(usage.ru_utime), "systime_s": int(usage.ru_stime)}
    # The broker tracks the job once it has read the reply to the submission: until then, try again.
    for _ in range(10):
        if post(broker["completion"]["uri"], body) != 404:
            break
        time.sleep(0.5)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urllib.parse.urlsplit(self.path)
        return url.path[len(urllib.parse.urlsplit(OWN).path):], urllib.parse.parse_qs(url.query)

    def do_GET(self):
        route, query = self.route()
        if route == "path":
            path = os.path.join(ROOT, query.get("name", [""])[0].lstrip("/"))
            if not os.path.lexists(path):
                return self.answer(404, {"error": "No such path: " + path})
            link = os.path.islink(path)
            self.answer(200, {"path": path, "link_path": os.readlink(path) if link else None,
                              "size_bytes": os.lstat(path).st_size, "is_dir": os.path.isdir(path), "is_symlink": link,
                              "is_readable": os.access(path, os.R_OK), "is_writable": os.access(path, os.W_OK),
                              "is_executable": os.access(path, os.X_OK)})
        elif route.startswith("status/") and route[7:] in jobs:
            process, start, _ = jobs[route[7:]]
            try:
                with open("/proc/%d/stat" % process.pid) as f:
                    ticks = f.read().rsplit(")", 1)[1].split()[11:13]
            except OSError:
                return self.answer(404, {"error": "Not running: " + route[7:]})
            cpu = (int(ticks[0]) + int(ticks[1])) / os.sysconf("SC_CLK_TCK")
            self.answer(200, {"processes": [{"process_no": "1", "identifier": str(process.pid),
                                             "elapsed_time": "%.1f" % (time.monotonic() - start), "cpu_time": "%.2f" % cpu}]})
        elif route == "shutdown":
            self.answer(200)
            threading.Thread(target=server.shutdown).start()
        elif route == "restart":
            self.answer(200)
            threading.Thread(target=register).start()
        else:
            self.answer(404, {"error": "Not found: " + self.path})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.route()[0] != "job":
            return self.answer(404, {"error": "Not found: " + self.path})
        if not body.get("cmd_string") or not body.get("cmd_id"):
            return self.answer(400, {"error": "cmd_string and cmd_id are required"})
        cmd_id = body["cmd_id"]
        with open(os.path.join(ROOT, cmd_id + ".out"), "wb") as out:
            process = subprocess.Popen(["sh", "-c", body["cmd_string"]], cwd=ROOT, stdout=out, stderr=subprocess.STDOUT,
                                       env={**os.environ, **(body.get("parameters") or {})})
        start = time.monotonic()
        actions = {"status": OWN + "status/" + cmd_id}
        jobs[cmd_id] = (process, start, actions)
        threading.Thread(target=wait_job, args=(cmd_id, process, start), daemon=True).start()
        self.answer(201, {"cmd_id": cmd_id, "actions": actions})


own = urllib.parse.urlsplit(OWN)
server = ThreadingHTTPServer((own.hostname, own.port), Handler)
threading.Thread(target=keep_alive, daemon=True).start()
server.serve_forever()
