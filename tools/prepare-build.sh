#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the unpacked AARs' classes on the class path,
# packs the built-in apps' assets and makes R (and BuildConfig) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target

mkdir -p $t/classes $t/aars
res_args=() packages=()
for f in $t/aar-files/*.aar; do
  d=$t/aars/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for aar in $t/aars/*/; do
  if [ ! -e "$t/classes/.aar-$(basename "$aar")" ]; then
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      # unzip exits 11 for a jar that holds nothing but META-INF.
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d $t/classes || [ $? = 11 ]; fi
    done
    # Dialect of the newer AAR tool that aapt does not read.
    [ -d "$aar/res" ] && find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    touch "$t/classes/.aar-$(basename "$aar")"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
# The AAR's own SQLite engine needs a native library; stubs/ holds its stand-in.
rm -f $t/classes/com/couchbase/lite/android/AndroidSQLiteStorageEngineFactory*.class

# Assets: each folder under src/main/assets/ named after a built-in app ships as that app's archive.
rm -rf $t/assets && mkdir -p $t/assets
for app in src/main/assets/*/; do
  [ -d "$app" ] || continue
  name=$(basename "$app"); [ "$name" = defaultApp ] && name='$defaultApp'
  (cd "$app" && zip -qr -X "$OLDPWD/$t/assets/$name.zip" .)
done

mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
  -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_

# What the Android build generates besides R.
cat > $t/generated-sources/r/com/obrolio/BuildConfig.java <<JAVA
package com.obrolio;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)";
}
JAVA
