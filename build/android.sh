#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts their classes on the class path
# (target/classes), makes R with Debian's aapt from the app's res/ and each AAR's res/, and writes
# the resource apk and test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
gen=$target/generated-sources/r
out=$target/android
mkdir -p "$target/classes" "$gen" "$out/com/android/tools"

res_args=(-S src/main/res)
packages=()
for file in "$aars"/*.aar; do
  aar=${file%.aar}/
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -q -o "$file" -d "$aar"; }
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    # unzip exits 11 when a jar holds nothing but META-INF.
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]; fi
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res_args+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -0 mp3 -0 ogg -0 wav \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.apk" --extra-packages "$extra"

base=$(pwd)
cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/resources.apk
android_merged_assets=$base/src/main/assets
android_custom_package=com.ixlerel.dev14624.app612707
PROPS
