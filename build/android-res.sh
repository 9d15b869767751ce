#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied into $1 onto the class path ($2; androidx.test
# monitor's onto the test one, $3), then compiles the app's res with every AAR's res into R ($4)
# and the resource apk that Robolectric reads ($5).
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 r_dir=$4 apk=$5
root=$(pwd)
mkdir -p "$classes" "$test_classes" "$r_dir"
res=() pkgs=()
for aar in "$aars"/*.aar; do
  dir="$aars/unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$classes
  case $(basename "$aar") in androidx.test.monitor*) out=$test_classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r_dir" -F "$apk" --extra-packages "$extra"
