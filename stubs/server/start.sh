#!/usr/bin/env bash
# Stand-in for the game's online services: compiles the HTTPS stand-in server (the JDK and ZXing,
# which the Maven build copies to target/services-lib) and runs it on 127.0.0.1. Usage: stubs/server/start.sh [DATA_DIR] [PORT]   (defaults: target/services 443)
# SERVICES_ADDRESS picks another loopback address (127.0.0.N) to run beside another copy.
# It writes DATA_DIR/hosts and DATA_DIR/tls/truststore.p12 and prints the JVM flags the app needs.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
data="${1:-$root/target/services}"
port="${2:-443}"
build="$root/target/services-classes"
mkdir -p "$build" "$data"
javac -encoding UTF-8 -cp "$root/target/services-lib/*" -d "$build" $(find "$here/java" -name '*.java')
exec java -Dstubs.services.address="${SERVICES_ADDRESS:-127.0.0.1}" -Dstubs.services.seed="$here/data" -cp "$build:$root/target/services-lib/*" stubs.services.GameServices --data "$data" --port "$port"
