#!/bin/bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar/{main,test}.
# Unpacks their classes, then runs aapt v1 over src/main/res and their res: R.java files go to
# target/generated-sources/aapt, the compiled resources to target/android/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/aapt
rm -rf target/aar/x "$gen"
mkdir -p target/android target/aar/x "$gen"
res=() pkgs=()
for scope in main test; do
  out=target/classes
  if [ $scope = test ]; then out=target/test-classes; fi
  mkdir -p $out
  for aar in target/aar/$scope/*.aar; do
    d=target/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31).
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
# framework-res is API 29: aapt gets the manifest without the API 31 attribute dataExtractionRules.
sed -E 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > target/android/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M target/android/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/android/resources.ap_
# Put android:lStar (0x01010647) back into R.styleable.ColorStateListItem, after the other android: attrs.
for r in $(find "$gen" -name R.java); do
  perl -0pi -e '
    /int\[\] ColorStateListItem = \{\s*((?:0x0101\w+,\s*)*)/ or next;
    my $at = () = $1 =~ /0x/g;
    s/(ColorStateListItem_\w+ = )(\d+)/$1 . ($2 < $at ? $2 : $2 + 1)/ge;
    s/(int\[\] ColorStateListItem = \{\s*(?:0x0101\w+,\s*)*)/${1}0x01010647, /;
    s/(\n\s*public static final int ColorStateListItem_)/$1android_lStar = $at;$1/;
  ' "$r"
done
