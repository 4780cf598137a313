#!/usr/bin/env bash
# Starts the stand-in server (stubs/server/server.js) on 127.0.0.1:${PORT:-8080}, runs the given
# command against it, stops the server and exits with the command's status.
set -u
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund) || exit 1
node "$here/server.js" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/"${PORT:-8080}") 2>/dev/null && break
    sleep 0.2
done
"$@"
