#!/usr/bin/env bash
# Starts on localhost the hosts that ErrorLogs talks to, each only when it isn't answering already:
# Redis (Debian's redis-server), the real Elasticsearch 2.4.6 from its own jar, and the alert service
# stand-in (stubs/AlertService.java). Output goes to target/<host>.log; the pid of each host it starts
# is added to target/hosts.pids, so that `kill $(cat target/hosts.pids)` stops them.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/es/config
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
classpath=$(cat target/classpath.txt)

start() { # name, command that answers when the host is up, command that starts it
	local name=$1 check=$2
	shift 2
	if eval "$check" >/dev/null 2>&1; then
		echo "$name answers already"
		return
	fi
	"$@" >"target/$name.log" 2>&1 </dev/null &
	echo $! >>target/hosts.pids
	for i in $(seq 120); do
		if eval "$check" >/dev/null 2>&1; then
			echo "$name started"
			return
		fi
		sleep 1
	done
	echo "$name does not answer: see target/$name.log"
	exit 1
}

start redis "redis-cli -p 6379 ping" redis-server --port 6379 --bind 127.0.0.1 --save "" --appendonly no
start elasticsearch "curl -sf 'http://localhost:9200/_cluster/health?wait_for_status=yellow&timeout=1s'" \
	java -Xmx512m -Des.path.home="$PWD/target/es" -Des.node.local=true -Des.cluster.name=errorlogs \
	-Des.insecure.allow.root=true -cp "$classpath" org.elasticsearch.bootstrap.Elasticsearch start
start alerts "curl -s http://localhost:8088/" java -cp "$classpath" stubs/AlertService.java
