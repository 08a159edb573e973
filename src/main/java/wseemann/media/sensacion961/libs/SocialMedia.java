package wseemann.media.sensacion961.libs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens a channel's social links, in the network's own app when it is installed.
 */
public class SocialMedia {

    private String facebook;
    private String instagram;
    private String twitter;
    private String youtube;
    private String telegram;
    private String whatsapp;

    /**
     * The two constructors fill different links; an instance only serves the links its own
     * constructor set.
     */
    public SocialMedia(String facebook, String instagram, String twitter, String youtube, String telegram) {
        this.facebook = facebook;
        this.instagram = instagram;
        this.twitter = twitter;
        this.youtube = youtube;
        this.telegram = telegram;
    }

    public SocialMedia(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public Intent getOpenFacebookIntent(Context context) {
        return open(context, facebook, "com.facebook.katana", false);
    }

    public Intent getOpenTwitterIntent(Context context) {
        return open(context, twitter, "com.twitter.android", false);
    }

    public Intent getOpenYouTubeIntent(Context context) {
        return open(context, youtube, "com.google.android.youtube", false);
    }

    public Intent getOpenInstagramIntent(Context context) {
        return open(context, instagram, "com.instagram.android", false);
    }

    /** Null when Telegram is not installed. */
    public Intent getOpenTelegramIntent(Context context) {
        return open(context, telegram, "org.telegram.messenger", true);
    }

    /** Null when WhatsApp is not installed. */
    public Intent getOpenWhatsappIntent(Context context) {
        return open(context, whatsapp, "com.whatsapp", true);
    }

    /**
     * A view Intent on the link, aimed at the app when it is installed. Without the app it stays a
     * plain Intent for the browser, or is null when the link needs the app.
     */
    private static Intent open(Context context, String link, String app, boolean appOnly) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        try {
            // Throws NameNotFoundException when the app is absent, which falls through to the
            // browser or to null.
            context.getPackageManager().getPackageInfo(app, 0);
            // Aimed at the app, so the link opens there instead of in a chooser or the browser.
            intent.setPackage(app);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers of the Telegram and WhatsApp intents must handle this null; the screen shows
            // a toast then.
            if (appOnly) return null;
        }
        return intent;
    }
}
