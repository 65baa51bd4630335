package com.tencent.android.tpush.service.b;

class TaskRunnable implements Runnable {

    final b task;

    TaskRunnable(b task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Deferred call back into the owning class with the task's stored values
        a.access$4900(task.d, task.b, task.c);
    }
}
