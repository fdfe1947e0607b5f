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
# The web assets the installer copies into every app: <target>/assets = src/main/assets + www/cordova.js (of
# cordova-android) + www/plugins.zip, which holds each module that www/cordova_plugins.js lists, at its "file" path,
# wrapped as Cordova's tools wrap it (from the npm packages' www/, or from src/main/www-plugins/ for the container's).
rm -rf "$T/assets" "$T/www-plugins"; mkdir -p "$T/assets" "$T/www-plugins"
cp -r "$B/src/main/assets/." "$T/assets/"
cp "$T/npm/cordova-android/package/templates/project/assets/www/cordova.js" "$T/assets/www/"
sed -n 's/.*"id": *"\([^"]*\)", *"file": *"\([^"]*\)".*/\1 \2/p' "$B/src/main/assets/www/cordova_plugins.js" |
while read -r id f; do
  pid=${f#plugins/}; pid=${pid%%/*}; src="$T/npm/$pid/package/${f#plugins/$pid/}"
  [ -f "$src" ] || src="$B/src/main/www-plugins/${f#plugins/}"
  mkdir -p "$T/www-plugins/$(dirname "$f")"
  { echo "cordova.define(\"$id\", function(require, exports, module) {"; cat "$src"; echo; echo "});"; } > "$T/www-plugins/$f"
done
jar --create --no-manifest --file "$T/assets/www/plugins.zip" -C "$T/www-plugins" plugins
# A bundled default app for single-app mode (DefaultAppInstaller reads assets/defaultApps/<name>_<version>.zip, which
# holds mobile.zip and app.properties): the gateway stand-in's sample app.
mkdir -p "$T/default-app" "$T/assets/defaultApps"
jar --create --no-manifest --file "$T/default-app/mobile.zip" -C "$B/stubs/gateway/sample-apps/hello" index.html
cp "$B/stubs/gateway/sample-apps/hello/app.properties" "$T/default-app/"
jar --create --no-manifest --file "$T/assets/defaultApps/hello_1.0.0.zip" -C "$T/default-app" mobile.zip -C "$T/default-app" app.properties
