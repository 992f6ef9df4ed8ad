#!/bin/bash
# What Gradle does elsewhere: the AARs' classes onto the class path; aapt packs all resources and
# assets into the apk that Robolectric reads and writes the R classes.
set -e
npm ci --prefix .
cap=node_modules/@capacitor/android/capacitor/src/main
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo $aar -d $dir
    unzip -qo $dir/classes.jar -d target/classes
    if [ -d $dir/res ]; then
        # aapt v1 takes no <id> tag in values
        find $dir/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
    fi
done
mkdir -p target/r target/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S $cap/res $res -A $cap/assets -F target/resources.apk -J target/r --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=target/resources.apk\n' \
    > target/classes/com/android/tools/test_config.properties
