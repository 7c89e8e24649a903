#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
# 1. unpacks every AAR dependency (list + order from dependency:build-classpath)
# 2. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs into target/test-classes)
# 3. runs aapt (v1, Debian package `aapt`) over src/main/res + every AAR's res/ -> R.java files + resources.ap_
# 4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASEDIR="$1"          # ${project.basedir}
TARGET="$2"           # ${project.build.directory}
CLASSES="$3"          # ${project.build.outputDirectory}
TEST_CLASSES="$4"     # ${project.build.testOutputDirectory}

FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

AAR_DIR="$TARGET/aar"
GEN="$TARGET/generated-sources/r"
mkdir -p "$AAR_DIR" "$CLASSES" "$TEST_CLASSES"

extract() { # zip dest [entries...]
  local zip="$1" dest="$2"; shift 2
  mkdir -p "$dest"
  (cd "$dest" && jar xf "$zip" "$@")
}

unpack_aar() { # aar-path -> prints unpacked dir
  local aar="$1" name dir
  name="$(basename "$aar" .aar)"
  dir="$AAR_DIR/$name"
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; extract "$aar" "$dir"; touch "$dir/.unpacked"
  fi
  echo "$dir"
}

add_classes() { # unpacked-aar-dir dest-classes-dir
  local dir="$1" dest="$2" j
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF"
  true
}

read_list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }

RUNTIME_AARS="$(read_list "$TARGET/aar-runtime.classpath")"
TEST_AARS="$(read_list "$TARGET/aar-test.classpath")"

RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  dir="$(unpack_aar "$aar")"
  add_classes "$dir" "$CLASSES"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')")
  fi
done <<< "$RUNTIME_AARS"

# AARs only on the test class path (androidx.test:monitor, espresso-idling-resource, ...)
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  grep -qxF "$aar" <<< "$RUNTIME_AARS" && continue
  dir="$(unpack_aar "$aar")"
  add_classes "$dir" "$TEST_CLASSES"
done <<< "$TEST_AARS"

ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")

rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=""
[ ${#PKGS[@]} -gt 0 ] && EXTRA="$(IFS=:; echo "${PKGS[*]}")"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" --custom-package ru.galbeto.messages \
  -J "$GEN" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$TARGET/resources.ap_"
set +x

# A package whose stale R.java also sits in src/main/java (the pom leaves that file out of compilation)
# gets aapt's R compiled here, since the pom's exclude would drop the generated one too.
for r in $(cd "$GEN" && find . -name R.java); do
  if [ -f "$BASEDIR/src/main/java/$r" ]; then
    javac -nowarn -d "$CLASSES" "$GEN/$r" && rm "$GEN/$r"
  fi
done

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
PROPS
