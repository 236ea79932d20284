#!/bin/sh
# Stand-in for the ENC server's ENC.bat (the real server cannot be had here): "startApp" starts
# the stand-in server ENCStandIn.java in the background, logging to enc.log; "stop" ends it.
cd "$(dirname "$0")/.." || exit 1
case "$1" in
    startApp)
        nohup java -Djava.rmi.server.hostname=localhost bin/ENCStandIn.java > enc.log 2>&1 < /dev/null &
        echo $! > enc.pid ;;
    stop)
        [ -f enc.pid ] && kill "$(cat enc.pid)" && rm -f enc.pid ;;
esac
