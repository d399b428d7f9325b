#!/usr/bin/env bash
# Makes the self-signed certificate that the hi-score stand-in and prosody serve, and the trust
# store that the JVM is given. Idempotent. Usage: scripts/make-certs.sh [dir], default target/certs.
set -eu
dir="${1:-target/certs}"
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
  -addext "subjectAltName=DNS:localhost,DNS:hiscores.example,DNS:games.example,DNS:conference.localhost" \
  -keyout "$dir/server.key" -out "$dir/server.crt" 2>/dev/null
openssl pkcs12 -export -in "$dir/server.crt" -inkey "$dir/server.key" -name server \
  -out "$dir/server.p12" -passout pass:changeit
keytool -importcert -noprompt -alias server -file "$dir/server.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
