#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory: brings Capacitor from npm, unpacks the
# AARs that copy-dependencies left in $1/aars, links all resources with aapt2 into $1/app.apk and
# writes the libraries' R classes. The app keeps its own src/main/java/com/dalvomex/app/R.java.
set -euo pipefail
out=$1
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund
rm -rf "$out/aar" "$out/res" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/res" "$out/assets" "$out/classes" "$out/generated-sources/r"
packages=com.getcapacitor.android
links=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$out/classes"
  for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/res/$name.zip"
    links+=(-R "$out/res/$name.zip")
  fi
done
aapt2 compile --dir "$cap/res" -o "$out/res/capacitor.zip"
aapt2 compile --dir src/main/res -o "$out/res/app.zip"
cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
# The ids that src/main/java/com/dalvomex/app/R.java gives keep their numbers.
cat > "$out/stable-ids.txt" <<'EOF'
com.dalvomex.app:mipmap/ic_launcher = 0x7f0c0000
com.dalvomex.app:string/accessibility_service_description = 0x7f0d001b
com.dalvomex.app:string/app_name = 0x7f0d001d
com.dalvomex.app:style/AppTheme.NoActionBar = 0x7f0e0006
com.dalvomex.app:xml/accessibility_service_config = 0x7f100000
com.dalvomex.app:xml/config = 0x7f100001
EOF
aapt2 link -o "$out/app.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" -R "$out/res/capacitor.zip" \
  -R "$out/res/app.zip" --extra-packages "$packages" --stable-ids "$out/stable-ids.txt" \
  --java "$out/generated-sources/r" -A "$out/assets"
rm "$out/generated-sources/r/com/dalvomex/app/R.java"
