/*
 * Shows a settings screen with push, sound and vibration checkboxes, each stored as the string "1"
 * or "0" in the private "tkdsetting" preferences file, with "1" read when nothing is stored.
 * onCreate attaches the change listener before restoring the boxes, so a restore that changes a
 * box's state also runs onCheckedChanged. Every toggle is saved at once, and a push toggle also
 * records its new value in push_flag. Leaving through the close button or the back key passes that
 * value to ScriptInterface.HttpServiceInterface, but only after push was toggled, and then
 * finishes.
 */
package net.solrivo.alpsmarketnet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.plugin.lib.ScriptInterface;

public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Kept so the anonymous click listener can pass the Activity, since `this` inside it is the
     * listener.
     */
    private Activity _activity;
    // "2" means the push setting was not changed on this screen
    private String push_flag = "2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        _activity = this;
        ((CheckBox) findViewById(R.id.push_onoff)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.sound_onoff)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.vibration_onoff)).setOnCheckedChangeListener(this);
        // Any stored value other than "1" leaves the box unchecked.
        if (getPreferences("push_onoff", "1").equals("1")) {
            ((CheckBox) findViewById(R.id.push_onoff)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.push_onoff)).setChecked(false);
        }
        if (getPreferences("sound_onoff", "1").equals("1")) {
            ((CheckBox) findViewById(R.id.sound_onoff)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.sound_onoff)).setChecked(false);
        }
        if (getPreferences("vibration_onoff", "1").equals("1")) {
            ((CheckBox) findViewById(R.id.vibration_onoff)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.vibration_onoff)).setChecked(false);
        }
        findViewById(R.id.push_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // push_flag is "2" until the push box changes. Unchecking it sets push_flag to
                // "0", so closing then sends "0".
                if (!push_flag.equals("2")) {
                    ScriptInterface sif = new ScriptInterface();
                    sif.HttpServiceInterface(_activity, push_flag);
                }
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed: back runs the close logic, and the default branch also returns
        // true without calling super.
        switch (keyCode) {
            // The back key leaves through the same path as the close button.
            case KeyEvent.KEYCODE_BACK:
                if (!push_flag.equals("2")) {
                    ScriptInterface sif = new ScriptInterface();
                    sif.HttpServiceInterface(this, push_flag);
                }
                finish();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All three boxes save their state, but only the push branch updates push_flag, so sound
        // and vibration changes never trigger the call made on leaving.
        switch (buttonView.getId()) {
            case R.id.push_onoff:
                if (isChecked) {
                    savePreferences("push_onoff", "1");
                    push_flag = "1";
                    return;
                } else {
                    savePreferences("push_onoff", "0");
                    push_flag = "0";
                    return;
                }
            case R.id.vibration_onoff:
                if (isChecked) {
                    savePreferences("vibration_onoff", "1");
                    return;
                } else {
                    savePreferences("vibration_onoff", "0");
                    return;
                }
            case R.id.sound_onoff:
                if (isChecked) {
                    savePreferences("sound_onoff", "1");
                    return;
                } else {
                    savePreferences("sound_onoff", "0");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * getString returns the given default when the key is absent, so first launch reads "1" and
     * shows every box checked.
     */
    private String getPreferences(String setting, String value) {
        SharedPreferences pref = getSharedPreferences("tkdsetting", MODE_PRIVATE);
        String val = pref.getString(setting, value).toString();
        return val;
    }

    private void savePreferences(String setting, String value) {
        SharedPreferences pref = getSharedPreferences("tkdsetting", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(setting, value);
        // commit writes synchronously and returns only after the value is stored.
        editor.commit();
    }
}
