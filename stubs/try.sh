#!/usr/bin/env bash
# Tries the program as a user would, after the build, with its two stand-ins: the update server
# (python3's http.server over a folder laid out like a program folder) and the card game (stubs/dd/cardtools/lotr).
# Usage: bash stubs/try.sh [PORT]; Ctrl+C stops the server.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
port=${1:-8765}
work=$(mktemp -d)
server=$work/server
program=$work/program
mkdir -p "$server/bin" "$program" "$work/classes"

# the update server's folder: start.jar and launcher.jar at its root and in bin/, the game's jar, the settings and the manifest
javac -d "$work/classes" "$root/stubs/dd/cardtools/lotr/LotrPlayer.java"
jar cf "$server/bin/lotr.jar" -C "$work/classes" .
for jar in "$root/cardtools/target/start.jar" "$root/launcher/target/launcher.jar"; do
  cp "$jar" "$server/"
  cp "$jar" "$server/bin/"
  cp "$jar" "$program/"
done
echo '<settings name="Card Tools" main_class="dd.cardtools.lotr.LotrPlayer" ignorable="cache,local"/>' > "$server/bin/settings.xml"
java -jar "$server/launcher.jar" -cdbin
rm "$server/bin/settings.xml"
java -jar "$server/launcher.jar" -m

python3 -m http.server --bind 127.0.0.1 "$port" --directory "$server" &
trap 'kill $!' EXIT
sleep 1

# the program folder: the two jars and config.xml pointing at the server
echo "<config server=\"http://127.0.0.1:$port\"/>" > "$program/config.xml"
echo "Program folder: $program"
java -jar "$program/start.jar"
wait
