#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res and assets to aapt) and runs
# Debian's aapt: R.java for the app and every library package, and the resource apk Robolectric reads.
set -euo pipefail
out=$1 framework=$2
cd "$(dirname "$0")/.."
rm -rf "$out/aar/x" "$out/generated-sources/r"
mkdir -p "$out/aar/x" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=() assets=(-A src/main/assets) pkgs=()
unpack() { # aar, classes dir
  local d="$out/aar/x/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  echo "$d"
}
for a in "$out"/aar/main/*.aar; do
  d=$(unpack "$a" "$out/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # this aapt wants <item type="id"> and knows no android:lStar (API 31)
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#android:lStar#android_lStar#g' -e 's#<attr name="android_lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
done
for a in "$out"/aar/test/*.aar; do unpack "$a" "$out/test-classes" >/dev/null; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" "${assets[@]}" -J "$out/generated-sources/r" -F "$out/resources.ap_"
