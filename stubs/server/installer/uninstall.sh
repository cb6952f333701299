#!/bin/sh
# Stand-in for the server uninstall script ($HOME/BMCINSTALL/uninstall/DRCTV.<version>/uninstall.sh
# -silent), which ctm_uninstall finds and runs: stops the server's agent, deletes the server and agent
# homes, their lines in $HOME/installed-versions.txt, their login profile lines and this folder.
here=$(cd "$(dirname "$0")" && pwd)
. "$here/version"
home="$HOME/ctm_server"; agent="$HOME/ctm_agent"
[ -d "$home" ] || { echo "uninstall.sh: no Server in $home" >&2; exit 1; }
[ ! -x "$agent/scripts/shut-ag" ] || "$agent/scripts/shut-ag" -u "$(id -un)" -p ALL
rm -rf "$home" "$agent"
versions="$HOME/installed-versions.txt"
grep -v -e '^DRCTV\.' -e '^DRKAI\.' "$versions" > "$versions.new"
if [ "$(wc -l < "$versions.new")" -le 2 ]; then rm -f "$versions" "$versions.new"; else mv "$versions.new" "$versions"; fi
for p in .bash_profile .profile; do
	[ -f "$HOME/$p" ] || continue
	sed '/>>> server stand-in/,/<<< server stand-in/d' "$HOME/$p" > "$HOME/$p.new" && mv "$HOME/$p.new" "$HOME/$p"
	[ -s "$HOME/$p" ] || rm -f "$HOME/$p"
done
rm -rf "$here"
rmdir "$HOME/BMCINSTALL/uninstall" "$HOME/BMCINSTALL" 2>/dev/null
echo "Server $VERSION was uninstalled"
