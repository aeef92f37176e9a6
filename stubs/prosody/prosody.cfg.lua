-- Local chat host for the app (stand-in for the XMPP server at chat.example; README names it).
-- Started by stubs/prosody/start.sh, which runs Prosody in the background as the prosody user with its data and log under
-- /tmp/wn-prosody. Accounts are made by the API server (stubs/server/Chat.java) with prosodyctl.
-- The app connects to the host of wn.server on port 5222 with the domain chat.example.

data_path = "/tmp/wn-prosody"
pidfile = "/tmp/wn-prosody/prosody.pid"

c2s_ports = { 5222 }
interfaces = { "127.0.0.1" }
s2s_ports = { }
http_ports = { }
https_ports = { }

-- The app uses no TLS and logs in with SASL PLAIN.
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = false

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "presence"; "message"; "offline"; "iq"; "posix"; "admin_shell";
}
modules_disabled = { "s2s"; "tls"; }

log = { info = "/tmp/wn-prosody/prosody.log"; }

VirtualHost "chat.example"
