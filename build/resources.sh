#!/bin/bash
# What Maven can't do, run by pom.xml in generate-sources: fetches Capacitor (npm ci), puts the
# classes of the AARs that Maven copied to target/aar onto the class path (target/classes), and
# makes one aapt run: the resource apk that Robolectric reads, with the assets, and the R classes
# of Capacitor and of each library. The app's own R.java is the committed one.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-unpacked $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/assets $t/aar-unpacked $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  [ -d "$dir/res" ] || continue
  # aapt1 knows no <id name="…"/> shorthand
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$packages" -F $t/resources.ap_
rm $t/generated-sources/r/com/melvivio/pos/R.java
