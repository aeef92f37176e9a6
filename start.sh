#!/usr/bin/env bash
# Starts Prosody for chat (when it is installed), then runs the app in Robolectric: the host (AppHost) starts the
# API server of stubs/server on loopback, starts the app from its launcher intent, prints the activity on top and
# the texts on screen, and writes target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")"
if command -v prosody > /dev/null; then bash stubs/prosody/start.sh || echo "Prosody did not start; chat stays offline"; fi
mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
