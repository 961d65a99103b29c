#!/usr/bin/env bash
# Stand-in for the game's data server, which is the maker's and can't be had: nginx from Debian
# serving a release folder (see standin/ReleaseMaker.java) over HTTPS on loopback. Range requests
# get 206 with Content-Range, as DataInstaller's resume needs. The certificate is made at run time
# by tls-cert.sh.
#   data-server.sh start PORT HOST ROOT WORKDIR TLSDIR
#   data-server.sh stop WORKDIR
set -eu
here=$(cd "$(dirname "$0")" && pwd)
nginx=/usr/sbin/nginx
stop() {
  [ -f "$1/nginx.pid" ] && kill "$(cat "$1/nginx.pid")" 2>/dev/null || true
  for _ in $(seq 50); do [ -f "$1/nginx.pid" ] || break; sleep 0.1; done
}
case "$1" in
stop) stop "$2" ;;
start)
  port=$2 host=$3 root=$(realpath -m "$4") work=$(realpath -m "$5") tls=$(realpath -m "$6")
  [ -x "$nginx" ] || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nginx-light >/dev/null; }
  bash "$here/tls-cert.sh" "$tls"
  mkdir -p "$root" "$work/temp"
  stop "$work"
  cat > "$work/nginx.conf" <<CONF
user $(id -un) $(id -gn);
worker_processes 1;
pid $work/nginx.pid;
error_log $work/error.log;
events { worker_connections 64; }
http {
  access_log $work/access.log;
  client_body_temp_path $work/temp;
  default_type application/octet-stream;
  server {
    listen 127.0.0.1:$port ssl;
    server_name $host;
    ssl_certificate $tls/server.pem;
    ssl_certificate_key $tls/server.key;
    root $root;
  }
}
CONF
  "$nginx" -c "$work/nginx.conf" -e "$work/error.log"
  ;;
*) echo "usage: $0 start PORT HOST ROOT WORKDIR TLSDIR | stop WORKDIR" >&2; exit 2 ;;
esac
