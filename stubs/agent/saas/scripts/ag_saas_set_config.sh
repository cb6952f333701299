#!/bin/sh
# Stand-in for the SaaS agent's scripts/ag_saas_set_config.sh ("install-token <token file>"):
# takes the agent installation token into the agent configuration (data/SAAS_TOKEN.dat); an agent
# that was registered before asks first whether to replace its registration (answer Y or N on stdin).
home=$(cd "$(dirname "$0")/.." && pwd)
[ "$1" = "install-token" ] && [ -s "$2" ] || { echo "ag_saas_set_config.sh: usage: ag_saas_set_config.sh install-token <token file>" >&2; exit 2; }
if [ -f "$home/data/SAASCONF.dat" ]; then
	echo "The agent is already registered. Replace its registration? [Y/N]"
	read answer
	[ "$answer" = "Y" ] || [ "$answer" = "y" ] || { echo "ag_saas_set_config.sh: the registration was kept" >&2; exit 1; }
fi
tr -d '\n' < "$2" > "$home/data/SAAS_TOKEN.dat" && echo "installation token set in $home/data/SAAS_TOKEN.dat"
