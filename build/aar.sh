#!/bin/sh
# Unpacks each AAR dependency: its classes go to target/classes, and aapt links all resources into R classes and an APK for Robolectric.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r $t/aar-x
res=""; pkgs=""
for a in $t/aar/*.aar; do
  n=$(basename $a .aar); d=$t/aar-x/$n; rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o ../../../$a)
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -q -o ../aar-x/$n/classes.jar)
  [ -d $d/res ] && find $d/res -name "*.xml" -exec sed -i -E -e "/android:lStar/d" -e "s#<id name=(\"[^\"]*\")[^/>]*/>#<item type=\"id\" name=\1/>#g" {} +
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs="$pkgs:$p"
done
echo "aar packages: $pkgs"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages ${pkgs#:} --non-constant-id
mkdir -p $t/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" com.lorlatra.app.amazon > $t/classes/com/android/tools/test_config.properties
