#!/usr/bin/env bash
# Called by Maven (generate-sources). Puts the aars' classes on the classpath, makes R and the
# binary resources Robolectric reads with one aapt run, and compiles the native stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-target}"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native" src/main/assets
packages=()
res_args=()
for kind in main test; do
  for aar in "$T"/aar/$kind/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      # aapt v1 rejects <id name=".."/>; the same entry as an item it reads.
      [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
    fi
    out="$T/classes"; [ $kind = test ] && out="$T/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ $kind = main ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
base=$(pwd)
case "$T" in /*) out_base="" ;; *) out_base="$base/" ;; esac
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out_base$T/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.velnerix.ancvpn
PROPS
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$T/native/lib$(basename "${c%.c}").so" "$c"
done
