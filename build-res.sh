#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs it copied to target/aar, puts their classes
# in target/classes, links the app's and the AARs' res with Debian's aapt into the R classes and
# target/resources.ap_, and writes the test_config.properties that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    # Debian's framework-res (API 29) lacks android:lStar, which androidx.core declares
    sed -i "/android:lStar/d" "$d/res/values/values.xml" 2>/dev/null || true
    # aapt v1 rejects <id name="x"/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt (API 29) rejects foregroundServiceType="camera"; Robolectric still reads the real manifest
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dordemex.frontandroidbridge
PROPS
