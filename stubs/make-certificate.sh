#!/usr/bin/env bash
# Stand-in for the backend's TLS certificate: a self-signed certificate for the names the app
# calls, in a PKCS12 key store for the stub server and a trust store for the test JVM.
set -euo pipefail
dir="$1"
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass codexstub -keypass codexstub \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=tv-service.example" \
  -ext "SAN=dns:tv-service.example,dns:server.example,dns:portal.example,dns:panel.example,ip:127.0.0.1"
keytool -exportcert -keystore "$dir/server.p12" -storepass codexstub -alias stub -file "$dir/stub.cer"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass codexstub -alias stub -file "$dir/stub.cer"
