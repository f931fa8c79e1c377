# Run by Maven before compiling: unpacks the AndroidX AARs, builds R and the resources apk with
# Debian's aapt, and tells Robolectric where that apk and the manifest are.
set -e
t=$PWD/target
res=() pkgs=()
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
mkdir -p "$t/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/app.apk" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
