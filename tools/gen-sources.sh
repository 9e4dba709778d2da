#!/bin/bash
# Generates, into the Maven build directory:
#   generated-sources/r/        R.java for the app package and every --extra-packages package (aapt)
#   generated-sources/protobuf/ Java for src/main/proto/**/*.proto (protoc)
#   resources.ap_               binary resources + compiled manifest + assets, loaded by Robolectric
# Run by exec-maven-plugin in the generate-sources phase, after maven-antrun-plugin has unpacked
# the AARs into BUILD_DIR/aar/main/<artifactId>/ in the initialize phase.
#
# usage: gen-sources.sh BASEDIR BUILD_DIR APP_PACKAGE [EXTRA_PACKAGES (colon separated)]
# tools: aapt (Debian: aapt), protoc (Debian: protobuf-compiler); override with $AAPT / $PROTOC;
#        framework: $ANDROID_FRAMEWORK_RES (Debian: android-framework-res).
set -euo pipefail
basedir=$1 build=$2 app_pkg=$3 extra_pkgs=${4:-}

framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}
protoc=${PROTOC:-protoc}

r_out=$build/generated-sources/r
pb_out=$build/generated-sources/protobuf
apk=$build/resources.ap_
rm -rf "$r_out" "$pb_out" "$apk"
mkdir -p "$r_out" "$pb_out"      # aapt does not create the -J directory

# The app's res/ first: with several -S, the leftmost wins; --auto-add-overlay lets the later
# (library) directories add resources the app does not define (Theme.AppCompat.*, abc_* ...).
res_args=(-S "$basedir/res")
for d in "$build"/aar/main/*/res; do
  if [ -d "$d" ] && [ -n "$(ls -A "$d")" ]; then res_args+=(-S "$d"); fi
done
asset_args=()
if [ -d "$basedir/assets" ]; then asset_args=(-A "$basedir/assets"); fi
extra_args=()
if [ -n "$extra_pkgs" ]; then extra_args=(--extra-packages "$extra_pkgs"); fi

"$aapt" package -f -m --auto-add-overlay \
  -M "$basedir/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]+"${asset_args[@]}"}" \
  -I "$framework" \
  --custom-package "$app_pkg" "${extra_args[@]+"${extra_args[@]}"}" \
  -J "$r_out" \
  -F "$apk"
# the project's own com/ixdeVan/Manifest.java wins over the one aapt writes for <permission>s
find "$r_out" -name Manifest.java -delete

shopt -s nullglob globstar
protos=("$basedir"/src/main/proto/**/*.proto)
if [ ${#protos[@]} -gt 0 ]; then
  "$protoc" --proto_path="$basedir/src/main/proto" --java_out="$pb_out" "${protos[@]}"
fi
echo "gen-sources: R.java for $app_pkg${extra_pkgs:+:$extra_pkgs}; ${#protos[@]} .proto file(s); $apk"
