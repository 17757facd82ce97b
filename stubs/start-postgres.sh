#!/usr/bin/env bash
# Stand-in for the back office's PostgreSQL server: starts a throwaway PostgreSQL of Debian's packages
# on 127.0.0.1 port 5433 with database ofinasi5, login role cobrador (password cobrador) and the
# portfolio table and functions of stubs/ofinasi5.sql. Run again, it starts a new, empty one.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
data=/tmp/ofinasi5-pg
# the server refuses to run as root
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ -f "$data/PG_VERSION" ]; then as_pg "$bin/pg_ctl" -D "$data" -m fast stop >/dev/null 2>&1 || true; fi
rm -rf "$data"
mkdir -p "$data"
[ "$(id -u)" = 0 ] && chown postgres: "$data"
as_pg "$bin/initdb" -D "$data" -A scram-sha-256 --auth-local=trust -U postgres >/dev/null
as_pg "$bin/pg_ctl" -D "$data" -w -l "$data/server.log" \
    -o "-p 5433 -c listen_addresses=127.0.0.1 -c unix_socket_directories=$data" start >/dev/null
psql=(as_pg "$bin/psql" -q -v ON_ERROR_STOP=1 -h "$data" -p 5433 -U postgres)
"${psql[@]}" -c "CREATE ROLE cobrador LOGIN PASSWORD 'cobrador'" -c "CREATE DATABASE ofinasi5 OWNER cobrador"
"${psql[@]}" -d ofinasi5 -c "SET ROLE cobrador" -f - < "$here/ofinasi5.sql"
echo "PostgreSQL stand-in on 127.0.0.1:5433, database ofinasi5, user cobrador"
