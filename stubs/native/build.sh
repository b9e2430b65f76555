#!/bin/sh
# Builds the stand-in native libraries (libvmi_client.so, libOpenGLRender.so, libcodecutil.so)
# with gcc into the directory given as $1 (default: ./build). Works on x86_64 and arm64 hosts.
# JAVA_HOME defaults to the Debian OpenJDK 17 of this machine's architecture.
set -e
OUT=${1:-build}
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
  for d in /usr/lib/jvm/java-17-openjdk-amd64 /usr/lib/jvm/java-17-openjdk-arm64 /usr/lib/jvm/default-java; do
    [ -d "$d/include" ] && JAVA_HOME=$d && break
  done
fi
mkdir -p "$OUT"
CFLAGS="-O2 -fPIC -shared -Wall -Wno-unused-parameter -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc $CFLAGS -o "$OUT/libvmi_client.so" "$HERE/vmi_client.c" -lpthread
gcc $CFLAGS -o "$OUT/libOpenGLRender.so" "$HERE/OpenGLRender.c"
gcc $CFLAGS -o "$OUT/libcodecutil.so" "$HERE/codecutil.c"
