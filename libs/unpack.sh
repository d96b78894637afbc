#!/usr/bin/env bash
# Writes each AAR's classes (classes.jar and libs/*.jar) into target/classes, its res folder into
# target/aar-res/<name>, and its package name into target/aar-packages.txt (for aapt's R classes).
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar-res"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/aar-x/$name"
  rm -rf "$work"; mkdir -p "$work"
  unzip -qo "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    rm -rf "$target/aar-res/$name"; cp -r "$work/res" "$target/aar-res/$name"
    # Debian's aapt (v1) reads <id> only as <item type="id">, and refuses a format on android: attrs.
    find "$target/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    # ... and wants an id declared before a layout names it with @id/ ahead of its @+id/.
    ids=$( (grep -rhoE '"@id/[A-Za-z0-9_]+"' "$target/aar-res/$name" || true) | sort -u | sed -E 's|"@id/(.*)"|<item type="id" name="\1"/>|')
    if [ -n "$ids" ]; then
      mkdir -p "$target/aar-res/$name/values"; echo "<resources>$ids</resources>" > "$target/aar-res/$name/values/aapt-ids.xml"
    fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
  fi
done
