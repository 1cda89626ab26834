#!/usr/bin/env bash
# Makes R (com.zalvator.game and every library package with resources) and the resource APK that
# Robolectric loads, from src/main/res, the AARs' res/ and src/main/assets, with Debian's aapt (v1).
# Usage: tools/aapt.sh PROJECT_DIR TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1; target=$2; framework=$3
out=$target/aapt; gen=$target/generated-sources/r
[ -n "${SKIP_AAPT:-}" ] && exit 0
mkdir -p "$out" "$gen"
args=(-S "$base/src/main/res"); pkgs=()
for d in "$target"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # aapt v1 reads neither <id name=…/> in values nor an attr named twice in one styleable (newer
  # aapt2 forms): a copy of the library's res/ in the older spelling goes to aapt
  fixed=$target/aar/res/$(basename "$d")
  rm -rf "$fixed"; mkdir -p "$fixed"; cp -r "$d/res/." "$fixed/"
  python3 "$base/tools/aapt1_res.py" "$fixed"
  args+=(-S "$fixed")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# the application id com.hype.online (BuildConfig) is the package the app runs as and names its
# resources by; R keeps the manifest's package com.zalvator.game
sed 's/package="com.zalvator.game"/package="com.hype.online"/' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" --custom-package com.zalvator.game "${args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"
