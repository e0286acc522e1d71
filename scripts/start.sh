#!/bin/bash
# Starts the app in Robolectric with the .epub files of the folder given and prints the library.
# Usage: bash scripts/start.sh FOLDER
set -euo pipefail
folder=$(cd "${1:?usage: bash scripts/start.sh FOLDER}" && pwd)
cd "$(dirname "$0")/.."
mvn -q -B test-compile exec:exec@start -Dbooks="$folder"
