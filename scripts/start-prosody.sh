#!/usr/bin/env bash
# Starts Debian's prosody (apt-get install prosody) for the online game with a copy of
# ci/prosody/prosody.cfg.lua in its run folder, which the prosody user can read wherever the
# project lies,
# and registers the lobby account that MultiplayerService logs in with: the login is mpf.u of
# stubs/hiscoreserver/server.properties formatted with "quiz" ({0} gives "quiz"), the password
# PasswordHasher.hash(login, "quiz"), the hex SHA-256 of "quiz:<login>". Waits until port 5222
# answers. Idempotent; scripts/stop-prosody.sh stops it. Run from anywhere; needs the certificate
# of scripts/make-certs.sh (made here if missing).
set -eu
root="$(cd "$(dirname "$0")/.." && pwd)"
run=/tmp/quiz-prosody
cfg="$run/prosody.cfg.lua"

"$root/scripts/make-certs.sh" "$root/target/certs"
mkdir -p "$run/data" "$run/certs"
changed=no
cmp -s "$root/target/certs/server.crt" "$run/certs/server.crt" || changed=yes
cp "$root/target/certs/server.crt" "$root/target/certs/server.key" "$run/certs/"
cp "$root/ci/prosody/prosody.cfg.lua" "$cfg"
if [ "$(id -u)" = 0 ]; then
	chown -R prosody:prosody "$run"
fi
chmod 700 "$run/certs"

if [ -f "$run/prosody.pid" ] && kill -0 "$(cat "$run/prosody.pid")" 2>/dev/null; then
	echo "prosody already running (pid $(cat "$run/prosody.pid"))"
	# a new certificate (e.g. target/ was cleaned) is taken up without a restart
	if [ "$changed" = yes ]; then prosodyctl --config "$cfg" reload; fi
else
	# prosodyctl (not prosody itself) drops from root to the prosody user, then starts prosody -D
	prosodyctl --config "$cfg" start
fi

fmt='{0}'
props="$root/stubs/hiscoreserver/server.properties"
if [ -f "$props" ] && grep -q '^mpf\.u=' "$props"; then
	fmt="$(grep '^mpf\.u=' "$props" | head -1 | cut -d= -f2-)"
fi
login="${fmt//\{0\}/quiz}"
password="$(printf '%s' "quiz:$login" | sha256sum | cut -d' ' -f1)"
prosodyctl --config "$cfg" register "$login" localhost "$password"

for i in $(seq 1 50); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody answers on 127.0.0.1:5222 (account $login@localhost)"
		exit 0
	fi
	sleep 0.2
done
echo "prosody did not answer on 5222; see $run/prosody.log and $run/prosody.err" >&2
exit 1
