#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Maven copies the AARs to target/aars but puts none on a
# class path: this unpacks each one's classes into target/classes, links the app's resources with
# theirs through Debian's aapt, keeps the libraries' R classes, checks that the checked-in R.java
# holds aapt's numbers, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target un=target/aar gen=target/generated-sources/aapt
rm -rf "$un" "$gen" target/aapt-r
mkdir -p "$un" "$gen" target/aapt-r $t/classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$un/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 takes no <id> tag in values files
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/aapt-r -F $t/resources.ap_
# The app's R is the checked-in one: each name it shares with aapt's must carry aapt's number.
fields() {
  awk '/ class [a-z]+ /{c=$5} match($0,/int [A-Za-z_0-9]+ *= *[0-9a-fx]+/){s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s); sub(/=/," ",s); print c "." s}' "$1" |
    while read -r k v; do echo "$k $((v))"; done | sort
}
drift=$(join <(fields target/aapt-r/br/ia/scanprovanativo/R.java) <(fields src/main/java/br/ia/scanprovanativo/R.java) | awk '$2 != $3')
[ -z "$drift" ] || { echo "R.java numbers differ from aapt's (name aapt checked-in):"; echo "$drift"; exit 1; }
rm target/aapt-r/br/ia/scanprovanativo/R.java
cp -r target/aapt-r/. "$gen"
cat > $t/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.ia.scanprovanativo
P
