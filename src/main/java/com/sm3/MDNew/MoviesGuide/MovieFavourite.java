/*
 * Lists the user's favourite movies. onCreate builds the title bar and list, then loadData queries
 * showing and coming movies on a worker thread and posts to RefreshHandler, which dismisses the
 * wait dialog and binds a MoviesGuideAdapter on the main thread. When a movie is selected,
 * onListUpdated packs both arrays into a Bundle and opens MovieDetail for a result.
 * onActivityResult either reloads everything in the background or re-queries in place, depending
 * on what changed there. The static controller must exist before setupTitleBar and initListView
 * run, which onCreate ensures.
 */
package com.sm3.MDNew.MoviesGuide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.ArrayList;

import text.TextFormatter;
import listener.DetailPagingListener;

public class MovieFavourite extends Activity implements DetailPagingListener {

  /**
   * Sent with the MovieDetail launch and matched again in onActivityResult to recognise that
   * result.
   */
  private int requestCode = 1;
  private ListView listView;
  private int languageIndex;
  private Typeface typeface;
  private MoviesGuideAdapter adapter;
  private Dialog loadingDialog;
  private Handler handler;

  // Data bundles for adapter
  private String[][] item1Data;
  /**
   * Both arrays are written by the worker thread in loadData and read on the main thread only
   * after RefreshHandler receives its message.
   */
  private String[][] item2Data;

  private void initListView() {
    // Created on the main thread before loadData starts, so the worker always has a target and
    // handleMessage runs on the UI thread.
    handler = new RefreshHandler();
    // Register this screen with the controller
    sm3MDNew.controller.setCurrentActivity(this);
    // Parse views
    listView = findViewById(R.id.ListviewWithCustomTitleLstV);
    listView.setVisibility(View.VISIBLE);
    listView.setDivider(null);
    listView.setDividerHeight(
        (int) getResources().getDimension(R.dimen.Padding6));

    loadData();
  }

