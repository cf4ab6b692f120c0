#!/usr/bin/env bash
# Build step: puts the AARs' classes on the class path, compiles the manifest and src/main/res with
# Debian's aapt into the resource package Robolectric loads, and fails if aapt's ids differ from R.java.
# androidx.core's classes read androidx.core.R at run time: aapt makes it from core's own res.
set -euo pipefail
shopt -s nullglob
out=$1
for aar in "$out"/aar/*.aar; do
  dest="$out/classes"; [[ $aar == *test-monitor* ]] && dest="$out/test-classes"
  mkdir -p "$dest"
  unzip -p "$aar" classes.jar > "$out/aar/classes.jar"
  unzip -qo "$out/aar/classes.jar" -d "$dest"
done
rm -rf "$out/aapt" "$out/aar/core-res" "$out/generated-r" && mkdir -p "$out/aapt" "$out/generated-r"
unzip -qo "$out/aar/core.aar" 'res/*' -d "$out/aar/core-res"
# API 29's framework-res has no android:lStar, which core's styleable names.
sed -i '/android:lStar/d' "$out/aar/core-res/res/values/values.xml"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S "$out/aar/core-res/res" --auto-add-overlay \
  --extra-packages androidx.core -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/aapt/resources.ap_" -J "$out/aapt"
mv "$out/aapt/androidx" "$out/generated-r/"
python3 - "$out/aapt/com/dalrario/imozana/R.java" src/main/java/com/dalrario/imozana/R.java <<'PY'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1); continue
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: found[kind, m.group(1)] = int(m.group(2), 0)
    return found
made, given = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{k}.{n}: aapt {made[k, n]:#x}, R.java {given[k, n]:#x}' for k, n in made if (k, n) in given and made[k, n] != given[k, n]]
if bad: sys.exit('aapt ids differ from R.java:\n' + '\n'.join(bad))
PY
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/aapt/resources.ap_
android_custom_package=com.dalrario.imozana
PROPS
