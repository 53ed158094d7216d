#!/usr/bin/env bash
# Android build step that Maven has no plugin for here: unzips the AARs' classes onto the class path,
# makes R and the resource package with aapt, and writes the config Robolectric reads them from.
# Usage: build/android.sh <build dir> <backend port>
set -euo pipefail
out=$1; port=$2
root=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

jar() { unzip -qo "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; } # 11: nothing but META-INF
unpack() { # aar file, classes folder
  local d="$out/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$1" -d "$d"; fi
  [ -f "$d/classes.jar" ] && jar "$d/classes.jar" "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && jar "$j" "$2"; done
  return 0
}

res=(); pkgs=()
for a in "$out"/aars/*.aar; do
  unpack "$a" "$out/classes"
  d="$out/aar/$(basename "$a" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Test-only AARs (Robolectric's androidx.test monitor): classes for the tests alone.
for a in "$out"/test-aars/*.aar; do
  [ -f "$out/aars/$(basename "$a")" ] || unpack "$a" "$out/test-classes"
done

# The app's resources, with the backend's port set for this build.
rm -rf "$out/res"; cp -r "$root/src/main/res" "$out/res"
sed -i "s#127\.0\.0\.1:8089#127.0.0.1:$port#g" "$out/res/values/strings.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$out/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$out/res" "${res[@]}" -A "$root/src/main/assets" \
  --extra-packages "$extra" -I "$fw" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=br.com.prilatix
CFG
