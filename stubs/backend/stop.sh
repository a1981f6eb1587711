#!/usr/bin/env bash
# Stops the backend stand-in started by start.sh (PostgreSQL keeps running).
cd "$(dirname "$0")"
[ -f server.pid ] || exit 0
pid=$(cat server.pid)
if kill "$pid" 2>/dev/null; then
  for i in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -9 "$pid" 2>/dev/null || true
fi
rm -f server.pid
