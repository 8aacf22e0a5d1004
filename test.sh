#!/usr/bin/env bash
# The README's test command: builds the app and the document server stand-in, starts the
# stand-in on 127.0.0.1, runs the app's tests against it (-Dmcm.server.url) and stops it.
set -euo pipefail
cd "$(dirname "$0")"
. stubs/server/start-in-background.sh
mvn -B clean test -Dmcm.server.url="$SERVER_URL" "$@"
