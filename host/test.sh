#!/bin/bash
# Runs the in-host tests (tests/host, a fragment of the bundle with a headless test application) inside the assembled
# workbench, under Xvfb when there is no display. Needs the built bundle (`mvn package`); bound to `mvn verify`.
# JUnit XML reports go to target/host-tests-reports. HOST_TEST_FILTER=Name runs only the test classes whose name holds it.
# user.home is <test dir>/home, so the run never touches the real home.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd); T=${HOST_TESTS:-$ROOT/target/host-tests}; R=$T-reports
rm -rf "$T" "$R"; mkdir -p "$T/classes" "$T/home" "$R"
H=$(bash "$ROOT/host/assemble.sh" "$T/configuration")
mvn -B -q -f "$ROOT/host/pom.xml" dependency:copy -Dartifact=org.junit.platform:junit-platform-console-standalone:1.11.4 \
  -DoutputDirectory="$T/classes" -Dmdep.stripVersion=true
cp=$(ls "$H"/plugins/*.jar "$ROOT"/target/classes/lib/*.jar "$T"/classes/*.jar | paste -sd:)
javac --release 17 -nowarn -d "$T/classes" -cp "$ROOT/target/classes:$cp" $(find "$ROOT/tests/host/src" -name '*.java')
F=$T/org.zeroturnaround.eclipse.tests_1.0.0.jar
jar cfm "$F" "$ROOT/tests/host/META-INF/MANIFEST.MF" -C "$T/classes" . -C "$ROOT/tests/host" fragment.xml
bash "$ROOT/host/assemble.sh" "$T/configuration" "$F" >/dev/null
echo 'org.eclipse.debug.core/org.eclipse.debug.core.PREF_ENABLE_STATUS_HANDLERS=false' > "$T/customization.ini"
run=(); [ -n "${DISPLAY:-}" ] || ! command -v xvfb-run >/dev/null || run=(xvfb-run -a)
"${run[@]}" java -Duser.home="$T/home" -Dhost.test.stubs="$ROOT/stubs" -Dhost.test.reports="$R" -Dhost.test.filter="${HOST_TEST_FILTER:-}" -jar "$H"/plugins/org.eclipse.equinox.launcher-*.jar -install "$H" \
  -configuration "$T/configuration" -data "$T/workspace" -consoleLog -nosplash -clean \
  -application org.zeroturnaround.eclipse.tests.run -pluginCustomization "$T/customization.ini"
ls "$R"/TEST-*.xml >/dev/null
