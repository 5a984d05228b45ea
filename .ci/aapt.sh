#!/bin/sh
# Unpacks the AARs (classes into the build's classes, resources beside them) and links the app's
# resources with theirs: the R classes and resources.ap_ for Robolectric. $1 = the build directory.
set -e
cd "$(dirname "$0")/.."
B=${1:-target}; case $B in /*) ;; *) B=$PWD/$B;; esac
res="-S src/main/res"; pk=""; mkdir -p "$B/classes"
for a in "$B"/aar-files/*.aar; do
  n=$(basename "$a" .aar); d=$B/aar/$n
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a" classes.jar AndroidManifest.xml res)
  [ -f "$d/classes.jar" ] && (cd "$B/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk="$pk:$p"
done
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" \
  --extra-packages "${pk#:}" -F "$B/resources.ap_"
# The manifest declares the push permission; the given source com/velberia/calendar/Manifest.java holds that class.
rm -f "$B/generated-sources/r/com/velberia/calendar/Manifest.java"
