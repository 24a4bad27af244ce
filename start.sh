#!/usr/bin/env bash
# Builds the extension and starts Keycloak 26.5.6 with it on http://localhost:8080 (admin/admin),
# beside the Priviria stand-in on http://127.0.0.1:8099. Ctrl+C stops both.
set -euo pipefail
cd "$(dirname "$0")"
version=26.5.6
keycloak=target/keycloak-$version
mvn -B -q package -DskipTests
[ -d "$keycloak" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
	-Dartifact=org.keycloak:keycloak-quarkus-dist:$version:zip -DoutputDirectory=target
cp target/priviria-keycloak-*.jar "$keycloak/providers/"
java stubs/PriviriaServer.java > target/priviria.log 2>&1 &
stand_in=$!
trap 'kill $stand_in 2>/dev/null' EXIT
KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin "$keycloak/bin/kc.sh" start-dev --http-port=8080
