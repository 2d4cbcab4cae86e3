#!/usr/bin/env bash
# Builds what an Android build would hand the compilers and Robolectric, from the AARs that
# maven-dependency-plugin copied into target/aars: one jar of their classes, R classes and the
# resource APK made by Debian's aapt, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res="$1"
target=target
aars="$target/aars"

# 0. Each AAR that maven-dependency-plugin copied, unpacked beside it. The AARs built against the
#    support library are unpacked from a copy that the jetifier rewrote to AndroidX names.
jetified="$target/jetified"
for n in filepicker; do
    if [ -f "$aars/$n.aar" ] && { [ ! -f "$jetified/$n.aar" ] || [ "$aars/$n.aar" -nt "$jetified/$n.aar" ]; }; then
        mkdir -p "$jetified"
        java -cp "$target/jetifier/*" build/Jetify.java "$aars/$n.aar" "$jetified/$n.aar" 2>/dev/null
    fi
done
for a in "$aars"/*.aar; do
    d="${a%.aar}"
    src="$a"
    [ -f "$jetified/$(basename "$a")" ] && src="$jetified/$(basename "$a")"
    if [ ! -d "$d" ] || [ "$src" -nt "$d" ]; then
        rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$src")
        # jar keeps the entries' dates; fresh jars must look newer than step 1's stamp.
        find "$d" -name '*.jar' -exec touch {} +
        # aapt 1 knows <item type="id"> but not the newer <id> tag.
        [ -d "$d/res/values" ] && sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
    fi
done

# 1. The AARs' classes (classes.jar and libs/*.jar), unpacked into target/classes, which is on
#    the class path of javac, kotlinc and surefire alike.
stamp="$target/aar-classes.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -name '*.jar' -newer "$stamp" | head -1)" ]; then
    mkdir -p "$target/classes"
    for j in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        [ -f "$j" ] || continue
        (cd "$target/classes" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$target/classes/META-INF"
    touch "$stamp"
fi

# 2. R classes and the resource APK: the app's resources first, then each AAR's.
res_args=(-S src/main/res)
packages=com.priralor.android.calendar:com.priralor.android.epim_lib
for d in "$aars"/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done
assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework_res" "${res_args[@]}" "${assets_args[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"

# 3. Where Robolectric finds the manifest, the resource APK and the assets.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.priralor.android.essentialpim
PROPS
