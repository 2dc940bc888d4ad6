#!/bin/bash
# Installs (when missing) and starts PostgreSQL and MariaDB, creates the databases and users
# named in sample/conf.properties and loads the schema files. Safe to run again.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
conf() { sed -n "s/^$1=//p" "$root/sample/conf.properties"; }

if ! dpkg -s postgresql mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql mariadb-server
fi
# A server killed without a stop leaves its socket lock behind, and the start fails if that PID is in use again.
runuser -u postgres -- pg_isready -q || rm -f /var/run/postgresql/.s.PGSQL.*.lock
service postgresql start
service mariadb start
until runuser -u postgres -- pg_isready -q; do sleep 1; done

pg_db="$(conf postgresql_database_name)" pg_user="$(conf postgresql_user)"
(cd /tmp && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -v db="$pg_db" -v user="$pg_user" \
    -v password="$(conf postgresql_password)") <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
    WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
    WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD="$(conf postgresql_password)" psql -v ON_ERROR_STOP=1 -q -h "$(conf postgresql_server)" \
    -p "$(conf postgresql_port)" -U "$pg_user" -d "$pg_db" -f "$root/src/main/sql/tb_user_info.sql"

my_db="$(conf mysql_database_name)" my_user="$(conf mysql_user)"
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$my_db\`;
CREATE USER IF NOT EXISTS '$my_user'@'localhost' IDENTIFIED BY '$(conf mysql_password)';
GRANT ALL PRIVILEGES ON \`$my_db\`.* TO '$my_user'@'localhost';
SQL
mariadb "$my_db" < "$root/src/main/sql/member.sql"
echo "databases ready"
