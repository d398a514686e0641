#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts their classes in
# target/classes, makes R of the app and of each library with Debian's aapt, and makes the
# certificate of the catalog stand-in in stubs/.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/stub"

recursos=(-S src/main/res)
paquetes=()
for aar in "$T"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd "$T/classes" && jar xf "../../$dir/classes.jar")
    [ -d "$dir/res" ] && recursos+=(-S "$dir/res")
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${recursos[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.sl.kstore
EOF

if [ ! -f "$T/stub/servidor.p12" ]; then
    keytool -genkeypair -keystore "$T/stub/servidor.p12" -storetype PKCS12 -storepass kstore-stub \
        -alias servidor -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=apps.ejemplosoft.example -ext SAN=dns:apps.ejemplosoft.example
fi
