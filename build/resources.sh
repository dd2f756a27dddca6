#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files (classes into target/classes, res for aapt),
# runs Debian's aapt on the phone's manifest and resources (R classes and the resource package that
# Robolectric loads) and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=()
packages=com.allaza.AGEphoneLibraryBase:com.allaza.AGEphoneBase
for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$T/aars/$name"
    for jar in "$T/aars/$name"/classes.jar "$T/aars/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes"; fi
    done
    if [ -n "$(ls -A "$T/aars/$name/res" 2>/dev/null)" ]; then
        res+=(-S "$T/aars/$name/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aars/$name/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/phone.ap_"
{
    echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$T/phone.ap_"
    if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"

# The watch app: its own manifest and resources (src/wear), its R is com.allaza.AGEphone.R; the
# Play services version its manifest names comes from play-services-basement's res.
aapt package -f -m --auto-add-overlay -M src/wear/AndroidManifest.xml -S src/wear/res \
    -S "$T/aars/play-services-basement/res" -I "$FRAMEWORK" -J "$T/generated-sources/r" \
    --custom-package com.allaza.AGEphone -F "$T/wear.ap_"
{
    echo "android_merged_manifest=$PWD/src/wear/AndroidManifest.xml"
    echo "android_resource_apk=$T/wear.ap_"
} > "$T/test-classes/com/android/tools/wear_test_config.properties"
# The Jar example (stubs/host/example, not part of the app): its own manifest with the library's
# resources (the same ids as the phone's); start.sh puts its test_config.properties first for `jar`.
mkdir -p "$T/jar-example/com/android/tools"
aapt package -f --auto-add-overlay -M stubs/host/example/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$FRAMEWORK" -F "$T/jar-example.ap_"
{
    echo "android_merged_manifest=$PWD/stubs/host/example/AndroidManifest.xml"
    echo "android_resource_apk=$T/jar-example.ap_"
    echo "android_merged_assets=$PWD/src/main/assets"
} > "$T/jar-example/com/android/tools/test_config.properties"
# the project writes its own Manifest classes (permission names)
find "$T/generated-sources/r" -name Manifest.java -delete
# R's ids are compiled into the classes that use them: when R changes, those classes are compiled anew
sum=$(find "$T/generated-sources/r" -name R.java | sort | xargs cat | sha1sum)
if [ "$sum" != "$(cat "$T/r.sha1" 2>/dev/null)" ]; then
    rm -rf "$T/classes/com/allaza"
    echo "$sum" > "$T/r.sha1"
fi
