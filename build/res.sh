#!/usr/bin/env bash
# Ресурсы без Gradle: распаковать AAR (классы — в target/classes), закрепить значения R.java
# через public.xml, собрать ресурсы Debian-овским aapt и сверить его R.txt с R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; R=src/main/java/ru/renlenor/app/R.java
mkdir -p $T/aar $T/classes $T/gen-res/values $T/generated-sources/r $T/rtxt
res=(); pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi; done
    if [ -d "$d/res" ]; then grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' || true; fi
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# public.xml и ids.xml из R.java
awk 'BEGIN { print "<resources>" > "'$T'/gen-res/values/ids.xml"; print "<resources>" }
  /static final class/ { type = $5 }
  /public static int/ { split($4, kv, "="); sub(";", "", kv[2]); n = kv[1]
    if (type == "style") gsub("_", ".", n)
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, n, kv[2]
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n > "'$T'/gen-res/values/ids.xml" }
  END { print "</resources>"; print "</resources>" > "'$T'/gen-res/values/ids.xml" }' $R > $T/gen-res/values/public.xml
custom=${pkgs[0]}
extra=$(printf '%s\n' "${pkgs[@]:1}" | sort -u | grep -vx "$custom" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/gen-res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --custom-package "$custom" --extra-packages "$extra" --output-text-symbols $T/rtxt
# каждое значение R.java должно совпасть с aapt
awk '/static final class/ { type = $5 } /public static int/ { split($4, kv, "="); sub(";", "", kv[2]); print type, kv[1], kv[2] }' $R | sort > $T/rjava.txt
awk '$1 == "int" { print $2, $3, $4 }' $T/rtxt/R.txt | sort > $T/raapt.txt
missing=$(comm -23 $T/rjava.txt $T/raapt.txt)
if [ -n "$missing" ]; then echo "R.java и aapt расходятся:"; echo "$missing"; exit 1; fi
