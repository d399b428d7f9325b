#!/usr/bin/env bash
# Stops the prosody that scripts/start-prosody.sh started (by its pid file).
pidfile=/tmp/quiz-prosody/prosody.pid
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
	kill "$(cat "$pidfile")"
	for i in $(seq 1 50); do kill -0 "$(cat "$pidfile" 2>/dev/null)" 2>/dev/null || break; sleep 0.1; done
fi
rm -f "$pidfile"
