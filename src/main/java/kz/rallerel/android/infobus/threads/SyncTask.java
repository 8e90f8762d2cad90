package kz.rallerel.android.infobus.threads;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import kz.rallerel.android.infobus.entity.SyncData;
import kz.rallerel.android.infobus.utils.SettingsManager;
import kz.rallerel.android.infobus.utils.Utils;

/**
 * Refreshes routes and then stations for one city in the background, discarding the posted lists.
 */
public class SyncTask extends AsyncTask<SyncData, Void, Void> {

    private static final String TAG = SyncTask.class.getName();

    @Override
    protected Void doInBackground(SyncData... params) {
        if (params.length > 0) {
            // new Handler() needs a Looper on the creating thread and throws without one; this
            // gives the task thread one. A pooled thread keeps the Looper of an earlier task.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            SyncData sc = params[0];

            LoadRoutesThread rt = new LoadRoutesThread(new Handler() {
                @Override
                public void handleMessage(Message message) {
                }
            });
            rt.setCityId(sc.getCityId());
            rt.setServiceURL(sc.getServiceURL());
            rt.setContext(sc.getContext());
            rt.setSettings(sc.getSettings());
            rt.start();

            try {
                // Waiting here makes the station sync start only after the route sync has
                // finished.
                rt.join();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            LoadStationsThread st = new LoadStationsThread(new Handler() {
                @Override
                public void handleMessage(Message message) {
                }
            });
            st.setCityId(sc.getCityId());
            st.setServiceURL(sc.getServiceURL());
            st.setContext(sc.getContext());
            st.setSettings(sc.getSettings());
            st.start();

            try {
                st.join();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            SettingsManager.saveLastSyncLanguage(Utils.getCurrentLanguageCode(sc.getContext()));

            // Dispatches the queued messages to the empty handlers and returns, so that the
            // AsyncTask executor can run the next task (a StatisticTask, say).
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
        return null;
    }
}
