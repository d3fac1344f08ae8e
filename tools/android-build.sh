#!/bin/bash
# Unpacks the AARs that Maven copied to <target>/aars (their classes onto the class path,
# androidx.test's onto the test class path), then runs aapt: R for the app and for the AARs
# that have resources, and the resources file that Robolectric reads.
# Usage: android-build.sh <target dir> <generated sources dir>
set -e
target="$1"
gen="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        case "$name" in
            androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' ;;
            *) unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' ;;
        esac
    fi
    case "$name" in androidx.test.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
