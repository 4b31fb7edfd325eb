#!/bin/bash
# Assembles the Eclipse 4.34 workbench with JDT (host/pom.xml, from Maven Central) into target/host/plugins, adds the
# built bundle (target/*.jar, from `mvn package`) and the embedder stand-in (stubs/embedder), and writes config.ini.
# Usage: host/assemble.sh CONFIGURATION_DIR [EXTRA_BUNDLE...]   Prints the host folder.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd); H=$ROOT/target/host; P=$H/plugins; CONF=$1; shift
stamp=$(md5sum "$ROOT/host/pom.xml" | cut -c1-32)
mf() { mkdir -p "$1/META-INF"; printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\n' "$2" "$3" > "$1/META-INF/MANIFEST.MF"; }
# wrap BSN VERSION EXPORT-ATTRS JAR...: a folder bundle holding plain jars, exporting their packages
wrap() {
  local d=$P/$1_$2 attrs=$3; mf "$d" "$1" "$2"; shift 3
  mv "$@" "$d/"
  local cp pk; cp=$(cd "$d" && ls *.jar | paste -sd,); pk=$(cd "$d" && for j in *.jar; do unzip -Z1 "$j"; done | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | sed "s|/|.|g; s|\$|$attrs|" | paste -sd,)
  printf 'Bundle-ClassPath: %s\nExport-Package: %s\nDynamicImport-Package: *\n' "$cp" "$pk" >> "$d/META-INF/MANIFEST.MF"
}
if [ "$(cat "$P/.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$P"
  mvn -B -q -f "$ROOT/host/pom.xml" dependency:copy-dependencies -DoutputDirectory="$P" >&2
  cd "$P"
  # Batik and xml-apis-ext come without OSGi headers: wrap them as the bundles e4.ui.css.core needs.
  wrap org.apache.batik.css 1.17.0 "" batik-*.jar xmlgraphics-commons-*.jar commons-logging-*.jar
  wrap org.w3c.css.sac 1.3.0 ';version=1.3.0' xml-apis-ext-*.jar
  # commons-jxpath hard-imports packages the workbench never uses: make them optional.
  o=';resolution:=optional'
  printf 'Import-Package: javax.servlet%s,javax.servlet.http%s,javax.servlet.jsp%s,javax.xml.parsers,javax.xml.transform,javax.xml.transform.dom,org.apache.commons.beanutils%s,org.jdom%s,org.jdom.input%s,org.w3c.dom\n' $o $o $o $o $o $o > "$H/jxpath.mf"
  jar ufm commons-jxpath-*.jar "$H/jxpath.mf" 2>/dev/null
  # jdt.core.manipulation requires org.commonmark-gfm-tables; Central's bundle is org.commonmark.ext-gfm-tables.
  mf org.commonmark-gfm-tables_0.28.0 org.commonmark-gfm-tables 0.28.0
  echo 'Require-Bundle: org.commonmark.ext-gfm-tables;visibility:=reexport' >> org.commonmark-gfm-tables_0.28.0/META-INF/MANIFEST.MF
  for j in *.jar; do unzip -p "$j" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' >/dev/null || rm "$j"; done
  rm -f *macosx*.jar
  echo "$stamp" > .stamp
fi
# The bundle, and the embedder stand-in with the agent stand-in jar built from stubs/embedder/src.
cp "$(ls "$ROOT"/target/org.zeroturnaround.eclipse-*.jar | head -1)" "$P/org.zeroturnaround.eclipse_1.0.0.jar"
E=$P/org.zeroturnaround.eclipse.embedder_1.0.0; rm -rf "$E" "$H/agent"; mkdir -p "$E/jrebel" "$H/agent"
cp -r "$ROOT/stubs/embedder/META-INF" "$ROOT/stubs/embedder/plugin.xml" "$E/"
javac --release 17 -d "$H/agent" "$ROOT"/stubs/embedder/src/agentstub/*.java
printf 'Main-Class: agentstub.Main\nPremain-Class: agentstub.Main\nImplementation-Version: 2025.1.0\nSpecification-Version: 2025.1.0\n' > "$H/agent.mf"
jar cfm "$E/jrebel/jrebel.jar" "$H/agent.mf" -C "$H/agent" .
# config.ini: every bundle by reference, the framework services started early.
mkdir -p "$CONF"; rm -rf "${CONF:?}"/*
arch=$(uname -m); [ "$arch" = aarch64 ] || arch=x86_64
b=$(for f in "$P"/* "$@"; do n=${f##*/}; case $n in org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue;; esac
  s=; case $n in org.apache.aries.spifly*) s=@1:start;; org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start;; org.eclipse.core.runtime-*) s=@start;; esac
  echo "reference:file:$f$s"; done | paste -sd,)
cat > "$CONF/config.ini" <<INI
osgi.bundles=$b
osgi.bundles.defaultStartLevel=4
osgi.framework=file:$(ls "$P"/org.eclipse.osgi-*.jar)
osgi.ws=gtk
osgi.os=linux
osgi.arch=$arch
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
osgi.checkConfiguration=true
INI
echo "$H"
