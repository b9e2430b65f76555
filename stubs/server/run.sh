#!/bin/sh
# Stand-in for the management server, which can't be had here: compiles stubs/server and starts it
# on 127.0.0.1.   Usage: stubs/server/run.sh [httpsPort=8443] [vmPort=5901] [dataFile] [keystore]
# The keystore (self-signed certificate, made with keytool on first start) defaults to
# stubs/server/stubserver.p12 and is not committed. Lines typed on the console go to the VM clients.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
GSON=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar}
OUT=${TMPDIR:-/tmp}/stubserver-classes
rm -rf "$OUT" && mkdir -p "$OUT"
javac -nowarn -encoding UTF-8 -cp "$GSON" -d "$OUT" $(find "$DIR/src" -name '*.java')
exec java -cp "$OUT:$GSON" com.pelsavio.stubserver.StubServer "${1:-8443}" "${2:-5901}" \
    "${3:-$DIR/accounts.json}" ${4:+"$4"}
