#!/usr/bin/env bash
# Android build step for Maven (generate-sources): installs aapt when missing, unpacks the AARs
# listed in target/aars.txt (classes into target/classes, res and assets for aapt), runs aapt once
# for R.java and target/resources.ap_, and makes the stand-in server's certificate (target/stubs.jks).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
rm -rf $T/aars $T/generated-sources/r $T/merged-assets
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/merged-assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
RES=(-S src/main/res) PKGS=()
for aar in $(tr ':' '\n' < $T/aars.txt); do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/merged-assets/
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know three newer forms used in these res folders.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A $T/merged-assets \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_
R=$T/generated-sources/r/br/com/norbeto/cifras/R.java
sed -i 's/public static final class/public static class/; s/public final class R/public class R/' $R
# Each library finds its resources through an R of its own package that extends the app's R.
inner=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' $R)
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  [ "$p" = br.com.norbeto.cifras ] && continue
  f=$T/generated-sources/r/${p//.//}/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for c in $inner; do echo "  public static class $c extends br.com.norbeto.cifras.R.$c {}"; done
    echo "}"; } > "$f"
done
if [ ! -f $T/stubs.jks ]; then
  keytool -genkeypair -keystore $T/stubs.jks -storepass changeit -keypass changeit -alias stubs \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.googleapis.com -ext SAN=dns:www.googleapis.com >/dev/null 2>&1
fi
