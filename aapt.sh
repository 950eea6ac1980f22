#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars onto the class path, then has Debian's aapt
# generate R for the app and each AAR package, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
R=target/generated-sources/r
mkdir -p $R target/classes target/aar
res=() pkgs=()
for aar in target/aars/*.aar; do
    d=target/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $R -F target/resources.ap_
