#!/usr/bin/env bash
# The start: ./run.sh STEPS_FILE — builds the app and plays the steps under Robolectric from the
# launcher activity, with the game-services stand-in on this machine (README: "The start").
# SERVICES_ADDRESS=127.0.0.N runs it on another loopback address, beside another run.
set -euo pipefail
cd "$(dirname "$0")"
steps=$(readlink -f "${1:?usage: ./run.sh STEPS_FILE}")
mvn -B -q -o test-compile 2>/dev/null || mvn -B -q test-compile
# the game-services stand-in (stubs/server) on 127.0.0.1:443, stopped when this script ends
# each run starts from the shipped data (the certificate is kept)
mkdir -p target/services
find target/services -mindepth 1 -maxdepth 1 ! -name tls -exec rm -rf {} +
stubs/server/start.sh target/services 443 > target/services/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  grep -q "game services on" target/services/server.log 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat target/services/server.log; exit 1; }
  sleep 0.2
done
mvn -B -q -o surefire:test -Dservices.address="${SERVICES_ADDRESS:-127.0.0.1}" -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$steps" \
  -DtrimStackTrace=true -Dsurefire.useFile=false 2>&1 | grep -v '^\[\(INFO\|WARNING\)\]' || true
