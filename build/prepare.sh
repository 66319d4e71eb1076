#!/bin/bash
# Puts the AARs' classes on the class path (target/classes) and links the app's resources with
# Debian's aapt2 into R (target/generated-sources/aapt) and target/resources.ap_ for Robolectric.
# The id values of the committed R.java and androidx/appcompat/R$string.java, and the raw resource
# numbers of build/pinned-ids.txt, are kept through aapt2's --stable-ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=club.bradelix.dianjian
mkdir -p $T/classes $T/aar $T/aapt $T/generated-sources/aapt

packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -x "META-INF/*" -d $T/classes >/dev/null
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o $T/aapt/"$name".zip
    fi
    touch "$dir/.done"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# stable ids: the committed R.java's ids, R$string's strings, then build/pinned-ids.txt
ids=$T/aapt/stable-ids.txt
sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(0x7f08[0-9a-f]*\);.*/'$PKG':id\/\1 = \2/p' \
  src/main/java/club/bradelix/dianjian/R.java > $ids
sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' 'src/main/java/androidx/appcompat/R$string.java' |
  while read -r n v; do printf '%s:string/%s = 0x%08x\n' $PKG "$n" "$v"; done >> $ids
sed '/^#/d; /^$/d; s/^/'$PKG':/' build/pinned-ids.txt >> $ids

rm -rf $T/aapt/app && mkdir -p $T/aapt/app/ids/values
# every id of the committed R.java exists, so that each keeps its value
{ echo '<resources>'; sed -n 's/.*int \([A-Za-z0-9_]*\) = 0x7f08.*/  <item type="id" name="\1" \/>/p' \
  src/main/java/club/bradelix/dianjian/R.java; echo '</resources>'; } > $T/aapt/app/ids/values/ids.xml
aapt2 compile --dir $T/aapt/app/ids -o $T/aapt/app/ids.zip
[ -d src/main/res ] && aapt2 compile --dir src/main/res -o $T/aapt/app/res.zip
libs=()
for z in $T/aapt/*.zip; do libs+=(-R "$z"); done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# one level down (r/), so that the pom's exclusion of the committed R.java doesn't match the generated one
rm -rf $T/aapt/gen && mkdir -p $T/aapt/gen/r
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml -o $T/aapt/resources.ap_ \
  --java $T/aapt/gen/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --auto-add-overlay --no-version-vectors --stable-ids $ids "${assets[@]}" "${libs[@]}" -R $T/aapt/app/ids.zip -R $T/aapt/app/res.zip
rm -rf $T/generated-sources/aapt && mv $T/aapt/gen $T/generated-sources/aapt && mv $T/aapt/resources.ap_ $T/resources.ap_
