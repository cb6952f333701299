#!/bin/sh
# Stand-in for the server installer's setup.sh, found in the extracted server image
# (<extract location>/DRCTV.<version>_Linux-x86_64.tar/) and run by ctm_setup as
# "setup.sh -silent <silent file>": lays out a server home at $HOME/ctm_server (exe/ctmha,
# exe/ctmremovesec, data/config.dat from the silent file) with its agent at $HOME/ctm_agent, records
# both in $HOME/installed-versions.txt, puts the uninstall script in
# $HOME/BMCINSTALL/uninstall/DRCTV.<version> and sets CONTROLM_SERVER, CONTROLM (the agent) and PATH
# in the login profiles.
# A new server is the active primary and its agent is started; a rehydrate installs a stopped
# secondary of the PrimaryServer host, which the failover steps then make the active primary.
here=$(cd "$(dirname "$0")" && pwd)
. "$here/version"
[ "$1" = "-silent" ] && [ -f "$2" ] || { echo "setup.sh: usage: setup.sh -silent <silent file>" >&2; exit 2; }
# a value the silent file left untranslated (${...}) counts as not given
val() { v=$(sed -n "s/.*key=\"$1\" value=\"\([^\"]*\)\".*/\1/p" "$2"); case "$v" in '${'*) v= ;; esac; echo "$v"; }
fail() { echo "setup.sh: $*" >&2; exit 1; }
type=$(val general.installation.type "$2"); name=$(val general.ctm.name "$2"); host=$(val ctm.hostname "$2")
[ -n "$host" ] || host=$(hostname)
case "$type" in new|rehydrate) ;; *) fail "general.installation.type must be new or rehydrate" ;; esac
for k in general.ctm.name db.vendor db.host db.owner.user db.owner.password; do
	[ -n "$(val $k "$2")" ] || fail "$k is missing in the silent file"
done
if [ "$type" = rehydrate ]; then
	peer=$(val primary.hostname "$2"); role=secondary; active=No
	[ -n "$peer" ] || fail "primary.hostname is missing in the silent file"
else
	peer=; role=primary; active=Yes
	[ -n "$(val db.admin.login "$2")" ] && [ -n "$(val db.admin.password "$2")" ] || fail "a new installation needs db.admin.login and db.admin.password"
fi
home="$HOME/ctm_server"; agent="$HOME/ctm_agent"
[ ! -d "$home" ] || fail "a server is already installed in $home"
mkdir -p "$home" "$agent" && cp -R "$here/server/." "$home/" && cp -R "$here/agent/." "$agent/" || exit 3
mkdir -p "$home/data" "$agent/data" && chmod -R u+rwx "$home/exe" "$agent/exe" "$agent/scripts" || exit 3
cat > "$home/data/config.dat" <<CFG
CTM_NAME $name
CTM_HOSTNAME $host
INSTALL_TYPE $type
EM_TCP_PORT $(val ctm.em.tcp.port "$2")
IPC_PORT $(val ctm.icp.port "$2")
CA_PORT $(val ctm.ca.port "$2")
SERVER_TO_AGENT_PORT $(val ctm.server.to.agent.port "$2")
AGENT_TO_SERVER_PORT $(val ctm.agent.to.server.port "$2")
HA_PORT $(val ctm.high.availability.port "$2")
DB_VENDOR $(val db.vendor "$2")
DB_HOST $(val db.host "$2")
DB_PORT $(val db.port "$2")
DB_OWNER $(val db.owner.user "$2")
HA_ROLE $role
HA_ACTIVE $active
HA_PEER $peer
CFG
cat > "$agent/data/CONFIG.dat" <<CFG
LOGICAL_AGENT_NAME $host
CTMSHOST $host
CTMPERMHOSTS $host
ATCMNDATA $(val ctm.agent.to.server.port "$2")
AGCMNDATA $(val ctm.server.to.agent.port "$2")
PERSISTENT_CONNECTION N
CFG
versions="$HOME/installed-versions.txt"
[ -f "$versions" ] || printf 'Product            Description            Version     Status\n------------------------------------------------------------\n' > "$versions"
printf 'DRCTV.%s Server v%s %s Installed\nDRKAI.%s Agent v%s %s Installed\n' \
	"$VERSION" "$VERSION" "$VERSION" "$VERSION" "$VERSION" "$VERSION" >> "$versions"
un="$HOME/BMCINSTALL/uninstall/DRCTV.$VERSION"
mkdir -p "$un" && cp "$here/uninstall.sh" "$here/version" "$un/" && chmod u+rx "$un/uninstall.sh"
for p in .bash_profile .profile; do
	printf '# >>> server stand-in\nCONTROLM_SERVER=%s; CONTROLM=%s; export CONTROLM_SERVER CONTROLM\nPATH=$CONTROLM_SERVER/exe:$CONTROLM/scripts:$CONTROLM/exe:$PATH; export PATH\n# <<< server stand-in\n' "$home" "$agent" >> "$HOME/$p"
done
echo "Server $name $VERSION installed in $home ($type, $role)"
[ "$type" = rehydrate ] || "$agent/scripts/start-ag" -u "$(id -un)" -p ALL
