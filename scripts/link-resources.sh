#!/bin/bash
# Called by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the AARs
# that the dependency plugin copied to target/aar, extracts their classes into target/classes
# (androidx.test:monitor's into target/test-classes), and links their res/ folders with
# src/main/res through aapt: R for the app and for each library package, and the resource package
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/aar-unpacked"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # aar, classes folder
  local dir=$t/aar-unpacked/$(basename "$1" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  for jarFile in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [[ -f $jarFile ]] && (cd "$2" && jar xf "$jarFile")
  done
  rm -rf "$2/META-INF"
}

resFolders=()
packages=()
for aar in "$t"/aar/*.aar; do
  unpack "$aar" "$t/classes"
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  if [[ -d $dir/res && -n $(ls -A "$dir/res") ]]; then
    resFolders+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/aar-test/*.aar; do
  [[ -f $aar ]] && unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resFolders[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.fennevio.reader
PROPS
