#!/bin/bash
# Unpacks the AAR dependencies (their classes into target/classes, their res next to them) and runs
# Debian's aapt over the app's res and theirs: R.java for the app and every library package, and the
# resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/testaars/classes
S="-S src/main/res" P=androidx.media A="-A $T/assets"
# assets: src/main/assets as they are, plus a database built from each src/main/assets-src/<name>.sql
rm -rf $T/assets; mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
for f in src/main/assets-src/*.sql; do
  [ -f "$f" ] || continue
  python3 -c 'import sqlite3,sys; c=sqlite3.connect(sys.argv[2]); c.executescript(open(sys.argv[1],encoding="utf-8").read()); c.commit(); c.close()' "$f" "$T/assets/$(basename "${f%.sql}")"
done
for f in $T/aars/*.aar; do
  n=${f%.aar}; mkdir -p $n; unzip -qo $f -d $n
  [ -f $n/classes.jar ] && unzip -qo $n/classes.jar -d $T/classes -x 'META-INF/*'
  # aapt knows the framework attributes of API 29 alone: a newer one becomes a plain attribute of the same R name
  if [ -d $n/res ]; then
    sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' $n/res/values/values.xml
    S="$S -S $n/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)
  # the sources already hold R for these packages
  case $p in androidx.savedstate|androidx.savedstate.ktx) ;; *) P="$P:$p";; esac
done
for f in $T/testaars/*.aar; do unzip -qo $f classes.jar -d ${f%.aar}; unzip -qo ${f%.aar}/classes.jar -d $T/testaars/classes -x 'META-INF/*'; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S \
  $A -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $P -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quadeno.dict.app
EOP
