#!/bin/sh
# Stand-in for the game engine (host program): builds the native library that replaces the
# engine's libraries (see hypeengine.c). Usage: stubs/native/build.sh OUT.so
# jni.h comes from JAVA_HOME, or from the JDK that holds javac when JAVA_HOME has none.
set -e
out="${1:?usage: $0 OUT.so}"
here="$(cd "$(dirname "$0")" && pwd)"
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out" "$here/hypeengine.c"
# The engine's FMOD libraries (HypeSoundizeBridge loads them before org.fmod.FMOD.init): empty
# libraries beside this one, found on java.library.path (surefire's argLine names this folder).
for lib in fmod fmodstudio; do
    gcc -shared -fPIC -x c /dev/null -o "$(dirname "$out")/lib$lib.so"
done
