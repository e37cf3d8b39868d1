#!/bin/sh
# Builds the stand-in for the native engine: build.sh OUTDIR makes OUTDIR/libnative.so and OUTDIR/libactclient.so.
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
flags="-O2 -Wall -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc $flags -Wl,-soname,libnative.so -o "$out/libnative.so" "$src/native.c" -lpthread
gcc $flags -o "$out/libactclient.so" "$src/actclient.c" -L"$out" -lnative -Wl,-rpath,'$ORIGIN' -lpthread
