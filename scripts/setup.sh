#!/usr/bin/env bash
# Installs what the build needs: Debian's aapt with the framework resources it links against, and
# the pinned npm packages (the Capacitor Android source).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
npm ci --no-audit --no-fund
