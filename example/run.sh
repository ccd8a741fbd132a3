#!/usr/bin/env bash
# Builds the library, starts two stand-in HSMs (stubs/standin) on 127.0.0.1:18018 and :18019,
# runs the example caller example/src/cn/torbenia/demo/DemoLib.java against them, then stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
FLAGS=$(sed -n 's:.*<jvm.flags>\(.*\)</jvm.flags>.*:\1:p' pom.xml)
java -cp "$CP" standin.StandInHsm 18018 STANDIN-A &
A=$!
java -cp "$CP" standin.StandInHsm 18019 STANDIN-B &
B=$!
trap 'kill $A $B' EXIT
sleep 1
java $FLAGS -cp "$CP" cn.torbenia.demo.DemoLib example/demo.ini
