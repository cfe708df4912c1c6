/*
 * Routes app start to MainActivity and then closes itself. When the "information" flag in the
 * "Information" preferences is "Y", it calls addAccount if a push registration id is present and
 * opens MainActivity with an empty url. Otherwise it opens the service_url plus user_Account_url
 * page. Both routes go through the handler, which also sets the "alim" and "info" extras and
 * finishes this activity.
 */
package net.solrivo.alpsmarketnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.plugin.lib.ScriptInterface;

public class PreMainActivity extends Activity{
    final String FILENAME="Information";

    private ScriptInterface sif = new ScriptInterface();
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSharedPreferences(FILENAME, MODE_PRIVATE).getString("information", "N").toString().equals("Y")) {
            if(ScriptInterface.regId.equals("")){
            }else{
                sif.addAccount(this);
            }
            // The handler delivers the message on the main thread after onCreate returns, so
            // MainActivity is started from handleMessage.
            handler.sendEmptyMessage(0);
        }else {
            handler.sendEmptyMessage(1);
        }
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(PreMainActivity.this, MainActivity.class);
            switch (msg.what) {
                case 0:
                    intent.putExtra("url", "");
                    intent.putExtra("alim", "action");
                    break;

                case 1:
                    intent.putExtra("url", getResources().getString(R.string.service_url) + getResources().getString(R.string.user_Account_url));
                    intent.putExtra("alim", "action");
                    break;

            }
            intent.putExtra("info", "no");

            startActivity(intent);
            // Finishing here keeps this screen off the back stack, so Back from MainActivity does
            // not return to it.
            finish();
        }
    };

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
