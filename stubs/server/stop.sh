#!/bin/bash
# Stops what start.sh started (the stand-in Parse backend and its PostgreSQL).
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$here/data/server.pid" ] && kill "$(cat "$here/data/server.pid")" 2>/dev/null; rm -f "$here/data/server.pid"
[ -f "$here/data/pgdata.path" ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl \
  -D "$(cat "$here/data/pgdata.path")" -m fast -w stop >/dev/null 2>&1
exit 0
