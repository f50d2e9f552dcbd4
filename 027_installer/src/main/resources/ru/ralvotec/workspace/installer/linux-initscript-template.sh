#!/bin/sh
### BEGIN INIT INFO
# Provides:          {{appname}}
# Required-Start:    $remote_fs $network
# Required-Stop:     $remote_fs $network
# Default-Start:     2 3 4 5
# Default-Stop:      0 1 6
# Short-Description: {{appname}} application service
### END INIT INFO

# System-V init script of the {{appname}} service: runs "java -jar {{jarfile}}" in the archive's
# folder, in the background, with its process id in /var/run/{{appname}}.pid.

APP_NAME="{{appname}}"
JAR_FILE="{{jarfile}}"
# the opens of the war's manifest (Add-Opens), which Liquibase's start needs on Java 17
JAVA_OPTS="--add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED {{javaopts}}"
APP_DIR=$(dirname "$JAR_FILE")
PID_FILE="/var/run/$APP_NAME.pid"
LOG_FILE="$APP_DIR/logs/$APP_NAME.out"
# "<update>><archive>", written by the updater's --update/--upgrade beside the archive
COPIES_FILE="${JAR_FILE%.*}.copies"

if [ -n "$JAVA_HOME" ]; then
    JAVA="$JAVA_HOME/bin/java"
else
    JAVA=java
fi

is_running() {
    [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null
}

start() {
    if is_running; then
        echo "$APP_NAME is already running"
        return 0
    fi
    echo "Starting $APP_NAME..."
    mkdir -p "$APP_DIR/logs"
    cd "$APP_DIR" || exit 1
    # a saved update replaces the archive before it starts (as the Windows service wrapper does with its .copies file)
    if [ -f "$COPIES_FILE" ]; then
        while IFS='>' read -r SRC DST || [ -n "$SRC" ]; do
            cp "$SRC" "$DST" && echo "Updated $DST from $SRC"
        done < "$COPIES_FILE"
        rm -f "$COPIES_FILE"
    fi
    nohup $JAVA $JAVA_OPTS -jar "$JAR_FILE" >> "$LOG_FILE" 2>&1 &
    echo $! > "$PID_FILE"
}

stop() {
    if ! is_running; then
        echo "$APP_NAME is not running"
        rm -f "$PID_FILE"
        return 0
    fi
    echo "Stopping $APP_NAME..."
    PID=$(cat "$PID_FILE")
    kill "$PID"
    # waits up to 60 seconds for the application to stop
    for i in $(seq 1 60); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 1
    done
    if kill -0 "$PID" 2>/dev/null; then
        kill -9 "$PID"
    fi
    rm -f "$PID_FILE"
}

case "$1" in
    start)
        start
        ;;
    stop)
        stop
        ;;
    restart|force-reload)
        stop
        start
        ;;
    status)
        if is_running; then
            echo "$APP_NAME is running (pid $(cat "$PID_FILE"))"
        else
            echo "$APP_NAME is not running"
            exit 3
        fi
        ;;
    *)
        echo "Usage: $0 {start|stop|restart|status}"
        exit 1
        ;;
esac
exit 0
