#!/bin/bash
# Prepares what the build and the tests need besides javac: the AARs' classes on the class path, the resource table
# packaged by aapt (ids pinned to R.java), Robolectric's test config, the native stand-in library, the stand-in server
# with its key and trust stores and the hosts file that points every server host at it.
# Usage: prepare.sh BUILD_DIR STANDIN_IP   (run from the project's root; Maven runs it in generate-resources)
set -e
B=$1; IP=${2:-127.0.0.1}; ROOT=$(pwd)
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/native" "$B/stub-server"

# AAR classes: the support library onto the main class path, androidx.test:monitor onto the test class path
for aar in "$B"/aar/*.aar; do
    [ -e "$aar" ] || continue
    case "$aar" in */androidx.test.*) dest="$B/test-classes" ;; *) dest="$B/classes" ;; esac
    [ "$aar.unpacked" -nt "$aar" ] && continue
    rm -rf "$aar.d" && mkdir "$aar.d"
    (cd "$aar.d" && "$JDK/bin/jar" xf "$aar" classes.jar && cd "$dest" && "$JDK/bin/jar" xf "$aar.d/classes.jar")
    touch "$aar.unpacked"
done

# resources: src/main/res plus a generated public.xml, packaged with Debian's aapt
rm -rf "$B/res" && cp -r src/main/res "$B/res"
python3 scripts/public.py src/main/java/com/ty/fishing/sisanjiujiu/R.java "$B/res" > "$B/res/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S "$B/res" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$B/app.apk"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/app.apk
android_custom_package=com.ty.fishing.sisanjiujiu
PROPS

# the native stand-in library 4399Single
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native/single.c -o "$B/native/lib4399Single.so"

# the stand-in server, its hosts file, key store and trust store
"$JDK/bin/javac" -d "$B/stub-server" stubs/server/*.java
sed "s/^127\.0\.0\.1/$IP/" stubs/hosts > "$B/hosts"
if [ ! "$B/standin.p12" -nt stubs/hosts ]; then
    rm -f "$B/standin.p12" "$B/standin-trust.p12" "$B/standin.cer"
    san="ip:$IP$(awk '!/^#/ && NF > 1 {printf ",dns:%s", $2}' stubs/hosts)"
    keytool -genkeypair -keystore "$B/standin.p12" -storetype PKCS12 -storepass standin -alias standin -keyalg RSA \
        -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" >/dev/null 2>&1
    keytool -exportcert -keystore "$B/standin.p12" -storepass standin -alias standin -file "$B/standin.cer" >/dev/null
    keytool -importcert -noprompt -keystore "$B/standin-trust.p12" -storetype PKCS12 -storepass standin \
        -alias standin -file "$B/standin.cer" >/dev/null
fi
