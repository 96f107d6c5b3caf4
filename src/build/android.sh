#!/usr/bin/env bash
# Android build steps for the Robolectric-hosted Maven build. Maven runs it from the project
# root in generate-sources (exec-maven-plugin), after maven-dependency-plugin has listed the AARs.
#  1. AARs: classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test);
#     res/ of the main ones to aapt.
#  2. Debian's aapt (v1): R.java for com.taltaren and for every library package with an R.txt,
#     except packages whose R.java is committed under src/main/java (androidx.viewpager),
#     and the resource APK target/android/resources.ap_ (with src/main/assets).
#  3. com/android/tools/test_config.properties: tells Robolectric (binary resources) where they are.
#  4. target/native/lib<name>.so from each stubs/**/<name>.c with gcc (the stand-ins' JNI libraries).
set -euo pipefail
shopt -s nullglob
java_home=${1:?usage: android.sh JAVA_HOME}
T=target
FW=/usr/share/android-framework-res/framework-res.apk
for tool in aapt gcc; do
  command -v "$tool" >/dev/null || { echo "android.sh: $tool not found (apt-get install aapt android-framework-res gcc)" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "android.sh: $FW not found (apt-get install android-framework-res)" >&2; exit 1; }

extract() { # $1 zip file, $2 directory
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    mkdir -p "$2" && (cd "$2" && "$java_home/bin/jar" xf "$1")
  fi
}

rm -rf "$T/aar" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/android" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

res=(-S src/main/res)  # the app's own res first: aapt lets the first -S win
pkgs=()
n=0
explode() { # $1: file of ':'-separated .aar paths (Maven's order), $2: classes dir, $3: main|test
  [ -s "$1" ] || return 0
  local aar d pkg jar
  while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    n=$((n + 1))
    d="$PWD/$T/aar/$(printf %03d $n)-$(basename "$aar" .aar)"  # numbered: two AARs may share a file name
    extract "$aar" "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$2"; fi
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    if [ "$3" != main ]; then continue; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -s "$d/R.txt" ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then
      pkgs+=("$pkg")
    fi
  done < <(tr ':' '\n' < "$1")
}
explode "$T/aar-main.txt" "$PWD/$T/classes" main
explode "$T/aar-test.txt" "$PWD/$T/test-classes" test

# aapt's API-29 framework knows no foregroundServiceType names newer than API 29; Robolectric reads
# the manifest itself (test_config below), so aapt gets a copy without that attribute.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/android/AndroidManifest.xml"

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
aapt package -f -m --auto-add-overlay \
  -M "$T/android/AndroidManifest.xml" "${res[@]}" -A src/main/assets \
  -I "$FW" \
  -J "$T/generated-sources/r" --custom-package com.taltaren "${extra[@]}" \
  -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.taltaren
PROPS

while IFS= read -r -d '' c; do
  gcc -shared -fPIC -O2 -Wall -Werror -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$T/native/lib$(basename "$c" .c).so" "$c"
done < <(find stubs -name '*.c' -print0 2>/dev/null)
