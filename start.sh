#!/usr/bin/env bash
# Starts the program: builds what is missing, then the server stand-in on this machine (it reads the
# events you type on this terminal; Ctrl-D ends it) and the MIDlet in MicroEmulator's window.
# Usage: bash start.sh [folder the stand-in serves, default site] [JAD, default messenger.jad]
set -e
cd "$(dirname "$0")"
site=${1:-site}
jad=${2:-messenger.jad}
[ -f target/messenger.jar ] && [ -f target/messenger-stubs.jar ] && [ -d target/lib ] || mvn -q -DskipTests package
mkdir -p "$site" "$HOME/.microemulator/filesystem/c" "$HOME/.microemulator/filesystem/e"
# The stand-in's https key, made once; the phone and the stand-in trust it.
[ -f target/standin.p12 ] || keytool -genkeypair -alias standin -keyalg RSA -keystore target/standin.p12 \
    -storetype PKCS12 -storepass standin -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 365
emulator=target/lib/microemulator-2.0.4.jar:target/lib/microemu-jsr-75-2.0.4.jar
trust="-Djavax.net.ssl.trustStore=target/standin.p12 -Djavax.net.ssl.trustStorePassword=standin"
java $trust -cp target/messenger-stubs.jar:$emulator org.microemu.app.Main --quit --logCallLocation false \
    --appclasspath target/messenger.jar com.quavovia.Roshan.Messenger --propertiesjad "$jad" &
phone=$!
trap 'kill $phone 2>/dev/null' EXIT
java $trust -cp target/messenger-stubs.jar:target/messenger.jar:$emulator stubs.ServerStandIn \
    dir="$site" keystore=target/standin.p12 storepass=standin
