# Stand-in relying-party server: the jars it needs (fetched into ~/.m2 by Maven when absent).
M2=${M2_REPO:-$HOME/.m2/repository}
GSON=$M2/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
BC=$M2/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar
JORBIS=$M2/org/jcraft/jorbis/0.0.17/jorbis-0.0.17.jar
[ -f "$GSON" ] || mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.10.1 >&2
[ -f "$BC" ] || mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:1.86 >&2
[ -f "$JORBIS" ] || mvn -q dependency:get -Dartifact=org.jcraft:jorbis:0.0.17 >&2
CP=$GSON:$BC:$JORBIS
OUT=$DIR/build
