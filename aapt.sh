#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the unpacked AARs where javac
# and surefire see them, and generates R for the app and every library package with Debian's
# aapt, packing the resources and assets into target/app.ap_ for Robolectric.
set -euo pipefail
target=$1
framework_res=$2
cd "$(dirname "$0")"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
packages=()
for file in "$target"/aars/*.aar; do
    aar="${file%.aar}/"
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    dest="$target/classes"
    case "$(basename "$aar")" in *.monitor*) dest="$target/test-classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]; fi
    done
    if [ -d "$aar"res ]; then
        res+=(-S "$aar"res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -A src/main/assets -I "$framework_res" -F "$target/app.ap_"
