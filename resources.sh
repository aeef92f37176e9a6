#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, links the app's resources with aapt into
# target/resources.ap_ and writes R (and the AppResources names the code uses) to target/generated-sources/r.
set -euo pipefail
TARGET=${1:-target}
GEN=$TARGET/generated-sources/r
mkdir -p "$TARGET/classes" "$GEN"
RES=(-S src/main/res)
PKGS=customer.res:customer.app:customer.resources:customer.base:customer.dh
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
    PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$TARGET/resources.ap_" \
  --extra-packages "$PKGS"
declare -A ALIAS=([id]=IdRes [layout]=LayoutRes [string]=StringRes [drawable]=DrawableRes
  [dimen]=DimenRes [color]=ColorRes [menu]=MenuRes [style]=StyleRes [anim]=AnimRes
  [array]=ArrayRes [raw]=SoundResources [styleable]=StyleableResources)
SED=(-e 's/^public final class R \{/public final class AppResources {/')
for t in "${!ALIAS[@]}"; do
  SED+=(-e "s/^    public static final class $t \{/    public static final class ${ALIAS[$t]} extends $t {}\n    public static class $t {/")
done
for p in res resources dh app; do
  sed -E "${SED[@]}" "$GEN/customer/$p/R.java" > "$GEN/customer/$p/AppResources.java"
done
