/*
 * Shows a what's-new screen with two buttons, each of which records a UI event. Skip closes the
 * screen; the tutorial button opens TutorialActivity for a result, and this screen closes only
 * when the tutorial returns RESULT_OK. Resume and stop open and close a click-stream session.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class WhatsNewActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        ClickStreamV2.onStartSession(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        ClickStreamV2.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.layout_whats_new);
        final Button skipWhatsNewBtn = (Button) findViewById(R.id.btn_skip);
        final Button viewTutorialBtn = (Button) findViewById(R.id.btn_tutorial);

        skipWhatsNewBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.addUiEvent("V11T01");
                finish();
            }
        });

        viewTutorialBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.addUiEvent("V11T02");
                Intent intent = new Intent(TAContext.getAppContext(), TutorialActivity.class);
                // Request code 0; onActivityResult ignores the code and checks only the result.
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any other result, such as backing out of the tutorial, leaves this screen showing.
        if (resultCode == RESULT_OK)
            finish();
    }

}
