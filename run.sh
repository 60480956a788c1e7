#!/bin/sh
# Builds the game and starts it in the MicroEmulator window, the phone it runs on, with the key
# codes of run/org/microemu/device/default/keys.xml and a record store kept under target/home.
# --install first installs what a run on a machine without a desktop needs (Xvfb, xdotool, ImageMagick).
set -e
cd "$(dirname "$0")"
if [ "$1" = "--install" ]; then
    apt-get update -qq && apt-get install -y -qq xvfb xdotool imagemagick
    shift
fi
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/host.cp -Dmdep.includeScope=provided
mkdir -p target/home
exec java -Duser.home=target/home -cp "$(cat target/host.cp):run" org.microemu.app.Main \
    --device org/microemu/device/default/keys.xml --rms file --appclasspath target/agent-game-1.0.0.jar GloftMI3
