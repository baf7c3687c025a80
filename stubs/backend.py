#!/usr/bin/env python3
"""Stand-in for the Casa Grande home-control backend, which commands gates, lights and an EV
charger (through Tuya) and reads an inverter (through Deye Cloud) and can't be had here. It serves
the contract in ../shared/backend.md on 127.0.0.1:8080, the app's server URL setting, keeping
its state in memory: sessions, users and grants, the structure, and device state. No device is
reached; a command changes the stored state only. Python 3 standard library alone."""
import json, re, secrets, time
from http.server import BaseHTTPRequestHandler, HTTPServer

CONTROLLABLE = ("gate", "lights", "charger")
KINDS = [{"id": "gate", "name": "Accesso"}, {"id": "lights", "name": "Luci"},
         {"id": "charger", "name": "Colonnina"}, {"id": "inverter", "name": "Inverter"}]
START_CODES = ("IDLEINS", "PAUSE", "WAIT", "STOP")
HHMM = re.compile(r"([01]\d|2[0-3]):[0-5]\d")

families = [{"id": "f1", "name": "Famiglia Rossi"}, {"id": "f2", "name": "Famiglia Bianchi"}]
areas = [{"id": "a1", "name": "Ingresso", "description": "Cancello e vialetto", "family": ""},
         {"id": "a2", "name": "Casa Rossi", "description": "Piano terra", "family": "f1"},
         {"id": "a3", "name": "Casa Bianchi", "description": "Primo piano", "family": "f2"}]
devices = [
    {"id": "d1", "name": "Cancello", "kind": "gate", "area": "a1", "connection": "online", "pulse_seconds": 1.5},
    {"id": "d2", "name": "Luci giardino", "kind": "lights", "area": "a1", "connection": "online", "output": False},
    {"id": "d3", "name": "Colonnina", "kind": "charger", "area": "a2", "connection": "online", "telemetry": {
        "state": "Collegata, in attesa", "state_code": "IDLEINS", "power_kw": 0.0, "session_energy_kwh": 0.0,
        "voltage_v": 229.8, "current_a": 0.0, "temperature_c": 24.5, "session_duration_seconds": 0,
        "last_session_energy_kwh": 18.4, "last_session_duration_seconds": 11520, "current_setting_a": 16,
        "max_current_a": 32, "current_options": [6, 10, 16, 20, 25, 32],
        "schedule": {"enabled": True, "start": "23:00", "end": "06:30"}}},
    {"id": "d4", "name": "Inverter", "kind": "inverter", "area": "a1", "connection": "online", "telemetry": {
        "measurements_fresh": True, "solar_power_kw": 3.42, "consumption_power_kw": 1.18, "solar_today_kwh": 14.6,
        "battery_soc": 82, "consumption_today_kwh": 9.3, "grid_import_today_kwh": 1.2,
        "grid_export_today_kwh": 5.7, "metrics_at": int(time.time())}},
    {"id": "d5", "name": "Luci portico", "kind": "lights", "area": "a3", "connection": "offline", "output": None},
    {"id": "d6", "name": "Cancello garage", "kind": "gate", "area": "a3", "connection": "not_configured", "pulse_seconds": 1}]
for device in devices: device.update(active=True, error="")
users = [
    {"id": 1, "name": "Marco Grandi", "username": "admin", "password": "casagrande-admin", "role": "admin", "family": ""},
    {"id": 2, "name": "Giulia Rossi", "username": "giulia", "password": "giulia-password", "role": "user", "family": "f1",
     "permissions": ["a1.access", "a1.gate.view", "a1.gate.control", "a1.lights.view", "a2.access",
                     "a2.charger.view", "a2.charger.control"],
     "devices": [{"id": "d1", "view": True, "control": True}, {"id": "d2", "view": True, "control": False},
                 {"id": "d3", "view": True, "control": True}]},
    {"id": 3, "name": "Luca Bianchi", "username": "luca", "password": "luca-password", "role": "user", "family": "f2"}]
for user in users: user.setdefault("permissions", []); user.setdefault("devices", []); user["active"] = True
sessions, confirmations = {}, {}
state = {"revision": 1, "next": 10}


