#!/bin/bash
# Builds the app and runs it under Robolectric, outside of the test suite:
#   bash start.sh phone   (the phone app: its Activity process here, its Service process in a second JVM)
#   bash start.sh watch   (the watch app)
#   bash start.sh jar NUMBER...   (the Jar example, stubs/host/example: dials the numbers)
#   bash start.sh --locale ja-JP phone   (the device's locale, a language tag; English when not given)
#   bash start.sh --boot phone   (the device boots with the app installed: its boot receivers run, no activity starts)
# Typed commands on standard input act as the screen, the keys and the remote party (README.md).
set -e
cd "$(dirname "$0")"
options=()
while [ "$1" = --locale ] || [ "$1" = --boot ]; do
    if [ "$1" = --locale ]; then
        options+=("-Dagephone.locale=$2")
        shift
    else
        options+=(-Dagephone.boot=true)
    fi
    shift
done
mkdir -p target
# a start that nothing has changed since the last build (a watch start beside a running phone start)
# doesn't build again: a build rewrites the classes that the running start still loads
if [ -f target/start-classpath.txt ] && [ -z "$(find src stubs build pom.xml -newer target/start-classpath.txt -print -quit)" ]; then
    :
elif mvn -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
        -Dmdep.outputFile=target/start-classpath.txt > target/start-build.log 2>&1; then
    touch target/start-classpath.txt
else
    grep -E "ERROR|error:" target/start-build.log | head -40
    exit 1
fi
# the device's own folder (contacts, call log, log buffer, backup) and its logcat (stubs/host/bin)
export AGEPHONE_DEVICE_DIR="target/${1:-phone}-device" PATH="$PWD/stubs/host/bin:$PATH"
# the Jar example's test_config.properties (its manifest and resources) comes before the phone's
example=$([ "$1" = jar ] && echo target/jar-example: || true)
exec java -Xmx2g --add-opens=java.base/java.io=ALL-UNNAMED ${options[@]+"${options[@]}"} -cp "${example}target/test-classes:target/classes:$(cat target/start-classpath.txt)" host.Start "${@:-phone}"
