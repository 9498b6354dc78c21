#!/bin/sh
# TLS key material for the stand-in of the app's PHP server (stubs/server, AppServer).
# Usage: keys.sh TARGET_DIR  -> TARGET_DIR/stub-server/{server.p12,server.crt,truststore.p12}, password changeit.
set -e
d="${1:?usage: keys.sh TARGET_DIR}/stub-server"
[ -f "$d/server.p12" ] && [ -f "$d/truststore.p12" ] && exit 0
mkdir -p "$d" && rm -f "$d/server.p12" "$d/server.crt" "$d/truststore.p12"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.app-server.example -ext SAN=dns:www.app-server.example \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$d/server.p12" -storepass changeit -file "$d/server.crt"
keytool -importcert -noprompt -alias server -file "$d/server.crt" \
  -keystore "$d/truststore.p12" -storetype PKCS12 -storepass changeit
