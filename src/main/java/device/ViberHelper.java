package device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Viber entries of a phone list (icon text mdLblViberIcon): a chat with the number in Viber, else Viber's store page. */
public final class ViberHelper {
    private ViberHelper() {}

    /** Opens Viber's chat with the number; name is the entry's extra field, which Viber's chat link does not take. */
    public static void openChat(Context ctx, String number, String name) {
        // The number is trimmed and URI-encoded so a leading + or inner spaces survive the query
        // string.
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("viber://chat?number=" + Uri.encode(number.trim())));
        try {
            ctx.startActivity(chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.viber.voip"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
