#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied ($1/main, $1/test) into the class
# folders under $2, and links the app's resources with theirs into R and resources.ap_ (aapt).
set -euo pipefail
aars=$1 target=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
links=() packages=()
unpack() { # AAR, class folder
    local dir="$aars/unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then links+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
}
for aar in "$aars"/main/*.aar; do unpack "$(realpath "$aar")" "$target/classes"; done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/main/$(basename "$aar")" ] || unpack "$(realpath "$aar")" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${links[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
