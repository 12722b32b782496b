#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar-files, puts their classes on the class path (target/classes; the two test-only
# AARs go to target/test-libs), mends what Debian's aapt v1 rejects in their resources, then runs
# aapt to make com.lite.viewer.bivwsp.R, each library's R and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aar-ids" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-ids/values" "$t/generated-sources/r" "$t/classes" "$t/test-libs"

for f in "$t"/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    dir="$t/aar/$name"
    unzip -qo "$f" -d "$dir"
    case "$name" in
        monitor|espresso-idling-resource)
            cp "$dir/classes.jar" "$t/test-libs/$name.jar"
            rm -rf "$dir"
            continue ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    if [ -d "$dir/libs" ]; then
        for jar in "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$t/classes"; done
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids in values only as <item type="id">, and no format on android: attrs.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    fi
done

# Every id that the libraries' R.txt files name, so that @id/x before @+id/x resolves.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat "$t"/aar/*/R.txt 2>/dev/null | awk '$2 == "id" {print $3}' | sort -u |
        sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$t/aar-ids/values/ids.xml"

# The app's res first, then the libraries in the order whose duplicates must win.
args=(-S src/main/res)
packages=()
first="material appcompat appcompat-resources fragment activity core"
rest=$(ls "$t/aar" | grep -vxF -f <(tr ' ' '\n' <<< "$first"))
for name in $first $rest; do
    dir="$t/aar/$name"
    [ -d "$dir" ] || continue
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
args+=(-S "$t/aar-ids")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -I "$fw" \
    -J "$t/generated-sources/r" --custom-package com.lite.viewer.bivwsp \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
