#!/bin/sh
# Stand-in relying-party server (not the real sign-in service): compiles it when needed and starts it
# in the background on 127.0.0.1:<port> (default 8085). Pid in stubs/server/server-<port>.pid,
# log in stubs/server/server-<port>.log. Operator calls: stubs/server/operator.sh <port> ...
set -e
PORT=${1:-8085}
DIR=$(cd "$(dirname "$0")" && pwd)
. "$DIR/classpath.sh"
if [ ! -f "$OUT/rpstub/RpServer.class" ] || [ -n "$(find "$DIR/src" -newer "$OUT/rpstub/RpServer.class")" ]; then
    mkdir -p "$OUT"
    javac -nowarn -d "$OUT" -cp "$CP" "$DIR"/src/rpstub/*.java
fi
nohup java -cp "$OUT:$CP" rpstub.RpServer "$PORT" > "$DIR/server-$PORT.log" 2>&1 &
echo $! > "$DIR/server-$PORT.pid"
for i in $(seq 1 50); do
    if grep -q listening "$DIR/server-$PORT.log" 2>/dev/null; then cat "$DIR/server-$PORT.log"; exit 0; fi
    if ! kill -0 "$(cat "$DIR/server-$PORT.pid")" 2>/dev/null; then cat "$DIR/server-$PORT.log"; exit 1; fi
    sleep 0.2
done
echo "server did not start" >&2; exit 1
