#!/bin/bash
# Generates R.java and the resource apk with Debian's aapt (run by Maven at generate-sources).
# 1. unzips each AAR that Maven copied to target/aar, puts its classes on the class path;
# 2. mends AAR resources Debian's aapt cannot read; 3. runs aapt once for the app and all AARs.
set -e
BASE="$1"; TARGET="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$TARGET/classes" "$TARGET/generated-sources/r" "$TARGET/aar-x"
RES_ARGS=(-S "$BASE/src/main/res")
PACKAGES=(com.welnetia.member)
for aar in "$TARGET"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$TARGET/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$TARGET/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    for jar in "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$TARGET/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the old support library's res clash with androidx's; only its classes are used
  case "$pkg" in android.support.*|android.arch.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  fi
done
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
# androidx.core >= 1.7 reads this index, whose framework attribute Debian's aapt lacks
for r in $(grep -rl 'ColorStateListItem_lStar' "$TARGET/generated-sources/r"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || \
    sed -i 's#^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$r"
done
# androidx/cardview/R.java is kept in src/main/java with its own values
rm -rf "$TARGET/generated-sources/r/androidx/cardview"
