#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes), and links all Android resources with
# Debian's aapt into target/android/resources.ap_ plus the library R classes.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
CAP=$ROOT/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/android/assets" "$T/generated-sources/aapt" "$T/classes"
RES=(-S "$ROOT/src/main/res" -S "$CAP/res")
PKGS=com.getcapacitor.android
cp -r "$CAP/assets/." "$T/android/assets/"
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
  done
  rm -rf "$T/classes/META-INF"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows no <id name=".."/> shorthand.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS=$PKGS:$pkg
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/android/assets/"
done
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  "${RES[@]}" -A "$T/android/assets" -J "$T/generated-sources/aapt" --extra-packages "$PKGS" \
  -F "$T/android/resources.ap_"
# The app's R classes are hand-written and keep their numbers (res/values/public.xml pins them).
rm -f "$T/generated-sources/aapt/ru/calbelix/kd/R.java"
