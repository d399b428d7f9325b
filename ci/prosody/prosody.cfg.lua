-- Prosody (Debian's package, 0.12) for the online game: the lobby host "localhost" with its
-- chat room service "conference.localhost", c2s on 127.0.0.1:5222 with required TLS.
-- scripts/start-prosody.sh prepares /tmp/quiz-prosody (data, certificate, pid and log), starts
-- prosody with a copy of this file placed there and registers the lobby account;
-- scripts/stop-prosody.sh stops it.

-- prosodyctl started as root drops to this user, which owns the data folder
prosody_user = "prosody"
prosody_group = "prosody"

data_path = "/tmp/quiz-prosody/data"
pidfile = "/tmp/quiz-prosody/prosody.pid"
log = {
	info = "/tmp/quiz-prosody/prosody.log";
	error = "/tmp/quiz-prosody/prosody.err";
}

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
admin_interfaces = { }

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "ping"; "posix";
}
modules_disabled = { "s2s"; "offline"; "c2s_bidi" }

authentication = "internal_hashed"
storage = "internal"
c2s_require_encryption = true
allow_registration = false

-- the self-signed certificate of scripts/make-certs.sh (names localhost and conference.localhost)
certificates = "/tmp/quiz-prosody/certs"
ssl = {
	certificate = "/tmp/quiz-prosody/certs/server.crt";
	key = "/tmp/quiz-prosody/certs/server.key";
}

VirtualHost "localhost"

Component "conference.localhost" "muc"
	-- rooms are usable as soon as their first occupant creates them
	muc_room_locking = false
	restrict_room_creation = false
