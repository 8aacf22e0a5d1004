#!/usr/bin/env bash
# The README's test command: builds the app and runs its tests.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B clean test
