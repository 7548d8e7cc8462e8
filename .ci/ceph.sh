#!/bin/bash
# Throwaway one-node Ceph (one mon, one memstore OSD, no auth) on 127.0.0.1:6789 for the CEPH tests.
# Usage from the project root: bash .ci/ceph.sh start|stop
set -e
D="$PWD/target/ceph"
C="$D/ceph.conf"

stop() {
	for p in "$D/osd.0.pid" "$D/mon.a.pid"; do
		[ -f "$p" ] || continue
		pid=$(cat "$p")
		kill "$pid" 2>/dev/null || true
		# wait until the daemon has gone so the port is free again
		for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
		rm -f "$p"
	done
}

start() {
	stop
	rm -rf "$D"
	mkdir -p "$D/mon.a" "$D/osd.0"
	cat > "$C" <<CONF
[global]
fsid = $(cat /proc/sys/kernel/random/uuid)
mon host = 127.0.0.1:6789
auth cluster required = none
auth service required = none
auth client required = none
osd objectstore = memstore
osd pool default size = 1
osd pool default min size = 1
mon allow pool size one = true
client mount timeout = 30
run dir = $D
log file = $D/\$name.log
pid file = $D/\$name.pid
mon data = $D/\$name
osd data = $D/\$name
[osd]
public addr = 127.0.0.1
cluster addr = 127.0.0.1
CONF
	ceph-mon -c "$C" --mkfs -i a
	ceph-mon -c "$C" -i a
	ceph -c "$C" osd create
	ceph-osd -c "$C" -i 0 --mkfs
	# the OSD's first mon command can race its monmap ("wrong fsid") and exit; start it again then
	n=0
	until ceph-osd -c "$C" -i 0; do
		n=$((n + 1)); [ $n -lt 5 ] || exit 1; sleep 1
	done
	ceph -c "$C" osd pool create pool 8
	for i in $(seq 60); do
		if echo ok | timeout 10 rados -c "$C" -p pool put ci-ready - 2>/dev/null; then
			echo "ceph is up"
			return
		fi
		sleep 1
	done
	echo "ceph did not come up" >&2
	exit 1
}

case "$1" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
