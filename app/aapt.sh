#!/usr/bin/env bash
# Makes R.java for the app and for each library package that reads its own resources, and the binary
# resource apk that Robolectric reads (found through com/android/tools/test_config.properties).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$app")
target="$app/target"
libs="$top/libs/target"
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen" "$target/classes/com/android/tools"
res_args=(-S "$top/src/main/res")
for dir in "$libs"/aar-res/*; do res_args+=(-S "$dir"); done
packages=$(grep -v '^com.telvetro.hep.go$' "$libs/aar-packages.txt" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$gen" -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$top/src/main/assets" \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/res.apk"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.telvetro.hep.go
PROPS
