#!/bin/sh
# Stand-in for the instrument website http://instruments.example/winstrs/, which can't be had here.
# Serves the built target/instr4.zip at /winstrs/instr4.zip on 127.0.0.1, port 80, with Python's
# own http.server. Start it from the project's root after mvn -B verify; the program reaches it
# with java -Djdk.net.hosts.file=stubs/hosts.
set -e
site=$(mktemp -d)
mkdir "$site/winstrs"
ln -s "$PWD/target/instr4.zip" "$site/winstrs/instr4.zip"
exec python3 -m http.server 80 --bind 127.0.0.1 --directory "$site"
