#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks each AAR that maven-dependency-plugin copied (its classes into
# target/classes), then makes R for the app and every AAR, and the resource package, with Debian's aapt.
set -euo pipefail
A=target/aar; C=target/classes; G=target/generated-sources/r
mkdir -p $C/com/android/tools $G
res=(); pkgs=hamburg.appbase.lib.androidutilities
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $C -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="..."/> in values (lifecycle, savedstate)
    [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J $G -F target/app.ap_
printf 'android_resource_apk=target/app.ap_\nandroid_merged_manifest=src/main/AndroidManifest.xml\nandroid_custom_package=hamburg.appbase.datingmessenger\n' \
  > $C/com/android/tools/test_config.properties
