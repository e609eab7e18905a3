/*
 * Loads app parameters from the bundled config.xml asset before the base activity is created, then
 * opens a full-screen web view that keeps the screen on. The web view starts at the URL held in
 * the setting_url string resource, and the back key is set to the EXIT_LAST behaviour.
 */
package com.prisavo.wae.cloud.settings;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;

import java.io.IOException;

public class StartActivity extends WaeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            initConfig(getAssets().open("config.xml"));    //to init parameters of app，we can change parameters of stb in asset /config.xml
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

        backAction =  WaeSettings.BackAction.EXIT_LAST;
        String url = getString(R.string.setting_url); //start url from the string resources
        startWebView(R.layout.main, R.id.main, url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
