#!/usr/bin/env bash
# Starts the backend stand-in (parse-server on PostgreSQL) at http://127.0.0.1:1337/parse/ in the
# background. Idempotent: starts the PostgreSQL cluster, makes the role and database if missing,
# installs node_modules if missing, and returns once the server answers. Run as root.
#   --reset   wipes the database first (stops a running server).
# BACKEND_PORT and BACKEND_DB (default 1337 and honestly) let several copies run side by side.
set -euo pipefail
cd "$(dirname "$0")"
export BACKEND_PORT=${BACKEND_PORT:-1337}
DB=${BACKEND_DB:-honestly}
URL=http://127.0.0.1:$BACKEND_PORT/parse

running() { [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; }

if [ "${1:-}" = "--reset" ]; then
  bash stop.sh
elif running && curl -sf "$URL/health" >/dev/null; then
  echo "backend stand-in already running at $URL/"
  exit 0
fi

# PostgreSQL: the first Debian cluster (made by the postgresql package), started if it is down.
cluster=$(pg_lsclusters -h | head -1)
if [ -z "$cluster" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -1)" main
  cluster=$(pg_lsclusters -h | head -1)
fi
read -r ver name port status _ <<<"$cluster"
[[ "$status" == online* ]] || pg_ctlcluster "$ver" "$name" start
psql() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -p "$port" -qtAX "$@"; }
for i in $(seq 30); do psql -c 'select 1' >/dev/null 2>&1 && break; sleep 1; done

if [ "${1:-}" = "--reset" ]; then
  psql -c "DROP DATABASE IF EXISTS $DB WITH (FORCE)"
fi
[ -n "$(psql -c "SELECT 1 FROM pg_roles WHERE rolname='honestly'")" ] ||
  psql -c "CREATE ROLE honestly LOGIN PASSWORD 'honestly'"
[ -n "$(psql -c "SELECT 1 FROM pg_database WHERE datname='$DB'")" ] ||
  psql -c "CREATE DATABASE $DB OWNER honestly"
psql -d $DB -c "CREATE EXTENSION IF NOT EXISTS postgis" || echo "warning: postgis extension not available" >&2

[ -d node_modules ] || npm ci --no-audit --no-fund

running && bash stop.sh
export DATABASE_URI="postgres://honestly:honestly@127.0.0.1:$port/$DB"
setsid nohup node server.js >>server.log 2>&1 </dev/null &
echo $! >server.pid
for i in $(seq 60); do
  if curl -sf "$URL/health" >/dev/null; then echo "backend stand-in running at $URL/ (log: stubs/backend/server.log)"; exit 0; fi
  running || break
  sleep 1
done
echo "backend stand-in did not start; see stubs/backend/server.log:" >&2
tail -20 server.log >&2
exit 1
