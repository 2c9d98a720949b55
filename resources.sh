#!/usr/bin/env bash
# Build step (generate-sources, run by pom.xml): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (androidx.test's on the test class path only), and has
# Debian's aapt make R and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  unzip -q -o "$aar" -d "$d"
  case $(basename "$d") in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -q -o "$d/classes.jar" -d "$out"
  [[ -d $d/res ]] && res+=(-S "$d/res")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norretec.mrcamerademo
END
