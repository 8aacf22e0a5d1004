#!/usr/bin/env bash
# The README's start command: builds the app, starts the document server stand-in and boots the
# app in Robolectric (host/AppStart): it prints the visible texts of the screen the app reaches
# and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
. stubs/server/start-in-background.sh
echo "Document server stand-in: $SERVER_URL"
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dmcm.server.url="$SERVER_URL" \
	-Dsurefire.printSummary=false -DtrimStackTrace=true -Dsurefire.redirectTestOutputToFile=false "$@"
