#!/bin/sh
# Starts the gateway webapp in the Tomcat 9 that `mvn package` unpacks into target, with
# CATALINA_BASE=$EM_HOME/etc/emweb/tomcat, listening on 127.0.0.1:<port>. The context file
# $EM_HOME/etc/emweb/tomcat/conf/Catalina/localhost/automation-api.xml deploys /automation-api,
# and Tomcat redeploys it when that file is rewritten.
# Usage: EM_HOME=<em home> bin/gateway-tomcat.sh <port>
set -e
: "${EM_HOME:?EM_HOME must be set}"
PORT=${1:?usage: gateway-tomcat.sh <port>}
CATALINA_HOME=$(cd "$(dirname "$0")"/../target/apache-tomcat-9.* && pwd)
CATALINA_BASE=$EM_HOME/etc/emweb/tomcat
export EM_HOME CATALINA_HOME CATALINA_BASE
mkdir -p "$CATALINA_BASE/conf/Catalina/localhost" "$CATALINA_BASE/webapps" "$CATALINA_BASE/logs" \
         "$CATALINA_BASE/temp" "$CATALINA_BASE/work"
cp -n "$CATALINA_HOME"/conf/* "$CATALINA_BASE/conf/" 2>/dev/null || true
cat > "$CATALINA_BASE/conf/server.xml" <<XML
<Server port="-1">
  <Service name="Catalina">
    <Connector address="127.0.0.1" port="$PORT" protocol="HTTP/1.1"/>
    <Engine name="Catalina" defaultHost="localhost">
      <Host name="localhost" appBase="webapps" autoDeploy="true"/>
    </Engine>
  </Service>
</Server>
XML
exec sh "$CATALINA_HOME/bin/catalina.sh" run
