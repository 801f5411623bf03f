#!/usr/bin/env python3
"""Local stand-in for the app's HTTPS JSON API (the real server is not available here).

It answers every endpoint the app calls, under /mobile-api/ and /telecharger/version.json, from
the small data set in data.json: sign-in with hashed passwords and bearer tokens, device
registration, missions, photos, validation, payments, clients, drivers, fuel, finance, ledger,
notification settings and log, location requests and reports, tracking links and statistics.
Dates in data.json are given as days before today. State lives in memory and is lost at exit.
It sends no push: a location request is only answered once the driver's phone reports.

    python3 stubs/server.py [port]      (default 8080; the app takes -Dbip.api.host=http://127.0.0.1:PORT)
"""
import base64, binascii, datetime, hashlib, json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
TODAY = datetime.date.today()


def day(days_ago):
    return (TODAY - datetime.timedelta(days=days_ago)).isoformat()


def load():
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
        d = json.load(f)
    for key in ("missions", "events", "fuel", "finance", "log"):
        for o in d[key]:
            o["date"] = day(o.pop("days_ago")) + " 10:00:00"
    d.update(tokens={}, devices={}, photos=[], locations={}, requests={}, tracking={})
    return d


DB = load()


def user(uid):
    return next((u for u in DB["users"] if u["id"] == uid), None)


def mission_json(m):
    driver = user(m.get("driver_id")) or {}
    out = {k: v for k, v in m.items() if k not in ("date", "driver_id")}
    out.update(created_at=m["date"], driver_name=driver.get("full_name", ""), driver_phone=driver.get("phone", ""),
               is_external_driver=driver.get("role") == "externe",
               completed_at=m["date"] if m["status"] == "terminee" else "", paid_at=m.get("paid_at", ""))
    return out


def price(m, key="price_amount"):
    try:
        return float(m.get(key) or 0)
    except ValueError:
        return 0.0


def month_figures(month):
    done = [m for m in DB["missions"] if m["status"] == "terminee" and m["date"].startswith(month)]
    fuel = sum(f["amount"] for f in DB["fuel"] if f["status"] == "validee" and f["date"].startswith(month))
    rev, cost = sum(price(m) for m in done), sum(price(m, "cost_amount") for m in done)
    return done, {"month": month, "missions": len(done), "revenue": rev, "mission_cost": cost, "fuel": fuel,
                  "profit": rev - cost - fuel}


def prev_month(month, n=1):
    y, m = map(int, month.split("-"))
    m -= n
    while m < 1:
        y, m = y - 1, m + 12
    return "%04d-%02d" % (y, m)


def driver_json(u):
    return {"id": u["id"], "full_name": u["full_name"], "username": u.get("username", ""), "email": "",
            "phone": u.get("phone", ""), "cin": u.get("cin", ""), "active": u.get("active", True),
            "has_photo": False, "job_title": u.get("job_title", ""), "is_external": u["role"] == "externe",
            "default_commission": u.get("default_commission", ""), "note": u.get("note", ""),
            "insurance_until": u.get("insurance_until", "")}


