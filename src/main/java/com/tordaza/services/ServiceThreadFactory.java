/*
 * Creates minimum-priority threads named from a fixed prefix plus a per-factory counter, and gives
 * each one the exception handler that RecordingService supplies.
 */
package com.tordaza.services;

import com.tordaza.services.recording.RecordingService;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceThreadFactory implements ThreadFactory
  {

    public final AtomicInteger threadNumber;

    public ServiceThreadFactory() {
      this.threadNumber = new AtomicInteger();
    }

    @Override
    public final Thread newThread(Runnable runnable) {
      // The counter starts at zero and is incremented before use, so the first thread is named
      // ue_b_svr-1 and the next ue_b_svr-2; AtomicInteger keeps names distinct even when threads
      // are created concurrently.
      final String format = String.format("%s-%d", "ue_b_svr", this.threadNumber.incrementAndGet());
      final Thread thread = new Thread(runnable, format);
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.setUncaughtExceptionHandler(RecordingService.getExceptionHandler());
      return thread;
    }

  }
