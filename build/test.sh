#!/bin/sh
# Runs every test. The casting receiver's tests run in a network namespace of their own, whose loopback carries the
# site-local address 10.77.0.2 that the test makes Robolectric report as the Wi-Fi address (the receiver binds to it).
set -e
cd "$(dirname "$0")/.."
mvn -B test
unshare -n sh -c 'ip link set lo up && ip addr add 10.77.0.2/32 dev lo && exec mvn -B -o surefire:test -Dtest=CastingReceiverTest'
