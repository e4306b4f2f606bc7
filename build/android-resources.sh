#!/usr/bin/env bash
# Run by Maven (antrun) with the build folder: unpacks the androidx AARs, puts their classes into
# the build, makes R and the resources package with Debian's aapt, and tells Robolectric where
# the manifest and that package are.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # Debian's aapt takes <item type="id"> but not the newer <id> tag.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# Robolectric's own test-only AARs go onto the test classpath alone.
for aar in "$target"/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > "$target/test.jar"
    unzip -q -o "$target/test.jar" -d "$target/test-classes" -x 'META-INF/*'
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    -m -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.telnoren.myword
PROPS
