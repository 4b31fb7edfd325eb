#!/bin/bash
# Builds the bundle, assembles the host (host/assemble.sh) and starts the Eclipse workbench with it,
# under Xvfb when there is no display. Extra arguments go to the launcher. WORKSPACE sets the -data folder; SKIP_BUILD=1 takes the bundle built before.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
[ -n "${SKIP_BUILD:-}" ] || (cd "$ROOT" && mvn -B -q package -DskipTests)
H=$(bash "$ROOT/host/assemble.sh" "$ROOT/target/host/configuration")
run=(); [ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 1600x1000x24")
exec "${run[@]}" java -jar "$H"/plugins/org.eclipse.equinox.launcher-*.jar -install "$H" -configuration "$H/configuration" \
  -data "${WORKSPACE:-$H/workspace}" -consoleLog -nosplash -clean "$@"
