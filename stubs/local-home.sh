#!/bin/bash
# Stand-in for the platform's MQTT broker, for runs and tests: makes a local agent home (a CA, a
# broker certificate for localhost and 127.0.0.1, a client certificate for the agent's client id,
# cyvalix.properties, mosquitto.conf with mutual TLS on 127.0.0.1:PORT) and runs Debian's mosquitto
# in the foreground. Needs: apt-get install -y openssl mosquitto mosquitto-clients
# usage: stubs/local-home.sh HOME_DIR PORT [CLIENT_ID]   (an existing home keeps its files)
set -e
home=$(realpath -m "$1"); port=$2; client=${3:-agent1}
mkdir -p "$home" && cd "$home"
if [ ! -f root.crt ]; then
  ssl() { openssl "$@" 2>/dev/null; }
  ssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 3650 -subj /CN=local-ca -keyout root.key -out root.crt
  ssl req -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -subj /CN=localhost -keyout server.key -out server.csr
  ssl x509 -req -in server.csr -CA root.crt -CAkey root.key -CAcreateserial -days 3650 -out server.crt \
    -extfile <(echo 'subjectAltName=DNS:localhost,IP:127.0.0.1')
  ssl req -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -subj "/CN=$client" -keyout cyvalix-private.key -out client.csr
  ssl x509 -req -in client.csr -CA root.crt -CAkey root.key -CAcreateserial -days 3650 -out cyvalix.crt
fi
[ -f cyvalix.properties ] || cat > cyvalix.properties <<PROPS
endpoint=ssl://127.0.0.1:$port
clientId=$client
topic=cyvalix/$client
sslHandshakeHost=127.0.0.1
sslHandshakePort=$port
PROPS
cat > mosquitto.conf <<CONF
user root
listener $port 127.0.0.1
cafile $home/root.crt
certfile $home/server.crt
keyfile $home/server.key
require_certificate true
use_identity_as_username true
persistence true
persistence_location $home/
CONF
exec mosquitto -c "$home/mosquitto.conf"
