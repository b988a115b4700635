#!/usr/bin/env bash
# Links src/main/res + the res/ of every unpacked main AAR into target/resources.ap_ with Debian's aapt,
# writes R.java for every library package (same ids as the apk) to target/generated-sources/aapt-r,
# and writes com/android/tools/test_config.properties for Robolectric.
# Usage: aapt-link.sh <basedir> <android-jar-with-resources.arsc>
set -euo pipefail
base="$1"; framework="$2"
t="$base/target"
aars="$t/aar/main"
gen="$t/aapt-gen"; out="$t/generated-sources/aapt-r"
rm -rf "$gen" "$out"; mkdir -p "$gen" "$out" "$t/test-config/com/android/tools"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  m="$d/AndroidManifest.xml"
  [ -f "$m" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -F "$t/resources.ap_" -J "$gen" --extra-packages "$extra"
# keep the library R classes; the app's own R is hand-written in src/main/java
app_dir="$gen/${app_pkg//.//}"
(cd "$gen" && find . -name R.java ! -path "./${app_pkg//.//}/R.java" -exec cp --parents {} "$out/" \;)
# check that the hand-written ids match what aapt assigned
hand="$base/src/main/java/${app_pkg//.//}/R.java"
if [ -f "$hand" ]; then
  fail=0
  while read -r cls field id; do
    got=$(awk -v c="$cls" -v f="$field" '
      $0 ~ "class "c" " {inc=1} inc && $0 ~ "int "f"=" {gsub(/[;]/,""); split($0,a,"="); print a[2]; exit}
      inc && /^    }/ {inc=0}' "$app_dir/R.java")
    if [ "$got" != "$id" ]; then echo "R mismatch: $cls.$field hand=$id aapt=$got"; fail=1; fi
  done < <(python3 - "$hand" <<'PY'
import re,sys
src=open(sys.argv[1]).read()
cls=None
for line in src.splitlines():
    m=re.search(r'class (\w+) \{', line)
    if m: cls=m.group(1)
    for f,v in re.findall(r'int (\w+) = (0x[0-9a-fA-F]+);', line):
        print(cls, f, v.lower())
PY
)
  [ $fail = 0 ] && echo "hand-written R ids match the resource apk"
  [ $fail = 0 ] || exit 1
fi
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "linked $((${#res_args[@]}/2)) res dirs, ${#pkgs[@]} library packages"
