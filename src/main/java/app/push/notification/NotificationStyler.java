package app.push.notification;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.log.PushData;

/**
 * Applies a big picture style or a big text style to a notification builder, based on the PushData.
 */
class NotificationStyler {

    private final PushData message;

    public NotificationStyler(PushData message) {
        this.message = message;
    }

    public void setBigPicture(NotificationCompat.Builder builder, Bitmap bitmap) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setSummaryText(message.getTitle());
        bigPictureStyle.bigPicture(bitmap);
        builder.setStyle(bigPictureStyle);
    }

    public void setBigText(NotificationCompat.Builder builder, String text) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);
    }

    /**
     * True when the message carries a non-empty image URL. The caller then tries the big picture
     * style.
     */
    public boolean hasAttachment() {
        return !TextUtils.isEmpty(message.getAttachment());
    }

    /**
     * This is the exact complement of hasAttachment, so showMessage takes exactly one of its two
     * posting paths.
     */
    public boolean hasNoAttachment() {
        return TextUtils.isEmpty(message.getAttachment());
    }
}
