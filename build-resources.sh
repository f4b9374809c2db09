#!/bin/sh
# Run by Maven: puts the AARs' classes in target/classes, links all resources and assets with aapt
# into target/resources.ap_, writes the libraries' R classes to target/r and Robolectric's config.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes target/test-classes/com/android/tools
res= packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# aapt reads <id name=.../> only in its long form.
grep -rl '<id name=' target/aar | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
    -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J target/r -F target/resources.ap_
# The app's R is the hand-written one in src/main/java.
rm target/r/com/zalrerel/sajilovault/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.zalrerel.sajilovault
END
