#!/usr/bin/env bash
# generate-sources: unpack the support-library AARs, then link the app's and the AARs' resources with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
aar=target/aar
mkdir -p target/classes target/test-classes target/generated-sources/r target/res
res_args=()
pkgs=()
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir="$aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$f" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
    case "$name" in
      *androidx.test*) (cd target/test-classes && unzip -q -o "$base/$dir/classes.jar" -x 'META-INF/*' 2>/dev/null) ;;
      *) (cd target/classes && unzip -q -o "$base/$dir/classes.jar" -x 'META-INF/*' 2>/dev/null) ;;
    esac
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}"):app.ui
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/res/resources.ap_ --custom-package com.landalor.android --extra-packages "$extra"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/res/resources.ap_
android_custom_package=com.landalor.android
android_merged_assets=$base/src/main/assets
PROPS
