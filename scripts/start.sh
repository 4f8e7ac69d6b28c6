#!/usr/bin/env bash
# The start: the database up, then the app launched in its host (Robolectric) as a device would.
# Screens go to target/screenshots/step-N.png. Extra arguments go to Maven, e.g. -Dtaps=AnonymousButt
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install.sh
bash scripts/start-db.sh --keep
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
