#!/bin/sh
# Starts the local chat host (Prosody, Debian package "prosody") for the app, in the foreground.
# Run from the project root: stubs/prosody/start.sh. The config is copied to /tmp/wn-prosody, where
# Prosody keeps its data and where the API server's prosodyctl calls find it. As root it runs as the
# prosody user (Prosody's mod_posix refuses to run as root). Accounts are registered by the API server.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
mkdir -p /tmp/wn-prosody/certs
cp "$DIR/prosody.cfg.lua" /tmp/wn-prosody/prosody.cfg.lua
if [ "$(id -u)" = 0 ]; then
  chown -R prosody:prosody /tmp/wn-prosody
  exec runuser -u prosody -- prosody -F --config /tmp/wn-prosody/prosody.cfg.lua
fi
exec prosody -F --config /tmp/wn-prosody/prosody.cfg.lua
