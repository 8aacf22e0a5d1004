# Stands in for the document server: sourced by test.sh and start.sh, it starts the stand-in
# (run.sh) in the background, waits for its READY line, sets SERVER_URL and stops it on exit.
server_log=$(mktemp)
stubs/server/run.sh > "$server_log" 2>&1 &
server_pid=$!
trap 'kill $server_pid 2>/dev/null || true; rm -f "$server_log"' EXIT
for _ in $(seq 1 300); do
	if grep -q 'READY port=' "$server_log"; then break; fi
	if ! kill -0 $server_pid 2>/dev/null; then cat "$server_log" >&2; echo "document server stand-in did not start" >&2; exit 1; fi
	sleep 1
done
SERVER_URL=$(sed -n 's/.*READY .*url=\([^ ]*\).*/\1/p' "$server_log")
[ -n "$SERVER_URL" ] || { cat "$server_log" >&2; echo "document server stand-in not ready" >&2; exit 1; }
