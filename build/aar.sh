#!/usr/bin/env bash
# Run by exec-maven-plugin (generate-sources). $1 = target dir. Needs: unzip, aapt, android-framework-res.
# 1) unpack every AAR listed in target/aars.txt (written by dependency:build-classpath, Maven's order)
# 2) merge each classes.jar (+ libs/*.jar) into target/aar-classes, copied afresh to target/classes
#    (the output dir is on the compile + test class path of javac, kotlinc and surefire)
# 3) aapt: app res + every AAR res -> app R.java + R.txt, target/resources.ap_; gen-r.py: small R per library package
# 4) write com/android/tools/test_config.properties for Robolectric (binary resources)
# 0) first: target/main-src, a copy of src/main/java less the files build/excluded.txt lists
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
AARS="$T/aar"; GEN="$T/generated-sources/aapt"; CLS="$T/aar-classes"
mkdir -p "$AARS" "$GEN" "$CLS" "$T/test-classes/com/android/tools"
rm -rf "$T/main-src"; cp -a "$B/src/main/java" "$T/main-src"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$B/build/excluded.txt" | while IFS= read -r f; do [ -z "$f" ] || rm -f "$T/main-src/$f"; done
resdirs=(); pkgs=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  d="$AARS/$(basename "$aar" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$CLS" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    [ -d "$d/res" ] && python3 "$B/build/fix-res.py" "$d/res"
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)=$d/R.txt")
  fi
done < <(tr ':' '\n' < "$T/aars.txt")

# target/classes starts each build as exactly the AAR classes: no stale app classes for kapt/Dagger to see
rm -rf "$T/classes"; cp -a "$CLS" "$T/classes"

# android:* resources newer than API 29 (lStar, system_* colors), at their real public ids
SUPP="$T/android-supplement.apk"
aapt package -f -x -M "$B/build/android-supplement/AndroidManifest.xml" -S "$B/build/android-supplement/res" -F "$SUPP"

rm -rf "$GEN"; mkdir -p "$GEN" "$B/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FW" -I "$SUPP" \
  -S "$B/src/main/res" "${resdirs[@]}" -A "$B/src/main/assets" \
  -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_"
python3 "$B/build/gen-r.py" "$T/R.txt" "$GEN" "${pkgs[@]}"
APP_PKG=$(grep -o 'package="[^"]*"' "$B/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)

mkdir -p "$B/src/main/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
sh "$B/stubs/server/keys.sh" "$T" >/dev/null 2>&1   # TLS keys of the app-server stand-in (stubs/server)
echo "aar.sh: $(( ${#resdirs[@]} / 2 )) AAR res dirs linked; R for $APP_PKG + ${#pkgs[@]} library packages"
