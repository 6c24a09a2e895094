#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the AAR libraries that the dependency plugin copied,
# puts their classes into target/classes and generates R with Debian's aapt from the app's and their resources.
set -euo pipefail
base=$1
target=$base/target
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/tmp" "$target/test-classes/com/android/tools"
res=(-S "$base/src/main/res")
pkgs=()
for aar in $(cd "$target/aars" && find . -name '*.aar' | sort); do
  case $aar in ./com/android/support/versionedparcelable/*) continue ;; esac
  dir=$target/aar/$(dirname "$aar" | cut -c3- | tr / _)
  unzip -qo "$target/aars/$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  case $aar in ./androidx/core/core/*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Key and certificate of the photo-server stand-in (stubs/photoserver) for https://photos.example. Made here, never
# committed; the same file is the tests' trust store. "changeit" is a fixed build password, not a secret.
if [ ! -f "$target/photo-server.jks" ]; then
  keytool -genkeypair -keystore "$target/photo-server.jks" -storetype PKCS12 -storepass changeit -alias photos \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=photos.example -ext SAN=dns:photos.example
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.velmetec.trackback
PROPS
