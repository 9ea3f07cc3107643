#!/usr/bin/env bash
# The host's build steps, run by Maven before the tests and the start:
#   1. the native stand-ins in stubs/native, built with gcc into TARGET/native (java.library.path);
#   2. the classes of the AARs that Robolectric brings (TARGET/aar/*.jar, for the test class path);
#   3. the manifest and assets, compiled by Debian's aapt into TARGET/app.apk for Robolectric.
# Usage: build.sh TARGET JAVA_HOME
set -euo pipefail
target=$1; jdk=$2
here=$(cd "$(dirname "$0")" && pwd); root=$(dirname "$here")
mkdir -p "$target/native"
for lib in bs11voice bs11commerce bs8bootstrap titan; do
  extra=; [ "$lib" = bs11voice ] && extra=-lopus
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
      -o "$target/native/lib$lib.so" "$here/native/$lib.c" $extra
done
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  (cd "$target/aar" && jar xf "$aar" classes.jar && mv classes.jar "$(basename "$aar" .aar).jar")
done
aapt package -f -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.apk"
