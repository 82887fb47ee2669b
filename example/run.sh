#!/usr/bin/env bash
# Starts the stub server (stubs/StubServer.java), which stands in for the update server and the
# analytics collector and serves example/served/, then runs the example host (example/Example.java)
# under Robolectric against it, and stops the stub.
set -eu
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
java stubs/StubServer.java "$PORT" example/served &
STUB=$!
trap 'kill $STUB' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break; sleep 0.1; done
mvn -q -B -Pexample test -Dstub.port="$PORT"
