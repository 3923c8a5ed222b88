#!/usr/bin/env bash
# Builds what the program needs and starts it:  ./run.sh [program arguments]
# or starts the stand-ins it talks to:          ./run.sh --stand-ins
# (the web services, two consoles and a router, on loopback only). Both run as root, in the network namespace psplay.
# Without a display ($DISPLAY unset) the program runs under Xvfb. BUILD_SUB names the build folder (default target),
# JAVA_OPTS adds JVM options (e.g. -Duser.home=/tmp/somewhere for a separate data folder).
set -euo pipefail
cd "$(dirname "$0")"

JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1)
[ -n "$JAVA_HOME" ] || { echo "no Temurin 25 JDK under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
SUB=${BUILD_SUB:-target}
WEB="$PWD/$SUB/web-services"

# Maven runs only when a module file changed since its last build here: a start while the program runs (the hand-off
# of a direct stream) must leave the classes and jars that program runs from alone.
if [ ! -f "$SUB/built" ] || [ -n "$(find pom.xml consistency placebo portmapper psplay streamutils stubs -path "*/$SUB" -prune -o -newer "$SUB/built" -print -quit)" ]; then
    mvn -B -q -Dbuild.sub="$SUB" -Dmaven.test.skip=true -pl psplay,stubs/console,stubs/web-services,stubs/upnp-router -am package \
        dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$SUB/runtime.classpath" </dev/null
    touch "$SUB/built"
fi
classpath() { echo "$1/$SUB/classes:$(cat "$1/$SUB/runtime.classpath")"; }

# The program and the stand-ins run in a network namespace of their own (as root), with only loopback: the UPnP
# search of port mapping multicasts on every interface, and nothing is to leave the machine.
NS=psplay
if ! ip netns list | grep -qw "$NS"; then
    ip netns add "$NS"
    ip -n "$NS" link set lo up multicast on
    ip -n "$NS" route add 224.0.0.0/4 dev lo
fi
IN_NS=(ip netns exec "$NS")

if [ "${1:-}" = "--stand-ins" ]; then
    trap 'kill $(jobs -p) 2>/dev/null' EXIT
    "${IN_NS[@]}" java -cp "$(classpath stubs/web-services)" com.bellarex.stubs.web.WebServicesMain --dir "$WEB" \
        --console PS5:Den:127.0.0.1 --title PPSA01234_00=Racer --title PPSA05678_00=Garden &
    # Each console prints the PIN it registers with.
    "${IN_NS[@]}" java -cp "$(classpath stubs/console)" com.bellarex.stubs.console.ConsoleMain --bind 127.0.0.1 --type PS5 \
        --nickname Den --state ready &
    "${IN_NS[@]}" java -cp "$(classpath stubs/console)" com.bellarex.stubs.console.ConsoleMain --bind 127.0.0.2 --type PS4 \
        --nickname Bedroom --state standby &
    "${IN_NS[@]}" java -cp "$(classpath stubs/upnp-router)" com.bellarex.stubs.upnprouter.UpnpRouter 192.0.2.1 &
    wait
    exit
fi

# Console search goes to the two stand-in consoles; host names resolve only through the web stand-in's hosts
# file (to 127.0.0.1, never through DNS), and HTTPS trusts its certificate once the stand-in has made it.
OPTS=(-Dremoteplay.discovery.targets=127.0.0.1,127.0.0.2 -Djdk.net.hosts.file="$WEB/hosts")
if [ -f "$WEB/truststore.p12" ]; then
    OPTS+=(-Djavax.net.ssl.trustStore="$WEB/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit)
fi
XVFB=()
[ -n "${DISPLAY:-}" ] || XVFB=(xvfb-run -a -s "-screen 0 1920x1080x24")
exec "${IN_NS[@]}" "${XVFB[@]}" java --enable-native-access=ALL-UNNAMED "${OPTS[@]}" ${JAVA_OPTS:-} -cp "$(classpath psplay)" \
    com.bellarex.psplay.Launcher "$@"
