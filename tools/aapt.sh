#!/usr/bin/env bash
# Unzips each AAR that maven-dependency-plugin copied to target/aar, puts its classes into
# target/classes, and runs aapt over the app's and the libraries' resources: R into target/gen,
# the resource apk into target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/x $t/classes $t/gen
res=() pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/x/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -0 jpg -0 png -0 wav -0 mp3 -0 ogg \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $t/gen -F $t/app.ap_
