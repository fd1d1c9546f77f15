#!/usr/bin/env bash
# Android glue for the plain-Maven build; the pom runs it first (validate phase), before Maven resolves anything.
#  1. POMs of AndroidX & co. name AAR-only artifacts without <type>aar</type>, so Maven looks for a .jar that
#     doesn't exist. For each such artifact put an empty stand-in jar into the local repository, so resolution
#     succeeds (the real classes come from step 2).
#  2. Fetch every AAR in the graph (highest version of each) and unzip its classes into target/classes.
#  3. aapt (v1, Debian): compile all AAR resources into target/android/app.ap_ (read by Robolectric through
#     src/test/resources/com/android/tools/test_config.properties) and generate the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
REPO=$1 T=target/android FW=/usr/share/android-framework-res/framework-res.apk
up_to_date() { for f in pom.xml android.sh src/main/AndroidManifest.xml src/main/res; do [ ! -e $f ] || [ $T/done -nt $f ] || return 1; done; }
up_to_date && exit 0
rm -rf $T target/classes && mkdir -p $T/gen $T/empty target/classes
mvn() { command mvn -q -B -Dmaven.repo.local="$REPO" "$@"; }
dep=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

# 1. the resolved graph (collection only: needs POMs, not jars)
mvn $dep:tree -DoutputFile=$T/tree.txt
jar cf $T/empty.jar -C $T/empty .
sed -e 's/^[-|+\\ ]*//' $T/tree.txt | awk -F: 'NF==5' | while IFS=: read -r g a t v s; do
  d=${g//.//}/$a/$v
  # the <dependencyManagement> of androidx POMs holds Gradle's version constraints (e.g. every lifecycle-* at 2.8.7)
  awk '/<dependencyManagement>/{m=1} /<\/dependencyManagement>/{m=0} m && /<(groupId|artifactId|version)>/ {
    split($0, x, /[<>]/); f[x[2]] = x[3]; if (x[2] == "version") print f["groupId"] ":" f["artifactId"] ":" x[3] }' \
    "$REPO/$d/$a-$v.pom" >> $T/constraints.txt
  [ $t = aar ] || grep -qs '<packaging>aar</packaging>' "$REPO/$d/$a-$v.pom" || continue
  echo "$g:$a:$v" >> $T/aars.txt
  if [ $t = jar ] && [ ! -f "$REPO/$d/$a-$v.jar" ]; then   # registered like a locally installed artifact
    cp $T/empty.jar "$REPO/$d/$a-$v.jar" && echo "$a-$v.jar>=" >> "$REPO/$d/_remote.repositories"
  fi
done

# 2. one AAR per group:artifact, at the highest version seen or constrained (as Gradle would pick), unzipped
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  awk -F: 'NR == FNR {k[$1":"$2]; print; next} ($1":"$2) in k' $T/aars.txt $T/constraints.txt |
  sort -t: -k1,2 -k3V | awk -F: '{v[$1":"$2]=$3} END {for (k in v) {split(k,p,":");
    printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", p[1], p[2], v[k]}}'
  echo '</dependencies></project>'; } > $T/aars.xml
mvn -f $T/aars.xml $dep:copy-dependencies -Dmdep.useRepositoryLayout=true -DoutputDirectory=aar
for f in $(find $T/aar -name '*.aar'); do
  x=${f%.aar}; unzip -qo "$f" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ ! -f "$j" ] || unzip -qqo "$j" -d target/classes || :; done
done

# 3. resources -> app.ap_ + R classes of every library package (not of the app's own, which is hand-written).
#    aapt v1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31; framework-res is API 29).
find $T/aar -path '*/res/*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#<attr name="android:lStar"/>##g' {} +
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $(find $T/aar -name AndroidManifest.xml) | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -J $T/gen -F $T/app.ap_ \
  --extra-packages "$pkgs" $(find src/main/res $T/aar -type d -name res -prune -printf ' -S %p' 2>/dev/null)
rm -rf $T/gen/com/pelbedex
javac -nowarn -d target/classes $(find $T/gen -name R.java)
touch $T/done
