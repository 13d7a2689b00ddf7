#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs listed in $1 (classes into target/classes)
# and links the app's and their resources with aapt into R.java and target/resources.ap_.
set -euo pipefail
rm -rf target/aar
mkdir -p target/aar target/classes target/generated-sources/r
res=(-S src/main/res)
packages=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt 1 wants <item type="id"> where newer AARs write <id>
        { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/'
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
