#!/bin/bash
# bash ide.sh test                  builds the IDE and runs the tests inside the installed product
# bash ide.sh start [update repo]   starts the installed IDE (run/ide, kept between starts), and
#                                   starts it again when it exits asking for a restart (exit code 23)
# Both run the stand-in vendor server (stubs/vendor-server.sh) and, without a display, Xvfb.
set -e
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-$(dpkg --print-architecture)}
trap 'kill $(jobs -p) 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
	export DISPLAY=:91
	Xvfb $DISPLAY -screen 0 1280x1024x24 &
	sleep 1
	openbox &
fi
stubs/vendor-server.sh $2 &
if [ "$1" = test ]; then
	mvn -B clean verify
	exit
fi
[ -d run/ide ] || { mkdir -p run && cp -r product/target/products/io.hbuilder.www/linux/gtk/$(uname -m) run/ide; }
cd run/ide
while true; do
	rc=0
	"$JAVA_HOME/bin/java" -Djdk.net.hosts.file=../../stubs/target/hosts \
		-Djavax.net.ssl.trustStore=../../stubs/target/vendor.p12 -Djavax.net.ssl.trustStorePassword=changeit -jar plugins/org.eclipse.equinox.launcher_*.jar \
		-consoleLog -data ../workspace || rc=$?
	[ $rc = 23 ] || exit $rc
done
