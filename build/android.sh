#!/usr/bin/env bash
# Fetches android-deps.txt, unpacks its classes, runs aapt, writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; D=$T/android
mkdir -p $D/deps $T/classes $T/test-classes $T/generated-sources/r
[ -f $D/done ] && [ $D/done -nt build/android-deps.txt ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $D/done)" ] && exit 0

if [ ! -f $D/fetched ] || [ build/android-deps.txt -nt $D/fetched ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>android-deps</artifactId><version>1</version><dependencies>'
    grep -v '^#' build/android-deps.txt | sed 's/^test //' | while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > $D/pom.xml
  mvn -B -q -f $D/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$PWD/$D/deps"
  touch $D/fetched
fi

rm -rf $D/res $D/x; mkdir -p $D/res $D/x
packages=com.valrolin.cloudreve.core.ui
grep -v '^#' build/android-deps.txt | while read -r line; do
  out=$T/classes; case $line in test\ *) out=$T/test-classes; line=${line#test };; esac
  IFS=: read -r g a v t <<< "$line"
  f=$D/deps/$a-$v.${t:-aar}; x=$D/x/$a
  if [ -z "$t" ]; then
    unzip -qo "$f" -d $x
    jars=$(ls $x/classes.jar $x/libs/*.jar 2>/dev/null || true)
    if [ -d $x/res ] && [ "$out" = $T/classes ]; then
      mv $x/res $D/res/$a
      find $D/res/$a -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1)
      case $p in ja.burhanrashid52.photoeditor) ;; *) echo ":$p" >> $D/packages;; esac
    fi
  else
    jars=$f
  fi
  for j in $jars; do
    unzip -qo "$j" 'META-INF/services/*' -d $x/svc 2>/dev/null || true
    for s in $(ls $x/svc/META-INF/services 2>/dev/null); do
      mkdir -p $out/META-INF/services; cat $x/svc/META-INF/services/$s >> $out/META-INF/services/$s; echo >> $out/META-INF/services/$s
    done
    rm -rf $x/svc
    unzip -qn "$j" -x 'META-INF/*' -d $out 2>/dev/null || [ $? = 11 ]
    unzip -qn "$j" 'META-INF/*.kotlin_module' -d $out 2>/dev/null || [ $? = 11 ]
  done
done
packages=$packages$(sort -u $D/packages | tr -d '\n'); rm $D/packages

python3 build/public_xml.py $D/public/values/public.xml src/main/res $D/res/*
res=""; for r in $D/res/*; do res="$res -S $r"; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S $D/public -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$packages" -F $D/resources.ap_
rm -rf $T/generated-sources/r/com/valrolin/cloudreve/feature $T/generated-sources/r/ja

mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.valrolin.cloudreve\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$D/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
touch $D/done
