#!/usr/bin/env bash
# Stand-in for the app's Parse cloud: starts PostgreSQL (Debian package) and the real parse-server
# (npm package, see package.json) on loopback, with cloud/main.js as its cloud code. Safe to run
# twice: what is already running is left as it is. Stop with stop.sh.
#   PARSE_PORT (1337)  parse-server port; the app's Parse server URL is http://127.0.0.1:PORT/parse/
#   PARSE_PG_PORT (54329)  PostgreSQL port
# The app id and client key are the ones the app passes to Parse.initialize (Cloud.Key).
# The app's rows carry their local row id in a field named "id" (Inventory, Order ...), which the
# hosted Parse took; parse-server takes a field of that name only with --allowCustomObjectId.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PARSE_PORT="${PARSE_PORT:-1337}"
PARSE_PG_PORT="${PARSE_PG_PORT:-54329}"
APP_ID="${PARSE_APP_ID:-YOUR_PARSE_APP_ID}"
CLIENT_KEY="${PARSE_CLIENT_KEY:-YOUR_PARSE_CLIENT_KEY}"
MASTER_KEY="${PARSE_MASTER_KEY:-stand-in-master-key}"
RUN_DIR=/tmp/parse-stand-in
PGDATA="$RUN_DIR/pgdata"
PG_LOG="$RUN_DIR/postgres.log"
PID_FILE=/tmp/parse-server.pid
LOG_FILE=/tmp/parse-server.log
HEALTH_URL="http://127.0.0.1:$PARSE_PORT/parse/health"

healthy() {
  curl -fsS -m 2 "$HEALTH_URL" >/dev/null 2>&1
}

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null && healthy; then
  echo "parse-server already running (pid $(cat "$PID_FILE")) at http://127.0.0.1:$PARSE_PORT/parse"
  exit 0
fi

# PostgreSQL from Debian
pg_bin() {
  ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1
}
if [ -z "$(pg_bin)" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq postgresql >/dev/null
fi
PG_BIN="$(pg_bin)"

# The server runs as the postgres user when started by root.
as_pg() {
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$@"
  else
    "$@"
  fi
}

mkdir -p "$RUN_DIR"
if [ "$(id -u)" = 0 ]; then
  chown postgres: "$RUN_DIR"
fi
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  as_pg "$PG_BIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 >"$RUN_DIR/initdb.log"
fi
if ! as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -l "$PG_LOG" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p $PARSE_PG_PORT -k $RUN_DIR" start >/dev/null
fi

psql_pg() {
  "$PG_BIN/psql" -h 127.0.0.1 -p "$PARSE_PG_PORT" -U postgres -v ON_ERROR_STOP=1 -tAq "$@"
}
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" ]; then
  psql_pg -c "CREATE ROLE parse LOGIN PASSWORD 'parse'"
fi
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" ]; then
  psql_pg -c "CREATE DATABASE parse OWNER parse"
fi

# parse-server from the npm registry
if [ ! -x "$HERE/node_modules/.bin/parse-server" ]; then
  (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  kill "$(cat "$PID_FILE")" 2>/dev/null || true
  sleep 1
fi
rm -f "$PID_FILE"

# Files the app saves (ParseFile: menus, pictures) go to $RUN_DIR/files (fs-files-adapter, part of
# parse-server), as PostgreSQL has no file store.
(
  cd "$RUN_DIR"
  exec "$HERE/node_modules/.bin/parse-server" \
    --appId "$APP_ID" \
    --clientKey "$CLIENT_KEY" \
    --masterKey "$MASTER_KEY" \
    --databaseURI "postgres://parse:parse@127.0.0.1:$PARSE_PG_PORT/parse" \
    --cloud "$HERE/cloud/main.js" \
    --host 127.0.0.1 \
    --port "$PARSE_PORT" \
    --mountPath /parse \
    --serverURL "http://127.0.0.1:$PARSE_PORT/parse" \
    --allowClientClassCreation true \
    --allowCustomObjectId true \
    --filesAdapter @parse/fs-files-adapter
) >"$LOG_FILE" 2>&1 < /dev/null &
echo $! >"$PID_FILE"

for _ in $(seq 1 120); do
  if healthy; then
    echo "parse-server running (pid $(cat "$PID_FILE")) at http://127.0.0.1:$PARSE_PORT/parse, log $LOG_FILE"
    exit 0
  fi
  if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    break
  fi
  sleep 0.5
done
echo "parse-server did not come up; see $LOG_FILE" >&2
tail -n 30 "$LOG_FILE" >&2 || true
exit 1
