/*
 * Declares the hooks a host app implements for the library: activity intents, level values, trip
 * score setup and reset, and a client handler. The library forwards events with time, position and
 * miles through sendUpdate. clientInit returns the callback to use.
 */
package com.elnonex.obdatro;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.elnonex.commonlib.libif.ClientEvent;

public interface AppCallback {
     public AppCallback clientInit(Context c );
     public void sendUpdate(ClientEvent event, long msTime, double lat, double lon, double altitude,
                            long miles);
     public void sendEmptyMessage(int msWhat);
     public Intent getAboutActivityIntent(Activity activity);
     public Intent getSenseUsageSettingsIntent(Activity activity);
     public Intent getMainActivityIntent(Service context);
     public void close();
    public int getLevel(boolean getBestLevel, double speed, int eventLevel);
    public void tripScoreInit();
    public void tripScoreReset(long ts, double distance, double score);
    public Handler getClientHandler();

}
