#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks the AndroidX and Compose AARs (target/aar) so that their classes are on every class path;
#  2. runs Debian's aapt over the plug-in's resources and the libraries' resources: R.java for each
#     package and the resource APK that Robolectric loads;
#  3. lays out the sources to compile in target/sources/main: src/main/java without the files that
#     the pom leaves out (the arguments).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. AARs
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  out="$T/classes"
  case "$name" in monitor-*) out="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
done

# 2. Resources: the libraries' res, made readable for this older aapt
libres=()
packages=()
for dir in "$T"/aar-x/*/; do
  [ -d "$dir/res" ] || continue
  fixed="$dir/res-fixed"
  if [ ! -d "$fixed" ]; then
    cp -r "$dir/res" "$fixed"
    find "$fixed" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d; s# android:lStar="[^"]*"##g' {} +
  fi
  libres+=(-S "$fixed")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$T/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
run_aapt() {
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "$@" "${libres[@]}" \
    "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
}
# This aapt wants attr as the first type unless no type at all takes the first slot. The ids that
# the code names put attr at 0x03 (src/main/res/values/public.xml), so every other type gets a
# slot of its own too: a first run without the pinned ids lists the types, then each type that
# public.xml does not pin gets one pinned entry in a generated overlay.
rm -rf "$T/res-probe" "$T/res-pin"
mkdir -p "$T/res-probe" "$T/res-pin/values"
cp -r src/main/res/. "$T/res-probe/"
rm "$T/res-probe/values/public.xml"
run_aapt -S "$T/res-probe"
python3 - "$T/generated-sources/r/com/galdetix/android/droneid/R.java" src/main/res/values/public.xml \
    "$T/res-pin/values/public.xml" <<'PY'
import re, sys
r = open(sys.argv[1]).read()
pinned = {int(i, 16) >> 16 & 0xff: t for t, i in re.findall(r'<public type="(\w+)" name="\w+" id="(0x[0-9a-f]+)"', open(sys.argv[2]).read())}
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
slot = 1
for t, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', r, re.S):
    if t == 'styleable' or t in pinned.values():
        continue
    name = re.search(r'int (\w+)=', body).group(1)
    slot += 1
    while slot in pinned:
        slot += 1
    out.append('    <public type="%s" name="%s" id="0x7f%02x0000" />' % (t, name, slot))
out.append('</resources>')
open(sys.argv[3], 'w').write('\n'.join(out) + '\n')
PY
run_aapt -S src/main/res -S "$T/res-pin"

# Robolectric reads the plug-in's resources through this file
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galdetix.android.droneid
PROPS

# 3. Sources to compile
rm -rf "$T/sources/main"
mkdir -p "$T/sources"
cp -rl src/main/java "$T/sources/main"
for f in $*; do
  rm -f "$T/sources/main/$f"
done
