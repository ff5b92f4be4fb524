#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that it copied to aars/, puts their classes in classes/,
# compiles the app's resources with theirs into resources.ap_ and the libraries' R classes, and
# tells Robolectric where the app is.
# $1: the framework-res.apk to link against.
set -e
app=$(cd .. && pwd)
rm -rf aar aapt-r
mkdir -p aar aapt-r classes
res=
pkgs=
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 does not take the <id name="…"/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^/>]*/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -I "$1" -M "$app/src/main/AndroidManifest.xml" \
  -S "$app/src/main/res" $res -J aapt-r --extra-packages "${pkgs#:}" -F resources.ap_
# The app's own R is the committed one.
rm aapt-r/com/soltevik/appstore/R.java
javac --release 17 -d classes $(find aapt-r -name R.java)
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.soltevik.appstore\n' \
  "$app/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
