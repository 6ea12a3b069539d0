#!/usr/bin/env bash
# Makes what points the app's backend names at this machine for the test JVM (the app's URLs stay):
#   OUTDIR/server.p12      self-signed key + certificate for the backend names (SAN), for the
#                          backend stand-in's HTTPS listeners (PKCS12, password changeit)
#   OUTDIR/truststore.p12  that certificate alone, as the JVM's trust store (PKCS12, changeit)
#   OUTDIR/hosts           the names on 127.0.0.1; -Djdk.net.hosts.file replaces DNS for the whole JVM
# Usage: bash build/tls.sh OUTDIR. Idempotent: files already present are kept, so a rebuild
# does not change the certificate that a running trust store already holds.
set -euo pipefail

OUTDIR=${1:?usage: tls.sh OUTDIR}
NAMES=(primary.example fallback.example backend.example)
PASS=changeit
ALIAS=backend

mkdir -p "$OUTDIR"
SERVER="$OUTDIR/server.p12"
TRUST="$OUTDIR/truststore.p12"
HOSTS="$OUTDIR/hosts"

san=$(printf 'dns:%s,' "${NAMES[@]}")
san=${san%,}

if [[ ! -s "$SERVER" ]]; then
    # A new key means any old trust store no longer matches it.
    rm -f "$TRUST"
    keytool -genkeypair -noprompt \
        -alias "$ALIAS" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
        -dname "CN=${NAMES[0]}, O=AVpn backend stand-in" \
        -ext "san=$san" \
        -keystore "$SERVER" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
fi

if [[ ! -s "$TRUST" ]]; then
    cert="$OUTDIR/server.crt"
    keytool -exportcert -rfc -alias "$ALIAS" \
        -keystore "$SERVER" -storetype PKCS12 -storepass "$PASS" -file "$cert"
    keytool -importcert -noprompt -alias "$ALIAS" -file "$cert" \
        -keystore "$TRUST" -storetype PKCS12 -storepass "$PASS"
    rm -f "$cert"
fi

if [[ ! -s "$HOSTS" ]]; then
    printf '127.0.0.1 %s localhost\n' "${NAMES[*]}" > "$HOSTS"
fi
