#!/usr/bin/env bash
# Starts MariaDB without systemd (mariadbd in the background), waits until it answers,
# creates database + user, loads db/schema.sql and db/seed.sql. Safe to run again: reuses a running server.
# --keep (the start): a database already loaded keeps its data, as a server does between an app's launches.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=${CC_DB:-countrycity} USER_=${CC_DB_USER:-countrycity} PASS=${CC_DB_PASSWORD:-countrycity}
LOG=${CC_DB_LOG:-target/mariadb.log}

if ! mysqladmin --protocol=socket ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  mkdir -p "$(dirname "$LOG")" && touch "$LOG" && chown mysql:mysql "$LOG"   # mariadbd writes it after switching to user mysql
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  # setsid + nohup: the server outlives this script and the shell that ran it.
  # (mysqld_safe would work too, but on Debian it sends the error log to syslog, which is absent here.)
  setsid nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 --log-error="$LOG" >/dev/null 2>&1 < /dev/null &
  for _ in $(seq 1 120); do
    mysqladmin --protocol=socket ping >/dev/null 2>&1 && break
    sleep 0.5
  done
  mysqladmin --protocol=socket ping >/dev/null 2>&1 || { echo "MariaDB did not start; see $LOG" >&2; tail -n 30 "$LOG" >&2; exit 1; }
fi

# root logs in through the unix socket (unix_socket auth, Debian's default)
mysql --protocol=socket -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '$USER_'@'localhost' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS '$USER_'@'127.0.0.1' IDENTIFIED BY '$PASS';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER_'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER_'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
if [ "${1:-}" = --keep ] && [ -n "$(mysql --protocol=socket -uroot -N -e "SHOW TABLES LIKE 'users'" "$DB")" ]; then
  echo "MariaDB up on 127.0.0.1:3306, database $DB kept"
  exit 0
fi
mysql --protocol=socket -uroot --default-character-set=utf8mb4 "$DB" < db/schema.sql
mysql --protocol=socket -uroot --default-character-set=utf8mb4 "$DB" < db/seed.sql
echo "MariaDB up on 127.0.0.1:3306, database $DB loaded"
