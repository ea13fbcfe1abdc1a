#!/bin/bash
# Android glue for the Maven build, run by pom.xml in generate-sources, after maven-dependency-plugin
# copied the AARs to target/aar/{main,test}:
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) are extracted into target/classes or
#     target/test-classes, which puts them on the compile and test class paths;
#  2. generates the R classes (the app's and one per library package) and a binary resources apk
#     with Debian's aapt (apt-get install aapt);
#  3. writes com/android/tools/test_config.properties, which makes Robolectric load that apk.
#  (AAR assets, such as pdfbox-android's fonts and glyph lists, are merged into the apk too.)
# Usage: tools/aar.sh <project-dir> <build-dir> <app-package> <framework include: android-all jar or framework-res.apk>
set -euo pipefail
P=$1 T=$2 PKG=$3 FW=$4
command -v aapt >/dev/null || { echo "aar.sh: needs aapt (apt-get install aapt)" >&2; exit 1; }
W=$T/aapt
rm -rf "$W" "$T/generated-sources/r" "$T/classes" "$T/test-classes"    # no stale classes after a version change
mkdir -p "$W/aar" "$T/generated-sources/r"
res=() pkgs=()
for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  mkdir -p "$classes"
  for aar in $(find "$T/aar/$scope" -name '*.aar' 2>/dev/null | sort); do
    rel=${aar#"$T/aar/"}; d=$W/aar/${rel//\//_}                # unique per group:artifact:version
    unzip -qo "$aar" -d "$d" classes.jar 'libs/*.jar' AndroidManifest.xml R.txt 'res/*' 'assets/*' 2>/dev/null || [ $? -eq 11 ]
    [ -d "$d/assets" ] && mkdir -p "$W/assets" && cp -r "$d/assets/." "$W/assets/"   # one merged assets dir for aapt
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$classes"; done
    [ -s "$d/R.txt" ] || continue                          # no resources, no R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
done
# aapt 1 knows no <id name=".."/> (an aapt2 form)
grep -rl '<id name=' "$W/aar" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
# Debian's framework-res.apk is API 29: drop the API 31 attr android:lStar (androidx.core's ColorStateListItem)
case $FW in *framework-res.apk)
  grep -rl 'android:lStar' "$W/aar" --include='*.xml' | xargs -r sed -i -E '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g';;
esac
[ -d "$P/src/main/assets" ] && mkdir -p "$W/assets" && cp -r "$P/src/main/assets/." "$W/assets/"   # the app's own
extra=$(IFS=:; echo "${pkgs[*]}")
assets=; [ -d "$W/assets" ] && assets=$W/assets
aapt package -f -m --auto-add-overlay -I "$FW" -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res[@]}" \
  ${assets:+-A "$assets"} -J "$T/generated-sources/r" -F "$W/resources.ap_" ${extra:+--extra-packages "$extra"}
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$P/src/main/AndroidManifest.xml" "$W/resources.ap_" "$PKG" > "$T/test-classes/com/android/tools/test_config.properties"
echo "aar.sh: R classes for $PKG and ${#pkgs[@]} library packages, ${#res[@]} library res dirs, linked against $(basename "$FW")"
