#!/usr/bin/env bash
# The build's own helper, run by Maven in generate-sources: Maven downloads AARs but puts none on a class path.
# It unpacks each AAR's classes (compile ones into target/classes, runtime and test ones into target/test-classes),
# mends the three things in their res/ that Debian's aapt v1 rejects, and runs aapt for R and the resource apk.
set -euo pipefail
T=target
AAR=$T/aar
GEN=$T/generated-sources/r
if [ -f $T/aapt.stamp ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer $T/aapt.stamp)" ]; then
    exit 0
fi
rm -rf $AAR $GEN
mkdir -p $AAR/ids/values $GEN $T/classes $T/test-classes
tr ':' '\n' < $T/aars.txt | sort > $AAR/main.list
tr ':' '\n' < $T/test-aars.txt | sort | comm -23 - $AAR/main.list > $AAR/test.list

unpack() { # $1: list of AARs, $2: where their classes go
    while read -r aar; do
        [ -n "$aar" ] || continue
        dir=$AAR/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done < "$1"
}
unpack $AAR/main.list $T/classes
unpack $AAR/test.list $T/test-classes

res_args=(-S src/main/res -S $AAR/ids)
packages=()
while read -r aar; do
    dir=$AAR/$(basename "$aar" .aar)
    [ -d "$dir/res" ] || continue
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[^/>]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done < $AAR/main.list

# Every id declared up front, so that an @id/x used before its @+id/x links.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $AAR/*/res 2>/dev/null | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > $AAR/ids/values/ids.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
touch $T/aapt.stamp