class Refused(Exception):
    def __init__(self, status, text): super().__init__(text); self.status = status


def find(items, item_id, what="Elemento"):
    for item in items:
        if str(item["id"]) == str(item_id): return item
    raise Refused(404, what + " non trovato.")


def new_id(prefix):
    state["next"] += 1
    return prefix + str(state["next"])


def named(body):
    name = str(body.get("name", "")).strip()
    if not name: raise Refused(400, "Il nome è obbligatorio.")
    return name


def grant(user, device):
    return next((g for g in user["devices"] if g["id"] == device["id"]), {})


def visible(user, device):
    if not device["active"]: return False
    if user["role"] == "admin": return True
    keys = user["permissions"]
    return (device["area"] + ".access" in keys and device["area"] + "." + device["kind"] + ".view" in keys
            and bool(grant(user, device).get("view")))


def can_control(user, device):
    if device["kind"] not in CONTROLLABLE or not visible(user, device): return False
    return user["role"] == "admin" or (bool(grant(user, device).get("control"))
                                      and device["area"] + "." + device["kind"] + ".control" in user["permissions"])


def end_sessions(user_id):
    for token in [t for t, uid in sessions.items() if uid == user_id]: del sessions[token]


def revoke(area_ids=(), device_ids=(), of=None):
    """Drops the grants that hang on these areas and devices, for one user or for all."""
    for user in [of] if of else users:
        user["permissions"] = [k for k in user["permissions"] if k.split(".")[0] not in area_ids]
        user["devices"] = [g for g in user["devices"] if g["id"] not in device_ids]


def profile(user):
    family = next((f["name"] for f in families if f["id"] == user["family"]), "")
    return {k: user[k] for k in ("id", "name", "username", "role", "family")} | {"family_name": family}


def doomed(kind, item):
    """What deleting item takes with it: (areas, devices, blocked)."""
    if kind == "family":
        gone = [a for a in areas if a["family"] == item["id"]]
        return gone, [d for d in devices if d["area"] in {a["id"] for a in gone}], any(u["family"] == item["id"] for u in users)
    if kind == "area": return [item], [d for d in devices if d["area"] == item["id"]], False
    return [], [item], False


def collection(kind):
    return {"family": families, "area": areas, "device": devices}.get(kind) or []


def handle(method, path, body, user):
    if path == "/api/me": return {"user": profile(user)}
    if path == "/api/logout": return {}
    if path == "/api/areas":
        shown = [d for d in devices if visible(user, d)]
        keys = user["permissions"]
        return {"areas": [{k: a[k] for k in ("id", "name", "description")} for a in areas
                          if user["role"] == "admin" or a["id"] + ".access" in keys],
                "devices": [{k: v for k, v in d.items() if k != "active"} | {"can_control": can_control(user, d)} for d in shown]}
    if path == "/api/password":
        if body.get("current") != user["password"]: raise Refused(400, "La password attuale non è corretta.")
        if len(str(body.get("password", ""))) < 12: raise Refused(400, "La nuova password deve avere almeno 12 caratteri.")
        user["password"] = body["password"]; end_sessions(user["id"])
        return {}
    match = re.fullmatch(r"/api/devices/([^/]+)/(prepare|control)", path)
    if match and method == "POST": return command(user, find(devices, match.group(1), "Dispositivo"), match.group(2), body)
    if path.startswith("/api/admin/"):
        if user["role"] != "admin": raise Refused(403, "Solo l’amministratore può farlo.")
        return admin(method, path[len("/api/admin/"):], body)
    raise Refused(404, "Risorsa non trovata.")


