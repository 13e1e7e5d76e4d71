#!/usr/bin/env bash
# Makes the replacement server's self-signed TLS key for every host in stubs/hosts, and a trust
# store holding its certificate for the app's JVM. Run by the build (pom.xml); nothing is committed.
#   $1 = project basedir   $2 = output dir (target)
set -euo pipefail
hosts="$1/stubs/hosts"; out=$2; pass=changeit
san=$(awk '!/^#/ && NF > 1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' "$hosts")
stamp="$out/stub-keys.san"
if [ -f "$out/stub-server.p12" ] && [ -f "$out/stub-trust.p12" ] && [ "$(cat "$stamp" 2>/dev/null)" = "$san" ]; then exit 0; fi
mkdir -p "$out"; rm -f "$out/stub-server.p12" "$out/stub-trust.p12" "$out/stub.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub server" \
  -ext "SAN=$san" -keystore "$out/stub-server.p12" -storetype PKCS12 -storepass $pass -keypass $pass
keytool -exportcert -alias stub -keystore "$out/stub-server.p12" -storepass $pass -rfc -file "$out/stub.crt"
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -keystore "$out/stub-trust.p12" -storetype PKCS12 -storepass $pass
echo "$san" > "$stamp"
