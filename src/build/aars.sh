#!/usr/bin/env bash
# 1) unzip every AAR copied by maven-dependency-plugin into target/aars/<groupId.artifactId>/
#    and its classes.jar (+ libs/*.jar) into target/classes (test-scope AARs: into target/test-classes)
# 2) aapt v1: app res + every AAR res -> R.java (app package + --extra-packages) and resources.ap_
# 3) write Robolectric's com/android/tools/test_config.properties (binary resources mode)
# usage: aars.sh <basedir> <target-dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; fw=$3
aars=$target/aars
gen=$target/generated-sources/r
apk=$target/resources.ap_
cfg=$target/generated-test-resources/aapt/com/android/tools
mkdir -p "$aars" "$gen" "$cfg" "$target/classes" "$target/test-classes"

explode() {  # <aar> <unpack-root> <classes-dest>
  local d=$2/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$3"
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
shopt -s nullglob
for f in "$target"/aar-files/main/*.aar; do explode "$f" "$aars" "$target/classes"; done
for f in "$target"/aar-files/test/*.aar; do explode "$f" "$target/aars-test" "$target/test-classes"; done

res_args=(); pkgs=()
for f in "$target"/aar-files/main/*.aar; do
  d=$aars/$(basename "$f" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an R class is only needed for AARs whose R.txt is non-empty (the others never reference R)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
app_pkg=$(tr '\n' ' ' < "$base/src/main/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')

asset_args=(); [ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

# first -S wins: app res, then the AARs (overlays via --auto-add-overlay)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" ${res_args[@]+"${res_args[@]}"} \
  ${asset_args[@]+"${asset_args[@]}"} \
  -I "$fw" \
  -J "$gen" --extra-packages "$extra" \
  -F "$apk"

cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
echo "aars.sh: $(( ${#res_args[@]} / 2 )) AAR res dirs, R packages: $extra"
