#!/usr/bin/env bash
# Runs Debian's aapt for the build: R.java of the app and of every library package (same ids),
# the resource package that Robolectric loads, and Robolectric's test_config.properties.
# Usage: aapt.sh TARGET_DIR LIBRARY_PACKAGES (colon-separated); TARGET_DIR/aar-files holds the AARs
set -euo pipefail
target=$1
packages=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools"
for file in "$target"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    rm -rf "$target/aar/$name"
    python3 -m zipfile -e "$file" "$target/aar/$name"
done
# aapt reads no <id> tag (lifecycle-runtime has one): the same id as an item
sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/' "$target"/aar/*/res/values/values.xml
aapt package -f -x -M "$base/build/lstar/AndroidManifest.xml" -S "$base/build/lstar/res" \
    -I "$framework" -F "$target/lstar.apk"
res=(-S "$base/src/main/res")
for dir in "$target"/aar/*/res; do
    [ -d "$dir" ] && res+=(-S "$dir")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$base/src/main/assets" -I "$framework" -I "$target/lstar.apk" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_" \
    2> >(grep -v "^ResourceType W" >&2)
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dalteria.myblechat
PROPS