def command(user, device, step, body):
    if not visible(user, device): raise Refused(404, "Dispositivo non trovato.")
    if not can_control(user, device): raise Refused(403, "Non hai il permesso di comandare questo dispositivo.")
    if device["connection"] != "online": raise Refused(409, device["name"] + " non è online.")
    if step == "prepare":
        if device["kind"] != "gate": raise Refused(400, "Conferma prevista solo per gli accessi.")
        confirmations[device["id"]] = secrets.token_hex(8)
        return {"confirmation": confirmations[device["id"]]}
    action, kind = body.get("action"), device["kind"]
    if kind == "gate" and action == "pulse":
        if not body.get("confirmation") or body.get("confirmation") != confirmations.pop(device["id"], None):
            raise Refused(409, "Conferma scaduta o non valida. Riprova.")
        return {"message": "Impulso inviato a " + device["name"] + ". Posizione non rilevata."}
    if kind == "lights" and action in ("on", "off"):
        device["output"] = action == "on"
        return {"message": device["name"] + (" accese." if device["output"] else " spente.")}
    if kind == "charger":
        t = device["telemetry"]
        if action == "start":
            if t["state_code"] not in START_CODES: raise Refused(409, "La ricarica non può partire in questo stato.")
            t.update(state="In carica", state_code="CHARGING", power_kw=round(t["current_setting_a"] * t["voltage_v"] / 1000, 1),
                     current_a=float(t["current_setting_a"]))
            return {"message": "Avvio richiesto a Tuya."}
        if action == "stop":
            t.update(state="Ricarica interrotta", state_code="STOP", power_kw=0.0, current_a=0.0)
            return {"message": "Arresto richiesto a Tuya."}
        if action == "current":
            if body.get("amps") not in t["current_options"]: raise Refused(400, "Corrente non disponibile.")
            t["current_setting_a"] = body["amps"]
            return {"message": "Corrente impostata a " + str(body["amps"]) + " A."}
        if action == "schedule":
            start, end = str(body.get("start", "")), str(body.get("end", ""))
            if not HHMM.fullmatch(start) or not HHMM.fullmatch(end): raise Refused(400, "Orario non valido: usa il formato HH:MM.")
            t["schedule"] = {"enabled": bool(body.get("enabled")), "start": start, "end": end}
            return {"message": "Programmazione salvata."}
    raise Refused(400, "Comando non valido.")


