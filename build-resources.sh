#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes in target/classes and
# compiles the app's resources with theirs into target/resources.ap_ with Debian's aapt, making
# the R classes of the AARs in target/r (the app's own R.java is in src/main/java).
set -e
root=$(cd "$(dirname "$0")" && pwd)
cd "$root/target/aars"
res=() packages=()
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d ../classes
    [ -d "$dir/res" ] || continue
    rm -rf "$dir/res/values-v31"
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf ../r && mkdir ../r
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    --auto-add-overlay -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J ../r -F ../resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -r ../r/com/mirazo
