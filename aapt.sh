#!/bin/sh -e
cd target
for a in aar/*.aar; do d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes; done
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' aar/*/res/values*/*.xml
find aar/*/res -path '*/values*' -prune -o -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
pkgs=$(for r in aar/*/R.txt; do [ -s $r ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' ${r%R.txt}AndroidManifest.xml; done | paste -sd:)
mkdir -p r && aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(for d in aar/*/res; do echo -S $d; done) --extra-packages $pkgs \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac -nowarn --release 8 -d classes $(find r -name '*.java')
