#!/bin/sh
# Stand-in for the SaaS agent's scripts/ag_saas_register.sh: registers the agent (its
# LOGICAL_AGENT_NAME) with the SaaS service named in its installation token (data/SAAS_TOKEN.dat,
# the Base64 of "<service URL> <tenant> <tag> <id>", from stubs.RestApiServer), makes the service's
# host its primary server and writes the registration to data/SAASCONF.dat (TENANT, ENVTYPE, TAG, AGENT).
home=$(cd "$(dirname "$0")/.." && pwd)
[ -s "$home/data/SAAS_TOKEN.dat" ] || { echo "ag_saas_register.sh: no installation token, run ag_saas_set_config.sh install-token first" >&2; exit 1; }
token=$(cat "$home/data/SAAS_TOKEN.dat")
set -- $(printf %s "$token" | base64 -d 2>/dev/null)
[ $# -eq 4 ] || { echo "ag_saas_register.sh: the installation token is not valid" >&2; exit 1; }
agent=$("$home/exe/ctmcfg" -table CONFIG -action display -parameter LOGICAL_AGENT_NAME | awk '{ print $2 }')
answer=$(curl -s -S -f --noproxy '*' -X POST -H 'Content-Type: application/json' \
	-d "{\"token\": \"$token\", \"agent\": \"$agent\"}" "$1/saas/register" 2>&1) \
	|| { echo "ag_saas_register.sh: registration of $agent failed: $answer" >&2; exit 1; }
"$home/exe/ctmcfg" -table CONFIG -action update -parameter CTMSHOST -value "$(echo "$1" | sed 's|^[a-z]*://||; s|[:/].*||')" > /dev/null
printf 'TENANT=%s\nENVTYPE=prod\nTAG=%s\nAGENT=%s\n' "$2" "$3" "$agent" > "$home/data/SAASCONF.dat"
echo "agent $agent registered in tenant $2 with tag $3"
