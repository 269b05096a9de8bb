#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs (Maven puts none on the class
# path), makes R and the compiled resources with Debian's aapt, and builds the engine stand-in.
# Arguments: the target folder and the JDK's home.
set -euo pipefail
target=$1
jdk=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

unpack() { # aar file, folder for its classes, "app" when its resources are the app's
    local dir=$aar/x/$(basename "$1" .aar)
    [ -d "$dir" ] && return 0
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
    fi
    [ "${3:-}" = app ] || return 0
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
rm -rf "$aar/x"
for f in "$aar"/main/*.aar; do unpack "$f" "$target/classes" app; done
# the test scope's own AARs (androidx.test), skipping those that main already has
for f in "$aar"/test/*.aar; do unpack "$f" "$target/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${res_args[@]}" -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

rm -f "$target/luna-trace.txt"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$root/stubs/luna/luna.c" \
    -o "$target/native/libluna.so"
