#!/usr/bin/env bash
# Starts the installer here against stand-ins: builds the jar and the Forge installer stand-in,
# serves them and the sample files of stubs/host/ from a plain static HTTP server on 127.0.0.1
# (the stand-in for the file host), and runs the installer with user.home set to the game home.
# Usage: bash stubs/start.sh [GAME_HOME]   (none: a new game home with an empty .minecraft)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mvn -B -q package -DskipTests

home=${1:-}
if [ -z "$home" ]; then
    home=$(mktemp -d)
    mkdir "$home/.minecraft"
fi

www=$(mktemp -d)
cp target/pixelmon-installer-forge-stub.jar "$www/forge-installer.jar"
cp stubs/host/launcher_config.json "$www/"
(cd stubs/host/pixelmon && python3 -m zipfile -c "$www/pixelmon.zip" PixelMC_Pixelmon)
(cd stubs/host/PixelMC && python3 -m zipfile -c "$www/PixelMC.zip" .)
(cd stubs/host/config && python3 -m zipfile -c "$www/forge_2860.config.zip" .)
(cd stubs/host/basegame && python3 -m zipfile -c "$www/forge_2860.zip" .)

port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$www" >/dev/null 2>&1 &
server=$!
trap 'kill $server; rm -rf "$www"' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.1; done

echo "Game home: $home"
java -Duser.home="$home" \
     -Dpixelmc.files.url="http://127.0.0.1:$port" \
     -Dpixelmc.forge.url="http://127.0.0.1:$port/forge-installer.jar" \
     -jar target/pixelmon-installer.jar
