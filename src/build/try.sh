#!/usr/bin/env bash
# For developers: compiles the sources that are in the build plus the given folders of
# src/main/java, with the current src/main/res, into a private folder, without touching target/.
# Run `mvn compile` once first (it unpacks the libraries into target/). Java only; Kotlin files
# are compiled by the Maven build.
# Usage: src/build/try.sh NAME [FOLDER ...]   (javac's errors go to /tmp/try-NAME/errors.txt)
set -uo pipefail
NAME=$1; shift
O=/tmp/try-$NAME
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $O/src $O/classes $O/r && mkdir -p $O/classes $O/r $O/rclasses
cp -al src/main/java $O/src
keep=" $* "
sed -e 's/#.*//' -e 's/[[:space:]]*$//' src/build/stage-list.txt | while read -r p; do
  [ -n "$p" ] && [[ "$keep" != *" $p "* ]] && rm -rf "$O/src/$p"
done
find $O/src -name 'R$*.java' -delete
RES=(-S src/main/res)
for d in target/aar/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && RES+=(-S "$d"); done
EXTRA=$( \
  ls target/generated-sources/r/com/brivitra/patientengagement | sed 's/^/com.brivitra.patientengagement./' | paste -sd:)
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${RES[@]}" -A src/main/assets \
    -J $O/r --extra-packages "epic.mychart.android.library:$EXTRA" > $O/aapt.txt 2>&1; then
  cat $O/aapt.txt; echo "aapt failed"; exit 1
fi
CP=$O/rclasses:target/classes:$(cat target/classpath.txt)
ANDROID_ALL=$(find ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2 -name '*.jar' | head -1)
find $O/r -name R.java > $O/r-sources.txt
javac --release 17 -nowarn -encoding UTF-8 -cp "$ANDROID_ALL" -d $O/rclasses @$O/r-sources.txt || exit 1
find $O/src -name '*.java' > $O/sources.txt
javac --release 17 -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -cp "$CP:$ANDROID_ALL" -d $O/classes \
  @$O/sources.txt > $O/errors.txt 2>&1
rc=$?
sed -i "s#$O/src/#src/main/java/#g" $O/errors.txt
grep -c ': error:' $O/errors.txt | sed 's/$/ errors/'
exit $rc