class Api:
    """One request: me is the signed-in user or None; each handler returns (status, body)."""

    def __init__(self, me, q, body):
        self.me, self.q, self.body = me, q, body
        self.admin = bool(me) and me["role"] == "admin"

    def mine(self, rows, key="driver_id"):
        return rows if self.admin else [r for r in rows if r.get(key) == self.me["id"]]

    def login(self):
        u = next((u for u in DB["users"] if u.get("username") and u["username"] == self.body.get("username")), None)
        pw = hashlib.sha256(str(self.body.get("password", "")).encode()).hexdigest()
        if not u or u.get("password_sha256") != pw:
            return 200, {"success": False, "message": "Identifiant ou mot de passe incorrect."}
        if not u.get("active", True):
            return 200, {"success": False, "message": "Compte désactivé."}
        token = secrets.token_hex(16)
        DB["tokens"][token] = u["id"]
        return 200, {"success": True, "token": token, "name": u["full_name"], "role": u["role"]}

    def register_device(self):
        DB["devices"].setdefault(self.me["id"], {})[self.body.get("token", "")] = time.strftime("%Y-%m-%d %H:%M:%S")
        return 200, {"success": True}

    def unregister_device(self):
        DB["devices"].get(self.me["id"], {}).pop(self.body.get("token", ""), None)
        return 200, {"success": True}

    def location(self):
        if "driver_id" in self.q:
            did = int(self.q["driver_id"])
            loc = DB["locations"].get(did)
            out = {"success": True, "request_status": DB["requests"].get(did, ""), "location": None}
            if loc:
                out["location"] = {"lat": loc["lat"], "lng": loc["lng"], "accuracy": loc["accuracy"],
                                   "age_seconds": int(time.time() - loc["time"]) + int(loc["fix_age"])}
            return 200, out
        if self.body.get("action") == "request":
            if not self.admin:
                return 403, {"message": "Réservé à l'administration."}
            did = int(self.body.get("driver_id", 0))
            if not DB["devices"].get(did):
                return 200, {"sent": False, "message": "Aucun téléphone enregistré pour ce chauffeur."}
            DB["requests"][did] = "pending"
            return 200, {"sent": True, "message": "Demande envoyée."}
        me = self.me["id"]
        if "error" in self.body:
            DB["requests"][me] = "refused" if self.body["error"] == "permission" else "failed"
            return 200, {"success": True}
        DB["locations"][me] = {"lat": self.body["lat"], "lng": self.body["lng"], "time": time.time(),
                               "accuracy": self.body.get("accuracy"), "fix_age": self.body.get("fix_age", 0)}
        if DB["requests"].get(me) == "pending":
            DB["requests"][me] = "done"
        live = any(m["status"] == "en_cours" and m.get("driver_id") == me for m in DB["missions"])
        return 200, {"success": True, "live": live}

    def tracking(self):
        m = next((m for m in self.mine(DB["missions"]) if m["id"] == int(self.body.get("mission_id", 0))), None)
        if not m:
            return 404, {"message": "Mission introuvable."}
        code = DB["tracking"].setdefault(m["id"], secrets.token_urlsafe(6))
        return 200, {"success": True, "client_phone": m["client_phone"],
                     "message": "BIP Assistance : suivez l'arrivée de votre dépanneuse ici : https://bip.example/t/" + code}

    def stats_report(self):
        month = self.q.get("month") or TODAY.isoformat()[:7]
        done, cur = month_figures(month)
        types = {}
        for m in done:
            t = types.setdefault(m["type"], {"kind": m["type"], "missions": 0, "revenue": 0.0, "mission_cost": 0.0})
            t["missions"] += 1; t["revenue"] += price(m); t["mission_cost"] += price(m, "cost_amount")
        for t in types.values():
            t["profit"] = t["revenue"] - t["mission_cost"]
        created = [m for m in DB["missions"] if m["date"].startswith(month)]
        return 200, {"success": True, "current": cur, "previous": month_figures(prev_month(month))[1],
                     "series": [month_figures(prev_month(month, n))[1] for n in range(5, -1, -1)],
                     "types": list(types.values()), "created": len(created),
                     "cancelled": sum(m["status"] == "annulee" for m in created),
                     "derangements": sum(m.get("outcome") == "derangement" for m in created)}

    def missions(self):
        rows = self.mine(DB["missions"])
        if not self.admin:
            rows = [m for m in rows if m["status"] != "terminee"]
        return 200, {"success": True, "missions": [mission_json(m) for m in rows]}

    def mission_detail(self):
        mid = int(self.q.get("id", 0))
        m = next((m for m in self.mine(DB["missions"]) if m["id"] == mid), None)
        if not m:
            return 404, {"message": "Mission introuvable."}
        return 200, {"success": True, "mission": mission_json(m),
                     "events": [{"created_at": e["date"], "label": e["label"]} for e in DB["events"] if e["mission_id"] == mid],
                     "photos": [{k: p[k] for k in ("id", "document_type", "file_name")} for p in DB["photos"] if p["mission_id"] == mid]}

    def mission_photo(self):
        b = self.body
        if not any(m["id"] == b.get("mission_id") for m in self.mine(DB["missions"])):
            return 200, {"success": False, "message": "Mission introuvable."}
        if not str(b.get("mime", "")).startswith("image/"):
            return 200, {"success": False, "message": "Seules les photos sont acceptées."}
        try:
            data = base64.b64decode(b.get("data", ""), validate=True)
        except binascii.Error:
            data = b""
        if not data:
            return 200, {"success": False, "message": "Photo vide."}
        if b.get("replace_id") is not None:
            DB["photos"] = [p for p in DB["photos"] if p["id"] != b["replace_id"]]
        pid = max([p["id"] for p in DB["photos"]] + [0]) + 1
        DB["photos"].append({"id": pid, "mission_id": b["mission_id"], "document_type": b.get("document_type", "autre"),
                             "file_name": b.get("file_name", "photo.jpg"), "size": len(data)})
        return 200, {"success": True, "photo_id": pid}

    def payments(self):
        if self.body.get("action") == "mark_paid":
            ids = set(self.body.get("mission_ids", []))
            paid = [m for m in DB["missions"] if m["id"] in ids and m.get("admin_validation_status") == "validee"]
            for m in paid:
                m["paid_at"] = time.strftime("%Y-%m-%d %H:%M:%S")
            return 200, {"success": True, "paid": len(paid), "skipped": len(ids) - len(paid)}
        rows = [m for m in DB["missions"] if m["status"] == "terminee"]
        return 200, {"success": True, "missions": [mission_json(m) for m in rows]}

    def validation(self):
        if self.body:
            m = next((m for m in DB["missions"] if m["id"] == self.body.get("mission_id")), None)
            if not m or m.get("admin_validation_status") != "soumise":
                return 200, {"success": False, "message": "Mission déjà traitée ou introuvable."}
            ok = self.body.get("action") == "validate"
            m["admin_validation_status"] = "validee" if ok else "refusee"
            return 200, {"success": True, "message": m["reference"] + (" validée." if ok else " refusée.")}
        rows = [m for m in DB["missions"] if m.get("admin_validation_status") == "soumise"]
        return 200, {"success": True, "missions": [mission_json(m) for m in rows]}

    def clients(self):
        if "id" in self.q:
            c = next((c for c in DB["clients"] if c["id"] == int(self.q["id"])), None)
            rows = [m for m in DB["missions"] if c and m["client_phone"] == c["phone"]]
            return 200, {"success": True, "missions": [
                {"reference": m["reference"], "status": m["status"], "created_at": m["date"], "price": price(m),
                 "driver": (user(m.get("driver_id")) or {}).get("full_name", "")} for m in rows]}
        out = []
        for c in DB["clients"]:
            rows = [m for m in DB["missions"] if m["client_phone"] == c["phone"]]
            out.append(dict(c, missions=len(rows), revenue=sum(price(m) for m in rows if m["status"] == "terminee"),
                            last_mission=max((m["date"] for m in rows), default="")))
        return 200, {"success": True, "clients": out}

    def notifications_admin(self):
        b = self.body
        if b.get("action") == "set_setting":
            s = next((s for s in DB["settings"] if s["name"] == b.get("name")), None)
            if s is None:
                s = {"name": b.get("name"), "enabled": True, "value": None}
                DB["settings"].append(s)
            value = b.get("value")
            if value not in (None, ""):
                if not str(value).isdigit() or not 1 <= int(value) <= 24:
                    return 200, {"success": False, "message": "Durée invalide (1 à 24 h)."}
                s["value"] = int(value)
            s["enabled"] = bool(b.get("enabled"))
            return 200, {"success": True, "message": "Réglage enregistré."}
        if b.get("action") == "test":
            u = user(b.get("user_id"))
            if not u or not DB["devices"].get(u["id"]):
                return 200, {"success": False, "message": "Aucun téléphone enregistré."}
            DB["log"].append({"type": "test", "title": "Notification de test", "user_id": u["id"],
                              "date": time.strftime("%Y-%m-%d %H:%M:%S"), "delivered": True})
            return 200, {"success": True, "message": "Notification de test envoyée à " + u["full_name"] + "."}
        t = self.q.get("type", "")
        users = [{"id": u["id"], "name": u["full_name"], "role": u["role"], "devices": len(DB["devices"].get(u["id"], {})),
                  "last_seen": max(DB["devices"].get(u["id"], {}).values(), default="")}
                 for u in DB["users"] if u["role"] != "externe"]
        log = [{"type": l["type"], "title": l["title"], "user": (user(l["user_id"]) or {}).get("full_name", ""),
                "sent_at": l["date"], "delivered": l["delivered"]} for l in DB["log"] if not t or l["type"] == t]
        return 200, {"success": True, "users": users, "settings": DB["settings"], "log": log}

    def drivers(self):
        b = self.body
        if b.get("action") == "delete":
            DB["users"] = [u for u in DB["users"] if u["id"] != b.get("id") or u["role"] == "admin"]
            return 200, {"success": True, "message": "Chauffeur supprimé."}
        if b.get("action") == "insurance":
            u = user(b.get("id"))
            try:
                datetime.date.fromisoformat(b.get("until", ""))
            except ValueError:
                return 200, {"success": False, "message": "Date invalide (AAAA-MM-JJ)."}
            u["insurance_until"] = b["until"]
            return 200, {"success": True}
        if b.get("action") == "save":
            name, uname = b.get("full_name", "").strip(), b.get("username", "").strip()
            if not name:
                return 200, {"success": False, "message": "Le nom est obligatoire."}
            u = user(b.get("id")) or {"id": max(u["id"] for u in DB["users"]) + 1,
                                      "role": "externe" if b.get("external") else "chauffeur"}
            if not b.get("external"):
                if not uname or any(o.get("username") == uname and o["id"] != u["id"] for o in DB["users"]):
                    return 200, {"success": False, "message": "Identifiant vide ou déjà pris."}
                if "password_sha256" not in u and len(b.get("password", "")) < 6:
                    return 200, {"success": False, "message": "Mot de passe de 6 caractères au moins."}
                if b.get("password"):
                    u["password_sha256"] = hashlib.sha256(b["password"].encode()).hexdigest()
            for k in ("full_name", "username", "phone", "cin", "category", "active", "default_commission", "note"):
                if k in b:
                    u[k] = b[k]
            if u not in DB["users"]:
                DB["users"].append(u)
            return 200, {"success": True, "id": u["id"]}
        if "follow" in self.q:
            u = user(int(self.q["follow"]))
            rows = [m for m in DB["missions"] if u and m.get("driver_id") == u["id"] and m["status"] != "terminee"]
            return 200, {"success": True, "driver": driver_json(u) if u else None, "missions": [
                {"id": m["id"], "reference": m["reference"], "type": m["type"], "location": m["client_location"],
                 "sms": m.get("sms_text", "")} for m in rows]}
        cat = self.q.get("category", "")
        return 200, {"success": True, "drivers": [driver_json(u) for u in DB["users"]
                                                  if u["role"] != "admin" and (not cat or u.get("category") == cat)]}

    def driver_photo(self):
        return 200, {"success": True, "data": ""}

    def driver_stats(self):
        month = self.q.get("month", "")
        out = []
        for u in DB["users"]:
            if u["role"] == "admin":
                continue
            done = [m for m in DB["missions"] if m.get("driver_id") == u["id"] and m["status"] == "terminee" and m["date"].startswith(month)]
            fuel = sum(f["amount"] for f in DB["fuel"] if f["driver_id"] == u["id"] and f["date"].startswith(month))
            out.append({"name": u["full_name"], "missions": len(done), "revenue": sum(price(m) for m in done),
                        "cost": sum(price(m, "cost_amount") for m in done), "fuel": fuel})
        return 200, {"success": True, "drivers": out}

    def fuel(self):
        rows = self.mine(DB["fuel"])
        entries = [dict(f, driver_name=user(f["driver_id"])["full_name"], created_at=f["date"],
                        price_per_liter=f["amount"] / f["liters"], l_per_100=f["liters"] * 100 / f["km"],
                        l_per_km=f["liters"] / f["km"], mad_per_km=f["amount"] / f["km"]) for f in rows]
        amount, liters, km = sum(f["amount"] for f in rows), sum(f["liters"] for f in rows), sum(f["km"] for f in rows)
        vehicles, deadlines = [], []
        for v in self.mine(DB["vehicles"]):
            nxt = v["last_oil_km"] + v["oil_interval"]
            left = nxt - v["current_km"]
            vehicles.append(dict(v, driver_name=(user(v["driver_id"]) or {}).get("full_name", ""), active=True, oil_next=nxt,
                                 oil_remaining=left, oil_state="depassee" if left < 0 else "proche" if left < 1000 else "ok"))
            deadlines += [{"id": d["id"], "vehicle_id": v["id"], "vehicle_label": v["label"], "label": d["label"], "is_km": False,
                           "due_date": day(-d["due_days"]), "state": "proche" if d["due_days"] < 30 else "ok",
                           "remaining": d["due_days"]} for d in v["deadlines"]]
        return 200, {"success": True, "entries": entries, "vehicles": vehicles, "deadlines": deadlines,
                     "totals": {"count": len(rows), "amount": amount, "liters": liters, "km": km,
                                "l_per_100": liters * 100 / km if km else 0, "label": "Total"},
                     "profit": [], "assign": []}

    def finance(self):
        return 200, {"success": True, "entries": [dict(f, driver_name=user(f["driver_id"])["full_name"], created_at=f["date"])
                                                  for f in self.mine(DB["finance"])]}

    def ledger(self):
        out = []
        for u in DB["users"]:
            if u["role"] == "admin" or (not self.admin and u["id"] != self.me["id"]):
                continue
            done = [m for m in DB["missions"] if m.get("driver_id") == u["id"] and m["status"] == "terminee"]
            rows = [{"mission_id": m["id"], "reference": m["reference"], "date": m["date"], "type": m["type"],
                     "price": price(m), "kind": "commission", "amount": price(m, "commission_amount"),
                     "settled": bool(m.get("paid_at"))} for m in done]
            due = sum(r["amount"] for r in rows if not r["settled"])
            cost = sum(price(m, "cost_amount") for m in done if not m.get("paid_at"))
            out.append({"id": u["id"], "name": u["full_name"], "rows": rows, "commission_due": due, "cost_due": cost,
                        "commission_collected": sum(r["amount"] for r in rows if r["settled"]), "cost_paid": 0,
                        "net_due": cost - due})
        return 200, {"success": True, "drivers": out}


ADMIN_ONLY = {"payments", "validation", "clients", "notifications_admin", "drivers", "driver_stats", "stats_report"}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self, body):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/telecharger/version.json":
            return self.reply(200, DB["version"])
        name = url.path.rsplit("/", 1)[-1].removesuffix(".php").replace("-", "_")
        if not url.path.startswith("/mobile-api/") or name.startswith("_") or not hasattr(Api, name):
            return self.reply(404, {"message": "Inconnu : " + url.path})
        with LOCK:
            auth = self.headers.get("Authorization", "")
            me = user(DB["tokens"].get(auth.removeprefix("Bearer ").strip()))
            if name != "login" and me is None:
                return self.reply(401, {"message": "Session expirée."})
            if name in ADMIN_ONLY and me["role"] != "admin":
                return self.reply(403, {"message": "Réservé à l'administration."})
            self.reply(*getattr(Api(me, q, body), name)())

    def do_GET(self):
        self.handle_any({})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            return self.reply(400, {"message": "JSON invalide."})
        self.handle_any(body)

    def reply(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("stub server on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
