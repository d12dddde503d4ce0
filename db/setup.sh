#!/usr/bin/env bash
# Starts MariaDB, the stand-in for the MySQL server, on localhost:3306: installs it when missing,
# gives root@localhost the job's password (socket login kept) and loads the schema.
# Idempotent, needs no stdin; run as root.
set -e
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('root')"
mariadb < talend.sql
