#!/bin/bash
# Stand-in for the vendor's update server update.vendor.example (it can't be had): serves this build's
# output on ports 80 (http) and 443 (https, a certificate made here) of this machine. The code's URLs stay;
# stubs/target/hosts, handed to Java as -Djdk.net.hosts.file, points the vendor's host at 127.0.0.1, and
# stubs/target/vendor.p12, handed on as -Djavax.net.ssl.trustStore, makes Java trust the certificate.
#   /test/update/   the product update repository: stubs/update-site (a newer build), or the directory given
#   /test/current/  the product's own repository (nothing newer)
#   /test/plugin/   the plug-in site: site.xml and the features that config/favorites.json names
cd "$(dirname "$0")"
mkdir -p target/www/test
echo "127.0.0.1 localhost update.vendor.example $(hostname)" > target/hosts
if [ ! -f target/vendor.p12 ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=update.vendor.example \
		-addext subjectAltName=DNS:update.vendor.example -keyout target/vendor.key -out target/vendor.pem 2> /dev/null
	"$JAVA_HOME/bin/keytool" -importcert -noprompt -alias vendor -file target/vendor.pem \
		-keystore target/vendor.p12 -storepass changeit > /dev/null 2>&1
fi
ln -sfn "$(realpath -m "${1:-update-site/target/repository}")" target/www/test/update
ln -sfn "$PWD/../product/target/repository" target/www/test/current
ln -sfn "$PWD/plugin-site/target/repository" target/www/test/plugin
exec python3 -c '
import functools, http.server, ssl, threading
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory="target/www")
https = http.server.ThreadingHTTPServer(("127.0.0.1", 443), handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain("target/vendor.pem", "target/vendor.key")
https.socket = context.wrap_socket(https.socket, server_side=True)
threading.Thread(target=https.serve_forever, daemon=True).start()
http.server.ThreadingHTTPServer(("127.0.0.1", 80), handler).serve_forever()
'