  private void setupTitleBar() {
    int colorCode =
        (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ?
            ContextCompat.getColor(this, R.color.appColorWhite) :
            getResources().getColor(R.color.appColorWhite);
    TextView lblBackArrow =
        findViewById(R.id.ListviewWithCustomTitleLblBackArrow);
    lblBackArrow.setTextColor(colorCode);
    lblBackArrow.setTypeface(typeface);

    String[] labels =
        sm3MDNew.controller.getLabels(languageIndex, 5);
    TextView lblTitle = findViewById(R.id.ListviewWithCustomTitleLblTitle);
    lblTitle.setText(TextFormatter.format(labels[2]));
    lblTitle.setTextColor(colorCode);
    lblTitle.setTypeface(typeface);
    // Tapping anywhere in the title text area closes the screen.
    findViewById(R.id.ListviewWithCustomTitleRlTitleText).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });
    // Set title bar background
    findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundResource(
        R.drawable.main_movie_gradient);
    // Set view background
    getWindow().getDecorView()
        .setBackgroundColor(getResources().getColor(R.color.ViewPagerWholeBgColor));
  }

  private void loadData() {
    // On the first call this only creates the dialog through createWaitDialog; later calls re-show
    // it if it is hidden.
    showLoading();
    new Thread(new Runnable() {
      @Override
      public void run() {
        long currentMillis = System.currentTimeMillis();
        item1Data = sm3MDNew.controller.database.getShowingMovies(currentMillis, true);
        item2Data = sm3MDNew.controller.database.getComingMovies(currentMillis, true);
        // The message content is ignored; any message makes RefreshHandler hide the dialog and
        // bind the adapter.
        handler.sendEmptyMessage(0);
      }
    }).start();
  }

  private void bindAdapter() {
    // A fresh adapter is built on every load, replacing any earlier one.
    adapter = new MoviesGuideAdapter(this, item1Data, item2Data);
    listView.setAdapter(adapter);
  }

  private void showLoading() {
    if (loadingDialog == null) {
      loadingDialog = sm3MDNew.controller.viewBuilder.createWaitDialog(this,
          getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
    } else {
      if (!loadingDialog.isShowing()) {
        loadingDialog.show();
      }
    }
  }

  private void hideLoading() {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

  @Override
  public void onItemLongClick(View view, int type, int position, int favoriteFlag) {
    // Do nothing
  }

  @Override
  public void onItemClick(View view, int type, int position) {
    // Do nothing
  }

  @Override
  public void onMenuAction(int which, int which2, String[][] dataToOpen) {
    // Do nothing
  }

  @Override
  public void onListUpdated(int selectedPosition, String[][] item1Data,
      String[][] item2Data, boolean isItem1Active) {
    Bundle bundle = new Bundle();
    // Null arrays count as zero rows; for example, three showing movies give Itme1Count 3 and keys
    // Item1Data0 to Item1Data2.
    int count = item1Data != null ? item1Data.length : 0;
    bundle.putInt("Itme1Count", count);
    for (int i = 0; i < count; i++) {
      bundle.putStringArray("Item1Data" + i, item1Data[i]);
    }
    count = item2Data != null ? item2Data.length : 0;
    bundle.putInt("Item2Count", count);
    for (int i = 0; i < count; i++) {
      bundle.putStringArray("Item2Data" + i, item2Data[i]);
    }
    // Store positions
    bundle.putInt("SelectedPosition", selectedPosition);
    bundle.putBoolean("IsItem1Active", isItem1Active);
    bundle.putBoolean("IsFromCinema", false);
    Intent intent = new Intent(this, MovieDetail.class);
    intent.putExtras(bundle);
    // The detail screen's result comes back to onActivityResult tagged with this request code.
    startActivityForResult(intent, requestCode);
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode,
      Intent data) {
    // Register this screen with the controller
    sm3MDNew.controller.setCurrentActivity(this);
    // Movie detail request
    if (requestCode == this.requestCode && resultCode == RESULT_OK
        && data.getExtras() != null) {
      ArrayList<?> idsToUnFav =
          (ArrayList<?>) data.getExtras().get("UnFavPositions");
      // Unfavourited entries take priority: any of them triggers a full asynchronous reload, and
      // FavPositions is not read.
      if (idsToUnFav.size() > 0) {
        // Some movies were removed from the favourites, reload everything
        loadData();
      } else {
        ArrayList<?> idsToFav =
            (ArrayList<?>) data.getExtras().get("FavPositions");
        // Nothing was added, so the current list stays as is.
        if (idsToFav.size() < 1) {
          return;
        }
        // The adapter is still null if the first background load has not bound it yet, so there is
        // nothing to update.
        if (adapter == null) {
          return;
        }
        long currentMillis = System.currentTimeMillis();
        // Unlike loadData, these queries run synchronously on the main thread and feed the
        // existing adapter through setData.
        this.item1Data = sm3MDNew.controller.database.getShowingMovies(currentMillis, true);
        this.item2Data = sm3MDNew.controller.database.getComingMovies(currentMillis, true);
        adapter.setData(item1Data, item2Data);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Log screen use
    sm3DIRApplication appInstance =
        (sm3DIRApplication) this.getApplication();
    appInstance.getFirebaseAnalytics()
        .setCurrentScreen(this, getResources().getString(
            R.string.MovieFavouriteScreenName), null);
    // Use custom title
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.listview_with_custom_title);
    // Set controller if needed
    if (sm3MDNew.controller == null) {
      sm3MDNew.controller = new AppController(this);
      sm3MDNew.controller.initialize();
    }
    // Get typeface
    typeface = sm3MDNew.controller.typeface;
    // Parse language index
    languageIndex = sm3MDNew.controller.getLanguageIndex(this);
    // Set the screen
    setupTitleBar();
    // Initialize UI widgets
    initListView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (sm3MDNew.controller == null) {
      sm3MDNew.controller = new AppController(this);
      sm3MDNew.controller.initialize();
    }
  }

  /**
   * Runs on the main thread, after the worker in loadData has filled both data arrays.
   */
  private class RefreshHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Hide loading view
      hideLoading();
      // Populate the list with the loaded data
      bindAdapter();
    }
  }
}
