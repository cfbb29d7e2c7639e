#!/bin/sh
# Run by Maven in generate-sources: puts the AARs' classes where javac and Robolectric see them,
# links the app's, the AARs' and Capacitor's resources with Debian's aapt into target/app.ap_ and
# the libraries' R classes, and tells Robolectric where they are.
set -e
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/r" "$T/assets"
mkdir -p "$T/classes" "$T/r" "$T/assets" "$T/test-classes/com/android/tools"
res="-S src/main/res"
pkgs=com.getcapacitor.android
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -S "$CAP/res" \
    -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$pkgs" -J "$T/r" -F "$T/app.ap_"
# R.java in src/main/java holds the app's own ids.
rm "$T/r/eu/lanvaro/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=eu.lanvaro.app
PROPS
