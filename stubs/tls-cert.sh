#!/usr/bin/env bash
# Stand-in support: makes the self-signed certificate that the data server and app verifier
# stand-ins serve (localhost and mobile.game.example), at run time, never committed.
# Writes DIR/server.p12 (Java servers), DIR/server.pem and DIR/server.key (nginx) and
# DIR/truststore.p12, which the JVM trusts through javax.net.ssl.trustStore.
set -eu
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit \
  -alias server -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:mobile.game.example,ip:127.0.0.1 >/dev/null 2>&1
keytool -exportcert -rfc -keystore "$dir/server.p12" -storepass changeit -alias server -file "$dir/server.pem" >/dev/null 2>&1
openssl pkcs12 -in "$dir/server.p12" -passin pass:changeit -nocerts -nodes -out "$dir/server.key" 2>/dev/null
keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias server -file "$dir/server.pem" >/dev/null 2>&1
