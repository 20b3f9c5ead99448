#!/usr/bin/env bash
# What Android's build tools would do before javac, for plain Maven (see README "Build"):
#  1. target/stage-src: src/main/java less the folders of src/build/stage-list.txt and the first
#     commit's R$*.java copies (aapt makes R), plus the stand-ins of stubs/java;
#  2. each AAR unpacked to target/aar/NAME, its classes.jar and libs/*.jar into target/classes
#     (test AARs into target/test-classes);
#  3. Debian's aapt over src/main/res and the AARs' res: target/resources.ap_ (Robolectric loads
#     it), R for the app and its extra packages, target/r-txt/R.txt;
#  4. R for each library package, with only its own R.txt symbols and the app's ids;
#  5. every R.java compiled once into target/classes.
# Usage: src/build/android-res.sh APP_PACKAGE MAVEN_LOCAL_REPOSITORY BUILD_DIRECTORY ["FOLDERS OF THE STAGE LIST TO COMPILE ALL THE SAME"]
set -euo pipefail
PKG=$1
REPO=$2
T=${3:-target}
KEEP=" ${4:-} "
FW=/usr/share/android-framework-res/framework-res.apk
ANDROID_ALL=$REPO/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
# The app's own R packages: the library and each component module whose code reads R.
EXTRA=epic.mychart.android.library
for m in core authentication homepage todo infectioncontrol happeningsoon careteam mychartnow education \
    medications testresults problemlist shareeverywhere upcomingorders questionnaires preventivecare \
    pdfviewer mydocuments messaging requests continuingcare; do
  EXTRA=$EXTRA:com.brivitra.patientengagement.$m
done

# 1. staged sources
rm -rf $T/stage-src
mkdir -p $T
cp -al src/main/java $T/stage-src 2>/dev/null || cp -a src/main/java $T/stage-src
sed -e 's/#.*//' -e 's/[[:space:]]*$//' src/build/stage-list.txt | while read -r p; do
  if [ -n "$p" ] && [[ "$KEEP" != *" $p "* ]]; then rm -rf "$T/stage-src/$p"; fi
done
find $T/stage-src -name 'R$*.java' -delete
# stand-ins for outside code that no registry serves (see stubs/)
if [ -d stubs/java ]; then cp -a stubs/java/. $T/stage-src/; fi

# 2. AARs
mkdir -p $T/classes $T/test-classes $T/aar
unpack() { # AAR, classes folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar/$name
  [ -d "$dir" ] && [ "$dir" -nt "$1" ] && return
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then # what Debian's aapt 10 does not read in newer AARs
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir"
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done

# 3. aapt, only when res, the manifest, assets, the AARs or this script changed
RES=(-S src/main/res)
for d in $T/aar/*/res; do
  [ -n "$(ls -A "$d" 2>/dev/null)" ] && RES+=(-S "$d")
done
mkdir -p src/main/assets
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars \
    src/build/android-res.sh -newer $T/resources.ap_ -print -quit)" ]; then
  rm -rf $T/generated-sources/r $T/r-txt && mkdir -p $T/generated-sources/r $T/r-txt
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${RES[@]}" \
    -A src/main/assets -J $T/generated-sources/r --extra-packages "$EXTRA" \
    --output-text-symbols $T/r-txt -F $T/resources.ap_.new
  # 4. library R classes
  for d in $T/aar/*; do
    [ -s "$d/R.txt" ] || continue
    lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$lib" ] || continue
    out=$T/generated-sources/r/${lib//.//}/R.java
    [ -f "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$lib" '
      FNR == NR { k = $2 " " $3; $1 = $2 = $3 = ""; v[k] = substr($0, 4); next }
      { k = $2 " " $3; if (!(k in v)) next
        if ($2 != type) { if (type != "") print "  }"; type = $2
          print "  public static final class " type " {" }
        val = v[k]; if ($1 == "int[]") { gsub(/^ +| +$/, "", val) }
        print "    public static final " $1 " " $3 " = " val ";" }
      END { if (type != "") print "  }"; print "}" }
      BEGIN { print "package " pkg ";\npublic final class R {" }' $T/r-txt/R.txt "$d/R.txt" > "$out"
  done
  # 5. compile every R once
  find $T/generated-sources/r -name R.java > $T/r-sources.txt
  javac --release 17 -nowarn -encoding UTF-8 -cp "$ANDROID_ALL" -d $T/classes @$T/r-sources.txt
  mv $T/resources.ap_.new $T/resources.ap_
  rm -rf $T/maven-status # the app's classes hold R's ids as constants: compile them all again
fi
