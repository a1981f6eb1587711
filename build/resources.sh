#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res into aapt),
# then runs Debian's aapt: R.java for the app and every library package with resources, and the
# resource apk plus test_config.properties that Robolectric reads.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf $T/aar $T/generated-sources/r $T/aar-test-classes $T/assets
mkdir -p $T/assets $T/aar $T/classes $T/generated-sources/r $T/aar-test-classes $T/generated-test-resources/com/android/tools
res_args=() packages=()
# unzip exits 11 when a jar holds nothing but META-INF
classes() { unzip -q -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
for f in $T/aars/*.aar; do
  name=$(basename "$f" .aar)
  d=$T/aar/$name
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || classes "$j" $T/classes; done
  [ ! -d "$d/assets" ] || cp -r "$d/assets/." $T/assets/
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in $T/aars-test/*.aar; do
  [ -f "$f" ] || continue
  unzip -q -o "$f" classes.jar -d $T/aar/test || continue
  classes $T/aar/test/classes.jar $T/aar-test-classes
done
cp -r src/main/assets/. $T/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A $T/assets \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=app.honestly
PROPS
