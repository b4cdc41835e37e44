-- Stand-in XMPP server for com.sydanix.mobilehealth: Debian's prosody, configured for this machine.
-- The app (smack, SecurityMode.disabled) connects to AppConfig.XMPPConfig HOST:PORT with domain
-- SERVER_NAME; stubs/run reads those from AppConfig.java and passes them in the environment.
-- Run in the foreground:  prosody --config stubs/prosody/prosody.cfg.lua
-- Accounts: the back-end stand-in runs `prosodyctl --config <this file> register <im> <domain> <accessKey>`.

local port = tonumber(ENV_MH_XMPP_PORT or "15222")
local domain = ENV_MH_XMPP_DOMAIN or "mobilehealth.local"

local data = ENV_MH_XMPP_DATA or "/tmp/mh-prosody"
local here = (prosody.config_file or ""):match("^(.*)/[^/]*$") or "."

plugin_paths = { here }     -- mod_legacy_delay.lua beside this file

data_path = data
run_as_root = true          -- a dev box or CI container may run everything as root
pidfile = data .. "/prosody.pid"
certificates = data         -- no certificates: TLS is off

interfaces = { "127.0.0.1" }
c2s_ports = { port }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

-- no TLS: plain connections and plain authentication are allowed
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
allow_registration = false

modules_enabled = {
	"roster"; "saslauth"; "disco"; "presence"; "message"; "iq";
	"offline";   -- messages to offline users are kept and replayed with a delay stamp
	"legacy_delay"; -- ... including the jabber:x:delay stamp the app reads
	"ping"; "time"; "version"; "uptime"; "private"; "vcard";
}
modules_disabled = { "s2s"; "tls"; "posix"; "admin_shell"; "http"; "carbons"; "pep"; "smacks"; }

log = { { levels = { min = ENV_MH_XMPP_LOG or "info" }, to = "console" } }

VirtualHost(domain)
