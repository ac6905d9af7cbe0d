#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): unpacks the classes of each AAR that
# dependency:list wrote to target/aars.txt (test-scope ones into test-classes), then links the
# app's and the libraries' resources with Debian's aapt into R.java and target/resources.ap_,
# and tells Robolectric where they are.
set -euo pipefail
target=$1
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
while IFS=: read -r group artifact type version scope path; do
    [ "$type" = aar ] || continue
    path=${path%% *}
    dir="$target/aar/$group.$artifact"
    unzip -q -o "$path" -d "$dir"
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id" .../>
        { grep -rl '<id name=' "$dir/res" || true; } |
            xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*>/<item type="id" name="\1"\/>/g'
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done < <(sed 's/^ *//' "$target/aars.txt")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.seltalin.multiportal
EOF
