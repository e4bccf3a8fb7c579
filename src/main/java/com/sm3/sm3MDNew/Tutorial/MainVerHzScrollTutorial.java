package com.sm3.sm3MDNew.Tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.sm3MDNew.MainVerHzScroll;

import app.evsato.AppController;
import text.TextFormatter;

/** The first-run tutorial: how the home screen's rows work; a tap records that it was seen (setting 1 = 22, so the
 *  start goes straight home next time) and goes on to the home screen. */
public class MainVerHzScrollTutorial extends Activity {
    /** Setting 1's value once the tutorial has been seen (SplashScreen reads it). */
    public static final int SEEN = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tutorial can be the first screen of the process, and the shared state must exist
        // before getLanguageIndex.
        if (sm3MDNew.core == null) new AppController(this);
        // Indexes R.array.TutoHomeText, which needs an entry for each language index.
        int language = sm3MDNew.core.getLanguageIndex(this);
        setContentView(R.layout.tutorial_layer);
        ((TextView) findViewById(R.id.TutorialLayerLblText)).setText(
                TextFormatter.format(getResources().getStringArray(R.array.TutoHomeText)[language]));
        ((TextView) findViewById(R.id.TutorialLayerLblNextIcon)).setText(R.string.lblTutoNext);
        findViewById(R.id.TutorialLayerLblNextIcon).setOnClickListener(this::finishTutorial);
        // A tap anywhere on the content ends the tutorial, as the next label does.
        findViewById(android.R.id.content).setOnClickListener(this::finishTutorial);
    }

    private void finishTutorial(View view) {
        // Recorded before leaving, so the next start skips the tutorial even if home is left at
        // once. finish() keeps it off the back stack.
        sm3MDNew.core.setIntSetting(1, SEEN);
        startActivity(new Intent(this, MainVerHzScroll.class));
        finish();
    }
}
