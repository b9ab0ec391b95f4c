#!/bin/sh
# Called by the Maven build (generate-sources): unpacks the AARs that Maven copied, puts their classes on the
# class paths, and lets Debian's aapt make R and the resource package (.ap_) that Robolectric loads.
# Arguments: aar dir, test aar dir, classes dir, test classes dir, R source dir, .ap_ path
set -e
aars=$1; test_aars=$2; classes=$3; test_classes=$4; rdir=$5; apk=$6

unpack() {
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d" "$2"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
  done
}
unpack "$aars" "$classes"
unpack "$test_aars" "$test_classes"

res=''; pkgs=''
for d in "$aars"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf "$rdir"; mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" --extra-packages "${pkgs#:}"

mkdir -p "$test_classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_custom_package=com.veltevex.efatura\n' "$apk" \
  > "$test_classes/com/android/tools/test_config.properties"
