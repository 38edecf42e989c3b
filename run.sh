#!/bin/bash
# ./run.sh test   builds the app and runs the tests under Robolectric
# ./run.sh start  starts the app: MainActivity under Robolectric with the NT-01 board stand-in,
#                 prints what the home screen shows and writes target/home.png
# Both start mosquitto on 127.0.0.1:1883 when nothing listens there.
set -euo pipefail
cd "$(dirname "$0")"
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -d -p 1883
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && break; sleep 0.1; done
fi
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
