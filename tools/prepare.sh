#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (see shared recipe): unpacks the AARs' classes onto the
# class path, makes the R classes and the packed resources with Debian's aapt, tells Robolectric where the
# manifest and resources are, and compiles the native stand-ins in stubs/native with gcc.
# Usage: tools/prepare.sh <maven build directory>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
own_packages=com.pelmevan.cid.fido:com.qualevik.custom_ui:com.qualevik.sdk.authenticator:com.qualevik.sdk.faceauthenticator:com.qualevik.sdk.voiceauthenticator

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

unpack() { # $1 dir of AARs, $2 where their classes go; prints each unpacked AAR's folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
      for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
    fi
    echo "$dir"
  done
}

res_args=(); extra=$own_packages
for dir in $(unpack "$target/aar" "$target/classes"); do
  case "$(basename "$dir")" in androidx.*) continue;; esac   # their attrs clash with the support library's twins
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
  fi
done
unpack "$target/test-aar" "$target/test-classes" >/dev/null

assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
PROPS

# Native stand-ins: stubs/native/<name>.c -> lib<name>.so; a "// LDLIBS: ..." line gives its link flags.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$root"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c); so="$target/native/lib$name.so"
  [ "$so" -nt "$c" ] && continue
  ldlibs=$(sed -n 's#^// LDLIBS:##p' "$c" | head -1)
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$so" "$c" $ldlibs
done
# Real libraries that the Java loads by name (DaonVoice: "sndfile") sit beside the stand-ins (from the -dev packages).
for lib in sndfile; do ln -sf "$(gcc -print-file-name=lib$lib.so)" "$target/native/lib$lib.so"; done
