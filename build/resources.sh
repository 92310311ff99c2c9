#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path, compiles the app's and the AARs'
# resources with aapt (R.java + resource apk) and writes Robolectric's test config.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=() PKGS=()
unpack() { # aar, class output
    local d="$T/aar/$(basename "$1" .aar)"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$1" -d "$d"; }
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$2"
    if [ -d "$d/res" ] && [ "$2" = "$T/classes" ]; then
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -e "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes"; done
extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -0 "" \
    -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" -A "$B/src/main/assets" \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.calrera.muraioffline
CFG
