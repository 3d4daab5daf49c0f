#!/usr/bin/env python3
"""Stand-in for the six native helper programs the plugin starts from the app's nativeLibraryDir
(the real ones are not part of this project). It acts by the name it is run under, on the arguments
and config files the plugin passes, and prints the lines the plugin's readers follow:

  libenduro_wb_relay.so       whitelist relay: reads the JOIN line, asks RESOLVE:<host> for the
                              signaling host (BYPASS_SIGNALING_HOST, default localhost), then serves
                              SOCKS5 on --socks-host/--socks-port, with a further log line
  libenduro_xray.so           run <config.json>: SOCKS5 on the single inbound's listen and port
  libenduro_yandex_helper.so  <config.yaml>: SOCKS5 on the config's address line
  libenduro_bs6.so            <config.json>: SOCKS5 on the config's listen
  libenduro_bs_http.so        -url -sub -listen [-dial]: SOCKS5 on -listen
  libenduro_wg_obf.so         binds the given UDP port and forwards datagrams to host:port, unobfuscated

Every SOCKS5 server takes no authentication and CONNECT, and relays each connection to its
destination, or to BYPASS_EXIT=host:port when that is set (the tunnel's far end on this machine).
An empty listen host means loopback."""
import json
import os
import re
import socket
import socketserver
import sys
import threading


def say(line):
    print(line, flush=True)


def address(text):
    host, _, port = text.rpartition(":")
    return host.strip("[]") or "127.0.0.1", int(port)


def read(conn, size):
    data = b""
    while len(data) < size:
        chunk = conn.recv(size - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


def pump(source, target):
    try:
        while True:
            data = source.recv(65536)
            if not data:
                break
            target.sendall(data)
    except OSError:
        pass
    finally:
        for conn in (source, target):
            try:
                conn.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


class Socks(socketserver.BaseRequestHandler):
    def handle(self):
        conn = self.request
        version, count = read(conn, 2)
        if version != 5 or 0 not in read(conn, count):
            conn.sendall(b"\x05\xff")
            return
        conn.sendall(b"\x05\x00")
        _, command, _, kind = read(conn, 4)
        if kind == 1:
            host = socket.inet_ntop(socket.AF_INET, read(conn, 4))
        elif kind == 3:
            host = read(conn, read(conn, 1)[0]).decode()
        elif kind == 4:
            host = socket.inet_ntop(socket.AF_INET6, read(conn, 16))
        else:
            conn.sendall(b"\x05\x08\x00\x01" + bytes(6))
            return
        port = int.from_bytes(read(conn, 2), "big")
        if command != 1:
            conn.sendall(b"\x05\x07\x00\x01" + bytes(6))
            return
        exit_to = os.environ.get("BYPASS_EXIT")
        try:
            upstream = socket.create_connection(address(exit_to) if exit_to else (host, port), timeout=10)
        except OSError:
            conn.sendall(b"\x05\x05\x00\x01" + bytes(6))
            return
        upstream.settimeout(None)
        conn.sendall(b"\x05\x00\x00\x01" + bytes(6))
        threading.Thread(target=pump, args=(upstream, conn), daemon=True).start()
        pump(conn, upstream)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def listen(text):
    """Binds the SOCKS5 server on host:port; the caller prints its own failure line."""
    host, port = address(text)
    Server.address_family = socket.AF_INET6 if ":" in host else socket.AF_INET
    return Server((host, port), Socks)


def serve(text, failure, ready):
    try:
        server = listen(text)
    except (OSError, ValueError) as error:
        say(f"{failure} listen {text!r}: {error}")
        sys.exit(1)
    for line in ready:
        say(line)
    server.serve_forever()


def relay(args):
    options = dict(zip(args[::2], args[1::2]))
    line = sys.stdin.readline()
    if not line.startswith("JOIN:"):
        say("Failed to join: no JOIN line")
        sys.exit(1)
    join = json.loads(line[len("JOIN:"):])
    say(f"joining room {join['roomId']} ({join['tunnelMode']})")
    host = os.environ.get("BYPASS_SIGNALING_HOST", "localhost")
    say(f"RESOLVE:{host}")
    ip = sys.stdin.readline().strip()
    if not ip:
        say(f"Failed to resolve {host}")
        sys.exit(1)
    say(f"signaling {host} at {ip}")
    text = f"{options['--socks-host']}:{options['--socks-port']}"
    serve(text, "Failed to start:", [f"SOCKS5 listening on {text}", "tunnel open"])


def xray(args):
    try:
        with open(args[-1], encoding="utf-8") as file:
            inbound = json.load(file)["inbounds"][0]
        text = f"{inbound.get('listen', '')}:{inbound['port']}"
    except (OSError, ValueError, KeyError, IndexError) as error:
        say(f"Failed to start: config: {error}")
        sys.exit(1)
    serve(text, "Failed to start:", [f"Xray stand-in socks inbound {text} started"])


def yandex(args):
    with open(args[0], encoding="utf-8") as file:
        config = dict(re.findall(r"""(?m)^\s*(\w+):\s*["']?([^"'\s]*)""", file.read()))
    serve(config.get("address", ""), "[ERROR]",
          [f"[INFO] bridge {config.get('bridge')}, authToken: {config.get('authToken')}",
           "[INFO] upstream connected"])


def bs6(args):
    with open(args[0], encoding="utf-8") as file:
        config = json.load(file)
    serve(config.get("listen", ""), "[ERROR]",
          [f"[INFO] bucket {config['bucket']} via {config.get('endpointIP', 'default endpoint')}",
           "[INFO] upstream connected"])


def http_tunnel(args):
    options = dict(zip(args[::2], args[1::2]))
    serve(options.get("-listen", ""), "[ERROR]",
          [f"[INFO] tunnel {options['-url']} for {options['-sub']}", "[INFO] upstream connected"])


def obfuscator(args):
    port, target = int(args[1]), address(args[3])
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    say(f"forwarding udp 127.0.0.1:{port} -> {args[3]}")
    client = None
    while True:
        data, sender = sock.recvfrom(65535)
        if sender == target:
            if client:
                sock.sendto(data, client)
        else:
            client = sender
            sock.sendto(data, target)


HELPERS = {
    "libenduro_wb_relay.so": relay,
    "libenduro_xray.so": xray,
    "libenduro_yandex_helper.so": yandex,
    "libenduro_bs6.so": bs6,
    "libenduro_bs_http.so": http_tunnel,
    "libenduro_wg_obf.so": obfuscator,
}

if __name__ == "__main__":
    name = os.path.basename(sys.argv[0])
    if name not in HELPERS:
        sys.exit(f"unknown helper {name}: run it under one of {', '.join(HELPERS)}")
    HELPERS[name](sys.argv[1:])
