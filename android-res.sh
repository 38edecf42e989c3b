#!/bin/bash
# Runs from antrun in generate-sources, after maven-dependency-plugin copied every AAR
# to target/aar/{main,test}/. Unzips each into target/aar/{main,test}/<name>/, then:
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test)
#  2. aapt2: compile each AAR's res/ and src/main/res, link them against the framework into
#     target/resources.ap_ and generate R.java for the app package and every AAR package with res
#     with the ids of the committed src/main/java/com/example/intenyte/R.java kept (--stable-ids)
#  3. javac the libraries' R.java files into target/classes; the app's own R is the committed one
set -euo pipefail
T=target
FW=${1:-/usr/share/android-framework-res/framework-res.apk}   # -I for aapt2 link
rm -rf "$T/res-flat" "$T/gen-r"; mkdir -p "$T/res-flat" "$T/gen-r" "$T/classes" "$T/test-classes"
pkgs=(); overlays=()
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; unzip -qo "$a" -d "$d"
  out="$T/classes"; case "$d" in "$T"/aar/test/*) out="$T/test-classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(basename "$d")
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
    overlays+=(-R "$T/res-flat/$n.zip")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
# "public static int name = 2131034145;" inside "class color" -> "com.example.intenyte:color/name = 0x7f050021"
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); v = $6; sub(";", "", v)
       printf "com.example.intenyte:%s/%s = 0x%08x\n", type, name, v }' \
  src/main/java/com/example/intenyte/R.java > "$T/stable-ids.txt"
aapt2 link -I "$FW" --stable-ids "$T/stable-ids.txt" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" -R "$T/res-flat/app.zip" \
  --java "$T/gen-r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o "$T/resources.ap_"
rm "$T/gen-r/com/example/intenyte/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)
echo "android-res.sh: ${#pkgs[@]} AAR packages with resources, R classes in $T/classes, resources in $T/resources.ap_"
