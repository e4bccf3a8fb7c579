package app.evsato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StyleRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import analytics.AnalyticsKeys;
import app.listener.CheckChangeListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.Prefs;
import com.sm3.MDNew.ygn.R;
import controller.Constants;
import data.ImageLoadParams;
import java.io.File;
import listener.ActionListener;
import phone.CallState;
import text.TextFormatter;

/** Builds the views and dialogs that many screens share. */
public class ViewBuilder {
    /**
     * Gives the typeface, the loaded ads, settings and the helpers the builders use.
     */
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
        // Inflated without a parent, so the caller adds it to the list as a header.
        if (header == null) header = LayoutInflater.from(ctx).inflate(R.layout.advertise, null, false);
        String[] ad = core.dataLoader.getAdvertise(slot);
        // A missing or unreadable file decodes to null, and the slot's default banner shows
        // instead.
        Bitmap image = ad == null || ad[4] == null ? null : BitmapFactory.decodeFile(ad[4]);
        ImageView banner = header.findViewById(R.id.SubcategoryBannerViewImgV);
        if (image != null) banner.setImageBitmap(image); else banner.setImageResource(defaultBanner);
        TextView title = header.findViewById(R.id.AdvertiseLblTitle);
        TextView body = header.findViewById(R.id.AdvertiseLblBody);
        title.setTypeface(core.typeface);
        body.setTypeface(core.typeface);
        // [1] business name and [2] title, e.g. "Shop - Sale". Empty when there is no ad.
        title.setText(ad == null ? "" : TextFormatter.format(ad[1] + " - " + ad[2]));
        body.setText(ad == null ? "" : TextFormatter.format(ad[3]));
        // Hidden again on every bind, including when a header is passed back in.
        header.findViewById(R.id.AdvertiseLlBodyMain).setVisibility(View.GONE);
        // Never true without an ad, so a default banner does not open any text.
        header.setTag(R.id.id_isAllow_click, allowClick && ad != null);
        return header;
    }

    /** A sponsor's free-call numbers (several in one text, split at the list delimiter): a tap calls one. */
    public Dialog createFreeCallSponsorDialog(Context ctx, String name, String numbers, CallState callState) {
        // String.split treats the delimiter as a regular expression.
        String[] list = numbers.split(Constants.JSON_DATE_DELI);
        for (int i = 0; i < list.length; i++) list[i] = list[i].trim();
        return new AlertDialog.Builder(ctx)
                .setTitle(TextFormatter.format(name))
                .setItems(list, (dialog, which) -> callState.call(list[which]))
                .create();
    }

    /**
     * Calls the number of the phone entry {label, type, number, extra}: straight away when the user chose direct
     * calls and the app may call, else from a dialog titled with the name. The call is logged on the analytics key
     * (null analytics: not logged) with the codes row {name, ..., [8] id}.
     */
    public void showDirectCallDialog(Context ctx, String name, String[] phone, int language,
                                     FirebaseAnalytics analytics, String key, String[] codes, boolean mayCall) {
        String number = phone[2].trim();
        // The call and its log share one path, whether it runs straight away or from the dialog.
        Runnable call = () -> {
            if (analytics != null && codes != null)
                core.logEvent(analytics, 3, key, codes[0] + "|" + codes[8] + "|" + number);
            new CallState(ctx).call(number);
        };
        // Both must hold for a direct call; otherwise the user confirms in a one-item dialog.
        if (mayCall && core.isDirectCall(ctx)) call.run();
        else new AlertDialog.Builder(ctx).setTitle(TextFormatter.format(name))
                .setItems(new String[]{(phone[0] + "  " + core.formatPhone(number, true)).trim()},
                        (dialog, which) -> call.run()).show();
    }

    /**
     * Fills the free-call card on the overlay: a free-listed business's name, its id (the play directory's; null:
     * none), address and phones (entries "label|type|number": a tap tells the listener action 2 with the phone's
     * index); its favourite mark, when allowed, tells it action 64 with 1.
     */
    public void bindFreeCallSponsor(View overlay, Context ctx, String name, String[] phones, String id,
                                    ActionListener listener, String address, boolean allowFavourite) {
        showText(overlay, R.id.FreeCallSponsorLblBusinessName, name);
        showText(overlay, R.id.FreeCallSponsorLblSubcategory, id);
        showText(overlay, R.id.FreeCallSponsorLblAddress, address);
        LinearLayout list = overlay.findViewById(R.id.FreeCallSponsorLlPhones);
        // Cleared first, so binding the card again does not add the phones twice.
        list.removeAllViews();
        int padding = (int) ctx.getResources().getDimension(R.dimen.Padding10);
        // A null phones array gives an empty list.
        for (int i = 0; phones != null && i < phones.length; i++) {
            String[] phone = core.dataQuery.parsePhone(phones[i]);
            TextView row = createStyledTextView(ctx, phone[0] + "  " + core.formatPhone(phone[2], true),
                    R.style.MyTextStyleBlack);
            row.setPadding(padding, padding, padding, padding);
            row.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
            // A final copy for the lambda; the listener gets the phone's index in phones.
            int index = i;
            row.setOnClickListener(v -> listener.onAction(2, index, 0));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = padding / 2;
            list.addView(row, params);
        }
        View favourite = overlay.findViewById(R.id.FreeCallSponsorLblFavIcon);
        favourite.setVisibility(allowFavourite ? View.VISIBLE : View.GONE);
        // Set even when the mark is hidden; a GONE view gets no taps.
        favourite.setOnClickListener(v -> listener.onAction(64, 1, 0));
    }

    /** The text in the label of the view (null or empty: the label hidden). */
    private void showText(View parent, int id, String text) {
        TextView label = parent.findViewById(id);
        label.setTypeface(core.typeface);
        // Hidden when there is nothing to show, so no empty gap stays in the card.
        label.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        label.setText(text == null ? "" : TextFormatter.format(text));
    }

    /**
     * Sets the free-call sponsor's logo on the overlay's card (-1: no sponsor, 0: no logo; a tap tells the listener
     * action 64 with 0, to open the sponsor) and, while the user has not passed it (setting 5 is not 22), the
     * sponsor's hint: the shades around the card and a text whose "next" tells the listener action 4.
     */
    public void bindSponsorTutorial(View overlay, Context ctx, @DrawableRes int logo, ActionListener listener) {
        ImageView logoView = overlay.findViewById(R.id.FreeCallSponsorImgLogo);
        // Only a positive resource is shown; 0 and -1 both hide the logo, but the tap listener is
        // still set.
        logoView.setVisibility(logo > 0 ? View.VISIBLE : View.GONE);
        if (logo > 0) logoView.setImageResource(logo);
        logoView.setOnClickListener(v -> listener.onAction(64, 0, 0));
        // A card with no logo (0) still shows the hint; only -1 hides it.
        boolean show = logo != -1 && core.getIntSetting(5) != 22;
        for (int id : new int[]{R.id.FreeCallSponsorTutorialView, R.id.FreeCallSponsorRlTransparent1,
                R.id.FreeCallSponsorRlTransparent2})
            overlay.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        // The backgrounds are cleared only when the hint shows, leaving the overlay's own
        // background otherwise.
        overlay.setBackgroundColor(Color.TRANSPARENT);
        View tutorial = overlay.findViewById(R.id.FreeCallSponsorTutorialView);
        tutorial.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) tutorial.findViewById(R.id.TutorialLayerRlLabels).getLayoutParams();
        // The centre rule is dropped first, so the labels align to the top rather than the centre.
        params.removeRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TextView text = tutorial.findViewById(R.id.TutorialLayerLblText);
        text.setTypeface(core.typeface);
        text.setText(TextFormatter.format(
                ctx.getResources().getStringArray(R.array.TutoFreeCallSponsorText)[core.getLanguageIndex(ctx)]));
        TextView next = tutorial.findViewById(R.id.TutorialLayerLblNextIcon);
        next.setText(R.string.lblTutoNext);
        next.setOnClickListener(v -> listener.onAction(4, 0, 0));
    }

    /** The header of a business's branches / detail page (layout business_detail_header) to bind. */
    public View createBusinessDetailHeader(Context ctx) {
        return LayoutInflater.from(ctx).inflate(R.layout.business_detail_header, null, false);
    }

    /**
     * Fills the header (null: nothing to fill): the business's header photo (its tbl_MD_onlineB row, [6] the
     * picture's file or link; null: none), else the category banner, and the business's logo (0: none).
     */
    public void bindBusinessDetailHeader(View header, Context ctx, @DrawableRes int banner, @DrawableRes int logo,
                                         String[] photo) {
        if (header == null) return;
        ImageView image = header.findViewById(R.id.MDBusinessDetailHeaderImgBanner);
        // Set first, so the banner shows while the photo loads and stays when there is none.
        image.setImageResource(banner);
        ImageView logoView = header.findViewById(R.id.MDBusinessDetailHeaderImgLogo);
        logoView.setVisibility(logo == 0 ? View.GONE : View.VISIBLE);
        if (logo != 0) logoView.setImageResource(logo);
        // With no photo file, the category banner set above stays.
        if (photo == null || photo[6] == null || photo[6].isEmpty()) return;
        String root = core.store.getStorageRoot(), link = core.toLocalPath(photo[6], root);
        loadImage(ctx, image, AnalyticsKeys.BUSINESS_ONLINE_TABLE, link,
                link.startsWith("/") ? link : root + core.feedUpdater.bannerImagePath + core.uniqueFileName(link), 14);
    }

    /**
     * Fills the holder with a thumbnail of each online gallery row ([1] the thumbnail's link, [2] its file), the logo
     * (0: the wait picture) until it is there; a tap tells the listener (the view's id CustomImageView, tag its index).
     */
    public void populateImageList(Context ctx, LinearLayout holder, @DrawableRes int logo, String[][] rows,
                                  View.OnClickListener listener) {
        holder.removeAllViews();
        // Square thumbnails of the icon size set in Prefs.
        int size = Prefs.getIconSize(ctx), margin = (int) ctx.getResources().getDimension(R.dimen.Padding5);
        for (int i = 0; i < rows.length; i++) {
            ImageView image = new ImageView(ctx);
            image.setId(R.id.CustomImageView);
            // All thumbnails share one id; the tag holds the row index, which the listener uses to
            // tell them apart.
            image.setTag(i);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(logo != 0 ? logo : R.drawable.wait);
            image.setOnClickListener(listener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // No left margin; the right margins space the thumbnails apart.
            params.setMargins(0, margin, margin, margin);
            holder.addView(image, params);
            loadImage(ctx, image, AnalyticsKeys.BUSINESS_ONLINE_IMAGE_TABLE, rows[i][1],
                    core.toLocalPath(rows[i][2], core.store.getStorageRoot()), 20);
        }
    }

    /** Shows the file's picture (none: nothing) in the view (an ImageLoadTask type), downloaded if need be. */
    private void loadImage(Context ctx, ImageView view, String table, String link, String file, int type) {
        // With no file, the view keeps the picture set before.
        if (file == null || file.isEmpty()) return;
        File target = new File(file);
        // ctx must be an Activity; the cast throws otherwise. The folder gets a trailing "/"
        // because the path and name are passed separately.
        new ImageLoadTask((Activity) ctx).execute(new ImageLoadParams((Activity) ctx, view, table, link,
                target.getParent() + "/", target.getName(), LinearLayout.class.getName(), type));
    }

    /**
     * The directory's list / picture dialog (layout share_dialog; not shown yet): a business's branches or a
     * choice, the logo (0: none) above them, or a big picture.
     */
    public Dialog createShareDialogWithLogo(Context ctx, @DrawableRes int logo) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);
        // The window's background is cleared, so only the layout's own shapes show around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RelativeLayout center = dialog.findViewById(R.id.ShareDialogRlCenterView);
        // With no logo, the centre area is hidden rather than left empty.
        if (logo == 0) center.setVisibility(View.GONE);
        else {
            ImageView image = new ImageView(ctx);
            image.setImageResource(logo);
            center.addView(image);
        }
        return dialog;
    }

    /** Shows a "please wait" dialog with the text. */
    public Dialog createWaitDialog(Context ctx, String text) {
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.wait_dialog);
        TextView message = dialog.findViewById(R.id.txtWaitMessage);
        message.setTypeface(core.typeface);
        message.setText(TextFormatter.format(text));
        // The user cannot dismiss it, so the caller must.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Shows the dialog in which one of the fuel-price cities is chosen (its rows are added by the caller). */
    public Dialog createChoiceDialog(Context ctx) {
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.fuel_city_choice_dialog);
        // Shown while still empty; the caller adds the rows from createCheckRow afterwards.
        dialog.show();
        return dialog;
    }

    /** A row of that dialog, {label, city id, fuel id}: a box that tells the listener when the user ticks it. */
    public View createCheckRow(Context ctx, String[] info, int index, boolean checked, CheckChangeListener listener) {
        View row = LayoutInflater.from(ctx).inflate(R.layout.row1chkbox1, null, false);
        // The row's id is its index in the list.
        row.setId(index);
        TextView label = row.findViewById(R.id.Row1ChkBox1Lbl);
        label.setTypeface(core.typeface);
        label.setText(TextFormatter.format(info[0]));
        CheckBox box = row.findViewById(R.id.Row1ChkBox1ChkBox);
        box.setTag(R.id.id_list_position, index);
        // Only the city id (info[1]) is kept on the box; info[2] is not stored.
        box.setTag(R.id.id_market_pin, info[1]);
        box.setChecked(checked);
        // A click listener rather than a checked-change one, so the setChecked above does not
        // report a change. Only user taps do, and isChecked is then already the new state.
        box.setOnClickListener(v -> listener.onCheckChanged(box.isChecked(), box));
        return row;
    }

    /**
     * Shows a short message on the background, in the app's typeface; at {x, y} from the top left when given.
     * A duration other than Toast.LENGTH_LONG shows it briefly; background -1: the usual one.
     */
    public void showToast(Context ctx, String text, int duration, boolean bold, @DrawableRes int background,
                          int[] position, int yOffset) {
        TextView view = new TextView(ctx);
        view.setBackgroundResource(background != -1 ? background : R.drawable.transparent_rounded_rectangle_option_dialog);
        view.setTextColor(android.graphics.Color.WHITE);
        view.setTypeface(core.typeface, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        int padding = (int) ctx.getResources().getDimension(R.dimen.Padding10);
        view.setPadding(padding, padding, padding, padding);
        view.setText(TextFormatter.format(text));
        android.widget.Toast toast = new android.widget.Toast(ctx);
        toast.setView(view);
        // Any value other than LENGTH_LONG becomes LENGTH_SHORT.
        toast.setDuration(duration == android.widget.Toast.LENGTH_LONG ? duration : android.widget.Toast.LENGTH_SHORT);
        // A negative yOffset counts as 0; e.g. position {10, 200} with yOffset 40 shows at y 240,
        // and with -30 at y 200.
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
        // Bitmap.createBitmap throws for a 0 size, hence at least 1. With a 0 size, the drawing
        // below uses radius 0 and leaves the bitmap empty.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTypeface(core.typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        // A third of the smaller side; e.g. 90 x 60 gives 20 px text.
        paint.setTextSize(Math.min(width, height) / 3f);
        // ascent is negative, so this baseline centres the text vertically; e.g. height 60, ascent
        // -15 and descent 4 give (60 + 15 - 4) / 2 = 35.5.
        canvas.drawText(text, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
        return bitmap;
    }

    /** A label of the text in the style, in the app's typeface. */
    public TextView createStyledTextView(Context ctx, String text, @StyleRes int style) {
        TextView view = new TextView(ctx);
        // The app typeface is set after the style, so it wins over any typeface the style sets.
        view.setTextAppearance(style);
        view.setTypeface(core.typeface);
        view.setText(TextFormatter.format(text));
        return view;
    }

    /**
     * An image of the resource in the size {width, height}, with the layout params of the named parent class (a
     * RelativeLayout's centred in it, else a LinearLayout's centred vertically).
     */
    public View createSizedImage(Context ctx, @DrawableRes int resource, int[] size, String parentClass) {
        ImageView image = new ImageView(ctx);
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Any other name, null included, gets LinearLayout params.
        if (RelativeLayout.class.getName().equals(parentClass)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size[0], size[1]);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size[0], size[1]);
            params.gravity = Gravity.CENTER_VERTICAL;
            image.setLayoutParams(params);
        }
        return image;
    }

    /** The row's name in the language ([0] English, [1] Myanmar) on the first label, in the other on the second. */
    public void setLabelPair(TextView first, TextView second, String[] row, int language) {
        // Only language 1 puts the Myanmar name first; any other value puts English first.
        first.setText(TextFormatter.format(row[language == 1 ? 1 : 0]));
        second.setText(TextFormatter.format(row[language == 1 ? 0 : 1]));
        second.setVisibility(View.VISIBLE);
    }

    /** The drawable resource drawn in the size (a map marker's icon); null when there is none. */
    public Bitmap loadScaledBitmap(Resources res, @DrawableRes int resource, int width, int height) {
        // Resource 0 is taken as "none" without a lookup.
        Drawable drawable = resource == 0 ? null : ResourcesCompat.getDrawable(res, resource, null);
        if (drawable == null) return null;
        // width and height must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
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
        // Both steps run at once and in order through commitNow. Like any commitNow, this throws
        // once the state is saved.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    /** The picture stretched to {width, height}. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int[] size) {
        // The last argument makes the scaling filtered, which gives a smoother picture.
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }

    /** A list's banner header (layout subcategory_banner_view) showing the drawable. */
    public View createBannerView(Context ctx, @DrawableRes int banner) {
        View header = LayoutInflater.from(ctx).inflate(R.layout.subcategory_banner_view, null, false);
        ((ImageView) header.findViewById(R.id.SubcategoryBannerViewImgV)).setImageResource(banner);
        return header;
    }
}
