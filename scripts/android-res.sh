#!/usr/bin/env bash
# Build step for the Maven build (pom.xml): unpacks the AARs that Maven copied to target/aars, puts their classes
# on the class path (target/classes), rewrites three resource texts that Debian's aapt (v1) rejects, links the
# app's resources with the libraries' into target/resources.ap_ and R.java, and writes the file through which
# Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
# Nothing to do while the linked resources are newer than every input.
if [ -f $t/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$0" $t/aars \
    -newer $t/resources.ap_ | head -n 1)" ]; then exit 0; fi
rm -rf $t/r && mkdir -p $t/r
mkdir -p $t/aar $t/classes/com/android/tools $t/generated-sources/r/com/velriza/app
res=(-S src/main/res)
pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # format= on android: attrs in a styleable, forward @id/ references and <id name=…/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g' \
      -e 's/"@id\//"@+id\//g' \
      -e 's/<id name="([^"]+)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  # The packages whose own code reads their R.
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\\$" >/dev/null; then pkgs+=("$p"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# The libraries' R classes are compiled here, so that only the app's R is left to the Kotlin compiler.
mv $t/r/com/velriza/app/R.java $t/generated-sources/r/com/velriza/app/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.velriza.app
PROPS
