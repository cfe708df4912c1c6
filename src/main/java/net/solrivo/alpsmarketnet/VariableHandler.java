/*
 * Process-wide static slots shared between classes; SplashScreen stores itself in tmpContext
 * before its worker thread starts.
 */
package net.solrivo.alpsmarketnet;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public class VariableHandler {
	public static String msgStr="";
	public static Activity tmpActivity = null;
	public static Context tmpContext = null;
	public static WebView  tmpWebView = null;
	
	public static boolean AppLive = false;
	public static boolean AppStop = false;
}
