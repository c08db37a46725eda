#!/usr/bin/env bash
# The Android part of the build, run by pom.xml in generate-sources:
#  - unpacks the AARs that Maven fetched (classes onto the class paths, res/ into aapt),
#  - compiles the app's resources with the AARs' ones using Debian's aapt, writing R for the app
#    and for each AAR's package, and packs resources and assets for Robolectric,
#  - builds the renderer stand-in's native libraries (stubs/native) with gcc for this machine.
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res_dirs=(-S "$base/src/main/res")
packages=()
for aar in "$target"/test-aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Test-only AARs (Robolectric's androidx.test) go onto the test class path alone.
    classes="$target/classes"
    [ -e "$target/aars/$name.aar" ] || classes="$target/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip answers 11 for a jar that holds nothing but META-INF.
      [ ! -e "$jar" ] || unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
  fi
  if [ -e "$target/aars/$name.aar" ] && [ -d "$dir/res" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_dirs[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.calvario.hps.pdf.reader
PROPS

# The renderer stand-in: pdf_reader does the work, the other six are empty so that
# ViewerUtils.LoadNativeLibs finds every library it loads.
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/stubs/native/pdf_reader.c" -o "$target/native/libpdf_reader.so"
for lib in gnustl_shared A3DLIBS hps_core hps_sprk hps_sprk_ops hps_sprk_exchange; do
  gcc -shared -fPIC -x c /dev/null -o "$target/native/lib$lib.so"
done

# The Dropbox stand-in's key and certificate (RSA, for both of Dropbox's API hosts), and the trust
# list that the Dropbox SDK reads from the class path in place of its own: each certificate as a
# 2-byte big-endian length and its DER bytes, the list ended by two zero bytes.
keystore="$target/test-classes/dropbox-stand-in.p12"
if [ ! -e "$keystore" ]; then
  "$java_home/bin/keytool" -genkeypair -alias dropbox -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.dropboxapi.com" -ext "SAN=dns:api.dropboxapi.com,dns:content.dropboxapi.com" \
    -storetype PKCS12 -keystore "$keystore" -storepass standin -keypass standin
  "$java_home/bin/keytool" -exportcert -alias dropbox -keystore "$keystore" -storepass standin \
    -file "$target/dropbox-stand-in.der"
  length=$(stat -c %s "$target/dropbox-stand-in.der")
  mkdir -p "$target/test-classes/com/dropbox/core"
  { printf "\\x$(printf %02x $((length >> 8)))\\x$(printf %02x $((length & 255)))"
    cat "$target/dropbox-stand-in.der"
    printf '\x00\x00'; } > "$target/test-classes/com/dropbox/core/trusted-certs.raw"
fi
