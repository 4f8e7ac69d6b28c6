#!/usr/bin/env bash
# Installs what the build and the tests need on a fresh Debian 12 machine (run as root).
# The JDK 17 and Maven 3.8.7 come with the machine; everything else is apt-get or Maven Central.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
dpkg -s aapt android-framework-res unzip mariadb-server mariadb-client >/dev/null 2>&1 && exit 0
apt-get update
apt-get install -y --no-install-recommends \
  aapt android-framework-res \
  unzip \
  mariadb-server mariadb-client
