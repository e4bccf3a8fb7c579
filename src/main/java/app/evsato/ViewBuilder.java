package app.evsato;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.listener.CheckChangeListener;
import com.sm3.MDNew.ygn.R;
import controller.Constants;
import phone.CallState;
import text.TextFormatter;

/** Builds the views and dialogs that many screens share. */
public class ViewBuilder {
    private final AppController core;

    ViewBuilder(AppController core) {
        this.core = core;
    }

    /**
     * The in-house ad header of a list for an ad slot: the ad running now, else the slot's default banner.
     * Builds the header when {@code header} is null, else fills the given one. Its tag
     * {@code R.id.id_isAllow_click} says whether a tap may open the ad's text.
     */
    public View bindAdvertise(Context ctx, View header, int slot, boolean allowClick, @DrawableRes int defaultBanner) {
        if (header == null) header = LayoutInflater.from(ctx).inflate(R.layout.advertise, null, false);
        String[] ad = core.dataLoader.getAdvertise(slot);
        Bitmap image = ad == null || ad[4] == null ? null : BitmapFactory.decodeFile(ad[4]);
        ImageView banner = header.findViewById(R.id.SubcategoryBannerViewImgV);
        if (image != null) banner.setImageBitmap(image); else banner.setImageResource(defaultBanner);
        TextView title = header.findViewById(R.id.AdvertiseLblTitle);
        TextView body = header.findViewById(R.id.AdvertiseLblBody);
        title.setTypeface(core.typeface);
        body.setTypeface(core.typeface);
        title.setText(ad == null ? "" : TextFormatter.format(ad[1] + " - " + ad[2]));
        body.setText(ad == null ? "" : TextFormatter.format(ad[3]));
        header.findViewById(R.id.AdvertiseLlBodyMain).setVisibility(View.GONE);
        header.setTag(R.id.id_isAllow_click, allowClick && ad != null);
        return header;
    }

    /** A sponsor's free-call numbers (several in one text, split at the list delimiter): a tap calls one. */
    public Dialog createFreeCallSponsorDialog(Context ctx, String name, String numbers, CallState callState) {
        String[] list = numbers.split(Constants.JSON_DATE_DELI);
        for (int i = 0; i < list.length; i++) list[i] = list[i].trim();
        return new AlertDialog.Builder(ctx)
                .setTitle(TextFormatter.format(name))
                .setItems(list, (dialog, which) -> callState.call(list[which]))
                .create();
    }

    /** Shows a "please wait" dialog with the text. */
    public Dialog createWaitDialog(Context ctx, String text) {
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.wait_dialog);
        TextView message = dialog.findViewById(R.id.txtWaitMessage);
        message.setTypeface(core.typeface);
        message.setText(TextFormatter.format(text));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Shows the dialog in which one of the fuel-price cities is chosen (its rows are added by the caller). */
    public Dialog createChoiceDialog(Context ctx) {
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.fuel_city_choice_dialog);
        dialog.show();
        return dialog;
    }

    /** A row of that dialog, {label, city id, fuel id}: a box that tells the listener when the user ticks it. */
    public View createCheckRow(Context ctx, String[] info, int index, boolean checked, CheckChangeListener listener) {
        View row = LayoutInflater.from(ctx).inflate(R.layout.row1chkbox1, null, false);
        row.setId(index);
        TextView label = row.findViewById(R.id.Row1ChkBox1Lbl);
        label.setTypeface(core.typeface);
        label.setText(TextFormatter.format(info[0]));
        CheckBox box = row.findViewById(R.id.Row1ChkBox1ChkBox);
        box.setTag(R.id.id_list_position, index);
        box.setTag(R.id.id_market_pin, info[1]);
        box.setChecked(checked);
        box.setOnClickListener(v -> listener.onCheckChanged(box.isChecked(), box));
        return row;
    }

    /**
     * Shows a short message on the background, in the app's typeface; at {x, y} from the top left when given.
     * A duration other than Toast.LENGTH_LONG shows it briefly.
     */
    public void showToast(Context ctx, String text, int duration, boolean bold, @DrawableRes int background,
                          int[] position, int yOffset) {
        TextView view = new TextView(ctx);
        view.setBackgroundResource(background);
        view.setTextColor(android.graphics.Color.WHITE);
        view.setTypeface(core.typeface, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        int padding = (int) ctx.getResources().getDimension(R.dimen.Padding10);
        view.setPadding(padding, padding, padding, padding);
        view.setText(TextFormatter.format(text));
        android.widget.Toast toast = new android.widget.Toast(ctx);
        toast.setView(view);
        toast.setDuration(duration == android.widget.Toast.LENGTH_LONG ? duration : android.widget.Toast.LENGTH_SHORT);
        if (position != null) toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.START, position[0], position[1] + Math.max(yOffset, 0));
        toast.show();
    }

    /** Gives a form's main view the page colour and padding. */
    public void setupView(Context ctx, View view) {
        view.setBackgroundColor(new theme.ThemeColors().getBackgroundColor());
        int padding = (int) ctx.getResources().getDimension(R.dimen.Padding10);
        view.setPadding(padding, padding, padding, padding);
    }

    /** A round badge of the size in the colour with the text (a promotion's "10%") in white. */
    public Bitmap createPromoIconBitmap(Context ctx, String text, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTypeface(core.typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(width, height) / 3f);
        canvas.drawText(text, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
        return bitmap;
    }

    /** An empty horizontal row that the caller fills. */
    public LinearLayout createEmptyRow(Context ctx) {
        LinearLayout row = new LinearLayout(ctx);
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /** Builds the fragment's view again (after its filter or search changed). */
    public void reloadFragment(FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    /** The picture stretched to {width, height}. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int[] size) {
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }
}
