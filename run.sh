#!/usr/bin/env bash
# The start: ./run.sh STEPS_FILE — builds the app and plays the steps under Robolectric from the
# launcher activity, with the game-services stand-in on this machine (README: "The start").
set -euo pipefail
cd "$(dirname "$0")"
steps=$(readlink -f "${1:?usage: ./run.sh STEPS_FILE}")
mvn -B -q -o test-compile 2>/dev/null || mvn -B -q test-compile
mvn -B -q -o surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$steps" \
  -DtrimStackTrace=true -Dsurefire.useFile=false 2>&1 | grep -v '^\[\(INFO\|WARNING\)\]' || true
