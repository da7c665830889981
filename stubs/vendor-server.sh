#!/bin/bash
# Stand-in for the vendor's update server http://update.vendor.example/ (it can't be had): serves this
# build's output on port 80 of this machine. The code's URLs stay; stubs/target/hosts, handed to Java as
# -Djdk.net.hosts.file, points the vendor's host at 127.0.0.1.
#   /test/update/   the product update repository: stubs/update-site (a newer build), or the directory given
#   /test/current/  the product's own repository (nothing newer)
#   /test/plugin/   the plug-in site: site.xml and the features that config/favorites.json names
cd "$(dirname "$0")"
mkdir -p target/www/test
echo "127.0.0.1 localhost update.vendor.example $(hostname)" > target/hosts
ln -sfn "$(realpath -m "${1:-update-site/target/repository}")" target/www/test/update
ln -sfn "$PWD/../product/target/repository" target/www/test/current
ln -sfn "$PWD/plugin-site/target/repository" target/www/test/plugin
exec python3 -m http.server 80 --bind 127.0.0.1 --directory target/www