def admin(method, name, body):
    if method == "GET" and name == "structure":
        return {"families": families, "areas": areas, "kinds": KINDS,
                "devices": [{k: d[k] for k in ("id", "name", "kind", "area", "active")} for d in devices]}
    if method == "GET" and name == "users":
        return {"users": [{k: v for k, v in u.items() if k != "password"} for u in users]}
    if method == "GET" and name == "permissions":
        features = [{"id": "access", "name": "Accesso all’area"}]
        for kind in KINDS:
            features.append({"id": kind["id"] + ".view", "name": kind["name"] + " · vedere"})
            if kind["id"] in CONTROLLABLE: features.append({"id": kind["id"] + ".control", "name": kind["name"] + " · comandare"})
        return {"areas": [{"id": a["id"], "name": a["name"]} for a in areas], "features": features,
                "devices": [{k: d[k] for k in ("id", "name", "kind", "area")} for d in devices]}
    if method != "POST": raise Refused(404, "Risorsa non trovata.")
    if name == "families":
        families.append({"id": new_id("f"), "name": named(body)})
    elif name == "areas":
        family = str(body.get("family", ""))
        if family: find(families, family, "Famiglia")
        areas.append({"id": new_id("a"), "name": named(body), "description": str(body.get("description", "")), "family": family})
    elif name == "devices":
        area, kind = find(areas, body.get("area"), "Area"), body.get("kind")
        if kind not in [k["id"] for k in KINDS]: raise Refused(400, "Tipo di dispositivo non valido.")
        devices.append({"id": new_id("d"), "name": named(body), "kind": kind, "area": area["id"], "active": True,
                        "connection": "not_configured", "error": ""})
    elif name == "users":
        username, password = str(body.get("username", "")).strip(), str(body.get("password", ""))
        user_name, family = named(body), find(families, body.get("family"), "Famiglia")
        if not username or any(u["username"] == username for u in users): raise Refused(400, "Nome utente non disponibile.")
        if len(password) < 12: raise Refused(400, "La password deve avere almeno 12 caratteri.")
        users.append({"id": max(u["id"] for u in users) + 1, "name": user_name, "username": username, "password": password,
                      "role": "user", "family": family["id"], "active": True,
                      "permissions": [str(k) for k in body.get("permissions", [])], "devices": []})
        return {}
    elif name == "edit":
        kind = body.get("kind")
        item = find(collection(kind), body.get("id"))
        item["name"] = named(body)
        if kind == "area":
            family = str(body.get("family", ""))
            if family: find(families, family, "Famiglia")
            if family != item["family"]: revoke([item["id"]], [d["id"] for d in devices if d["area"] == item["id"]])
            item.update(family=family, description=str(body.get("description", "")))
        if kind == "device":
            area = find(areas, body.get("area"), "Area")
            if area["id"] != item["area"]: revoke((), [item["id"]])
            item["area"] = area["id"]
    elif name == "user-edit":
        user, family = find(users, body.get("id"), "Utente"), find(families, body.get("family"), "Famiglia")
        user["name"] = named(body)
        if family["id"] != user["family"]: revoke([a["id"] for a in areas], [d["id"] for d in devices], of=user)
        user["family"] = family["id"]
        return {}
    elif name in ("user-status", "device-status"):
        item = find(users if name == "user-status" else devices, body.get("id"))
        item["active"] = bool(body.get("active"))
        if name == "user-status" and not item["active"]: end_sessions(item["id"])
        if name == "user-status": return {}
    elif name == "delete-preview":
        item = find(collection(body.get("kind")), body.get("id"))
        gone_areas, gone_devices, blocked = doomed(body["kind"], item)
        return {"name": item["name"], "areas": [a["name"] for a in gone_areas], "devices": [d["name"] for d in gone_devices],
                "blocked": blocked, "revision": state["revision"]}
    elif name == "delete":
        kind = body.get("kind")
        item = find(collection(kind), body.get("id"))
        if body.get("revision") != state["revision"]: raise Refused(409, "La configurazione è cambiata nel frattempo. Riapri l’anteprima.")
        if body.get("confirmation") != item["name"]: raise Refused(400, "Il nome inserito non corrisponde.")
        gone_areas, gone_devices, blocked = doomed(kind, item)
        if blocked: raise Refused(409, "Sposta prima gli utenti in un’altra famiglia.")
        revoke([a["id"] for a in gone_areas], [d["id"] for d in gone_devices])
        areas[:] = [a for a in areas if a not in gone_areas]
        devices[:] = [d for d in devices if d not in gone_devices]
        if kind == "family": families.remove(item)
    elif name == "user-permissions":
        user = find(users, body.get("id"), "Utente")
        user["permissions"] = [str(k) for k in body.get("permissions", [])]
        user["devices"] = [{"id": str(g.get("id")), "view": bool(g.get("view")), "control": bool(g.get("control"))}
                           for g in body.get("devices", [])]
        return {}
    else:
        raise Refused(404, "Risorsa non trovata.")
    # Every change to families, areas and devices moves the revision a delete preview carries.
    state["revision"] += 1
    return {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self): self.serve("GET")
    def do_POST(self): self.serve("POST")

    def serve(self, method):
        cookie, status, answer = None, 200, {}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if method == "POST" else {}
            if not isinstance(body, dict): raise Refused(400, "Richiesta non valida.")
            path = self.path.split("?")[0]
            if path == "/api/login" and method == "POST":
                user = next((u for u in users if u["username"] == str(body.get("username", "")).strip()
                             and u["password"] == body.get("password")), None)
                if not user: raise Refused(401, "Nome utente o password non corretti.")
                if not user["active"]: raise Refused(403, "Questo account è disattivato.")
                token = secrets.token_urlsafe(24); sessions[token] = user["id"]
                cookie, answer = "session=" + token + "; Path=/; HttpOnly", {"user": profile(user)}
            else:
                token = re.search(r"(?:^|;\s*)session=([^;]+)", self.headers.get("Cookie") or "")
                user = next((u for u in users if token and u["id"] == sessions.get(token.group(1))), None)
                if not user: raise Refused(401, "Sessione scaduta. Accedi di nuovo.")
                answer = handle(method, path, body, user)
                if path == "/api/logout": del sessions[token.group(1)]
        except Refused as refused:
            status, answer = refused.status, {"error": str(refused)}
        except (ValueError, KeyError, TypeError):
            status, answer = 400, {"error": "Richiesta non valida."}
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if cookie: self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args): pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", 8080), Handler).serve_forever()
