#!/bin/bash
# Starts the BNA daemon as the kiosk board runs it, as root, after setup.sh and the build: makes the
# pseudo-terminal pairs of the acceptor ports (/tmp/bna/mei and /tmp/bna/jcm, the units' ends with
# "-unit"), puts the example config in place when /home/root/config.xml is missing, starts the JCM
# unit stand-in fed by /tmp/bna/jcm-play, then the daemon. Ctrl-C stops them all.
set -e
cd "$(dirname "$0")"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mkdir -p /tmp/bna
for port in mei jcm; do
    socat pty,raw,echo=0,link=/tmp/bna/$port pty,raw,echo=0,link=/tmp/bna/$port-unit &
done
if [ ! -f /home/root/config.xml ]; then
    mkdir -p /home/root
    cp src/main/config/config.xml /home/root/config.xml
fi
[ -p /tmp/bna/jcm-play ] || mkfifo /tmp/bna/jcm-play
sleep 1
tail -f /tmp/bna/jcm-play | java -cp target/bna-daemon.jar jcmunit.JcmUnit /tmp/bna/jcm-unit > /tmp/bna/jcm-unit.log 2>&1 &
java -jar target/bna-daemon.jar
