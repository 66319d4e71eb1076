#!/bin/bash
# Writes the excluded list of pom.xml: the first-commit files that javac can't compile yet
# (the staged build; see README). Run after `mvn -q generate-sources`.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile
cp=$(cat target/cp.txt)
find src/main/java -name '*.java' ! -path '*/club/bradelix/dianjian/R.java' ! -name 'R$string.java' | sort > target/all.txt
find target/generated-sources/aapt -name '*.java' > target/gen.txt
# a second copy of a class (X.2.java) stays out: one copy is built
grep -v '\.[0-9]\.java$' target/all.txt > target/ok.txt
while :; do
  rm -rf target/staged && mkdir -p target/staged
  bad=$(javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -cp "target/classes:$cp" -d target/staged \
        @target/ok.txt @target/gen.txt 2>&1 | sed -n 's/^\(src[^ ]*\.java\):[0-9]*: error.*/\1/p' | sort -u || true) 
  [ -z "$bad" ] && break
  grep -vxF "$bad" target/ok.txt > target/ok2.txt || true; mv target/ok2.txt target/ok.txt
done
list=$(comm -23 target/all.txt target/ok.txt | sed 's|^src/main/java/|            <exclude>|; s|$|</exclude>|')
python3 - "$list" <<'PY'
import re, sys
s = open('pom.xml').read()
s = re.sub(r'(<!--EXCLUDED-START-->\n).*?(\s*<!--EXCLUDED-END-->)', lambda m: m.group(1) + (sys.argv[1] + m.group(2) if sys.argv[1] else m.group(2).lstrip('\n')), s, flags=re.S)
open('pom.xml', 'w').write(s)
PY
echo "compiled: $(wc -l < target/ok.txt), excluded: $(comm -23 target/all.txt target/ok.txt | wc -l)"
