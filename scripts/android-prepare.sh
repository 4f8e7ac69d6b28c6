#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project's base directory:
#   bash scripts/android-prepare.sh <build dir> <manifest> <res dir> <assets dir>
# 1. unpacks every AAR that maven-dependency-plugin copied to <build>/aar-files/{main,test}/
# 2. puts their classes (classes.jar, libs/*.jar) into <build>/classes (main) or <build>/test-classes (test)
# 3. runs aapt once: R.java for the app and for every AAR's package (same ids everywhere),
#    and <build>/resources.ap_, the resource apk that Robolectric reads (test_config.properties).
set -euo pipefail
build=$(realpath -m "${1:-target}")
manifest=${2:-src/main/AndroidManifest.xml}
res=${3:-src/main/res}
assets=${4:-src/main/assets}
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack() { # <scope> <classes dir>
  local scope=$1 classes=$2 aar dir jar
  mkdir -p "$classes" "$build/aar/$scope"
  for aar in "$build/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$build/aar/$scope/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
  return 0
}
unpack main "$build/classes"
unpack test "$build/test-classes"

# -S for the app's res first (it wins), then every AAR's res; --auto-add-overlay merges them.
args=(-S "$res")
packages=()
for dir in "$build"/aar/main/*; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
[ -d "$assets" ] && args+=(-A "$assets")
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$build/generated-sources/r"
cmd=("$aapt" package -f -m --auto-add-overlay -M "$manifest" "${args[@]}" -I "$framework"
     --extra-packages "$extra" -J "$build/generated-sources/r" -F "$build/resources.ap_")
printf '%q ' "${cmd[@]}" > "$build/aapt-command.txt"
"${cmd[@]}"
