#!/usr/bin/env bash
# Stands in for the document server: builds the stand-in if needed and starts it on 127.0.0.1.
# Usage: stubs/server/run.sh [--port N] [--seed DIR] [--users FILE] [--settings FILE] [--pushed]
#                            [--product-version V] [--token-lifetime SECONDS] [--port-file FILE] [--certificate DIR]
# --product-version 1.1 stands in for a server older than 1.2 (default 1.2).
# --certificate DIR: HTTPS with client certificates; makes the keys into DIR at the start
# (keys.p12: aliases ca, server, alice, mallory; trust.p12: the CA; password changeit).
# Without --port it takes a free port. Once it answers it prints one line:
#   READY port=<port> url=http://127.0.0.1:<port>/mcm/json
# and runs until it is stopped (SIGTERM or Ctrl-C).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
jar="$here/target/docserver-standin.jar"
if [ ! -f "$jar" ] || [ -n "$(find "$here/src" "$here/pom.xml" -newer "$jar" -print -quit)" ]; then
	mvn -q -B -f "$here/pom.xml" package >&2
fi
exec java -jar "$jar" "$@"
