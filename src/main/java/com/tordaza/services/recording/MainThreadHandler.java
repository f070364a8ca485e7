package com.tordaza.services.recording;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordaza.models.recording.RecordingSession;

/**
 * Receives the capture task's run counts (message 234119) on the main thread and keeps the
 * session's duration current with them.
 */
public final class MainThreadHandler extends Handler {

    public final RecordingService recordingService;

    public MainThreadHandler(RecordingService recordingService) {
        super(Looper.getMainLooper());
        this.recordingService = recordingService;
    }

    @Override
    public void handleMessage(Message message) {
        RecordingSession session = recordingService.recordingSession;
        if (message.what == 234119 && session != null) {
            session.durationMs = System.currentTimeMillis() - session.startTime;
        }
    }
}
