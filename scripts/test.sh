#!/usr/bin/env bash
# Builds and runs the tests: installs MariaDB and ClickHouse from Debian's packages where they are
# missing, starts both on 127.0.0.1 with the database, user and table the tests use, then runs
# `mvn test` (the tests start ZooKeeper themselves).
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null || ! command -v clickhouse-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server clickhouse-server >/dev/null
fi

mariadb -e "select 1" >/dev/null 2>&1 || service mariadb start
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS gwdb;
CREATE USER IF NOT EXISTS 'gw'@'localhost' IDENTIFIED BY 'gw';
CREATE USER IF NOT EXISTS 'gw'@'127.0.0.1' IDENTIFIED BY 'gw';
GRANT ALL ON gwdb.* TO 'gw'@'localhost';
GRANT ALL ON gwdb.* TO 'gw'@'127.0.0.1';
SQL
mariadb gwdb < src/main/resources/cluster_set.sql

if ! clickhouse-client --query "select 1" >/dev/null 2>&1; then
  mkdir -p /tmp/gw-clickhouse
  setsid clickhouse-server --config-file=/etc/clickhouse-server/config.xml -- --path=/tmp/gw-clickhouse/ \
    </dev/null >/tmp/gw-clickhouse/server.log 2>&1 &
  for _ in $(seq 60); do
    clickhouse-client --query "select 1" >/dev/null 2>&1 && break
    sleep 1
  done
fi

mvn -B test
