/*
 * Retries starting the call blocking service through WorkManager: scheduleDelayedWork queues a
 * single run five minutes later, and doWork then passes the start to ServiceStarter.
 */
package net.obtalor.callblock.services;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Background job.
 */
public class AppWorker extends Worker {

  /** Ctor. */
  public AppWorker(final Context context, final WorkerParameters params) {
    super(context, params);
  }

  /** This is public to allow callers to schedule this work. */
  public static void scheduleDelayedWork(final Context context) {
    final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppWorker.class)
        .setInitialDelay(5, TimeUnit.MINUTES)
        .build();

    // With a fixed unique name and KEEP, a call made while a run is still pending keeps that run
    // and drops the new request, so retries never pile up.
    WorkManager.getInstance(context).enqueueUniqueWork("net.obtalor.callblock.appworker", ExistingWorkPolicy.KEEP, request);
  }

  @Override
  public ListenableWorker.Result doWork() {
    new ServiceStarter(getApplicationContext()).startCallBlockService();
    // Success is returned whether or not the start worked, so WorkManager never retries this run
    // on its own.
    return ListenableWorker.Result.success();
  }
}
