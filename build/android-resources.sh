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
# Stand-in service account for createNotification (assets/service-account.json), read by GoogleCredential as it
# stands and accepted by the token stand-in in stubs/googleapis: a fresh RSA key each build, never committed.
mkdir -p "$target/assets"
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$target/tmp/service-account.pem" 2>/dev/null
cat > "$target/assets/service-account.json" <<JSON
{
  "type": "service_account",
  "project_id": "YOUR_PROJECT_ID",
  "private_key_id": "$(openssl rand -hex 20)",
  "private_key": "$(awk '{printf "%s\\n", $0}' "$target/tmp/service-account.pem")",
  "client_email": "push-sender@YOUR_PROJECT_ID.iam.gserviceaccount.com",
  "client_id": "1$RANDOM$RANDOM$RANDOM",
  "token_uri": "https://oauth2.googleapis.com/token"
}
JSON
rm "$target/tmp/service-account.pem"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Key and certificate of the HTTPS stand-ins (stubs/photoserver, stubs/googleapis) for the host names below. Made
# here, never committed; the same file is the tests' trust store. "changeit" is a fixed build password, not a secret.
rm -f "$target/photo-server.jks"
keytool -genkeypair -keystore "$target/photo-server.jks" -storetype PKCS12 -storepass changeit -alias photos \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=photos.example \
  -ext SAN=dns:photos.example,dns:imagehost.example,dns:photohost.example,dns:maps.googleapis.com,dns:oauth2.googleapis.com,dns:fcm.googleapis.com
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.velmetec.trackback
PROPS
