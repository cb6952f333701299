#!/bin/sh
# Stand-in for an agent provisioning repository: packs the stand-in agent installer
# (installer/, standing in for the agent installation image) into a local repository layout:
#   REPO/DRFZ4.<version>_Linux-x86_64.tar.Z   the installer archive (a gzip-compressed tar)
#   REPO/descriptors/<image>.json             the image descriptor {"OS", "Installers"}
#   REPO/descriptors/ProvisionConfig.json     {"ImagesLocation": ""}: installers come from the server
# Usage: make-repo.sh REPO [VERSION (9.0.21.200)] [IMAGE (Agent.Linux)]
set -e
[ -n "$1" ] || { echo "usage: $0 REPO [VERSION] [IMAGE]" >&2; exit 2; }
repo=$1; ver=${2:-9.0.21.200}; image=${3:-Agent.Linux}
src=$(cd "$(dirname "$0")/installer" && pwd)
installer="DRFZ4.${ver}_Linux-x86_64.tar.Z"
mkdir -p "$repo/descriptors"
tmp=$(mktemp -d)
cp -R "$src/." "$tmp/"
echo "VERSION=$ver" > "$tmp/version"
tar -czf "$repo/$installer" -C "$tmp" .
rm -rf "$tmp"
printf '{\n  "OS": "Linux",\n  "Installers": ["%s"]\n}\n' "$installer" > "$repo/descriptors/$image.json"
[ -f "$repo/descriptors/ProvisionConfig.json" ] || echo '{"ImagesLocation": ""}' > "$repo/descriptors/ProvisionConfig.json"
echo "$repo/$installer"
