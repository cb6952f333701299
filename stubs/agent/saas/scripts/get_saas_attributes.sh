#!/bin/sh
# Stand-in for the SaaS agent's get_saas_attributes.sh (on the PATH of the agent user): prints the
# environment type and the tenant of the agent's registration (data/SAASCONF.dat) as ENVTYPE=... and TENANT=...
home=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$home/data/SAASCONF.dat" ] || { echo "get_saas_attributes.sh: the agent is not registered" >&2; exit 1; }
grep -e '^ENVTYPE=' -e '^TENANT=' "$home/data/SAASCONF.dat"
