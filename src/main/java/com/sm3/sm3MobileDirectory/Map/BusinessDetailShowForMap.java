/*
 * Shows one directory listing's details in an Android screen, built from the intent that opened
 * it. onCreate reads the intent arrays, and initViews then starts DetailLoadTask with code 1. Off
 * the UI thread, loadDetailData resolves the record, builds the row views and shortcut list, and
 * loads gallery data; onPostExecute then calls populateDetail to fill the header, list, thumbnails
 * and shortcut bar. Shortcut taps go through onActionClick, which reads shared fields such as
 * detailData, phoneNumbers, extraItems and contactsJoined. Calls and contact saving may first ask
 * for a runtime permission and resume in onRequestPermissionsResult.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.myCom.ui.ScrollingTextView;

import app.evsato.AppController;
import app.evsato.QrCodeBuilder;
import business.detail.BannerPagerAdapter;
import phone.CallState;
import text.TextFormatter;
import util.StringSplitter;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Activity behind the listing detail screen. Its own onClick only reacts to gallery thumbnails,
 * whose view tag holds the image index. The shortcut icons get separate listeners that go to
 * onActionClick.
 */
public class BusinessDetailShowForMap extends FragmentActivity implements View.OnClickListener {

    /**
     * Language choice from AppController.getLanguageIndex. A value of 1 selects the
     * second-language columns; the value also indexes the localized string arrays.
     */
    private int langIndex;
    private Dialog shareDialog;
    /**
     * Checked by shareBySms. When canCall() is false, the SMS share does nothing.
     */
    private CallState shareGate;
    private TextView nameLabel;
    private ScrollingTextView scrollTextView;
    private View headerView;
    /**
     * Row views built by buildItemViews in the background. populateDetail moves them into
     * detailContainer on the UI thread.
     */
    private Vector<View> detailViews;
    private int paddingPx;
    private LinearLayout detailContainer;
    private LinearLayout shortcutHolder;
    /**
     * Parallel to shortcutLabels: the entry at each index is the view id that onActionClick
     * switches on, and the other list holds the glyph text at that same index.
     */
    private Vector<Integer> shortcutIds;
    private Vector<String> shortcutLabels;
    private DetailRowAdapter listAdapter;
    private MyParallaxListView parallaxListView;
    /**
     * One id picked at random by collectItemIds from the list ids plus the item types. It is the
     * key for the itemCache lookups, the category icon and the gallery item code.
     */
    private int selectedItemId;
    private boolean isBusinessIntent;
    private int listPosition;
    private String businessName;
    private String categoryCode;
    private String sourceKey;
    private String titleText;
    private int iconId;
    private double latitude;
    private double longitude;
    private int blackColor;
    /**
     * Every phone number from phoneNumbers and extraItems, with duplicates removed and joined by
     * the data-query delimiter. It stays null when there are no numbers.
     */
    private String contactsJoined;
    private ViewPager galleryPager;
    private int imageMaxSize;
    private int pagerBgColor;
    private LinearLayout thumbnailHolder;
    private Dialog waitDialog;
    private Typeface typeface;
    /**
     * Maps each list id or item type id to its row from dataQuery.typeRow. Column 8 of a row is
     * the item code, and the last column is passed on to saveFavourite.
     */
    private Hashtable<Integer, String[]> itemCache;

    /**
     * Starts at -1, so the first row tap in DetailRowAdapter always counts as a new choice. Saved
     * in onSaveInstanceState.
     */
    private int selectedIndex;
    private boolean locationEnabled;
    /**
     * Phone number groups from the intent. Group i is labelled with itemTypes[i] in fillPhoneRows.
     */
    private String[][] extraItems;
    /**
     * Parsed parts of the number being dialled. It is set before any permission request, so
     * onRequestPermissionsResult can still place the call after the user answers.
     */
    private String[] selectedPhone;
    private String vcfFileName;
    private String[] phoneNumbers;
    private int[] listItemIds;
    private int[] itemTypes;
    private String[] businessData;
    private String[] detailData;
    /**
     * Task codes passed to DetailLoadTask. Its switch uses the literal cases 1, 2, 4 and 5, so
     * these values must stay in step with those cases.
     */
    private final int taskLoadDetail;
    private final int taskBuildInfo;
    private final int taskRefresh;
    private final int taskBuildQr;
    private final int taskSaveContact;
    private String[][] imageItems;
    private String[] mainImage;
    /**
     * Request codes that let onRequestPermissionsResult tell the contacts request apart from the
     * call request.
     */
    private int contactsPermissionCode;
    private int callPermissionCode;

    /**
     * Used by loadDetailData as a second gallery key for business intents when the listing's own
     * code yields no images.
     */
    private int relatedItemId;

    /**
     * The vCard file name starts with a slash because shareContactFile appends it directly to the
     * external storage root path. The wait dialog and itemCache must exist before the first
     * background task runs.
     */
    public BusinessDetailShowForMap() {
        this.vcfFileName = "/Acme Listing.vcf";
        this.taskLoadDetail = 1;
        this.taskBuildInfo = 2;
        this.taskRefresh = 3;
        this.taskBuildQr = 4;
        this.taskSaveContact = 5;
        this.contactsPermissionCode = 10;
        this.callPermissionCode = 11;
        this.itemCache = new Hashtable<Integer, String[]>();
        this.selectedIndex = -1;
    }


