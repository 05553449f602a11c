#!/bin/bash
# Builds the native stand-ins in stubs/native (one JNI library per System.loadLibrary name) with
# gcc against the JDK's jni.h. Usage: bash stubs/native/build.sh OUTDIR
set -euo pipefail
OUT=${1:?usage: build.sh OUTDIR}
HERE=$(cd "$(dirname "$0")" && pwd)
JH=${JAVA_HOME:-}
if [ ! -f "$JH/include/jni.h" ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
CFLAGS="-O2 -shared -fPIC -Wall -I$JH/include -I$JH/include/linux -I$HERE"
lib() { # name sources...
  local name=$1; shift
  local srcs=()
  for s in "$@"; do srcs+=("$HERE/$s"); done
  local out="$OUT/lib$name.so"
  if [ ! -f "$out" ] || [ -n "$(find "${srcs[@]}" "$HERE/json.h" -newer "$out" 2>/dev/null)" ]; then
    gcc $CFLAGS -o "$out" "${srcs[@]}" -lm
  fi
}
lib page_builder page_builder.c
lib layout_builder layout_builder.c
lib json_builder json_builder.c
lib athena athena.c
lib opencv_java3 empty.c
lib mmap_jni_vs mmap_jni_vs.c
lib VisageVision empty.c
lib VisageWrapper visage_wrapper.c
lib android_dlib android_dlib.c
echo "native stand-ins built in $OUT"
