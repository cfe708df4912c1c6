package net.solrivo.alpsmarketnet;

import android.app.Dialog;
import android.content.Context;

/**
 * Loading dialog (a spinner) shown while the splash screen or a page loads.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context, R.style.mydialog);
		setContentView(R.layout.mydialog);
	}
}
