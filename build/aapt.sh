#!/usr/bin/env bash
# Unpacks the library AARs that Maven copied (classes onto the class path, resources beside the
# app's), then runs Debian's aapt once to make R for the app and every library package and the
# resource apk that Robolectric reads. Called by the pom in generate-sources: aapt.sh <build dir>
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aar/x
rm -rf "$X" "$T/generated-sources/r" "$T/assets"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

unpack() { # aar, classes dir
  local d=$X/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}

RES=(-S "$ROOT/src/main/res")
PKGS=()
for a in "$T"/aar/main/*.aar; do
  unpack "$a" "$T/classes"
  d=$X/$(basename "$a" .aar)
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  [ -d "$d/res" ] || continue
  # aapt v1 reads no aapt2-era syntax and links against API 29: rewrite the unpacked copies.
  rm -rf "$d"/res/*-v3[0-9]
  find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
    s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
    s/<dimen name="([^"]*)">(-?[0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  RES+=(-S "$d/res")
done
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=jp.ixveza.app.docomoshop
EOF
