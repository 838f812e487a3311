#!/usr/bin/env bash
# Start command: plays the phone's part for App under Robolectric, one fresh JVM per app process.
# Usage: bash stubs/start.sh SCRIPT [COMMAND_LINE]   (script steps: see stubs/com/dorrenix/stubs/Phone.java)
set -eo pipefail
cd "$(dirname "$0")/.."
script=$(realpath "$1")
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/phone.cp -Dmdep.includeScope=test
dir=target/phone
rm -rf "$dir" && mkdir -p "$dir/files" "$dir/shots"
if [ $# -ge 2 ]; then printf '=%s\n0\n' "$2" > "$dir/state"; else printf '\n0\n' > "$dir/state"; fi
cp="target/test-classes:target/classes:$(cat target/phone.cp):target/androidx-test-monitor/classes.jar"
while :; do
	java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dphone.dir="$dir" -Dphone.script="$script" -cp "$cp" \
		org.junit.runner.JUnitCore com.dorrenix.stubs.Phone | grep -v '^\(JUnit version\|Time: \|OK (1 test)\|\.\)$' || true
	case "$(head -1 "$dir/state")" in "="*) ;; *) break ;; esac
done
echo "Screenshots: $(realpath "$dir/shots")"
