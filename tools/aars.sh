#!/usr/bin/env bash
# Unpacks each AAR that Maven copied (AAR_DIR/main-files, AAR_DIR/test-files) into AAR_DIR/main/NAME
# and AAR_DIR/test/NAME: classes.jar goes on the class path, res/ to aapt.
# Usage: tools/aars.sh AAR_DIR
set -euo pipefail
dir=$1
for kind in main test; do
  [ -d "$dir/$kind-files" ] || continue
  for f in "$dir/$kind-files"/*.aar; do
    name=$(basename "$f" .aar)
    to=$dir/$kind/$name
    [ "$to/.done" -nt "$f" ] && continue
    rm -rf "$to"; mkdir -p "$to"
    (cd "$to" && jar xf "$f")
    touch "$to/.done"
  done
done
