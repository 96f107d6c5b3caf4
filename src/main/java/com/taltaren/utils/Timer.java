package com.taltaren.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

/**
 * A repeating wake-up alarm: the task runs every period on the main thread, then the alarm is armed
 * again. It uses the listener form of AlarmManager, so it needs no PendingIntent.
 */
public class Timer implements AlarmManager.OnAlarmListener {

    private static final String TAG = "TIMER";

    private final AlarmManager mAlarmManager;
    private Runnable mTask;
    private long mPeriod;
    private long mArmedTime;

    public Timer(Context context) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized void ArmTimer(int seconds, Runnable task) {
        mTask = task;
        mPeriod = seconds * 1000L;
        arm();
    }

    private void arm() {
        mAlarmManager.cancel(this);
        mArmedTime = SystemClock.elapsedRealtime();
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mArmedTime + mPeriod, TAG, this, null);
    }

    @Override
    public void onAlarm() {
        Runnable task;
        synchronized (this) {
            task = mTask;
        }
        if (task == null) return;
        // The task reads getArmedTime, so the next arming comes after it.
        try {
            task.run();
        } finally {
            synchronized (this) {
                if (mTask != null) arm();
            }
        }
    }

    /**
     * The elapsedRealtime of the last arming.
     */
    public synchronized long getArmedTime() {
        return mArmedTime;
    }

    public synchronized void release() {
        mTask = null;
        mAlarmManager.cancel(this);
    }
}
