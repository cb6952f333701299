#!/bin/sh
# Stand-in for a server provisioning repository: packs the stand-in server installer
# (installer/, with the stand-in agent commands of ../agent/installer/agent as the server's agent)
# into a local repository layout:
#   REPO/DRCTV.<version>_Linux-x86_64.tar.Z   the server image archive (a gzip-compressed tar)
#   REPO/descriptors/<image>.json             the image descriptor {"OS", "Installers"}
# Usage: make-repo.sh REPO [VERSION (9.0.21.000)] [IMAGE (Server.Linux)]
set -e
[ -n "$1" ] || { echo "usage: $0 REPO [VERSION] [IMAGE]" >&2; exit 2; }
repo=$1; ver=${2:-9.0.21.000}; image=${3:-Server.Linux}
here=$(cd "$(dirname "$0")" && pwd)
archive="DRCTV.${ver}_Linux-x86_64.tar.Z"
mkdir -p "$repo/descriptors"
tmp=$(mktemp -d)
cp -R "$here/installer/." "$tmp/"
mkdir -p "$tmp/agent" && cp -R "$here/../agent/installer/agent/." "$tmp/agent/"
echo "VERSION=$ver" > "$tmp/version"
tar -czf "$repo/$archive" -C "$tmp" .
rm -rf "$tmp"
printf '{\n  "OS": "Linux",\n  "Installers": ["%s"]\n}\n' "$archive" > "$repo/descriptors/$image.json"
echo "$repo/$archive"
