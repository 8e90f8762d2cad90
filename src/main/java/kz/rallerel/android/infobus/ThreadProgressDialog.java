/*
 * Spinner dialog that keeps a worker thread and interrupts it when the user backs out, so closing
 * the dialog also cancels the load.
 */
package kz.rallerel.android.infobus;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class ThreadProgressDialog extends ProgressDialog {

    private Thread thread;

    public ThreadProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onBackPressed() {
        // With no thread registered, a back press only closes the dialog.
        if(thread != null) {
            thread.interrupt();
            Log.i("INFO", "cancel operation");
        }
        super.onBackPressed();
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public Thread getThread() {
        return thread;
    }
}
