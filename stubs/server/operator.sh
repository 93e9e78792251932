#!/bin/sh
# Stand-in relying-party server: the bank operator's command line, talking to the running server.
#   operator.sh <port> sponsor <loginId> [envId]       new sponsored user: prints its code, QR text and link
#   operator.sh <port> transaction <userId> <text...>  out-of-band transaction pending for the user
DIR=$(cd "$(dirname "$0")" && pwd)
. "$DIR/classpath.sh"
exec java -cp "$OUT:$CP" rpstub.RpServer "$@"
