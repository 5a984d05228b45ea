#!/bin/sh
# Unpacks the AARs (classes into target/classes, resources beside them) and links the app's
# resources with theirs: the R classes and resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
res="-S src/main/res"; pk=""; mkdir -p target/classes
for a in target/aar-files/*.aar; do
  n=$(basename "$a" .aar); d=target/aar/$n
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../../../$a" classes.jar AndroidManifest.xml res)
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk="$pk:$p"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "${pk#:}" -F target/resources.ap_
