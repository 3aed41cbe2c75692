#!/bin/sh
# Unpacks the AARs that Maven copied into target/ (their classes for the compilers and Surefire,
# their resources for aapt) and links the app's resources with theirs through Debian's aapt v1,
# which writes R for the app and each library and the resources.ap_ that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked
mkdir -p $t/aar-unpacked $t/classes $t/test-classes $t/generated-sources/r
res=""
packages=""
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  [ -d "$d/res" ] || continue
  # aapt v1 reads neither <id> elements, nor format on android: attributes in styleables, nor
  # forward @id references in layouts.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res="$res -S $d/res"
done
for aar in $t/aar-test/*.aar; do
  unzip -qo -p "$aar" classes.jar > $t/test.jar && unzip -qo $t/test.jar -d $t/test-classes
done
rm -f $t/test.jar
# API 29's aapt does not know android:dataExtractionRules; Robolectric reads the original manifest.
sed 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
  -0 zip -0 wav --extra-packages "${packages#:}" -J $t/generated-sources/r -F $t/resources.ap_
