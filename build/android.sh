#!/bin/sh
# Maven can't read AARs: unpack their classes into one folder, link the app's and the libraries'
# resources with Debian's aapt (R classes and the resource apk), and write Robolectric's test config.
set -e
out=$1
rm -rf "$out/aar" "$out/classes" "$out/gen" "$out/config"
mkdir -p "$out/aar" "$out/classes" "$out/gen" "$out/config/com/android/tools"
res=""; packages=""
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA'
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither aapt2's <id name="…"/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res="$res -S $dir/res"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages${packages:+:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "$packages" -J "$out/gen" -F "$out/resources.apk"
javac -nowarn -d "$out/classes" $(find "$out/gen" -name '*.java')
cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.dalnevik.admin
PROPS
