#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class paths and links the app's resources with theirs
# through Debian's aapt; writes the test config that tells Robolectric where they are.
# Usage: resources.sh <target dir>; run by Maven at generate-sources.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$root/src/main/res")
packages=()
for file in "$target"/aars/*/*/*.aar; do
    unzip -qo "$file" -d "${file%.aar}"
done
for aar in "$target"/aars/main/*/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done
# The test copy holds the main AARs too; only the test-only ones go to test-classes.
for aar in "$target"/aars/test/*/*/; do
    [ -d "$target/aars/main/$(basename "$(dirname "$aar")")" ] && continue
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra" \
    "${res_args[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=cn.dalbenor.blemaccollector
PROPS
