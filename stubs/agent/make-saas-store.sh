#!/bin/sh
# Stand-in for a SaaS tenant's artifact repository: packs the stand-in agent installer (installer/,
# with the SaaS scripts of saas/ and INSTALL_CATEGORY NEW) as a self-installing .BIN into the folder
# that stubs.ArtifactStore serves:
#   STORE/TENANT/root/config/products_agents.json                      products: code, short and full name
#   STORE/TENANT/root/config/FZL.json                                  the product's properties
#   STORE/TENANT/root/apps/FZL/VERSION/descriptor_FZL.Linux.json       image descriptor {"OS", "Installers"}
#   STORE/TENANT/root/apps/FZL/VERSION/Agent_FZL.VERSION_Linux-x86_64.BIN   the installer
#   STORE/TENANT/root/apps/FZL/VERSION/saas_agent_silent.xml           its silent-install file
# The image is Agent.Linux (the highest version) or Agent.VERSION.Linux.
# Usage: make-saas-store.sh STORE TENANT [VERSION (9.0.21.200)]
set -e
[ -n "$2" ] || { echo "usage: $0 STORE TENANT [VERSION]" >&2; exit 2; }
src=$(cd "$(dirname "$0")" && pwd)
root="$1/$2/root"; ver=${3:-9.0.21.200}
dir="$root/apps/FZL/$ver"
installer="Agent_FZL.${ver}_Linux-x86_64.BIN"
mkdir -p "$root/config" "$dir"
echo '[{"code": "FZL", "short_name": "Agent", "full_name": "Agent"}]' > "$root/config/products_agents.json"
versions=$(ls "$root/apps/FZL" | sed 's/.*/"&"/' | paste -sd, -)
printf '{"product_code": "FZL", "name": "Agent", "short_name": "Agent", "full_name": "Agent", "category": "agent", "order": "1", "install_uri": "/root/apps/FZL/", "visible": "yes", "versions": [%s]}\n' "$versions" > "$root/config/FZL.json"
printf '{\n  "OS": "Linux",\n  "Installers": ["%s"]\n}\n' "$installer" > "$dir/descriptor_FZL.Linux.json"
cp "$src/../../src/main/resources/silent/saas_agent_silent.xml" "$dir/"
tmp=$(mktemp -d)
cp -R "$src/installer/." "$tmp/"
cp -R "$src/saas/." "$tmp/agent/"
printf 'VERSION=%s\nCATEGORY=NEW\n' "$ver" > "$tmp/version"
{
	printf '#!/bin/sh\n# self-installing agent image: unpacks the archive below and runs its setup.sh with the arguments\n'
	printf 'd=$(mktemp -d) && tail -n +4 "$0" | tar -xzf - -C "$d" && "$d/setup.sh" "$@"; rc=$?; rm -rf "$d"; exit $rc\n'
	tar -czf - -C "$tmp" .
} > "$dir/$installer"
chmod u+x "$dir/$installer"
rm -rf "$tmp"
echo "$dir/$installer"
