#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, links the app's resources with aapt into
# target/resources.ap_ and writes R (for the manifest package and the --extra-packages) to target/generated-sources/r.
set -euo pipefail
TARGET=${1:-target}
GEN=$TARGET/generated-sources/r
mkdir -p "$TARGET/classes" "$GEN"
RES=(-S src/main/res)
PKGS=
for aar in "$TARGET"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  if [ ! -f "$TARGET/classes/.${dir##*/}" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$TARGET/classes"; fi
    done
    touch "$TARGET/classes/.${dir##*/}"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$TARGET/resources.ap_" \
  --extra-packages "$PKGS"
