#!/usr/bin/env bash
# Starts the local servers (the API server of stubs/server, and Prosody for chat when it is installed),
# then runs the app in Robolectric from its launcher intent: prints the activity on top and the texts on
# screen, and writes target/screenshots/start.png. PORT (default 8080) is the API server's port.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
if [ -x stubs/prosody/start.sh ]; then bash stubs/prosody/start.sh || echo "Prosody did not start; chat stays offline"; fi
java -cp "target/classes:$(cat target/cp.txt)" server.ApiServer "$PORT" > target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/"$PORT") 2> /dev/null && break; sleep 0.2; done
mvn -B -q surefire:test -Dtest=AppHost -Dwn.server=http://127.0.0.1:"$PORT"
