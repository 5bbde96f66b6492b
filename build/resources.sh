#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources), with Debian's aapt in place of the
# Android Gradle plugin: unpacks the AARs that Maven copied to target/aars, puts their classes on
# the class path (target/classes), and compiles the app's resources with theirs into the R classes
# (the app's and each library's) and target/resources.ap_, the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d target/classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 reads framework-res of API 29: drop the API 31 lStar attribute, and write values ids
    # in the form it takes.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
      -e 's/ android:lStar="[^"]*"//g' -e 's/ app:lStar="[^"]*"//g' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -J target/generated-sources/r -F target/resources.ap_ \
  --custom-package com.evvodor.game.sdk --extra-packages "$extra"
