package phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

/** Places phone calls: straight away when the app may, else through the dialler with the number filled in. */
public class CallState {
    private final Context context;

    public CallState(Context context) {
        this.context = context;
    }

    /** The device's own number (the READ_PHONE_STATE permission granted), or "". */
    @android.annotation.SuppressLint({"MissingPermission", "HardwareIds"})
    public String getPhoneNumber() {
        // No telephony service gives null, which is read as no number.
        android.telephony.TelephonyManager tm = context.getSystemService(android.telephony.TelephonyManager.class);
        String number = tm == null ? null : tm.getLine1Number();
        return number == null ? "" : number;
    }

    /** Whether the device can place calls and send SMS: its SIM is ready. */
    public boolean canCall() {
        android.telephony.TelephonyManager tm = context.getSystemService(android.telephony.TelephonyManager.class);
        // Any SIM state other than ready, or no telephony service, gives false.
        return tm != null && tm.getSimState() == android.telephony.TelephonyManager.SIM_STATE_READY;
    }

    public void call(String number) {
        // Without CALL_PHONE granted, the dialler opens with the number filled in instead of
        // placing the call.
        boolean mayCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(mayCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.parse("tel:" + Uri.encode(number.trim())));
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
