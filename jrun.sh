#!/usr/bin/env bash
# Builds, then starts the server (default servers/default) with the web-server stand-in in front.
# usage: ./jrun.sh [serverdir] [httpPort, 8080] [the server's JRPP port, 51000]
set -euo pipefail
cd "$(dirname "$0")"
SERVER=${1:-servers/default}; HTTP_PORT=${2:-8080}; JRPP_PORT=${3:-51000}
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
java -cp "$CP" webserver.WebServer "$HTTP_PORT" localhost "$JRPP_PORT" &
trap 'kill $! 2>/dev/null' EXIT
java -cp "$CP" solberel.kernel.JRun "$SERVER"
