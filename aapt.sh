#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/aars into
# target/classes, makes R and target/resources.ap_ with Debian's aapt, and points Robolectric at them.
set -eo pipefail
t=$PWD/target c=$PWD/target/classes
rm -rf "$t/aar" "$t/gen" && mkdir -p "$t/aar" "$t/gen" "$t/lstar/res/values" "$c/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$c"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# androidx.core names android:attr/lStar, which this framework-res lacks: a tiny apk declares it.
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"
# The test assets go into the apk, where Robolectric reads assets from.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" -J "$t/gen" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | { grep -v 'ResourceType W' || true; }
javac -nowarn -d "$c" $(find "$t/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$c/com/android/tools/test_config.properties"
