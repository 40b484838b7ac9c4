#!/usr/bin/env bash
# Stops the Parse cloud stand-in started by start.sh: parse-server, then its PostgreSQL.
# The database stays in /tmp/parse-stand-in/pgdata for the next start.
set -uo pipefail

RUN_DIR=/tmp/parse-stand-in
PGDATA="$RUN_DIR/pgdata"
PID_FILE=/tmp/parse-server.pid

if [ -f "$PID_FILE" ]; then
  pid="$(cat "$PID_FILE")"
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 20); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.5
    done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$PID_FILE"
fi

PG_BIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
if [ -n "$PG_BIN" ] && [ -f "$PGDATA/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null 2>&1 || true
  else
    "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null 2>&1 || true
  fi
fi
echo "parse-server stand-in stopped"
