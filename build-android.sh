#!/usr/bin/env bash
# Build step run by Maven in generate-sources: explodes the AAR dependencies, puts their classes
# on the compile (and test) classpath, and runs Debian's aapt to make R and the resources apk that
# Robolectric loads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
t=target

explode() { # $1: folder of .aar files, $2: folder they unpack to, $3: folder the classes go to
    mkdir -p "$2" "$3"
    for a in "$1"/*.aar; do
        d="$2/$(basename "$a" .aar)"
        mkdir -p "$d"
        unzip -oq "$a" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -oq "$j" -d "$3" -x 'META-INF/*'; fi
        done
    done
}
explode "$t/deps" "$t/aars" "$t/classes"
explode "$t/test-deps" "$t/test-aars" "$t/test-classes"

res=()
for r in $(ls -d "$t"/aars/*/res 2>/dev/null | sort); do res+=(-S "$r"); done
pkgs=$(for m in "$t"/aars/*/AndroidManifest.xml; do
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1
done | sort -u | paste -sd: -)

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$pkgs" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
