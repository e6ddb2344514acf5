#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources: bash aar-prep.sh <basedir>
# In : target/aars/*.aar (maven-dependency-plugin copy-dependencies, includeTypes=aar)
# Out: AAR classes merged into target/classes (=> on javac + surefire classpath),
#      R.java for app + every library package in target/generated-sources/r,
#      target/resources.ap_, Robolectric's com/android/tools/test_config.properties,
#      TLS fixtures for the stand-in server (stubs/server) in target/tls.
set -euo pipefail
B="${1:-.}"; T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk   # API 29, from Debian android-framework-res
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/robolectric-tmp" \
         "$T/generated-test-resources/robolectric/com/android/tools"
RES_ARGS=(); PKGS=(); ASSET_ARGS=(-A "$B/src/main/assets")
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar/$n"
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then ASSET_ARGS+=(-A "$d/assets"); fi
done
rm -rf "$T/classes/META-INF"   # AAR jar manifests / *.kotlin_module / *.version files are not needed
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# app res first (highest priority), libraries as overlays
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FW" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# keys read by Robolectric 4.18.1 DefaultManifestFactory
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<P
android_merged_manifest=$(realpath "$B/src/main/AndroidManifest.xml")
android_resource_apk=$(realpath "$T/resources.ap_")
android_custom_package=net.melvono.tunnelingbase
P
echo "aar-prep: $(ls "$T"/aars/*.aar | wc -l) AARs, extra-packages=$EXTRA"

# TLS fixtures for the stand-in server: self-signed cert for its host names, JKS trust store, JDK hosts file
HOSTS="api-one.example api-two.example api-three.example api-four.example maps.googleapis.com ip-api.com"
TLS="$T/tls"; mkdir -p "$TLS"
if [ ! -f "$TLS/trust.jks" ]; then
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api-one.example \
    -ext SAN=$(printf 'dns:%s,' $HOSTS | sed 's/,$//') -keystore "$TLS/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias api -keystore "$TLS/server.p12" -storepass changeit -file "$TLS/server.crt"
  keytool -importcert -noprompt -alias api -file "$TLS/server.crt" -keystore "$TLS/trust.jks" -storetype JKS -storepass changeit
fi
printf '127.0.0.1 %s\n' localhost $HOSTS > "$TLS/hosts"
