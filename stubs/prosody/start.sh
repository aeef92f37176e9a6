#!/usr/bin/env bash
# Starts the local chat host (Prosody, Debian package "prosody") for the app in the background and
# returns once it listens on 127.0.0.1:5222 (at once if it already does). Run from anywhere:
# stubs/prosody/start.sh. The config is copied to /tmp/wn-prosody, where Prosody keeps its data and
# log and where the API server's prosodyctl calls find it. As root Prosody runs as the prosody user
# (its mod_posix refuses to run as root). Accounts are registered by the API server.
set -e
command -v prosody > /dev/null || { echo "prosody is not installed"; exit 1; }
if (echo > /dev/tcp/127.0.0.1/5222) 2> /dev/null; then exit 0; fi
DIR=$(cd "$(dirname "$0")" && pwd)
mkdir -p /tmp/wn-prosody/certs
cp "$DIR/prosody.cfg.lua" /tmp/wn-prosody/prosody.cfg.lua
if [ "$(id -u)" = 0 ]; then
  chown -R prosody:prosody /tmp/wn-prosody
  runuser -u prosody -- prosody -D --config /tmp/wn-prosody/prosody.cfg.lua
else
  prosody -D --config /tmp/wn-prosody/prosody.cfg.lua
fi
for _ in $(seq 50); do
  if (echo > /dev/tcp/127.0.0.1/5222) 2> /dev/null; then exit 0; fi
  sleep 0.2
done
echo "prosody did not start, see /tmp/wn-prosody/prosody.log"
exit 1
