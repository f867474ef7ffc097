/*
 * Runs a submitted task during the next draw of the activity's window. Once a task has run and the
 * activity's draw reporter shows reported, it detaches from draw callbacks. With no task pending,
 * it detaches once ten seconds have passed since construction. When scheduled is true, execute
 * only invalidates the decor view: invalidate on the main thread, postInvalidate elsewhere.
 * Otherwise it posts a CrashReportTask for the next animation frame.
 */
package app.tasks;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import host.HostActivity;

public final class DrawFrameExecutor implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    /**
     * Holds the latest task from execute. A second call before a draw replaces the first, and
     * onDraw clears it after running.
     */
    public Runnable pending;
    public final BaseActivity activity;
    /**
     * Uptime in milliseconds, ten seconds after construction. Past this point, a draw with no
     * pending task detaches the listener.
     */
    public final long deadline;
    public boolean scheduled;

    public DrawFrameExecutor(HostActivity hostActivity) {
        this.activity = hostActivity;
        this.deadline = SystemClock.uptimeMillis() + 10000;
        this.scheduled = false;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        this.pending = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        if (this.scheduled) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new CrashReportTask(1, this));
    }

    // Runs the pending task on the next draw; detaches once drawing is reported or the deadline passes.
    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.pending;
        if (runnable != null) {
            runnable.run();
            this.pending = null;
            DrawReporter drawReporter = this.activity.drawReporter;
            boolean reported;
            synchronized (drawReporter.lock) {
                reported = drawReporter.reported;
            }
            if (!reported) {
                return;
            }
        } else if (SystemClock.uptimeMillis() <= this.deadline) {
            return;
        }
        this.scheduled = false;
        // Removal is posted because ViewTreeObserver doesn't allow removing a draw listener from
        // inside onDraw.
        this.activity.getWindow().getDecorView().post(this);
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
