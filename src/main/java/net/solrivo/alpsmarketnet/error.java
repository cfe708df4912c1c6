/*
 * Error screen that loads the error layout and immediately shows the network settings alert with
 * flag 1, so tapping OK opens system settings and ends the process.
 */
package net.solrivo.alpsmarketnet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

public class error extends Activity implements TextView.OnEditorActionListener, DialogInterface.OnClickListener 
{
	Context ctx = this;
	public static String encoding="UTF-8";
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
		i77_lib.net_error(ctx, 1);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	/**
	 * Returning false leaves editor actions to default handling.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionid, KeyEvent event) {
		return false;
	}

	
	
}
