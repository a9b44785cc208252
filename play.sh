#!/usr/bin/env bash
# Starts the game in MicroEmulator: "./play.sh" in a window, "./play.sh headless" without one.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
CP="target/classes:$(cat target/cp.txt)"
if [ "$1" = headless ]; then
	exec java -Djava.awt.headless=true -cp "$CP" org.microemu.app.Headless --rms memory --appclassloader system midlet --propertiesjad game.jad
fi
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 800x600x24 &
	export DISPLAY=:99
	sleep 1
fi
exec java -cp "$CP" org.microemu.app.Main --appclassloader system midlet --propertiesjad game.jad
