#!/usr/bin/env bash
# Starts the stand-in server (stubs/) and the example host against it, on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP:target/test-classes" standin.StandInServer &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 2
java -Dmeldevik.server.host=localhost -Dmeldevik.server.port=8847 \
  -Dmeldevik.server.url=http://localhost:8848/tunnel \
  -Dmeldevik.welcome.url=http://localhost:8848/welcome.html \
  -cp "$CP" example/src/main/java/example/ExampleHost.java
