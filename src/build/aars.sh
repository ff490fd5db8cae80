#!/bin/sh
# Run by Maven (generate-sources) from the project folder. Maven puts no AAR on a class path, so this
# unpacks each AAR that copy-dependencies left in target/aar-files/{main,test}, adds its classes.jar
# to target/classes (test AARs: target/test-classes), and has Debian's aapt make R for the app and
# for every library package, and target/resources.ap_, the resource package Robolectric loads.
set -e
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
rm -rf target/aar
res_dirs=""
packages=""
for scope in main test; do
	classes=target/classes
	[ "$scope" = test ] && classes=target/test-classes
	mkdir -p "$classes"
	for aar in target/aar-files/$scope/*.aar; do
		[ -e "$aar" ] || continue
		dir=target/aar/$(basename "$aar" .aar)
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
		if [ "$scope" = main ]; then
			[ -d "$dir/res" ] && res_dirs="$res_dirs -S $dir/res"
			packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
		fi
	done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
	-J target/generated-sources/r -F target/resources.ap_ -S src/main/res $res_dirs \
	--extra-packages "${packages#:}"
