#!/usr/bin/env bash
# Runs one example script (JSON lines, see README "Start") through the driver, with everything it needs on this
# machine: inside a network namespace of its own (lo up, plus 10.77.0.2 for the casting receiver's Wi-Fi), an HTTP
# server on 127.0.0.1 with a VOD and a live HLS stream of MP2 tone segments (sox + twolame), and samba on 127.0.0.1
# with a share when the script names ${SMB_PORT}. ${HTTP}, ${SMB_PORT}, ${SMB_USER}, ${SMB_PASSWORD} in the script
# are replaced; the driver's output (JSON lines) goes to stdout, Maven's log to target/examples.log.
# EXAMPLES_NO_BUILD=1 skips the build (runs surefire:test on what the last build left in target/).
set -euo pipefail
script=$(realpath "$1")
root=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${EXAMPLES_IN_NS:-}" ]; then
  exec unshare -n env EXAMPLES_IN_NS=1 bash "$0" "$script"
fi
ip link set lo up
ip addr add 10.77.0.2/32 dev lo
work=$(mktemp -d)
pids=()
cleanup() { for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done; rm -rf "$work"; }
trap cleanup EXIT
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1",0)); print(s.getsockname()[1])'; }

# 2 s of a 440 Hz tone as MPEG audio layer II; the HLS segments are named .mp3 (packed audio).
mkdir -p "$work/www/vod" "$work/share/Season 1"
sox -q -n -r 48000 -c 2 -b 16 "$work/tone.wav" synth 2 sine 440 vol 0.5
twolame -b 192 "$work/tone.wav" "$work/www/tone.mp3" >/dev/null 2>&1
{ printf '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n'
  for n in 0 1 2; do cp "$work/www/tone.mp3" "$work/www/vod/seg$n.mp3"; printf '#EXTINF:2.0,\nseg%s.mp3\n' "$n"; done
  printf '#EXT-X-ENDLIST\n'; } > "$work/www/vod/index.m3u8"
http_port=$(free_port)
# Files under www/, and /live/index.m3u8: a sliding window of six 2 s segments, one more every 2 s (all the same tone).
python3 - "$work/www" "$http_port" <<'PY' > "$work/http.log" 2>&1 &
import http.server, os, struct, sys, time
root, port, start = sys.argv[1], int(sys.argv[2]), time.time()
class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *a, **k): super().__init__(*a, directory=root, **k)
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/live/index.m3u8":
            last = int((time.time() - start) / 2) + 5
            body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:%d\n" % (last - 5)
            body += "".join("#EXTINF:2.0,\nseg%d.mp3\n" % n for n in range(last - 5, last + 1))
            return self.reply("application/vnd.apple.mpegurl", body.encode())
        if path.startswith("/live/seg"):
            # An ID3 PRIV frame carries the segment's 90 kHz start time, as packed audio in live HLS does.
            n = int(path[len("/live/seg"):-len(".mp3")])
            frame = b"com.apple.streaming.transportStreamTimestamp\0" + struct.pack(">Q", n * 2 * 90000)
            id3 = b"ID3\4\0\0" + struct.pack(">I", 10 + len(frame)) + b"PRIV" + struct.pack(">I", len(frame)) + b"\0\0" + frame
            return self.reply("audio/mpeg", id3 + open(os.path.join(root, "tone.mp3"), "rb").read())
        super().do_GET()
    def reply(self, kind, body):
        self.send_response(200); self.send_header("Content-Type", kind); self.send_header("Content-Length", str(len(body)))
        self.end_headers(); self.wfile.write(body)
http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
PY
pids+=($!)

smb_port=0
smb_user=$(id -un)
smb_password=pw-examples
if grep -q '${SMB_PORT}' "$script"; then
  cp "$work/www/tone.mp3" "$work/share/Season 1/episode.mp3"
  printf 'hello\n' > "$work/share/readme.txt"
  smb_port=$(free_port)
  for d in private lock state cache pid ncalrpc; do mkdir -p "$work/smb/$d"; done
  cat > "$work/smb.conf" <<CONF
[global]
server role = standalone server
smb ports = $smb_port
interfaces = 127.0.0.1
bind interfaces only = yes
private dir = $work/smb/private
lock directory = $work/smb/lock
state directory = $work/smb/state
cache directory = $work/smb/cache
pid directory = $work/smb/pid
ncalrpc dir = $work/smb/ncalrpc
log file = $work/smb/log.%m
passdb backend = tdbsam:$work/smb/private/passdb.tdb
map to guest = never
load printers = no
disable spoolss = yes
[media]
path = $work/share
read only = yes
CONF
  printf '%s\n%s\n' "$smb_password" "$smb_password" | smbpasswd -c "$work/smb.conf" -a -s "$smb_user" >/dev/null
  /usr/sbin/smbd --foreground -s "$work/smb.conf" > "$work/smbd.log" 2>&1 &
  pids+=($!)
fi
for port in "$http_port" $([ "$smb_port" != 0 ] && echo "$smb_port"); do
  for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
done

sed -e "s|\${HTTP}|http://127.0.0.1:$http_port|g" -e "s|\${SMB_PORT}|$smb_port|g" -e "s|\${SMB_USER}|$smb_user|g" \
  -e "s|\${SMB_PASSWORD}|$smb_password|g" "$script" > "$work/script.jsonl"
cd "$root"
mkdir -p target
goal=test
[ -n "${EXAMPLES_NO_BUILD:-}" ] && goal=surefire:test
if ! mvn -q -o "$goal" -Dtest=StartDriver -Dscript="$work/script.jsonl" -Dsurefire.failIfNoSpecifiedTests=false > target/examples.log 2>&1; then
  grep '^{' target/examples.log || true
  tail -40 target/examples.log >&2
  exit 1
fi
grep '^{' target/examples.log
