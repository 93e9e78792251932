#!/bin/sh
# Stand-in relying-party server: stops the servers that start.sh started (by the pids it wrote).
DIR=$(cd "$(dirname "$0")" && pwd)
for f in "$DIR"/server-*.pid; do
    [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"
done
exit 0
