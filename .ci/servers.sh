#!/bin/bash
# Test servers for the S3 and OSS backends: Adobe's S3Mock on 127.0.0.1:9090 (buckets cloud-private
# and cloud-public) and the OSS stand-in stubs/oss/oss_server.py on 127.0.0.1:9095.
# Usage from the project root: bash .ci/servers.sh start|stop   (pids and logs in target/servers)
set -e
cd "$(dirname "$0")/.."
D="$PWD/target/servers"
JAR="$D/s3mock-2.17.0-exec.jar"

stop() {
	for p in "$D"/*.pid; do
		[ -f "$p" ] || continue
		pid=$(cat "$p")
		kill "$pid" 2>/dev/null || true
		# wait until the server has gone so its port is free again
		for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
		rm -f "$p"
	done
}

# wait_for NAME URL: up to 180 s for URL to answer 200 while NAME's process lives
wait_for() {
	for i in $(seq 180); do
		if python3 -c 'import sys, urllib.request as u; u.build_opener(u.ProxyHandler({})).open(sys.argv[1], timeout=2)' "$2" 2>/dev/null; then
			return 0
		fi
		if ! kill -0 "$(cat "$D/$1.pid")" 2>/dev/null; then
			break
		fi
		sleep 1
	done
	echo "$1 did not answer at $2; end of $D/$1.log:" >&2
	tail -n 30 "$D/$1.log" >&2
	stop
	exit 1
}

start() {
	stop
	# S3Mock fails to start on a data folder left by an earlier run
	rm -rf "$D/s3mock-data"
	mkdir -p "$D"
	if [ ! -f "$JAR" ]; then
		mvn -q -B dependency:copy -Dartifact=com.adobe.testing:s3mock:2.17.0:jar:exec -DoutputDirectory="$D" </dev/null
	fi
	# S3Mock also opens an HTTPS port; server.port=0 and server.address keep it on a free loopback port
	nohup java -jar "$JAR" --com.adobe.testing.s3mock.httpPort=9090 --server.port=0 --server.address=127.0.0.1 \
		--com.adobe.testing.s3mock.domain.initialBuckets=cloud-private,cloud-public \
		--com.adobe.testing.s3mock.domain.root="$D/s3mock-data" </dev/null >"$D/s3mock.log" 2>&1 &
	echo $! >"$D/s3mock.pid"
	nohup python3 stubs/oss/oss_server.py 9095 </dev/null >"$D/oss.log" 2>&1 &
	echo $! >"$D/oss.pid"
	wait_for oss "http://127.0.0.1:9095/?max-keys=1"
	wait_for s3mock "http://127.0.0.1:9090/cloud-public"
}

case "$1" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: bash .ci/servers.sh start|stop" >&2; exit 2 ;;
esac
