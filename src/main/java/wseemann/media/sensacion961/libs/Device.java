/*
 * Reads the device's Settings.Secure ANDROID_ID, which BaseAudioRecord sends as the device_id
 * part.
 */
package wseemann.media.sensacion961.libs;

import android.content.Context;
import android.provider.Settings;

public class Device {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
