#!/usr/bin/env bash
# Installs (when missing) and starts on loopback what the program needs: MariaDB, Redis, memcached;
# then loads the schema files. Safe to run twice.
set -e
cd "$(dirname "$0")/.."
need=""
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need="$need mariadb-server"
command -v redis-server >/dev/null 2>&1 || need="$need redis-server"
command -v memcached >/dev/null 2>&1 || need="$need memcached"
if [ -n "$need" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &)
fi
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' >/dev/null
for port in 11211 11212; do   # 11212: the keyword box's list cache (memcached.keyword.servers)
  (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null || memcached -d -u root -l 127.0.0.1 -p $port -m 64
done

for i in $(seq 1 60); do
  mariadb-admin ping --silent >/dev/null 2>&1 && redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 \
    && (exec 3<>/dev/tcp/127.0.0.1/11211) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/11212) 2>/dev/null && break
  sleep 1
done
mariadb-admin ping --silent >/dev/null 2>&1 || { echo "MariaDB did not start" >&2; exit 1; }

mariadb -e "CREATE USER IF NOT EXISTS 'dm'@'localhost' IDENTIFIED BY 'dm';
            CREATE USER IF NOT EXISTS 'dm'@'127.0.0.1' IDENTIFIED BY 'dm';
            GRANT ALL ON *.* TO 'dm'@'localhost'; GRANT ALL ON *.* TO 'dm'@'127.0.0.1'; FLUSH PRIVILEGES;"
for f in src/main/resources/sql/*.sql stubs/src/main/resources/sql/*.sql; do
  [ -f "$f" ] && mariadb < "$f"
done
echo "services up: mariadb 127.0.0.1:3306, redis 127.0.0.1:6379, memcached 127.0.0.1:11211 and :11212"
