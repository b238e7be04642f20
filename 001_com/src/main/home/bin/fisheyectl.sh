#!/usr/bin/env bash
# bin/fisheyectl.sh COMMAND [options]: runs the control program (fisheyectl.jar) with the JVM
# options of FISHEYE_OPTS (see OptsSetter); "start" runs the server in the background with its
# output in the instance's var/log/fisheye.out.

FISHEYE_HOME=${FISHEYE_HOME:-$(cd "$(dirname "$0")/.." && pwd)}
export FISHEYE_HOME
INST=${FISHEYE_INST:-$FISHEYE_HOME}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
JAR=$FISHEYE_HOME/fisheyectl.jar

# OptsSetter also checks the Java version; the old reflection-heavy libraries need the opens on JDK 17
OPTS=$("$JAVA" -cp "$JAR" com.evbevex.fisheye.boot.OptsSetter) || exit 1
OPTS="$OPTS --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED --add-opens java.desktop/java.awt.font=ALL-UNNAMED"
read -r -a JVM_OPTS <<< "$OPTS"

if [ "$1" = "start" ]; then
    mkdir -p "$INST/var/log"
    nohup "$JAVA" "${JVM_OPTS[@]}" -jar "$JAR" "$@" < /dev/null >> "$INST/var/log/fisheye.out" 2>&1 &
    echo "FishEye started (pid $!), output in $INST/var/log/fisheye.out"
else
    exec "$JAVA" "${JVM_OPTS[@]}" -jar "$JAR" "$@"
fi
