#!/usr/bin/env bash
# Stand-in for the Firebase Realtime Database that Core reports to: the npm package
# firebase-server, on loopback port 5000, with its REST API (GET http://localhost:5000/.json).
# Installs the packages when missing, starts the server in the background and waits until it answers.
set -e
cd "$(dirname "$0")"
[ -x node_modules/.bin/firebase-server ] || npm ci --no-audit --no-fund
if ! curl -s -o /dev/null http://localhost:5000/.json; then
  nohup node_modules/.bin/firebase-server -p 5000 -a 127.0.0.1 -n localhost:5000 -e > firebase-server.log 2>&1 &
  for i in $(seq 50); do
    curl -s -o /dev/null http://localhost:5000/.json && exit 0
    sleep 0.2
  done
  echo "firebase-server did not answer; see stubs/firebase-server.log" >&2
  exit 1
fi
