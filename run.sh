#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, with the stand-in server (stubs/GameServer.java) for
# the online screens. Needs an X display. Extra arguments go to the server (--advert, --url).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8089}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java stubs/GameServer.java "$PORT" "$@" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/classpath.txt):target/classes:." \
  org.microemu.app.Main --device device/device.xml unnamed.GameMIDlet