    /**
     * Writes a vCard to external storage and then shares the text summary with that file attached.
     * Both steps use the name, address (index 13), email (15), website (16) and Facebook (17)
     * fields, plus the numbers split back out of contactsJoined.
     */
    private void shareContactFile() {
        final File file;
        file = new File(Environment.getExternalStorageDirectory()
                .toString() + vcfFileName);
        // The -1 limit keeps trailing empty entries, so the vCard gets exactly as many phone slots
        // as contactsJoined has delimiters plus one.
        final String[] phones = contactsJoined.split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(), -1);
        sm3MDNew.core.writeVCard(businessName, detailData[13], detailData[15], detailData[16], detailData[17], phones, file);
        sm3MDNew.core.shareContent(this, businessName, sm3MDNew.core.buildShareText(businessName, detailData[13], detailData[15], detailData[16], detailData[17], phones), new String[]{file.getPath()});

    }

    /**
     * Handles every shortcut icon, matching on the view id that addShortcutIcons gave it. Each
     * case performs one action and returns; QR falls through to the empty default after starting
     * its task.
     */
    private void onActionClick(final View view) {
        switch (view.getId()) {
            case R.id.id_DIR_detailWebsite:
                openLink(detailData[16],
                        getResources().getString(R.string.mdLblWebsiteIcon),
                        "http://", false);
                return;
            case R.id.id_DIR_detailFavourite:
                // After the save attempt the icon turns black, the same colour addShortcutIcons
                // uses for an item already in favourites.
                saveFavourite();
                ((TextView) view).setTextColor(this.blackColor);
                return;
            case R.id.id_DIR_detailFacebook:
                openLink(detailData[17],
                        getResources().getString(R.string.mdLblFacebookIcon),
                        getResources().getString(R.string.facebookPrefix), true);
                return;
            case R.id.id_DIR_detailEmail:
                sendEmail();
                return;
            case R.id.id_DIR_detailCall:
                // If any extra group holds two or more numbers, the chooser dialog is needed even
                // when the primary array has just one.
                boolean showAll = false;
                for (final String[] arr : extraItems) {
                    if (arr.length > 1) {
                        showAll = true;
                        break;
                    }
                }
                // Several numbers open a chooser; a single one is called directly
                if (showAll || (phoneNumbers != null && phoneNumbers.length > 1)) {
                    showCallDialog();
                    return;
                }
                // With exactly one number in total, it comes from phoneNumbers when present,
                // otherwise from the first extra group.
                String detailPhone = "";
                if (phoneNumbers != null) {
                    detailPhone = phoneNumbers[0];
                } else {
                    detailPhone = extraItems[0][0];
                }
                // Kept in a field, not a local, because the permission branch below returns and
                // the call is placed later from onRequestPermissionsResult.
                selectedPhone = sm3MDNew.core.dataQuery.parsePhone(detailPhone);
                // From API 23, CALL_PHONE is a runtime permission. Without it the request is made
                // and the method stops; the result handler then resumes the call.
                if (Build.VERSION.SDK_INT >= 23) {
                    int permissionCheck1 = checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
                    if (permissionCheck1 != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionCode);
                        return;
                    }
                }

                startCall(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
                return;
            case R.id.id_DIR_detailLocation:
                // Zero means readIntentExtras found no icon for the listing, so the default
                // launcher mipmap is used instead.
                int icon = 0;
                if (iconId != 0) {
                    icon = iconId;
                } else {
                    icon = R.mipmap.ic_default_icon;
                }
                String address = "";
                // Business intents pass businessData as well, so getDisplayName can draw on both
                // records. Otherwise only detailData is used.
                if (isBusinessIntent) {
                    address = sm3MDNew.core.dataQuery.getDisplayName(businessData, detailData, 1,
                            ((langIndex == 1) ? 1 : 0));
                } else {
                    address = sm3MDNew.core.dataQuery.getDisplayName(null, detailData, 1,
                            (langIndex == 1) ? 1 : 0);
                }
                // The location screen expects a group list: here one group holding one record of
                // item code, display name, field 13, joined phones, latitude and longitude.
                BusinessIntentExtraInfo extraInfo = new BusinessIntentExtraInfo();
                extraInfo.setAllItems(new String[][][]{{{detailData[8], address, detailData[13], contactsJoined, detailData[22], detailData[23]}}});
                openLocation(true, extraInfo, latitude, longitude, icon);
                return;
            case R.id.id_DIR_detailShare:
                shareContactFile();
                return;
            case R.id.id_DIR_detailSMSShare:
                shareBySms();
                return;
            case R.id.id_DIR_detailSaveContact:
                // WRITE_CONTACTS needs runtime approval from API 23. When it is not yet granted,
                // the save resumes from onRequestPermissionsResult under contactsPermissionCode.
                if (Build.VERSION.SDK_INT >= 23) {
                    int permissionCheck2 = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
                    if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, contactsPermissionCode);
                        return;
                    }
                }
                // The wait dialog covers the background save and is hidden again in onPostExecute.
                showWaitDialog();
                new DetailLoadTask()
                        .execute(new Integer[]{taskSaveContact});
                return;
            case R.id.id_DIR_detailQR:
                showWaitDialog();
                new DetailLoadTask().execute(new Integer[]{taskBuildQr});
            default:
                break;
        }
    }

    /**
     * Picks the header icon from the category list of selectedItemId. A null list gives the
     * default value (1, 0). With several entries, one row is chosen at random; for example, 4 rows
     * means randomIndex(4). Column 8 of that row is parsed as an int and mapped through
     * getIconResource(1, ...), and a result of 0 also falls back to the default.
     */
    private int resolveIconId() {
        final String[][] nearbyData = sm3MDNew.core.dataQuery.getCategoryList(
                selectedItemId);
        if (nearbyData == null) {
            return sm3MDNew.core.getDefaultValue(1, 0);
        }
        int pick = 0;
        if (nearbyData.length > 1) {
            pick = sm3MDNew.core.randomIndex(nearbyData.length);
        }
        int iconId = Integer.parseInt(nearbyData[pick][8]);
        iconId = sm3MDNew.core.getIconResource(1, iconId);
        if (iconId == 0) {
            iconId = sm3MDNew.core.getDefaultValue(1, 0);
        }
        return iconId;
    }

    /**
     * Binds the gallery adapter to imageItems and sets the pager tag to true, so showGalleryPage
     * binds only once.
     */
    private void setupPagerAdapter() {
        if (this.galleryPager != null) {
            this.galleryPager.setAdapter(new BannerPagerAdapter(this.getSupportFragmentManager(),
                    this, this.imageItems));
            this.galleryPager.setTag(true);
        }
    }

    /**
     * The false tag marks the pager as not yet bound; showGalleryPage reads it as a boolean, so
     * the tag must be set before any thumbnail tap.
     */
    private void initGallery() {
        (this.galleryPager = (ViewPager) this
                .findViewById(R.id.GalleryViewListVPager)).setTag(false);
    }

    /**
     * Makes the full-screen pager holder visible and binds the adapter on first use. It then jumps
     * to the tapped thumbnail's index. The back key hides the holder again in onKeyDown.
     */
    private void showGalleryPage(final int startIndex) {
        findViewById(R.id.GalleryViewListRlBannerPagerHolder).setVisibility(View.VISIBLE);
        final boolean ready = (boolean) this.galleryPager.getTag();
        if (!ready) {
            this.setupPagerAdapter();
        }
        this.galleryPager.setCurrentItem(startIndex);
    }

    /**
     * Adds to both parallel vectors together, so their indexes stay aligned for addShortcutIcons.
     */
    private void addShortcut(final int n, final String s) {
        this.shortcutIds.add(n);
        this.shortcutLabels.add(s);
    }

    /**
     * Runs on the UI thread after the background load. It fills the header text, moves the built
     * rows into detailContainer, rebinds the list, then shows thumbnails and shortcut icons. The
     * header reads businessData for business intents and detailData otherwise.
     */
    private void populateDetail() {
        String[] fo = null;
        if (isBusinessIntent) {
            fo = businessData;
        } else {
            fo = detailData;
        }
        if (fo != null) {
            this.nameLabel.setText(TextFormatter.format(titleText));
            // In playDir mode the item code (column 8) is shown on a second line under the title.
            if (sm3MDNew.playDir)
                this.nameLabel.append("\n" + fo[8]);
            String trim = "";
            // The header's scrolling text prefers column 25 for language 1 and column 24 for any
            // other index. If the preferred column is blank, the other one is used. When both are
            // blank the view is hidden; 8 is View.GONE.
            if (this.langIndex == 1) {
                trim = fo[25].trim();
            } else {
                trim = fo[24].trim();
            }
            if (trim.length() < 1) {
                if (this.langIndex == 1) {
                    trim = fo[24].trim();
                } else {
                    trim = fo[25].trim();
                }
            }
            if (trim.length() > 0) {
                this.scrollTextView.setText(TextFormatter.format(trim));
            } else {
                this.scrollTextView.setVisibility(8);
            }
        }
        // Clearing first means a repeated call does not attach the same child views twice.
        final int size = this.detailViews.size();
        detailContainer.removeAllViews();
        for (int i = 0; i < size; i++)
            detailContainer.addView(detailViews.get(i));

        // In mode 1 the adapter has one row, and that row is detailContainer itself.
        listAdapter = new DetailRowAdapter(null, 1);
        // The header is detached and the adapter cleared before rebinding. The header is then
        // added back ahead of setAdapter, so it appears once at the top of the list.
        if (this.headerView != null) {
            this.parallaxListView.removeHeaderView(this.headerView);
        }
        this.parallaxListView.setAdapter(null);
        sm3MDNew.core.viewBuilder.bindBusinessDetailHeader(this.headerView, this, resolveIconId(), iconId, null);
        if (this.headerView != null) {
            this.parallaxListView.addHeaderView(this.headerView);
            this.parallaxListView.setParallaxView(this.headerView.findViewById(R.id.MDBusinessDetailHeaderLlParallaxMain));
        }
        this.parallaxListView.setAdapter((ListAdapter) listAdapter);
        // With no network, thumbnails are shown only if every image file is already on local
        // storage. Returning early here also skips addShortcutIcons for that pass.
        if (this.imageItems != null && this.thumbnailHolder != null) {
            if (!sm3MDNew.core.isNetworkAvailable(this) && !this.hasAllImages()) {
                this.thumbnailHolder.setVisibility(8);
                return;
            }
            this.thumbnailHolder.setVisibility(0);
            sm3MDNew.core.viewBuilder.populateImageList(this, this.thumbnailHolder, iconId, this.imageItems, this);
        } else {
            this.thumbnailHolder.setVisibility(8);
        }
        if (this.shortcutHolder != null) {
            this.addShortcutIcons();
        }
    }

    /**
     * Reuses the share dialog to show the QR bitmap, hiding its main and centre panes in favour of
     * the image pane. The bitmap is scaled by getScaledSize to fit a square whose side is
     * imageMaxSize. The dialog is shown only if it is not already visible.
     */
    private void showQrDialog(final Bitmap image) {
        if (this.shareDialog == null) {
            this.createShareDialog();
        }
        this.shareDialog.findViewById(R.id.ShareDialogRlMain).setVisibility(8);
        this.shareDialog.findViewById(R.id.ShareDialogRlCenterView).setVisibility(8);
        this.shareDialog.findViewById(R.id.ShareDialogRlImage).setVisibility(0);
        final ImageView imageView = (ImageView) this.shareDialog.findViewById(R.id.ShareDialogCenterImgV);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(image);
        final int[] fitted = sm3MDNew.core.getScaledSize(image, new int[]{
                this.imageMaxSize,
                this.imageMaxSize
        }, true);
        imageView.getLayoutParams().width = fitted[0];
        imageView.getLayoutParams().height = fitted[1];
        if (!this.shareDialog.isShowing()) {
            this.shareDialog.show();
        }
    }

    /**
     * Field 15 may hold several addresses joined by the md_EmailWebsite_deli resource. A single
     * address opens a mail SEND intent aimed at the Gmail package named in resources, or shows a
     * toast when nothing can handle it. Two or more addresses are listed in a dialog as linkified
     * rows instead.
     */
    private void sendEmail() {
        final String[] split = this.detailData[15].split(new StringSplitter(this.getResources().getString(
                R.string.md_EmailWebsite_deli)).pattern(), -1);
        if (split == null) {
            return;
        }
        if (split.length < 2) {
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("message/rfc822");
            intent.putExtra("android.intent.extra.EMAIL", split);
            intent.setPackage(this.getResources().getString(R.string.GmailAppPackageName));
            if (sm3MDNew.core.canHandle(intent)) {
                this.startActivity(intent);
            } else {
                sm3MDNew.core.viewBuilder.showToast(
                        this,
                        this.getResources().getString(
                                R.string.NoGmailAppText), 0, false, -1, null, -1);
            }
        } else {
            // A ProgressDialog serves only as a styled container: it is shown first, stretched to
            // full width and wrapped height (-1, -2), and then its content is replaced with a
            // detail item view.
            final Dialog dialog = new ProgressDialog((Context) this, R.style.CustomDialogTheme);
            dialog.show();
            dialog.getWindow().setLayout(-1, -2);
            final View inflateDetailItem = this.inflateDetailItem();
            inflateDetailItem.setPadding(0, 0, 0, 0);
            dialog.setContentView(inflateDetailItem);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            this.fillLinkRows(inflateDetailItem, split,
                    this.getResources().getString(R.string.mdLblEmailIcon),
                    null, false);
        }
    }

    /**
     * Lists every primary and extra number in a dialog; tapping one dials it through the row
     * listener in addPhoneButtons.
     */
    private void showCallDialog() {
        final Dialog dialog = new ProgressDialog((Context) this, R.style.CustomDialogTheme);
        dialog.show();
        dialog.getWindow().setLayout(-1, -2);
        final View inflateDetailItem = this.inflateDetailItem();
        inflateDetailItem.setPadding(0, 0, 0, 0);
        dialog.setContentView(inflateDetailItem);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        this.fillPhoneRows(1, inflateDetailItem);

    }

    private void openLink(final String s, final String s2, final String s3, final boolean b) {
        final String[] split = s.split(new StringSplitter(this.getResources().getString(
                R.string.md_EmailWebsite_deli)).pattern(), -1);
        if (split == null) {
            return;
        }
        if (split.length < 2) {
            split[0] = split[0].toLowerCase();
            if (b) {
                this.openUrl(split[0]);
            } else {
                this.startActivity(new Intent("android.intent.action.VIEW", Uri
                        .parse(split[0].startsWith("http") ? split[0] : ((s3 == null)
                                ? ("" + split[0])
                                : (s3 + split[0])))));
            }
        } else {
            final Dialog dialog = new ProgressDialog((Context) this, R.style.CustomDialogTheme);
            dialog.show();
            dialog.getWindow().setLayout(-1, -2);
            final View inflateDetailItem = this.inflateDetailItem();
            inflateDetailItem.setPadding(0, 0, 0, 0);
            dialog.setContentView(inflateDetailItem);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            this.fillLinkRows(inflateDetailItem, split, s2, s3, b);
        }
    }

    /**
     * The dialog is created on the first call with the wait label for the current language. Later
     * calls only show it again if it is hidden.
     */
    private void showWaitDialog() {
        if (this.waitDialog == null) {
            this.waitDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this,
                    this.getResources().getStringArray(R.array.PleaseWaitLabels)[this.langIndex]);
        } else if (!this.waitDialog.isShowing()) {
            this.waitDialog.show();
        }
    }

    /**
     * Skipped while the activity is finishing, so the dismiss does not run against a window that
     * is going away.
     */
    private void hideWaitDialog() {
        if (!this.isFinishing() && this.waitDialog != null && this.waitDialog.isShowing()) {
            this.waitDialog.dismiss();
        }
    }

    /**
     * b tells showDirectCallDialog whether CALL_PHONE is held. It always uses selectedPhone and
     * the resolved businessName.
     */
    private void startCall(final boolean b) {
        sm3MDNew.core.viewBuilder.showDirectCallDialog(this,
                this.businessName, selectedPhone, this.langIndex, null, "", null, b);
    }

    /**
     * Shows the main block of a detail item and hides the raw list. The name line appears only for
     * business intents, built from getDisplayName and, in playDir mode, followed by the item code
     * on a new line. The address from column 13 is shown with side and bottom padding, or hidden
     * when blank.
     */
    private void fillDetailItem(final int n, final View view, final String[] array) {
        view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(0);
        view.findViewById(R.id.BusinessDetailItemLlRaw).setVisibility(8);
        final TextView textView = (TextView) view.findViewById(R.id.BusinessDetailItemLblName);
        String name = null;
        if (!this.isBusinessIntent) {
            textView.setVisibility(8);
        } else {
            name = array[8];

            String text = sm3MDNew.core.dataQuery.getDisplayName(null, array, 1, ((this.langIndex == 1) ? 1 : 0));
            if (sm3MDNew.playDir) {
                text = text + "\n" + name;
                textView.setSingleLine(false);
            } else
                textView.setSingleLine(true);

            textView.setText(TextFormatter.format(text));
        }
        String address = null;
        int address2 = this.paddingPx;
        view.findViewById(R.id.BusinessDetailItemLblLocation).setVisibility(8);
        final TextView textView2 = (TextView) view.findViewById(R.id.BusinessDetailItemLblAddress);
        address = array[13];
        if (address != null && address.trim().length() >= 1) {
            textView2.setVisibility(0);
            textView2.setText(TextFormatter.format(address));
            if (address2 > 0) {
                address2 = this.paddingPx;
                textView2.setPadding(address2, 0, address2, this.paddingPx);
            }
        } else {
            textView2.setVisibility(8);
        }
    }

    /**
     * Shows free text over several lines, with 1 dp of extra line spacing, and hides the address
     * and location labels.
     */
    private void fillNoteRow(final int n, final View view, final String text) {
        view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(0);
        view.findViewById(R.id.BusinessDetailItemLlRaw).setVisibility(8);
        final TextView textView = (TextView) view.findViewById(R.id.BusinessDetailItemLblName);
        textView.setText(TextFormatter.format(text));
        textView.setSingleLine(false);
        textView.setLineSpacing(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.0f,
                this.getResources()
                        .getDisplayMetrics()),
                1.0f);
        view.findViewById(R.id.BusinessDetailItemLblAddress).setVisibility(8);
        view.findViewById(R.id.BusinessDetailItemLblLocation).setVisibility(8);
    }

    /**
     * Replaces the item's contents with a vertical list, one icon-and-text row per entry. str is a
     * prefix added to each entry when it is not null. b is passed through to buildLabelRow to make
     * the rows open as Facebook links.
     */
    private void fillLinkRows(final View view, final String[] array,
                              final String s, final String str, final boolean b) {
        view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(8);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.BusinessDetailItemLlRaw);
        linearLayout.removeAllViews();
        linearLayout.setOrientation(1);
        linearLayout.setVisibility(0);
        for (final String str2 : array) {
            linearLayout.addView(this.buildLabelRow(s, (str == null) ? ("" + str2)
                    : (str + str2), R.style.MyTextStyleBlack, b));
        }
    }

    /**
     * Builds the contact section from fields 15, 16 and 17. splitContactFields always returns
     * three groups: email, website, then Facebook.
     */
    private void fillContactRows(final int n, final View view, final String[] array) {
        view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(8);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.BusinessDetailItemLlRaw);
        linearLayout.removeAllViews();
        linearLayout.setOrientation(1);
        linearLayout.setVisibility(0);
        final String[][] splitContactFields = this.splitContactFields(array[15], array[16], array[17]);
        final int length = splitContactFields.length;
        final String[] array2 = {
                this.getResources().getString(R.string.mdLblEmailIcon),
                this.getResources().getString(R.string.mdLblWebsiteIcon)
        };
        // Email and website rows; the last group holds the Facebook links
        for (int i = 0; i < length - 1; ++i) {
            int length2 = 0;
            if (splitContactFields[i] != null) {
                length2 = splitContactFields[i].length;
            }
            for (int j = 0; j < length2; ++j) {
                linearLayout.addView(this.buildLabelRow(array2[i],
                        splitContactFields[i][j], R.style.MyTextStyleBlack, false));
            }
        }
        this.addFacebookRows(linearLayout, splitContactFields[length - 1]);
    }

    /**
     * Each Facebook entry is shown with the facebookPrefix resource in front and made clickable
     * through openUrl. A null group adds nothing.
     */
    private void addFacebookRows(final LinearLayout linearLayout, final String[] array) {
        if (array == null) {
            return;
        }
        final int length = array.length;
        final String string = this.getResources().getString(R.string.mdLblFacebookIcon);
        final String string2 = this.getResources().getString(R.string.facebookPrefix);
        for (int i = 0; i < length; ++i) {
            linearLayout.addView(this.buildLabelRow(string, string2 + array[i],
                    R.style.MyTextStyleBlack, true));
        }
    }

    /**
     * Builds the opening-hours block. Each matrix row becomes one line with its first and second
     * values in columns weighted 1 to 2. A non-blank str is then added as a final full-width line;
     * buildItemViews passes the 24-hour label and/or remark there.
     */
    private void fillOpeningRows(final View view, final String[][] array, final String str) {
        view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(8);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.BusinessDetailItemLlRaw);
        linearLayout.removeAllViews();
        linearLayout.setOrientation(1);
        linearLayout.setVisibility(0);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, 2.0f);
        if (array != null) {
            for (String[] array2 : array) {
                LinearLayout row = sm3MDNew.core.viewBuilder.createEmptyRow(this);
                TextView textView = sm3MDNew.core.viewBuilder.createStyledTextView(this,
                        array2[0], R.style.MyTextStyleBlack);
                textView.setPadding(this.paddingPx, this.paddingPx, this.paddingPx,
                        this.paddingPx);
                row.addView((View) textView, (ViewGroup.LayoutParams) layoutParams);
                textView = sm3MDNew.core.viewBuilder.createStyledTextView(this,
                        array2[1], R.style.MyTextStyleBlack);
                textView.setPadding(this.paddingPx, this.paddingPx, this.paddingPx,
                        this.paddingPx);
                row.addView((View) textView, (ViewGroup.LayoutParams) layoutParams2);
                linearLayout.addView((View) row);
            }
        }
        if (str != null && str.trim().length() > 0) {
            final LinearLayout row2 = sm3MDNew.core.viewBuilder.createEmptyRow(this);
            final TextView textView2 = sm3MDNew.core.viewBuilder.createStyledTextView(this,
                    str, R.style.MyTextStyleBlack);
            textView2.setPadding(this.paddingPx, this.paddingPx, this.paddingPx,
                    this.paddingPx);
            row2.addView((View) textView2);
            linearLayout.addView((View) row2);
        }
    }

    /**
     * Adds the primary numbers labelled by listItemIds first, then each extra group labelled by
     * its matching itemTypes entry. itemTypes therefore needs at least as many entries as
     * extraItems.
     */
    private void fillPhoneRows(final int n, final View view) {
        view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(8);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.BusinessDetailItemLlRaw);
        linearLayout.removeAllViews();
        linearLayout.setOrientation(1);
        linearLayout.setVisibility(0);
        this.addPhoneButtons(linearLayout, listItemIds, phoneNumbers);
        final int n2 = (extraItems != null) ? extraItems.length : 0;
        for (int i = 0; i < n2; ++i) {
            final int[] array = {itemTypes[i]};
            this.addPhoneButtons(linearLayout, array, extraItems[i]);
        }
    }

    /**
     * One horizontal row: an icon glyph, then the text, both vertically centred (gravity 16). The
     * raw text is stored as the tag. When b is true the whole text is coloured as a link and opens
     * through openUrl. Otherwise linkify is applied with flag 3 and the link colour.
     */
    private View buildLabelRow(final String str, final String s, final int n, final boolean b) {
        final LinearLayout linearLayout = new LinearLayout((Context) this);
        linearLayout.setOrientation(0);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 16;
        TextView textView = sm3MDNew.core.viewBuilder.createStyledTextView(this,
                str, R.style.MyTextStyleBlackIcon);
        textView.setPadding(this.paddingPx, this.paddingPx, 0, this.paddingPx);
        linearLayout.addView((View) textView, (ViewGroup.LayoutParams) layoutParams);
        textView = sm3MDNew.core.viewBuilder.createStyledTextView(this, s, n);
        textView.setPadding(this.paddingPx, this.paddingPx, this.paddingPx,
                this.paddingPx);
        textView.setTag(s);
        if (b) {
            textView.setText(sm3MDNew.core.colorizeText(s, 0, s.length(),
                    this.getResources().getColor(R.color.TextLinkColor)));
            textView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    BusinessDetailShowForMap.this
                            .openUrl(view.getTag().toString());
                }
            });
        } else {
            sm3MDNew.core.linkify(textView, 3, this.getResources().getColor(R.color.TextLinkColor));
        }
        linearLayout.addView((View) textView, (ViewGroup.LayoutParams) layoutParams);
        return (View) linearLayout;
    }

    /**
     * First adds one type label per id, using the localized name of its cached row. Then it lays
     * the numbers out as call buttons, two per row. Each number is parsed into parts: part 1
     * chooses an image icon when greater than 1, or a glyph otherwise, and part 2 is the formatted
     * number. Nothing is added when either array is null.
     */
    private void addPhoneButtons(final LinearLayout linearLayout, final int[] array,
                                 final String[] array2) {
        if (array == null || array2 == null) {
            return;
        }
        int i = 0;
        LinearLayout linearLayout2 = sm3MDNew.core.viewBuilder.createEmptyRow(this);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        for (final int n : array) {
            final TextView typeLabel = sm3MDNew.core.viewBuilder.createStyledTextView(this,
                    sm3MDNew.core.getLocalizedName(this.itemCache.get(n), this.langIndex),
                    R.style.MyTextStyleBlack);
            typeLabel.setPadding(this.paddingPx, this.paddingPx, this.paddingPx, 0);
            linearLayout.addView((View) typeLabel);
        }
        final int length2 = array2.length;
        final int[] actionIds = sm3MDNew.core.getContactIconSize();
        // Phone buttons are laid out two per row
        while (i < length2) {
            final String[] phoneParts = sm3MDNew.core.dataQuery.parsePhone(array2[i]);
            final LinearLayout row = sm3MDNew.core.viewBuilder.createEmptyRow(this);
            final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
            layoutParams2.gravity = 16;
            if (Integer.parseInt(phoneParts[1]) > 1) {
                final View actionView = sm3MDNew.core.viewBuilder.createSizedImage(this,
                        sm3MDNew.core.getIconResource(0, Integer.parseInt(phoneParts[1])),
                        actionIds, "android.widget.LinearLayout");
                actionView.setPadding(this.paddingPx, 0, 0, 0);
                row.addView(actionView);
            } else {
                final TextView iconView = sm3MDNew.core.viewBuilder.createStyledTextView(this, "",
                        R.style.MyTextStyleRedNormal);
                iconView.setText(sm3MDNew.core.formatIconText("\uf254", 0, 1, 1.8f));
                iconView.setPadding(this.paddingPx, 0, 0, 0);
                row.addView((View) iconView, (ViewGroup.LayoutParams) layoutParams2);
            }
            final TextView numberView = sm3MDNew.core.viewBuilder.createStyledTextView(this,
                    sm3MDNew.core.formatPhone(phoneParts[2], false),
                    R.style.MyTextStyleBlack);
            numberView.setPadding(this.paddingPx, this.paddingPx, this.paddingPx,
                    this.paddingPx);
            row.addView((View) numberView, (ViewGroup.LayoutParams) layoutParams2);
            row.setTag(phoneParts);
            row.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
            row.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The tapped row's parsed parts become selectedPhone before any permission
                    // check. A granted result in onRequestPermissionsResult then dials this
                    // number.
                    BusinessDetailShowForMap.this.selectedPhone = (String[]) view.getTag();
                    if (Build.VERSION.SDK_INT >= 23) {
                        int permissionCheck = checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionCode);
                        } else
                            startCall(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
                    } else {
                        startCall(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
                    }
                }
            });
            final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0,
                    (int) this.getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1.0f);
            // Even indexes are left-hand buttons, so they get the gap to their right neighbour.
            // Only indexes 0 and 1, the first row, get a top margin. Every button except the last
            // gets a bottom margin, and the row holding the last button gets bottom padding.
            if (i % 2 == 0) {
                layoutParams3.rightMargin = this.paddingPx;
            }
            if (i == 0 || i < 2) {
                layoutParams3.topMargin = this.paddingPx;
            }
            if (i < length2 - 1) {
                layoutParams3.bottomMargin = this.paddingPx;
            }
            linearLayout2.setPadding(this.paddingPx, 0, this.paddingPx, (i >= length2 - 1) ? this.paddingPx : 0);
            linearLayout2.addView((View) row, (ViewGroup.LayoutParams) layoutParams3);
            if (i % 2 == 0 && length2 % 2 != 0 && i >= length2 - 1) {
                final TextView filler = sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
                filler.setPadding(this.paddingPx, this.paddingPx, this.paddingPx, this.paddingPx);
                linearLayout2.addView((View) filler, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, -2, 1.0f));
            }
            if (length2 < 2) {
                linearLayout.addView((View) linearLayout2);
                return;
            }
            if (i <= 0) {
                ++i;
                continue;
            }
            final boolean b1 = i % 2 > 0;
            if (b1) {
                linearLayout.addView((View) linearLayout2);
                linearLayout2 = sm3MDNew.core.viewBuilder.createEmptyRow(this);
            } else if (i == length2 - 1) {
                linearLayout.addView((View) linearLayout2);
            }
            ++i;
        }
    }

    /**
     * Splits the email, website and Facebook strings on the md_EmailWebsite_deli resource and
     * drops blank pieces. Each group is null when nothing remains. For example, with delimiter
     * ";", the email string "a@x;;b@y" gives group 0 = ["a@x", "b@y"]. A null or blank input
     * leaves its group null.
     */
    private String[][] splitContactFields(final String str, final String str2, final String str3) {
        final Vector<String> vector = new Vector<String>();
        final Vector<String> vector2 = new Vector<String>();
        final Vector<String> vector3 = new Vector<String>();
        final String string = this.getResources().getString(R.string.md_EmailWebsite_deli);
        String[] split = null;
        String[] split2 = null;
        String[] split3 = null;
        if (str != null && str.trim().length() > 0) {
            split = str.split((new StringSplitter(string)).pattern(), -1);
        }
        int length = 0;
        int n = 0;
        if (split != null) {
            length = split.length;
        }
        for (int i = 0; i < length; ++i) {
            if (split[i] != null && split[i].trim().length() > 0) {
                vector.add(split[i]);
            }
        }
        if (str2 != null && str2.trim().length() > 0) {
            split2 = str2.split((new StringSplitter(string)).pattern(), -1);
        }
        int length2 = 0;
        if (split2 != null) {
            length2 = split2.length;
        }
        for (int j = 0; j < length2; ++j) {
            if (split2[j] != null && split2[j].trim().length() > 0) {
                vector2.add(split2[j]);
            }
        }
        if (str3 != null && str3.trim().length() > 0) {
            split3 = str3.split((new StringSplitter(string)).pattern(), -1);
        }
        if (split3 != null) {
            n = split3.length;
        }
        for (int k = 0; k < n; ++k) {
            if (split3[k] != null && split3[k].trim().length() > 0) {
                vector3.add(split3[k]);
            }
        }
        final String[][] array = new String[3][];
        final int size = vector.size();
        if (size > 0) {
            array[0] = new String[size];
            vector.copyInto(array[0]);
        }
        final int size2 = vector2.size();
        if (size2 > 0) {
            array[1] = new String[size2];
            vector2.copyInto(array[1]);
        }
        final int size3 = vector3.size();
        if (size3 > 0) {
            array[2] = new String[size3];
            vector3.copyInto(array[2]);
        }
        return array;
    }

    /**
     * Inflates a fresh detail item with no parent and applies the app typeface to its three
     * labels. Each dialog and detail row gets its own copy.
     */
    private View inflateDetailItem() {
        final View inflate = this.getLayoutInflater().inflate(R.layout.business_detail_item, null);
        ((TextView) inflate.findViewById(R.id.BusinessDetailItemLblName)).setTypeface(typeface);
        ((TextView) inflate.findViewById(R.id.BusinessDetailItemLblAddress)).setTypeface(typeface);
        ((TextView) inflate.findViewById(R.id.BusinessDetailItemLblLocation)).setTypeface(typeface);
        ((LinearLayout) inflate.findViewById(R.id.BusinessDetailItemLlMain))
                .setPadding(0, this.paddingPx, 0, 0);
        inflate.setPadding(0, 0, 0, this.paddingPx);
        return inflate;
    }

    /**
     * Turns the queued shortcut ids and labels into circular icons in the header bar. The bar's
     * height is set to the icon size. Each icon keeps its shortcut id, so onActionClick can match
     * on it. Nothing is added when either vector is empty.
     */
    private void addShortcutIcons() {
        int size = 0;
        if (this.shortcutIds == null || this.shortcutIds.size() < 1) {
            return;
        }
        if (this.shortcutLabels == null || this.shortcutLabels.size() < 1) {
            return;
        }
        final int n = (int) this.getResources().getDimension(R.dimen.DIR_DetailShortcutIconSizePh);
        final int n2 = (int) this.getResources().getDimension(R.dimen.Padding10);
        this.shortcutHolder.getLayoutParams().height = n;
        size = this.shortcutIds.size();
        for (int i = 0; i < size; ++i) {
            TextView shortcutView = sm3MDNew.core.viewBuilder.createStyledTextView(this,
                    this.shortcutLabels.get(i),
                    R.style.MyTextStyleDIR_DetailShortcutPh);
            shortcutView.setGravity(17);
            shortcutView.setBackgroundResource(R.drawable.circle_md_light_yellow);
            shortcutView.setId(this.shortcutIds.get(i));
            shortcutView.setPadding(0, 0, 0, 0);
            // The favourite icon starts black when findFavourite finds a saved entry for this item
            // code and the cached row's code, and in the pager background colour otherwise.
            if (this.shortcutIds.get(i) == R.id.id_DIR_detailFavourite) {
                String itemCodeId = detailData[8];
                String itemCode = this.itemCache.get(this.selectedItemId)[8];
                // Highlight the favourite icon when the item is already saved
                if (sm3MDNew.core.dataQuery.findFavourite(itemCodeId, itemCode) != null) {
                    shortcutView.setTextColor(blackColor);
                } else {
                    shortcutView.setTextColor(pagerBgColor);
                }
            }
            shortcutView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    BusinessDetailShowForMap.this.onActionClick(view);
                }
            });
            // Square icons with a left margin each, plus a right margin on the last one, so the
            // spacing is even at both ends.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(n, n);
            params.gravity = 16;
            params.leftMargin = n2;
            if (i == size - 1) {
                params.rightMargin = n2;
            }
            shortcutHolder.addView((View) shortcutView, (ViewGroup.LayoutParams) params);
        }
    }

    /**
     * Sets up shared resources, finds the list and header views, and prepares detailContainer as a
     * full-width list row. It ends by showing the wait dialog and starting the code-1 load.
     * -16777216 is 0xFF000000, opaque black.
     */
    private void initViews() {
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
        }
        this.langIndex = sm3MDNew.core.getLanguageIndex(this);
        this.typeface = sm3MDNew.core.typeface;
        this.shareGate = new CallState(this);
        this.paddingPx = (int) this.getResources().getDimension(R.dimen.Padding10);
        this.detailViews = new Vector<View>();
        this.shortcutIds = new Vector<Integer>();
        this.shortcutLabels = new Vector<String>();
        this.blackColor = -16777216;
        this.pagerBgColor = this.getResources().getColor(R.color.ViewPagerWholeBgColor);
        // imageMaxSize takes the first value from getScreenSize and caps the QR image side in
        // showQrDialog.
        this.imageMaxSize = sm3MDNew.core.getScreenSize(this)[0];
        this.locationEnabled = ((sm3DIRApplication) this.getApplication()).isPlayServicesAvailable();
        final int color = this.getResources().getColor(R.color.MainCategoryListDark);
        this.getWindow().getDecorView().setBackgroundColor(color);

        findViewById(R.id.GalleryViewListSearchBarView).setVisibility(View.GONE);
        findViewById(R.id.GalleryViewListLblSearch).setVisibility(View.GONE);
        (this.parallaxListView = (MyParallaxListView) this.findViewById(R.id.GalleryViewListParallaxLstV)).setCacheColorHint(color);
        (this.detailContainer = new LinearLayout((Context) this)).setOrientation(1);
        this.detailContainer.setLayoutParams((ViewGroup.LayoutParams) new AbsListView.LayoutParams(-1, -2));
        this.detailContainer.setPadding(this.paddingPx, 0, this.paddingPx, 0);
        this.headerView = sm3MDNew.core.viewBuilder.createBusinessDetailHeader(this);
        // The name, scroll text, thumbnail and shortcut holders are looked up only when the header
        // view exists; otherwise those fields stay null.
        if (this.headerView != null) {
            (this.nameLabel = (TextView) this.headerView.findViewById(R.id.MDBusinessDetailHeaderLblName)).setTypeface(this.typeface);
            this.nameLabel.setText((CharSequence) "");
            (this.scrollTextView = (ScrollingTextView) this.headerView.findViewById(R.id.MDBusinessDetailHeaderLblScrollText)).setSingleLine(false);
            this.scrollTextView.setTypeface(this.typeface);
            this.scrollTextView.setText((CharSequence) "");
            this.scrollTextView.setPadding(this.scrollTextView.getPaddingLeft(),
                    this.paddingPx, this.paddingPx, this.paddingPx);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.leftMargin = this.paddingPx;
            layoutParams.topMargin = this.paddingPx;
            layoutParams.rightMargin = this.paddingPx;
            this.scrollTextView.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
            this.scrollTextView.setLayoutParams((ViewGroup.LayoutParams) layoutParams);
            (this.thumbnailHolder = (LinearLayout) this.headerView
                    .findViewById(R.id.MDBusinessDetailHeaderLlOnlineThumbnailHolder))
                    .removeAllViews();
            (this.shortcutHolder = (LinearLayout) this.headerView
                    .findViewById(R.id.MDBusinessDetailHeaderLlHzScroll))
                    .removeAllViews();
        }
        this.initGallery();
        this.showWaitDialog();
        new DetailLoadTask().execute(new Integer[]{this.taskLoadDetail});
    }

    /**
     * Copies the listing arrays from the intent extras. This has to happen before initViews,
     * because the background load reads them. Extra phone groups are stored under the ItemPrefix
     * key followed by their index; a count of 2 reads keys ending in 0 and 1. The icon id comes
     * from column 8 of the business or detail array, mapped through getIconResource(2, ...).
     */
    private void readIntentExtras() {
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.detailData = extras.getStringArray(this.getResources().getString(R.string.IntentExtra_DetailShow));
            this.businessData = extras.getStringArray(this.getResources().getString(R.string.IntentExtra_Arritem));
            this.itemTypes = extras.getIntArray(this.getResources().getString(R.string.IntentExtra_ItemType));
            this.phoneNumbers = extras.getStringArray(this.getResources().getString(R.string.IntentExtra_CurrentLatitude));
            this.listItemIds = extras.getIntArray(this.getResources().getString(R.string.IntentExtra_ListItem));
            this.isBusinessIntent = extras.getBoolean(this.getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
            final int count = extras.getInt(this.getResources().getString(R.string.IntentExtra_ArrCount));
            this.extraItems = new String[count][];
            for (int i = 0; i < count; ++i) {
                this.extraItems[i] = extras.getStringArray(this.getResources().getString(R.string.IntentExtra_ItemPrefix) + i);
            }
            if (this.isBusinessIntent) {
                this.iconId = sm3MDNew.core.getIconResource(2, Integer.parseInt(this.businessData[8]));
            } else {
                this.iconId = sm3MDNew.core.getIconResource(2, Integer.parseInt(this.detailData[8]));
            }
        }
    }

    /**
     * Joins listItemIds and then itemTypes into one id array, in that order. It picks
     * selectedItemId at random from that array and caches a type row for every id. It then builds
     * contactsJoined from the unique numbers in first-seen order. For example, primary ["1","2"]
     * and extras [["2","3"]] give "1", "2", "3" joined by the delimiter, with none trailing.
     */
    private void collectItemIds() {
        int length = 0;
        final int n = (this.itemTypes != null) ? this.itemTypes.length : 0;
        final int n2 = n + ((this.listItemIds != null) ? this.listItemIds.length : 0);
        final int[] array = new int[n2];
        if (n2 > 0) {
            if (this.listItemIds != null) {
                System.arraycopy(this.listItemIds, 0, array, 0, this.listItemIds.length);
            }
            if (this.itemTypes != null) {
                if (this.listItemIds != null) {
                    System.arraycopy(this.itemTypes, 0, array, this.listItemIds.length, this.itemTypes.length);
                } else {
                    System.arraycopy(this.itemTypes, 0, array, 0, this.itemTypes.length);
                }
            }
        }
        this.selectedItemId = array[sm3MDNew.core.randomIndex(n2)];
        for (int typeId : array) {
            this.itemCache.put(typeId, sm3MDNew.core.dataQuery.typeRow(typeId));
        }
        final Vector<String> vector = new Vector<String>();
        if (this.phoneNumbers != null) {
            final String[] primaryNums = this.phoneNumbers;
            for (String phone : primaryNums) {
                if (!vector.contains(phone)) {
                    vector.add(phone);
                }
            }
        }
        if (this.extraItems != null && this.extraItems.length > 0) {
            for (String[] arr : this.extraItems) {
                if (arr != null) {
                    for (String expNum : arr) {
                        if (!vector.contains(expNum)) {
                            vector.add(expNum);
                        }
                    }
                }
            }
        }
        final int size = vector.size();
        if (size > 0) {
            this.contactsJoined = "";
            while (length < size) {
                this.contactsJoined = this.contactsJoined + (String) vector.get(length) + ((length < size - 1) ? sm3MDNew.core.dataQuery.getDelimiter() : "");
                ++length;
            }
        }
    }

    private void createShareDialog() {
        this.shareDialog = sm3MDNew.core.viewBuilder.createShareDialogWithLogo(this, this.iconId);
    }

    /**
     * Maps each gallery entry's column 2 to a local path and returns false as soon as any
     * non-blank path has no file. Blank paths are ignored, so they count as present.
     */
    private boolean hasAllImages() {
        boolean b = true;
        final String imageDir = sm3MDNew.core.store.getStorageRoot();
        for (int length = this.imageItems.length, i = 0; i < length; ++i) {
            final String path = sm3MDNew.core.toLocalPath(this.imageItems[i][2], imageDir);
            if (path != null && path.trim().length() >= 1 && !new File(path).exists()) {
                b = false;
            }
        }
        return b;
    }

    /**
     * Loads gallery data for code str. Part 0 supplies the main image and part 1 the image list.
     * When the item-code query returns only one of the two parts, a second query with a null item
     * code fills whichever part is missing. When the first query returns nothing, the second
     * query's result is used directly.
     */
    private void loadImages(final String str, final long n) {
        String itemCode = this.itemCache.get(this.selectedItemId)[8];
        String[][][] images = sm3MDNew.core.dataQuery.loadGalleryData(str, itemCode, n);
        if (images != null) {
            if (images[0] != null && images[1] != null) {
                this.mainImage = images[0][0];
                this.imageItems = images[1];
                return;
            }
            // Fill the missing parts from the images stored without item code
            String[][][] fallback = sm3MDNew.core.dataQuery.loadGalleryData(str, null, n);
            if (fallback != null) {
                String[] main = null;
                if (images[0] != null) {
                    main = images[0][0];
                } else if (fallback[0] != null) {
                    main = fallback[0][0];
                }
                this.mainImage = main;
                this.imageItems = images[1] == null ? fallback[1] : images[1];
            } else {
                this.mainImage = images[0][0];
                this.imageItems = images[1];
            }
        } else {
            String[][][] fallback = sm3MDNew.core.dataQuery.loadGalleryData(str, null, n);
            if (fallback == null) {
                this.mainImage = null;
                this.imageItems = null;
            } else {
                this.mainImage = fallback[0] != null ? fallback[0][0] : null;
                this.imageItems = fallback[1];
            }
        }
    }

    /**
     * Runs on the background thread for task 1. collectItemIds must run first, because every
     * resolve call is keyed by selectedItemId. Business intents resolve both arrays and look up
     * branch ids; other intents resolve only detailData. The method then derives names, the
     * favourite key and coordinates, and builds the row views.
     */
    private void loadDetailData() {
        this.collectItemIds();
        String[] detailData = null;
        String[] businessData = null;
        int[] listArray = null;
        if (this.isBusinessIntent) {
            businessData = sm3MDNew.core.dataQuery.resolveDetail(
                    this.businessData, selectedItemId, false, this.langIndex);
            this.businessData = businessData;
            detailData = sm3MDNew.core.dataQuery.resolveItem(this.detailData, selectedItemId, false);
            this.detailData = detailData;
            listArray = sm3MDNew.core.dataQuery.getBranchIdsFor(Integer.parseInt(detailData[12]),
                    selectedItemId);
        } else {
            detailData = sm3MDNew.core.dataQuery.resolveDetail(
                    this.detailData, selectedItemId, false, this.langIndex);
            this.detailData = detailData;
            listArray = sm3MDNew.core.dataQuery.getIdsFor(
                    Integer.parseInt(detailData[12]), selectedItemId);
        }
        this.listPosition = sm3MDNew.core.dataQuery.countItems(listArray);
        boolean langFlag = this.langIndex == 1;
        this.businessName = sm3MDNew.core.dataQuery.getDisplayName(businessData, detailData, 1, (langFlag ? 1 : 0));
        this.categoryCode = sm3MDNew.core.dataQuery.getDisplayName(businessData, detailData, 2, 0);
        this.sourceKey = sm3MDNew.core.getFavouriteKey(businessData,
                detailData);
        this.titleText = sm3MDNew.core.dataQuery.getDisplayName(null,  this.isBusinessIntent ? businessData : detailData, 1, (langFlag ? 1 : 0));
        // A blank latitude or longitude becomes 0.0, which buildItemViews treats as "no location"
        // when deciding on the map shortcut.
        this.latitude = ((detailData[22] != null && detailData[22].trim().length() > 0) ? Double.parseDouble(detailData[22]) : 0L);
        this.longitude = ((detailData[23] != null && detailData[23].trim().length() > 0) ? Double.parseDouble(detailData[23])
                : 0L);
        // Must come after latitude and longitude are set, because buildItemViews checks them for
        // the location shortcut.
        buildItemViews(detailData);
        if (sm3MDNew.core.dataQuery.hasGallery(listArray)) {
            long currentTimeMillis = System.currentTimeMillis();
            this.loadImages(this.detailData[8], currentTimeMillis);
            // A view is recorded only when some image data was found and the network is available.
            // The related item id is tried only for business intents whose own code yielded
            // nothing.
            if ((this.mainImage != null || this.imageItems != null) && sm3MDNew.core.isNetworkAvailable(this)) {
                sm3MDNew.core.recordViewed(Integer.parseInt(this.detailData[8]));
            }
            if (this.mainImage == null && this.imageItems == null && this.isBusinessIntent) {
                this.loadImages(this.relatedItemId + "", currentTimeMillis);
                if ((this.mainImage != null || this.imageItems != null) && sm3MDNew.core.isNetworkAvailable(this)) {
                    sm3MDNew.core.recordViewed(this.relatedItemId);
                }
            }
        }
    }

    /**
     * Clears and rebuilds the row views in a fixed order: item, phones, optional opening hours,
     * optional contact links, optional note. It also queues the shortcut icons in their display
     * order.
     */
    private void buildItemViews(String[] detail) {
        this.detailViews.clear();
        if (detail == null) {
            return;
        }

        View itemView = inflateDetailItem();

        fillDetailItem(0, itemView, detail);
        detailViews.add(itemView);

        itemView = inflateDetailItem();
        fillPhoneRows(1, itemView);
        detailViews.add(itemView);
        String contact = detail[14];
        // The call shortcut appears only when field 14 is not blank.
        if (contact != null && contact.trim().length() > 0) {
            addShortcut(R.id.id_DIR_detailCall, getResources().getString(R.string.mdLblCallIcon));
        }
        if (locationEnabled && 0.0 != latitude && 0.0 != longitude) {
            addShortcut(R.id.id_DIR_detailLocation, getResources().getString(R.string.mdLblLocationIcon));
        }

        String hours = detail[18];
        String hoursStr = "";
        if (hours != null) {
            hoursStr = hours.trim();
        }
        String openings = detail[19];
        if (openings == null) {
            openings = "";
        }

        int index;
        // When fields 18 and 19 are both blank, there is no hours row. A non-blank field 18 shows
        // the 24-hour label for the language. Otherwise field 19 is parsed into a table. A remark
        // from field 20 (language 1) or field 21 (other languages), falling back to the other
        // field, goes on its own line. For example: field 18 set, language 0, field 21 = "Closed
        // Sunday" gives the label, a newline, then "Closed Sunday".
        if (hoursStr.length() <= 0 && openings.length() <= 0) {
            index = 2;
        } else {
            String[][] hoursMatrix = null;
            String section = "";
            if (hoursStr.length() < 1) {
                hoursMatrix = sm3MDNew.core.dataQuery.parseHours(openings);
            } else {
                section = getResources().getStringArray(R.array.md24HrOpenLabels)[langIndex];
            }
            if (detail[20].trim().length() > 0 || detail[21].trim().length() > 0) {
                String remark;
                if (langIndex == 1) {
                    remark = detail[20];
                } else {
                    remark = detail[21];
                }
                if (remark != null && remark.trim().length() < 1) {
                    if (langIndex == 1) {
                        remark = detail[21];
                    } else {
                        remark = detail[20];
                    }
                }
                if (remark != null) {
                    section += ((section.trim().length() > 0) ? "\n" : "") + remark;
                }
            }
            itemView = inflateDetailItem();
            fillOpeningRows(itemView, hoursMatrix, section);
            detailViews.add(itemView);
            index = 3;
        }

        // When email, website and Facebook are all blank, only the QR and save-contact shortcuts
        // are queued. Otherwise the contact row is built and the Facebook, website and email
        // shortcuts are added for non-blank fields.
        if (detail[15].trim().length() <= 0 && detail[16].trim().length() <= 0 && detail[17].trim().length() <= 0) {
            addShortcut(R.id.id_DIR_detailQR, getResources().getString(R.string.mdLblQRIcon));
            addShortcut(R.id.id_DIR_detailSaveContact,
                    getResources().getString(R.string.mdLblSaveContactIcon));

        } else {
            itemView = inflateDetailItem();
            fillContactRows(index, itemView, detail);
            detailViews.add(itemView);
            if (detail[17].trim().length() > 0) {
                addShortcut(R.id.id_DIR_detailFacebook, getResources().getString(R.string.mdLblFacebookIcon));
            }
            addShortcut(R.id.id_DIR_detailQR, getResources().getString(R.string.mdLblQRIcon));
            addShortcut(R.id.id_DIR_detailSaveContact,
                    getResources().getString(R.string.mdLblSaveContactIcon));
            if (detail[16].trim().length() > 0) {
                addShortcut(R.id.id_DIR_detailWebsite, getResources().getString(R.string.mdLblWebsiteIcon));
            }
            if (detail[15].trim().length() > 0) {
                addShortcut(R.id.id_DIR_detailEmail, getResources().getString(R.string.mdLblEmailIcon));
            }
            ++index;
        }

        addShortcut(R.id.id_DIR_detailShare, getResources().getString(R.string.mdLblShareIcon));
        addShortcut(R.id.id_DIR_detailSMSShare, getResources().getString(R.string.mdLblSMSIcon));
        addShortcut(R.id.id_DIR_detailFavourite, getResources().getString(R.string.mdLblFavouriteIcon));

        // The note comes from column 27 for language 1 and column 26 otherwise, with the other
        // column as fallback. It is taken from businessData for business intents. The row is added
        // only if the note is non-blank.
        String[] note = isBusinessIntent ? businessData : detail;
        String prof = "";
        if (note != null) {
            if (langIndex == 1) {
                prof = note[27].trim();
            } else {
                prof = note[26].trim();
            }
            if (prof.length() < 1) {
                if (langIndex == 1) {
                    prof = note[26].trim();
                } else {
                    prof = note[27].trim();
                }
            }
            if (prof.length() > 0) {
                itemView = inflateDetailItem();
                fillNoteRow(index, itemView, prof);
                detailViews.add(itemView);
            }
        }
    }

    /**
     * AppController is created first because readIntentExtras uses it to map icons.
     * requestWindowFeature has to come before setContentView, and the views must exist before
     * initViews runs.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (sm3MDNew.core == null) {
            sm3MDNew.core = new AppController(this);
        }
        readIntentExtras();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.gallery_view_list);
        this.initViews();
    }

    @Override
    public void onClick(final View view) {
        // Thumbnail views carry their image index as an Integer tag.
        if (view.getId() == R.id.CustomImageView) {
            this.showGalleryPage((Integer) view.getTag());
        }
    }

    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        // Back first closes the full-screen gallery when it is visible, and only finishes the
        // activity when it is not. The key counts as handled either way.
        if (n == KeyEvent.KEYCODE_BACK) {
            if (this.findViewById(R.id.GalleryViewListRlBannerPagerHolder).getVisibility() == View.VISIBLE) {
                this.findViewById(R.id.GalleryViewListRlBannerPagerHolder).setVisibility(View.GONE);
            } else {
                this.finish();
            }
            return true;
        }
        return super.onKeyDown(n, keyEvent);
    }

    private void openUrl(final String s) {
        final int lastIndex = s.lastIndexOf("/");
        String id = s;
        if (lastIndex > 0) {
            id = s.substring(lastIndex + 1);
        }
        final Intent fbIntent = this.buildFacebookIntent(id);
        this.startActivity(fbIntent);
    }

    /**
     * getPackageInfo throws when the Facebook app is not installed. The catch then builds a web
     * link from facebookPrefix instead of the app's direct link.
     */
    private Intent buildFacebookIntent(final String str) {
        try {
            this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent("android.intent.action.VIEW", Uri.parse(this.getResources().getString(R.string.facebookAppDirectLink) + str));
        } catch (Exception ex) {
            return new Intent("android.intent.action.VIEW",  Uri.parse(this.getResources().getString(R.string.facebookPrefix) + str));
        }
    }

    /**
     * Saves the item with its code, field 12, category code, the cached row's code and last
     * column, list position and source key. A toast in the current language reports success or
     * failure.
     */
    private void saveFavourite() {
        final String[] detailRow = this.itemCache.get(this.selectedItemId);
        final String itemCode = this.detailData[8];
        final String positionStr = this.listPosition + "";
        if (sm3MDNew.core.saveFavourite(this, itemCode,
                this.detailData[12], this.categoryCode, detailRow[8],
                detailRow[detailRow.length - 1], this.isBusinessIntent, "0", "0", positionStr, this.sourceKey)) {
            sm3MDNew.core.viewBuilder.showToast(this,
                    this.getResources().getStringArray(R.array.insert_favourite_success_text)[this.langIndex], 0, false,
                    R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
        } else {
            sm3MDNew.core.viewBuilder.showToast(this,
                    this.getResources().getStringArray(R.array.insert_favourite_fail_text)[this.langIndex], 0, false,
                    R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
        }
    }

    /**
     * Opens ShowCustomItemLocation. The record, flag, coordinates and icon go under the
     * resource-named extra keys that screen reads.
     */
    private void openLocation(final boolean b, final BusinessIntentExtraInfo businessIntentExtraInfo,
                              final double n, final double n2, final int n3) {
        final Intent intent = new Intent(this, ShowCustomItemLocation.class);
        intent.putExtra(this.getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessIntentExtraInfo);
        intent.putExtra(this.getResources().getString(R.string.IntentExtra_Arritem), b);
        intent.putExtra(this.getResources().getString(R.string.IntentExtra_CurrentLatitude), n);
        intent.putExtra(this.getResources().getString(R.string.IntentExtra_CurrentLongitude), n2);
        intent.putExtra(this.getResources().getString(R.string.IntentExtra_ListItem), n3);
        this.startActivity(intent);
    }

    /**
     * Sends the same summary text that shareContactFile uses, through SMS.
     */
    private void shareBySms() {
        if (!this.shareGate.canCall()) {
            return;
        }

        final String[] phones = contactsJoined.split(new StringSplitter(sm3MDNew.core.dataQuery.getDelimiter()).pattern(), -1);
        final String shareText = sm3MDNew.core.buildShareText(businessName, detailData[13], detailData[15], detailData[16], detailData[17], phones);
        sm3MDNew.core.sendSms(this, shareText, true, null);
    }

    /**
     * Resumes the action that was waiting on a permission. A granted contacts request starts the
     * save task. For a call, grant leads to startCall with the current permission state, and
     * denial still calls startCall(false), so a call dialog appears either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(grantResults == null) {
            return;
        }
        boolean permitted = false;
        if(requestCode == contactsPermissionCode) {
            permitted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if(permitted) {
                showWaitDialog();
                new DetailLoadTask().execute(new Integer[]{taskSaveContact});
            }
        }
        else if (requestCode == callPermissionCode){
            permitted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if(permitted) {
                startCall(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
            }
            else {
                startCall(false);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores selectedIndex under the Arritem resource key.
        bundle.putInt(this.getResources().getString(R.string.IntentExtra_Arritem), this.selectedIndex);
    }

    /**
     * Runs listing work off the UI thread and returns a Message whose what field is the task code.
     * onPostExecute always hides the wait dialog and then handles the result for that code. Each
     * instance is started with one code.
     */
    private class DetailLoadTask extends AsyncTask<Integer, Integer, Message> {

        @Override
        protected Message doInBackground(final Integer... array) {
            final int intValue = array[0];
            final Message message = new Message();
            switch (intValue) {
                case 1: {
                    BusinessDetailShowForMap.this.loadDetailData();
                    break;
                }
                case 4: {
                    // The copy gets the joined phone numbers in field 14 for the QR payload, while
                    // the field's own detailData keeps its original value.
                    final String[] obj = BusinessDetailShowForMap.this.detailData.clone();
                    obj[14] = BusinessDetailShowForMap.this.contactsJoined;
                    final QrCodeBuilder qrCodeBuilder = new QrCodeBuilder(BusinessDetailShowForMap.this);
                    message.obj = qrCodeBuilder.buildQrCode(obj,
                            BusinessDetailShowForMap.this.getResources().getString(R.string.sm3AdvText), BusinessDetailShowForMap.this.businessName);
                    break;
                }
                case 2: {
                    final BusinessIntentExtraInfo obj2 = new BusinessIntentExtraInfo();
                    obj2.setAllItems(new String[][][]{{{BusinessDetailShowForMap.this.detailData[8], BusinessDetailShowForMap.this.businessName, BusinessDetailShowForMap.this.detailData[13],
                            BusinessDetailShowForMap.this.contactsJoined, BusinessDetailShowForMap.this.detailData[22], BusinessDetailShowForMap.this.detailData[23]}}});
                    message.obj = obj2;
                    break;
                }
                case 5: {
                    // The favourite tag stored on the shortcut holder is passed along when
                    // present, and as null otherwise.
                    final Object tag = BusinessDetailShowForMap.this.shortcutHolder.getTag(R.id.id_AroundMe_onFavouriteClick);
                    String[] detailData = null;
                    if (tag != null) {
                        detailData = (String[]) tag;
                    }
                    message.obj = sm3MDNew.core.saveContact(BusinessDetailShowForMap.this.detailData, BusinessDetailShowForMap.this.langIndex, BusinessDetailShowForMap.this.getResources().getString(R.string.sm3AdvText), detailData, "" + BusinessDetailShowForMap.this.iconId);
                    break;
                }
            }
            message.what = intValue;
            return message;
        }

        @Override
        protected void onPostExecute(final Message message) {
            super.onPostExecute(message);
            BusinessDetailShowForMap.this.hideWaitDialog();
            switch (message.what) {
                case 1: {
                    BusinessDetailShowForMap.this.populateDetail();
                    break;
                }
                case 2: {
                    final int iconId = (BusinessDetailShowForMap.this.iconId != 0) ? BusinessDetailShowForMap.this.iconId : R.mipmap.ic_default_icon;
                    BusinessDetailShowForMap.this.openLocation(true, (BusinessIntentExtraInfo) message.obj, BusinessDetailShowForMap.this.latitude, BusinessDetailShowForMap.this.longitude, iconId);
                    break;
                }
                case 4: {
                    BusinessDetailShowForMap.this.showQrDialog((Bitmap) message.obj);
                    break;
                }
                case 5: {
                    // saveContact's result is a Long; a value above zero picks the success text
                    // for the language, anything else the failure text.
                    final long longValue = (Long) message.obj;
                    String s = "";
                    if (longValue > 0L) {
                        s = BusinessDetailShowForMap.this.getResources().getStringArray(R.array.save_contact_success_text)[BusinessDetailShowForMap.this.langIndex];
                    } else {
                        s = BusinessDetailShowForMap.this.getResources().getStringArray(R.array.save_contact_fail_text)[BusinessDetailShowForMap.this.langIndex];
                    }
                    sm3MDNew.core.viewBuilder.showToast(BusinessDetailShowForMap.this, s, 0, false,
                            R.drawable.transparent_rounded_rectangle_with_border, null, -1);
                    break;
                }
            }
        }
    }

    /**
     * Mode 1 wraps the single detailContainer row. Any other mode lists rows, one entry per array
     * element, with zero when the array is null.
     */
    private class DetailRowAdapter extends BaseAdapter {
        private int mode;
        private String[][] rows;

        public DetailRowAdapter(String[][] rows, int mode) {
            this.rows = rows;
            this.mode = mode;
        }

        @Override
        public int getCount() {
            return (int) ((this.mode != 1) ? ((this.rows != null) ? this.rows.length : 0) : 1);
        }

        @Override
        public Object getItem(final int n) {
            return null;
        }

        @Override
        public long getItemId(final int n) {
            return 0L;
        }

        @Override
        public View getView(final int n, final View view, final ViewGroup viewGroup) {
            // Mode 1 shows the whole detail container as the only row
            if (this.mode == 1) {
                return (View) BusinessDetailShowForMap.this.detailContainer;
            }
            return this.bindRow(n, view, viewGroup);
        }

        /**
         * Inflates row1 only when there is no view to reuse, and styles it once at that point. On
         * every bind it sets the display name and stores the position as the tag. Tapping a
         * position other than selectedIndex records it, shows the wait dialog and starts the
         * code-3 task.
         */
        private View bindRow(final int i, View view, final ViewGroup viewGroup) {
            if (view == null) {
                view = BusinessDetailShowForMap.this.getLayoutInflater().inflate(
                        R.layout.row1, viewGroup, false);
                final TextView textView = (TextView) view.findViewById(R.id.r1_Lbl);
                textView.setTextAppearance(BusinessDetailShowForMap.this, R.style.MyTextStyleBlack);
                textView.setTypeface(BusinessDetailShowForMap.this.typeface);
                final RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.r1RlTextViewHolder);
                relativeLayout.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
                ((LinearLayout.LayoutParams) relativeLayout.getLayoutParams()).bottomMargin = BusinessDetailShowForMap.this.paddingPx;
            }
            final TextView textView2 = (TextView) view.findViewById(R.id.r1_Lbl);
            textView2.setText(TextFormatter.format(sm3MDNew.core.dataQuery.getDisplayName(null, this.rows[i], 1, (BusinessDetailShowForMap.this.langIndex == 1) ? 1 : 0)));
            textView2.setTag(i);
            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final int intValue = (int) view.getTag();
                    if (intValue == BusinessDetailShowForMap.this.selectedIndex) {
                        return;
                    }
                    BusinessDetailShowForMap.this.selectedIndex = intValue;
                    BusinessDetailShowForMap.this.showWaitDialog();
                    new DetailLoadTask().execute(new Integer[]{BusinessDetailShowForMap.this.taskRefresh});
                }
            });
            return view;
        }
    }

}
