#!/bin/sh
# AAR を展開して classes.jar を target/classes へ入れ、aapt で R.java とリソース表 (target/app.ap_) を作ります。
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=""
PKGS=""
for a in $T/aar/*.aar; do
	d=$T/aar-x/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
		# Debian の aapt はライブラリの <id name="x"/> を読めないため書き換えます
		find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
		RES="$RES -S $d/res"
		PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
	-J $T/generated-sources/r -F $T/app.ap_
