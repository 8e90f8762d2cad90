/*
 * Sends the first StatisticData argument's data to its service URL through ServerGateway on the
 * background thread; with no arguments nothing is sent.
 */
package kz.rallerel.android.infobus.threads;

import android.os.AsyncTask;

import kz.rallerel.android.infobus.entity.StatisticData;
import kz.rallerel.android.infobus.utils.ServerGateway;

public class StatisticTask extends AsyncTask<StatisticData, Void, Void> {

    @Override
    protected Void doInBackground(StatisticData... params) {
        if (params.length > 0) {
            StatisticData sc = params[0];
            ServerGateway.addStatistic(sc.getServiceURL(), sc.getData());
        }
        return null;
    }
}
