#!/bin/bash
# Prepares this machine for the BNA daemon, as root: Debian's packages, the daemon's D-Bus policy
# and a running system bus.
set -e
cd "$(dirname "$0")"
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q dbus libdbus-java libunixsocket-java socat
cp src/main/config/it.evvivel.bna.daemon.conf /etc/dbus-1/system.d/
if dbus-send --system --print-reply --dest=org.freedesktop.DBus /org/freedesktop/DBus org.freedesktop.DBus.ReloadConfig >/dev/null 2>&1; then
    echo "system bus running, policy reloaded"
else
    mkdir -p /run/dbus
    rm -f /run/dbus/pid
    dbus-uuidgen --ensure
    dbus-daemon --system --fork
fi
