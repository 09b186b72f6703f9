#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, compiles
# the AIDL interfaces and makes R and the resources APK with Debian's aapt (see BUILD-NOTES).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
gen="$target/generated-sources/android"
x="$target/aar/x"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$x" "$target/classes" "$target/test-classes/com/android/tools"

# Unpacks one AAR: its res/ and R.txt beside the others, its classes into $2.
unpack() {
  local aar=$1 into=$2 name
  name=$(basename "$aar" .aar)
  rm -rf "$x/$name" && mkdir -p "$x/$name"
  unzip -qq -o "$aar" -d "$x/$name" -x 'jni/*' 'lint.jar' 2>/dev/null || [ $? -eq 11 ]
  # The WireGuard backend is native Android code: its stand-in in stubs/app takes its place.
  unzip -qq -o "$x/$name/classes.jar" -d "$into" -x 'com/wireguard/android/backend/GoBackend*' 2>/dev/null \
    || [ $? -eq 11 ]
  for jar in "$x/$name"/libs/*.jar; do [ -e "$jar" ] && unzip -qq -o "$jar" -d "$into"; done
  return 0
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/all/*.aar; do
  [ -e "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Debian's aapt 1 reads neither the <id name=""/> shorthand nor android:lStar (API 31).
resdirs=() packages=()
for d in "$x"/*/; do
  if [ -d "$d/res" ]; then
    { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d'
    resdirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}"

for f in $(find "$base/src/main/aidl" -name '*.aidl' 2>/dev/null); do
  aidl -I"$base/src/main/aidl" -o"$gen" "$f"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyvara.vpn
PROPS
