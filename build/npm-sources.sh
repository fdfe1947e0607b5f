#!/bin/bash
# Run by Maven (generate-sources): npm-sources.sh <basedir> <target>.
# Packs Cordova's Android framework and the Cordova plugins from npm and lays their Java sources out by package
# in <target>/npm-src (a source root). The unpacked packages stay in <target>/npm/<name>/package.
set -euo pipefail
B=$1 T=$2
PKGS=(cordova-android@10.1.2 cordova-plugin-device@2.1.0 cordova-plugin-filepath@1.6.0 cordova-plugin-file@7.0.0
      cordova-plugin-file-transfer@2.0.0)
rm -rf "$T/npm-src"; mkdir -p "$T/npm" "$T/npm-src"
for p in "${PKGS[@]}"; do
  d="$T/npm/${p%@*}"
  if [ ! -f "$d/.$p" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && npm pack -q --prefer-offline "$p" >/dev/null && tar xzf ./*.tgz && touch ".$p")
  fi
  src="$d/package/src/android"; [ "${p%@*}" = cordova-android ] && src="$d/package/framework/src"
  find "$src" -name '*.java' | while read -r f; do
    pkg=$(sed -n 's/^package \([a-zA-Z0-9_.]*\);.*/\1/p' "$f" | head -1)
    mkdir -p "$T/npm-src/${pkg//.//}"; cp "$f" "$T/npm-src/${pkg//.//}/"
  done
done
