#!/usr/bin/env bash
# Builds, then starts the server (default: servers/default) with the web-server stand-in in front on HTTP port 8080.
set -euo pipefail
cd "$(dirname "$0")"
SERVER=${1:-servers/default}; HTTP_PORT=${2:-8080}
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
JRPP_PORT=$(sed -n 's:.*<attribute name="port">\([0-9]*\)</attribute>.*:\1:p' "$SERVER/SERVER-INF/jrun.xml" | head -1)
java -cp "$CP" webserver.WebServer "$HTTP_PORT" localhost "${JRPP_PORT:-51000}" &
trap 'kill $! 2>/dev/null' EXIT
java -cp "$CP" solberel.kernel.JRun "$SERVER"
