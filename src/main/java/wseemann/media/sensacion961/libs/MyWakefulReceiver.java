package wseemann.media.sensacion961.libs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Starts the stream service while holding a wake lock; StreamRadio releases it once started.
 */
public class MyWakefulReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The Intent carries no channel; the service only plays once a screen binds with one.
        startWakefulService(context, new Intent(context, StreamRadio.class));
    }
}
