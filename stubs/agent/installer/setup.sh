#!/bin/sh
# Stand-in for the agent installer's setup.sh (run by the provisioning command as
# "setup.sh -silent <silent file>"): lays out an agent home at $HOME/ctm (exe/ctmcfg,
# exe/ctmaggetcm, scripts/start-ag, scripts/shut-ag, data/CONFIG.dat), records the agent in
# $HOME/installed-versions.txt, puts the uninstall script in $HOME/BMCINSTALL/uninstall/DRFZ4.<version>,
# sets CONTROLM and PATH in the login profiles and starts the agent.
# An upgrade (an agent already installed) replaces the commands and keeps the configuration.
here=$(cd "$(dirname "$0")" && pwd)
. "$here/version"
[ "$1" = "-silent" ] && [ -f "$2" ] || { echo "setup.sh: usage: setup.sh -silent <silent file>" >&2; exit 2; }
val() { sed -n "s/.*key=\"$1\" value=\"\([^\"]*\)\".*/\1/p" "$2"; }
home="$HOME/ctm"
mkdir -p "$home/data" || exit 3
cp -R "$here/agent/." "$home/" && chmod -R u+rwx "$home/exe" "$home/scripts" || exit 3
if [ ! -f "$home/data/CONFIG.dat" ]; then
	cat > "$home/data/CONFIG.dat" <<CFG
LOGICAL_AGENT_NAME $(hostname | cut -d. -f1)
CTMSHOST BMC-APPDEV-SAMPLE
CTMPERMHOSTS BMC-APPDEV-SAMPLE
ATCMNDATA $(val agent.to.server.port "$2")
AGCMNDATA $(val server.to.agent.port "$2")
PERSISTENT_CONNECTION N
CFG
fi
[ -z "$CATEGORY" ] || "$home/exe/ctmcfg" -table CONFIG -action update -parameter INSTALL_CATEGORY -value "$CATEGORY" > /dev/null
versions="$HOME/installed-versions.txt"
[ -f "$versions" ] || printf 'Product            Description            Version     Status\n------------------------------------------------------------\n' > "$versions"
grep -v -e '^DRKAI\.' -e '^DRFZ4\.' "$versions" > "$versions.new"
printf 'DRKAI.%s Stand-in Agent v%s %s Installed\nDRFZ4.%s Stand-in Agent v%s %s Installed\n' \
	"$VERSION" "$VERSION" "$VERSION" "$VERSION" "$VERSION" "$VERSION" >> "$versions.new"
mv "$versions.new" "$versions"
un="$HOME/BMCINSTALL/uninstall/DRFZ4.$VERSION"
rm -rf "$HOME/BMCINSTALL/uninstall"/DRFZ4.* && mkdir -p "$un" && cp "$here/uninstall.sh" "$here/version" "$un/" && chmod u+rx "$un/uninstall.sh"
for p in .bash_profile .profile; do
	grep -q '>>> agent stand-in' "$HOME/$p" 2>/dev/null || printf '# >>> agent stand-in\nCONTROLM=%s; export CONTROLM\nPATH=$CONTROLM/scripts:$CONTROLM/exe:$PATH; export PATH\n# <<< agent stand-in\n' "$home" >> "$HOME/$p"
done
echo "Agent $VERSION installed in $home ($(val installation.mode "$2"))"
"$home/scripts/start-ag" -u "$(id -un)" -p ALL
