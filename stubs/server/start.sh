#!/bin/bash
# Starts the stand-in Parse backend: PostgreSQL 15 on 127.0.0.1:5544 (own data dir) and Parse Server on
# 127.0.0.1:1338. Idempotent; returns when /parse/health answers. Run as root (postgres runs as user postgres).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pg=/usr/lib/postgresql/15/bin
as_pg() { runuser -u postgres -- "$@"; }
health() { curl -fs http://127.0.0.1:1338/parse/health >/dev/null; }

health && exit 0
mkdir -p "$here/data"
# PostgreSQL's data dir lives in data/ unless user postgres cannot reach it there (e.g. a checkout under /root).
pgdata=$here/data/pg
as_pg test -x "$here/data" || pgdata=/tmp/socialreminder-pgdata
if [ ! -f "$pgdata/PG_VERSION" ]; then
  mkdir -p "$pgdata" && chown postgres:postgres "$pgdata" && chmod 700 "$pgdata"
  as_pg $pg/initdb -D "$pgdata" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >/dev/null
fi
echo "$pgdata" > "$here/data/pgdata.path"
as_pg $pg/pg_ctl -D "$pgdata" status >/dev/null 2>&1 \
  || as_pg $pg/pg_ctl -D "$pgdata" -l "$pgdata/server.log" -o "-p 5544 -k $pgdata -c listen_addresses=127.0.0.1" -w start >/dev/null
as_pg $pg/psql -h 127.0.0.1 -p 5544 -U postgres -Atc "select 1 from pg_database where datname = 'parse'" | grep -q 1 \
  || as_pg $pg/createdb -h 127.0.0.1 -p 5544 -U postgres parse

cd "$here"
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
if ! { [ -f data/server.pid ] && kill -0 "$(cat data/server.pid)" 2>/dev/null; }; then
  nohup node index.js > server.log 2>&1 &
  echo $! > data/server.pid
fi
for _ in $(seq 1 300); do
  health && exit 0
  sleep 0.2
done
echo "parse-server did not come up; see $here/server.log" >&2
exit 1
