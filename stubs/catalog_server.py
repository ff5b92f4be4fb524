#!/usr/bin/env python3
"""Stand-in for the catalog server, which can't be had here.

Serves one catalog JSON file over HTTPS on this machine, read anew for each request, at
/catalog.json; anything else is 404. At start it makes its own self-signed certificate for
localhost with openssl and writes it to stubs/out/cert.pem, for the app's host to trust.

    python3 stubs/catalog_server.py [--port 8443] [--catalog stubs/catalog.json]
"""
import argparse
import http.server
import os
import ssl
import subprocess

HERE = os.path.dirname(os.path.abspath(__file__))


def make_certificate(out):
    os.makedirs(out, exist_ok=True)
    cert, key = os.path.join(out, "cert.pem"), os.path.join(out, "key.pem")
    subprocess.run(
        ["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
         "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost",
         "-keyout", key, "-out", cert],
        check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8443)
    parser.add_argument("--catalog", default=os.path.join(HERE, "catalog.json"))
    args = parser.parse_args()

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] != "/catalog.json":
                self.send_error(404)
                return
            with open(args.catalog, "rb") as f:
                body = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    cert, key = make_certificate(os.path.join(HERE, "out"))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = http.server.ThreadingHTTPServer(("localhost", args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"serving {args.catalog} at https://localhost:{args.port}/catalog.json (certificate: {cert})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
