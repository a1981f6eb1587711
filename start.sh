#!/usr/bin/env bash
# Starts the program: the backend stand-in, then the launcher activity on Robolectric (the app's host
# here), following the app's own navigation and printing what each screen shows.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/backend/start.sh
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
