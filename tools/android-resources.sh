#!/bin/sh
# Build step run by Maven (generate-sources): javac cannot read an aar, so each aar that Maven copied
# to target/aars is unpacked, its classes go to target/classes, and one aapt call compiles the app's
# resources with every library's into target/app.ap_ and writes R for the app and each library package.
# Robolectric finds the result through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""
PKGS=""
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$p"
done
# the card database ships built, as SQLiteAssetHelper copies it: assets/databases/ygo.db from its SQL script
rm -rf $T/assets
cp -r src/main/assets $T/assets
python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1]).read()); db.commit()' \
    $T/assets/databases/ygo.sql $T/assets/databases/ygo.db
rm $T/assets/databases/ygo.sql
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "${PKGS#:}"
# the certificate of the stand-in server's https hosts (stubs/standin), trusted by the test JVM
[ -f $T/standin.jks ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -dname CN=svcs.ebay.com \
    -ext SAN=dns:svcs.ebay.com,dns:server.example,dns:updates.example -validity 3650 -storepass standin -keypass standin -keystore $T/standin.jks
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.peldebex.nawaf.yugiohdeckbuilder
END
