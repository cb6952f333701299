#!/bin/sh
# Stand-in for the agent's uninstall script ($HOME/BMCINSTALL/uninstall/DRFZ4.<version>/uninstall.sh
# -silent): stops the agent, deletes the agent home, its lines in $HOME/installed-versions.txt,
# its login profile lines and this uninstall folder.
here=$(cd "$(dirname "$0")" && pwd)
. "$here/version"
home="$HOME/ctm"
[ -d "$home" ] || { echo "uninstall.sh: no agent in $home" >&2; exit 1; }
"$home/scripts/shut-ag" -u "$(id -un)" -p ALL
rm -rf "$home"
versions="$HOME/installed-versions.txt"
grep -v -e '^DRKAI\.' -e '^DRFZ4\.' "$versions" > "$versions.new"
if [ "$(wc -l < "$versions.new")" -le 2 ]; then rm -f "$versions" "$versions.new"; else mv "$versions.new" "$versions"; fi
for p in .bash_profile .profile; do
	[ -f "$HOME/$p" ] || continue
	sed '/>>> agent stand-in/,/<<< agent stand-in/d' "$HOME/$p" > "$HOME/$p.new" && mv "$HOME/$p.new" "$HOME/$p"
	[ -s "$HOME/$p" ] || rm -f "$HOME/$p"
done
rm -rf "$here"
rmdir "$HOME/BMCINSTALL/uninstall" "$HOME/BMCINSTALL" 2>/dev/null
echo "Agent $VERSION was uninstalled"
