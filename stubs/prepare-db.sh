#!/usr/bin/env bash
# Prepares the consolidated database that the host stand-in and the tests use:
# installs PostgreSQL if missing, starts it, creates role and database "ml"
# (password "ml") and loads the system tables of stubs/schema.sql.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q .; then
  pg_createcluster "$version" main >/dev/null
fi
cluster=$(pg_lsclusters -h | head -1)
set -- $cluster
pg_ctlcluster "$1" "$2" start 2>/dev/null || true
for i in $(seq 30); do
  pg_isready -q -h localhost -p "$3" && break
  sleep 1
done
su postgres -c "psql -p $3 -tAc \"select 1 from pg_roles where rolname = 'ml'\"" | grep -q 1 ||
  su postgres -c "psql -q -p $3 -c \"create role ml login password 'ml'\""
su postgres -c "psql -p $3 -tAc \"select 1 from pg_database where datname = 'ml'\"" | grep -q 1 ||
  su postgres -c "psql -q -p $3 -c 'create database ml owner ml'"
PGPASSWORD=ml psql -q -h localhost -p "$3" -U ml -d ml -v ON_ERROR_STOP=1 -f "$here/schema.sql"
echo "database ml ready on localhost:$3"
