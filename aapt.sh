#!/usr/bin/env bash
# Run by pom.xml: unpacks the AARs that Maven copied under target/, puts their classes on the
# classpath, and compiles the app's resources with theirs into R.java and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar && mkdir -p target/aar target/classes target/test-classes
res=()
packages=()
for aar in target/aars/*.aar target/test-aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    case "$aar" in target/test-aars/*) classes=target/test-classes ;; *)
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/resources.ap_
