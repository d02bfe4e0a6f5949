#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies left in target/aar, puts
# their classes on the class path (test-only ones on the test class path), makes R with Debian's aapt
# from src/main/res and the AARs' res, and compiles it. Robolectric reads target/resources.ap_.
set -e
cd target
res=() pkgs=()
for aar in aar/test/*.aar aar/main/*.aar; do
  name=$(basename "$aar" .aar) out=classes
  [ "${aar%/*}" = aar/test ] && { [ -e "aar/main/$name.aar" ] && continue; out=test-classes; }
  rm -rf "x/$name" && mkdir -p "x/$name" "$out" && unzip -qo "$aar" -d "x/$name"
  [ -f "x/$name/classes.jar" ] && unzip -qo "x/$name/classes.jar" -d "$out"
  [ "$out" = classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "x/$name/AndroidManifest.xml" | head -1)")
  if [ -d "x/$name/res" ]; then
    find "x/$name/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "x/$name/res")
  fi
done
rm -rf r && mkdir -p r classes
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find r -name R.java)
