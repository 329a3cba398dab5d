#!/bin/sh
# Called by exec-maven-plugin in generate-sources:
#   android-prepare.sh <basedir> <project.build.directory>
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/<scope>/
# 2. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (test scope: target/test-classes)
# 3. runs aapt: R.java for the app + every AAR package with an R.txt, and target/resources.ap_
set -eu

BASE=$1
OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$OUT/generated-sources/aapt

command -v aapt >/dev/null 2>&1 || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
command -v unzip >/dev/null 2>&1 || { echo "unzip missing: apt-get install -y unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$OUT/aar" "$GEN"
# target/tmp is java.io.tmpdir of the surefire JVM (see pom argLine); it must exist
mkdir -p "$OUT/aar" "$GEN" "$OUT/classes" "$OUT/test-classes" "$OUT/tmp"

RES_ARGS=""
PACKAGES=""
for aar in "$OUT"/aar-files/*/*.aar; do
    [ -e "$aar" ] || continue
    scope=$(basename "$(dirname "$aar")")
    dir=$OUT/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"

    if [ "$scope" = test ]; then classes=$OUT/test-classes; else classes=$OUT/classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$scope" = test ] && continue

    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS="$RES_ARGS -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        case ":$PACKAGES:" in
            *":$pkg:"*) ;;
            *) PACKAGES=${PACKAGES:+$PACKAGES:}$pkg ;;
        esac
    fi
done

# App res first, then the AAR res dirs (earlier -S wins; --auto-add-overlay lets later dirs add new names).
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -I "$FRAMEWORK" \
    -S "$BASE/src/main/res" $RES_ARGS \
    -J "$GEN" \
    -F "$OUT/resources.ap_" \
    ${PACKAGES:+--extra-packages $PACKAGES}

echo "aapt: R.java for $(find "$GEN" -name R.java | wc -l) packages, $OUT/resources.ap_"
