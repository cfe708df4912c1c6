/*
 * Hosts the app's main WebView and routes every link the page follows. Service-site links stay in
 * the WebView. Special schemes and paths open phone, SMS, mail, map, shop, QR, upload or settings
 * screens. File links start a background download, and any other link goes to an external browser.
 * onCreate reads the "url", "alim" and "info" extras and configures the WebView; when the network
 * check returns 1 it publishes the activity, context and WebView to VariableHandler and then loads
 * the page, and the static setResultList and setVideoResultList later reach the page through that
 * stored WebView. Background threads report through the two Handlers, which show toasts, a
 * progress dialog and viewer-install prompts on the main thread.
 */
package net.solrivo.alpsmarketnet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.plugin.lib.ScriptInterface;
import com.solvefen.check.UpdateCheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import net.solrivo.businfo.BusMainActivity;
import net.solrivo.goshop.ShopMainActivity;
import net.solrivo.lib.browser.AppInfo;
import net.solrivo.lib.browser.User;
import net.solrivo.lib.qrcode.barcode;
import net.solrivo.lib.upload.ImageListView;
import net.solrivo.lib.upload.photo.UploadQueue;
import net.solrivo.lib.upload.video.VideoUploadQueue;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	/**
	 * Kept as a field so the anonymous listeners and i77_lib calls can pass this activity as a
	 * Context.
	 */
	Context ctx = this;
	/**
	 * Fallback owner for the download progress dialog when VariableHandler.tmpActivity has been
	 * cleared by onDestroy.
	 */
	Activity activity=this;

	// 이미지 다운로드
	private final static int SAVE_IMAGE = 1;
	
	/**
	 * Menu item id for the "cancel" entry of the image context menu; SAVE_IMAGE is the other id
	 * handled in the same listener.
	 */
	private final static int CANCEL_SAVE=2;
	/**
	 * Folder under external storage where long-pressed images are saved, joined directly after the
	 * storage root path.
	 */
	private static final String dirName = "/DCIM/";

	private int backKeyCount = 0;
	/**
	 * Start page taken from the "url" extra, replaced by service_url when empty or outside the
	 * service hosts.
	 */
	private String url = "";
	/**
	 * Number of page starts since creation; 0 marks the very first start, which shows the splash,
	 * and 1 marks the first finish that dismisses it.
	 */
	private int count = 0;
	/**
	 * Record of followed link URLs: seeded with the main page on the first push, cleared by most
	 * app-screen branches and popped when a pushed link is handed to another app.
	 */
	private Stack<String> stack = new Stack<String>();
	/**
	 * True only until the first shouldOverrideUrlLoading call, so that first link is never pushed
	 * onto the stack.
	 */
	private boolean flag = true;

	// 스플래쉬 화면을 위한 변수
	private SplashScreen splashScreen = new SplashScreen();
	/**
	 * Exposed to page JavaScript under the name "jsInterface".
	 */
	private ScriptInterface scriptInterface = new ScriptInterface();

	// 푸시 알림에 대한 변수
	private String alimAction;
	
	/**
	 * Name of the preferences file that caches the chosen default browser.
	 */
	final String Browser = "browser";
	SharedPreferences share;
	/**
	 * Package and activity of the cached browser; "0" means none has been stored yet, which
	 * selects the generic VIEW intent for external links.
	 */
	private static String browserPackageName;
	private static String browserActivity;
	private PackageManager pm;
	
	/**
	 * Value of the "info" extra; "yes" makes every finished page store "information" = "Y".
	 */
	private String info;
	
	//이미지 다운로드
	private String root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/";
	
	WebView appView;
	MyDialog myDialog;
	Intent intent;
	/**
	 * Counts page starts; once above 0, every later link switches the view to a plain white
	 * background, clearing any splash image.
	 */
	private int imagecount=0;
	
	/**
	 * Created only when no browser is cached; queryAppInfo does nothing while this is null.
	 */
	private List<AppInfo> mlistAppInfo = null;
	
	/*파일 업로드*/
	private final static int FILECHOOSER_RESULTCODE = 1;
	Uri selectedVideoUri;
	private ProgressDialog mProgressDialog;
	/**
	 * Content length of the running download, written on DownloadThread and read by
	 * mProgressHandler as both the dialog maximum and the dismiss threshold.
	 */
	private int max;
	String videoName=null;
	
	/*카메라 업로드*/
	public static final int CAMERA_VIDEO=0;
	public static final int IMAGE_CAMERA=2;
	public static final int SELECT_NONE=-1;
	public static final int SELECT_VIDEO=1;
	int selectType=SELECT_NONE;
	
	/*업로드 결과*/
	private static String resultList;
	private static String resultVideoList;
	int errorCode=0;
	boolean blockLoadingNetworkImage=false;
	
	ProgressDialog progressDialog;
	int maxValue = 0;
	
	File fileToUpload;
	
	/**
	 * Device line number, appended as phoneNum to stamp-list URLs in link handling and in the back
	 * key handling.
	 */
	String phoneNumber;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Both keys default to "0", the marker for "no browser chosen".
		share = super.getSharedPreferences(Browser, MODE_PRIVATE);
		browserPackageName = share.getString("BrowserPackageName", "0");
		browserActivity = share.getString("BrowserActivity", "0");
		
		//phonNumber
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		phoneNumber = telManager.getLine1Number(); 
		
		// Default 브라우저 검색
		if(browserPackageName.toString().equals("0")){
			mlistAppInfo = new ArrayList<AppInfo>();
			queryAppInfo();
		}

		new UpdateCheck(ctx).start();

		//Badge 카운트 초기화
		i77_lib.update_badge(ctx, true);

		appView = (WebView) findViewById(R.id.main_webview);
		WebSettings webSettings = appView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setNeedInitialFocus(false);
		// The same string is restored for every non-messaging link in shouldOverrideUrlLoading, so
		// a change here must be repeated there.
		webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.2; ko-kr;) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30/PIBS_APP");
		webSettings.setSaveFormData(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// No-cache mode together with clearCache below makes each launch fetch pages fresh from
		// the server.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Used only for pages that do not declare their own encoding.
		webSettings.setDefaultTextEncodingName("EUC-KR");
		appView.clearCache(true);
		webSettings.setJavaScriptEnabled(true);
		appView.addJavascriptInterface(scriptInterface, "jsInterface");
		// Registering the WebView makes a long press call onCreateContextMenu, which offers the
		// image save.
		registerForContextMenu(appView);
		
		// Software rendering stays on while splash backgrounds are shown; the page callbacks
		// switch to LAYER_TYPE_NONE once the splash is cleared.
		appView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		appView.setHorizontalScrollBarEnabled(false);
		appView.setVerticalScrollBarEnabled(false);
		appView.setScrollbarFadingEnabled(false);
		appView.setInitialScale(1);

		// Intent 정보
		intent = getIntent();
		// All three extras are read; every MainActivity intent built in this file (home menu, back
		// key) supplies url, alim and info.
		if (intent != null) {
			url = intent.getExtras().getString("url").toString();
			alimAction = intent.getExtras().getString("alim").toString();
			info = intent.getExtras().getString("info").toString();
		}

		// Example: an empty url, an "ftp:" link or a link to a foreign host all become
		// service_url.
		if ("".equals(url) || !isServiceUrl(url)) {
			url = getResources().getString(R.string.service_url);
		}

		// The "alim" mode picks the start look: "action" hides the view until the first page
		// finishes, "stamp_action" shows the stamp splash at once, and any other mode shows the
		// view normally.
		if (alimAction.equals("action")) {
			appView.setVisibility(View.INVISIBLE);
		} else if (alimAction.equals("stamp_action")) {
			appView.setVisibility(View.VISIBLE);
			appView.setLayerType(View.LAYER_TYPE_NONE, null);
			appView.setBackgroundResource(R.drawable.splash_stamp);
			appView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		} else {
			appView.setVisibility(View.VISIBLE);
		}

		appView.setWebViewClient(new WebViewClient() {
			
			
			// Returning false lets the WebView load the URL itself, and true means the link was
			// handled here. Checks run in order and the first match wins: rfcheck, the
			// messaging-link scheme, movie and stamp pages, the QR page, video files,
			// tel/sms/mailto/geo, app screens, upload pages, downloadable files, service links,
			// and finally an external browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				backKeyCount = 0;
				// Reread on every link because queryAppInfo may have stored a browser after
				// onCreate copied these values.
				browserPackageName = share.getString("BrowserPackageName", "0");
				browserActivity = share.getString("BrowserActivity", "0");
				Log.i("shouldOverrideUrlLoading ====> ", url);
				
				if (imagecount> 0) {
					appView.setLayerType(View.LAYER_TYPE_NONE, null);
					appView.setBackgroundColor(Color.WHITE);
					imagecount++;
				}
				if (flag) {
					flag = false;
				} else {
					if (stack.isEmpty()) {
						stack.add(getResources().getString(R.string.service_url)
								+ "/main/main.html");
					} else if (url.contains("?PAGE") && url.contains("https://payapp.kr")) {
						stack.clear();
						stack.add(getResources().getString(R.string.service_url) + "/main/main.html");
					}
					
					stack.add(url);
				}
				
				
				// This branch does not return, so after SettingActivity starts the link still
				// passes through the checks below and may load in the WebView.
				if (url.contains("setting_2") || url.contains("setting_3")){
					stack.clear();
					startActivity(new Intent(getApplicationContext(), SettingActivity.class));
				}
				
				// Opens KeypadActivity and cancels the load, so the WebView stays on the current
				// page.
				if(url.contains("rfcheck")){
					stack.clear();
					startActivity(new Intent(getApplicationContext(), KeypadActivity.class));
					return true;
				}
				else if (url.startsWith("kakaolink:")) {
					webSettings.setUserAgentString("PIBS_APP");

				// 설치 되어있는 경우
					if (isInstalledApp()) {
						appView.goBack();
						stack.clear();
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} else {
						appView.goBack();
						stack.clear();
						Uri uri = Uri.parse("market://details?id=com.kakao.talk");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					return true;
				} else {
					// Restores the full user agent for all other links, undoing the messaging
					// branch's change.
					webSettings
					.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.2; ko-kr;) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30/PIBS_APP");
					
				// 영화쿠폰(무료쿠폰)
					if(url.contains("scratch/user/movieapp/pre_index.html")){
						appView.goBack();
						stack.clear();
						url = url + "?user_tel=" + ScriptInterface.getPhoneNumber();
						view.loadUrl(url);
						return true;
					}
					if(url.contains("scratch/user/movieapp/index.html")){
						appView.goBack();
						stack.clear();
					}
					
				//스탬프리스트
					if (url.contains("stamp/stamp/stamp_list.php")) {
						url = url + "?phoneNum=" + phoneNumber;
						appView.goBack();
						stack.clear();
						view.loadUrl(url);
						return true;
					}	
					
					// These stamp pages only step back and clear the record; they are not
					// consumed, so they continue to the later checks and normally load as service
					// links.
					if(url.contains("stamp/stamp/stamp_add.php")){
						appView.goBack();
						stack.clear();
					}
					
					if(url.contains("stamp/stamp/stamp_used.php")){
						appView.goBack();
						stack.clear();
					}
					
					// Finishing this activity after starting the scanner means the scanner does
					// not return to this WebView.
					if (url.contains("qrcode_stamp_excute_file.php")) {
					// QR 코드 스캔
						Log.i("qrcode","qrcode"+url);
						stack.clear();
						Intent intent = new Intent(MainActivity.this, barcode.class);
						MainActivity.this.startActivity(intent);
						MainActivity.this.finish();
						return true;
					}else if(url.endsWith(".mp4")||url.endsWith(".avi")||url.endsWith(".3gp")||url.endsWith(".flv")||url.endsWith(".wmv")){
						stack.pop();
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						Uri uri = Uri.parse(url);
						intent.setDataAndType(uri, "video/*");
						MainActivity.this.startActivity(intent);
						return true;
					}else if (url.contains("tel:")) {
						stack.clear();
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						MainActivity.this.startActivity(intent);
						return true;
					} else if (url.contains("sms:")) {
						// ACTION_SENDTO needs the smsto scheme; example "sms:12345" becomes
						// "smsto:12345" with an empty body.
						url = url.replace("sms:", "smsto:");
						Uri uri = Uri.parse(url);
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
						sendIntent.putExtra("sms_body", "");
						MainActivity.this.startActivity(sendIntent);
						return true;
					} else if (url.contains("mailto:")) {
						// Stripping the scheme leaves the rest of the URL as the single recipient
						// of a mail chooser.
						url = url.replace("mailto:", "");
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822"); //이메일
						i.putExtra(Intent.EXTRA_EMAIL, new String[] {url});  //받는사람
						i.putExtra(Intent.EXTRA_SUBJECT, ""); 			//제목
						i.putExtra(Intent.EXTRA_TEXT, "");    			//내용
						MainActivity.this.startActivity(Intent.createChooser(i, "메일 보내기"));
						return true;
					} else if (url.contains("geo:")) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						MainActivity.this.startActivity(intent);
						return true;
					} else if (url.contains("bus_info:")) {
						Context context = getApplicationContext();
						Intent mapIntent = new Intent(context, BusMainActivity.class);
						MainActivity.this.startActivity(mapIntent);
						return true;
					} else if(url.contains("shop_info:")){
						// The URL must carry at least one '#' segment; example "shop_info:#42"
						// splits to ["shop_info:", "42"], giving postId "42" with an empty
						// eventId.
						String[] postId = url.split("#");
						Context context = getApplicationContext();
						
						Intent mapIntent = new Intent(context, ShopMainActivity.class);
						mapIntent.putExtra("postId",postId[1]);
						mapIntent.putExtra("eventId","");
						mapIntent.putExtra("infoFlag","shop");
						
						MainActivity.this.startActivity(mapIntent);
						return true;
					} else if(url.contains("event_info:")){
						// Needs two '#' segments; example "event_info:#42#7" gives postId "42" and
						// eventId "7".
						String[] postId = url.split("#");
						System.out.println("postId ===> "+postId[1]);
						System.out.println("eventId ===> "+postId[2]);
						
						Context context = getApplicationContext();
						
						Intent mapIntent = new Intent(context, ShopMainActivity.class);
						mapIntent.putExtra("postId",postId[1]);
						mapIntent.putExtra("eventId",postId[2]);
						mapIntent.putExtra("infoFlag","event");
						
						MainActivity.this.startActivity(mapIntent);
						return true;
					} else if (url.contains("?nomobile")) {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);            
						Uri uri = Uri.parse(url);
						intent.setDataAndType(uri, "text/html");
						MainActivity.this.startActivity(intent);
						return true; 
					} else if (url.contains("photo_write_blank")) {
							
						// The upload page itself is not loaded, so its pushed entry is removed
						// before ImageListView opens.
						stack.pop();
						Context context = getApplicationContext();
						Intent mapIntent = new Intent(context, ImageListView.class);
						MainActivity.this.startActivity(mapIntent);
						
						return true;
					} else if (url.contains("videos_write_blank")) {
									
						// The picked video comes back to onActivityResult under
						// FILECHOOSER_RESULTCODE, where it is sent on to VideoUploadQueue.
						stack.pop();
						
						Intent intent = new Intent(android.content.Intent.ACTION_PICK);
						intent.setType("video/*");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try{
						    startActivityForResult(intent,FILECHOOSER_RESULTCODE);
						}
						catch( ActivityNotFoundException e ){
						    Toast.makeText(MainActivity.this,R.string.pick_video_false, Toast.LENGTH_SHORT).show();
						}
						return true;
					} else if (url.contains(".jpg")||url.contains(".png")||url.contains(".bmp")||url.contains(".gif")
							||url.contains(".ppt")||url.contains(".pptx")
							||url.contains(".doc")||url.contains(".docx")
							||url.contains(".hwp")||url.contains(".pdf")	
							||url.contains(".txt")
							)
					{
						download(url, root);
						return true;						
					} else {
						
						// Links on the service hosts, as decided by isServiceUrl, load inside the
						// app.
						if (isServiceUrl(url)) {
							
							return false; // 홈페이지 내에서 링크시 처리
						} else {
							// External links prefer the stock browser package, then a second fixed
							// browser package, then a generic VIEW intent when no browser is
							// cached, and otherwise the cached browser component.
							if (isInstalledApplication("com.android.browser")) {
								Intent intent = new Intent();
								ComponentName comp = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
								intent.setComponent(comp);
								intent.setAction("android.intent.action.VIEW");
								intent.addCategory("android.intent.category.BROWSABLE");
								Uri uri = Uri.parse(url);
								intent.setData(uri);
								startActivity(intent);
							} 
							else if (isInstalledApplication("com.sec.android.app.sbrowser")) {
								Intent intent = new Intent();
								ComponentName comp = new ComponentName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");
								intent.setComponent(comp);
								intent.setAction("android.intent.action.VIEW");
								intent.addCategory("android.intent.category.BROWSABLE");
								Uri uri = Uri.parse(url);
								intent.setData(uri);
								startActivity(intent);
							} 
							else if (browserPackageName.toString().equals("0")) {
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW);
								Uri uri = Uri.parse(url);
								intent.setDataAndType(uri, "text/html");
								MainActivity.this.startActivity(intent);
							} else {
								Intent intent = new Intent();
								ComponentName comp = new ComponentName(
										browserPackageName, browserActivity);
								intent.setComponent(comp);
								intent.setAction("android.intent.action.VIEW");
								intent.addCategory("android.intent.category.BROWSABLE");
								Uri uri = Uri.parse(url);
								intent.setData(uri);
								startActivity(intent);
							}
							return true;
						}
					}
				}
			}

			// On the first start only (count 0): "action" shows MyDialog over the splash image,
			// "hide" shows it on a white background, and "stamp_action" shows the stamp splash
			// without a dialog.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (count == 0) {
					if (alimAction.equals("action")) {// 액티비티 전면에 표시
						myDialog = new MyDialog(MainActivity.this);
						myDialog.show();
						appView.setBackgroundResource(R.drawable.splashimage);
						appView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					} else if (alimAction.equals("hide")) {// 액티비티 전면에 표시 x
						appView.setLayerType(View.LAYER_TYPE_NONE, null);
						appView.setBackgroundColor(Color.WHITE);
						myDialog = new MyDialog(MainActivity.this);
						myDialog.show();
					} else if (alimAction.equals("stamp_action")) {// 액티비티 전면에 표시 x
						appView.setBackgroundResource(R.drawable.splash_stamp);
						appView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					}
				}
				count++;
				imagecount++;
				
			}

			// With "action", both dismiss paths run on the first finish, because "action" is
			// neither "main" nor "stamp_action" and count is then 1.
			@Override
			public void onPageFinished(WebView view, String url) {

				if (alimAction.equals("action")) {
					myDialog.dismiss();
					appView.setLayerType(View.LAYER_TYPE_NONE, null);
					appView.setBackgroundColor(Color.WHITE);
				}
				if (alimAction.equals("stamp_action")) {
					appView.setLayerType(View.LAYER_TYPE_NONE, null);
					appView.setBackgroundColor(Color.WHITE);
				} else {
					if (!alimAction.equals("main") && !alimAction.equals("stamp_action")) {
						// count is 1 only after the first page, so later pages leave myDialog
						// alone.
						if (count == 1) {
							myDialog.dismiss();
							appView.setLayerType(View.LAYER_TYPE_NONE, null);
							appView.setBackgroundColor(Color.WHITE);
						}
					}
				}

				appView.setVisibility(View.VISIBLE);
				
				// Stores the flag in the "Information" preferences through savePreferenceInfo.
				if (info.equals("yes"))
				savePreferenceInfo("information", "Y");
			}
			
			// Reports the failure through i77_lib using the stored context, then replaces the
			// failed page with a bundled asset page.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				i77_lib.net_error(VariableHandler.tmpContext, 1);

				view.loadUrl("file:///android_asset/www/statusFail.html");
			}

		});

		// Requests focus on touch down or up because initial focus was disabled; returning false
		// still leaves the event to the WebView.
		appView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;

				}
				return false;
			}
		});
		
		appView.setWebChromeClient(new WebChromeClient(){

			// Supplies a fresh WebView through the transport message for window.open requests;
			// returning true reports that a window was created.
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				WebView newWebView = new WebView(view.getContext());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				
				return true;
			}
			
			
			// Page alerts become a native dialog that cannot be cancelled, so the result is only
			// completed through OK.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
				dialog.setTitle(getResources().getString(R.string.alert_title)).setMessage(message)
						.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();

				return true;
			}
			
			// OK confirms and the cancel button cancels; setCancelable(false) keeps the page from
			// waiting on a dismissed dialog.
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {				
				final AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
				dialog.setTitle(getResources().getString(R.string.alert_title)).setMessage(message)
						.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								result.confirm();
							}
						}).setNegativeButton(getResources().getString(R.string.cancle_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								result.cancel();
								dialog.dismiss();
							}
						}).setCancelable(false).create().show();

				return true;
			}
			
		});

		// Creates "download" under external storage when missing and broadcasts a media mount so
		// the new folder gets scanned.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/download");
		if (!file.exists()) {
			file.mkdir();
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
		}

		// Only a state of 1 counts as usable; otherwise an exit dialog is shown and no page is
		// loaded.
		int wifi_chk = i77_lib.getNetworkState(ctx);
		//네트워크 미가용시- 설정화면 연결처리
		if (wifi_chk != 1) {
			i77_lib.showExitDialog(getResources().getString(R.string.network_setting_title), getResources().getString(R.string.network_setting_content), ctx);
		} else {
			Log.d("setWebViewClient","Start webpage");
			backKeyCount = 0;
			// Published before the load so the error handler, the progress handler and the static
			// result setters can reach this activity and WebView.
			VariableHandler.tmpActivity = this;
			VariableHandler.tmpContext = this;
			VariableHandler.tmpWebView = appView;
			appView.loadUrl(url);
		}

		
	}

	// 이미지 다운로드
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The hit test describes the last touched element; for the two image types checked below,
		// getExtra is the image URL.
		final WebView.HitTestResult result = appView.getHitTestResult();
		final String image_url = result.getExtra();

		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case SAVE_IMAGE:
					Thread th = new Thread() {
						@Override
						public void run() {
							try {
								File file = new File(Environment
										.getExternalStorageDirectory()
										+ dirName,
										image_url.substring(
												image_url.lastIndexOf("/") + 1,
												image_url.length()));
								URL url = new URL(image_url);
								HttpURLConnection ucon = (HttpURLConnection) url
										.openConnection();
								ucon.setRequestMethod("GET");

								ucon.setDoInput(true);
								ucon.connect();

								InputStream is = ucon.getInputStream();

								byte[] tmpByte = new byte[1024];
								FileOutputStream os = new FileOutputStream(
										file);
								int len = 0;
								// Copies in 1024-byte chunks until read returns -1 at end of
								// stream.
								while ((len = is.read(tmpByte)) > 0) {
									os.write(tmpByte, 0, len);
								}

								os.close();

								is.close();
								ucon.disconnect();

								sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_MOUNTED, Uri
												.parse("file://"
														+ Environment
																.getExternalStorageDirectory())));
								// Success posts what 0 to mhandler for a toast; an IOException
								// goes to mProgressHandler as MSG_LOCALE_FAIL.
								Message.obtain(mhandler, 0).sendToTarget();

							} catch (IOException e) {
								mProgressHandler.sendEmptyMessage(MSG_LOCALE_FAIL);
							}
						} // end of run
					}; // end of thread

					th.start();
					break;
				case CANCEL_SAVE:
					break;
				}
				return true;
			}
		};

		// Entries are added only for image hits, so long presses elsewhere produce an empty menu.
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
				|| result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			menu.setHeaderTitle(getResources().getString(R.string.file_download_question));
			menu.add(0, SAVE_IMAGE, 0, getResources().getString(R.string.file_download))
					.setOnMenuItemClickListener(handler);
			menu.add(0, CANCEL_SAVE, 0, getResources().getString(R.string.cancle_button)).setOnMenuItemClickListener(
					handler);
		}
	}

	// 이미지 다운로드
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0, posted after a context-menu image save, produces a toast.
			if (msg.what == 0) {
				Toast.makeText(MainActivity.this,
						getResources().getString(R.string.file_download_end), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Every id gets the same cancelable, indeterminate progress dialog with an empty message.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this, R.style.mydialog);
		dialog.setMessage("");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	// 메뉴 이벤트
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.goto_home));  // 홈화면이동
		menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.push_setting));  // 설정화면이동
		return true;
	}

	// 메뉴 이벤트
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Restarts this activity with an empty url, which falls back to service_url, in mode
		// "main", and finishes the current instance.
		case 1: // 홈화면으로 이동
			Intent home = new Intent(this, MainActivity.class);
			home.putExtra("url", "");
			home.putExtra("alim", "main");
			home.putExtra("info", "yes");
			startActivity(home);
			finish();
			break;
		case 2: // 설정화면으로 이동
			Intent setting = new Intent(this, SettingActivity.class);
			setting.setAction(Intent.ACTION_VIEW);
			setting.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(setting);
			break;
		default:
			return false;
		}
		return true;
	}

	/*파일업로드*/
	private ValueCallback<Uri> uploadMessage = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Because the video picker uses the same request code, its result reaches the video branch
	    // only while uploadMessage is null.
	    super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode == FILECHOOSER_RESULTCODE && uploadMessage != null){
	        Uri result = (data == null || resultCode != RESULT_OK) ? null
	                : data.getData();
	        uploadMessage.onReceiveValue(result);
	        uploadMessage = null;
	         
	    }
	    // 카메라 사진찍기
	    else if(requestCode == IMAGE_CAMERA) {
	    	// Takes the camera thumbnail and the returned content URI, looks up its file path
	    	// through MediaStore, and sends that single path as the "Ids" array to UploadQueue;
	    	// any failure shows a toast.
	    	if (resultCode == Activity.RESULT_OK) {
		    	Bitmap photo = (Bitmap) data.getExtras().get("data"); 
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    	photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		    	Uri uri = data.getData();
	    	
		    	try {
		        
		    			String[] osl ={MediaStore.Images.Media.DATA};
		                Cursor c = managedQuery(uri, osl, null, null, null); // 커서 핸들러
	
		                if (c != null) {
		                	int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) ;
		                	c.moveToFirst() ;
		                	
		                	String path = c.getString(column_index) ;
		                	if (path != null) {
		                		List<String> arr = new ArrayList<String>();  
		                		arr.add(path);
		                		Intent myIntent = new Intent(MainActivity.this, UploadQueue.class);
		                		myIntent.putExtra("Ids", arr.toArray(new String[arr.size()]));
		                		startActivity(myIntent);
		                	}
		                }
		            } catch(Exception e) {
		            	Toast.makeText(MainActivity.this, R.string.image_upload_error, Toast.LENGTH_SHORT).show();
		            }   
	    	}
	    }
	    // 동영상 선택
	    else if(requestCode == FILECHOOSER_RESULTCODE){

	    	// Reads the id and file path of the picked video and passes the path as "videoName" to
	    	// VideoUploadQueue.
	    	if(resultCode == RESULT_OK)
	    	{
	    		selectedVideoUri =  data.getData();
	    		String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
	    		Cursor cursor = managedQuery(selectedVideoUri, proj, null, null, null);
	    	
	    			
	    			cursor.moveToFirst(); 
	    			int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
	    			int video_id = cursor.getInt(idColumn);  
	    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
	    			videoName = cursor.getString(column_index);
	    			Intent intent = new Intent(MainActivity.this, VideoUploadQueue.class);
	    			intent.putExtra("videoName", videoName);
	    			startActivity(intent);
	    	}
	    }else if(requestCode == CAMERA_VIDEO && resultCode == RESULT_OK && data != null){
	    	// Camera video: queries only the DATA column, so column 0 is the file path; the cursor
	    	// is closed whether or not a row was found.
	    	Uri returndUri = data.getData(); 
	    	if(returndUri != null){
	    		String[] filePathColumn = {MediaStore.Video.Media.DATA}; 
	    		Cursor c = getContentResolver().query(returndUri,filePathColumn,null, null, null);
	    		if(c != null && c.moveToFirst()){
	    			String videoPath = c.getString(0); 
	    			Intent intent = new Intent(MainActivity.this, VideoUploadQueue.class);
	    			intent.putExtra("videoName", videoPath);
	    			startActivity(intent);
	    		}
	    		if (c != null) c.close();
	    	
	    	}
	    }
	}
		
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		
		// The current URL decides which back rule applies.
		String nowUrl = appView.getUrl();

		System.out.println("backUrl ==============> " + nowUrl);

		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// With history: at the service root "/" an exit dialog is shown; stamp_used pages
			// restart on the stamp list with phoneNum; movie pages restart at home; coupon and
			// membership-push pages load the root; anything else goes back one page.
			if (appView.canGoBack()) 
			{
				System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbb");
				if (nowUrl.equals(getResources().getString(R.string.service_url) +"/"))
				{
					i77_lib.showExitDialog(getResources().getString(R.string.exit_title),getResources().getString(R.string.exit_content), ctx);
					return result;
				}
				
				// 스탬프 사용 페이지 뒤로가기시 스탬프 리스트로 이동
				else if(nowUrl.contains("stamp/stamp/stamp_used.php")){
					Log.i("nowUrl", nowUrl);
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("url", getResources().getString(R.string.service_url)
							+ getResources().getString(R.string.stamp_list)+ "?phoneNum=" + phoneNumber);
					intent.putExtra("alim", "main");
					intent.putExtra("info", "yes");
					startActivity(intent);
					finish();
				}
				
				// 영화쿠폰 처리
				else if(nowUrl.contains("scratch/user/movieapp/pre_index.html")|| nowUrl.contains("scratch/user/movieapp/index.html")){
					Log.i("nowUrl", nowUrl);
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("url", "");
					intent.putExtra("alim", "main");
					intent.putExtra("info", "yes");
					startActivity(intent);
					finish();
				}
				else if(nowUrl.contains(getResources()
					               .getString(R.string.service_url)+"/my_coupon/?phone_num") || nowUrl.contains(getResources()
					               .getString(R.string.service_url)+"/membership/push/?phone_num")){
					appView.loadUrl(getResources().getString(R.string.service_url)+"/");
					return result;
				}else{
					appView.goBack();
					return result;
				}
			}
			else
			{
				// 스탬프리스트 처리
				if (nowUrl.contains("stamp/stamp/stamp_list.php")) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("url", "");
					intent.putExtra("alim", "main");
					intent.putExtra("info", "yes");
					startActivity(intent);
					finish();
				} else {
					System.out.println("aaaaaaaaaaaaaaaaaaaaaaa");
					if (nowUrl.contains(getResources()
							.getString(R.string.service_url)+"/my_coupon/?phone_num") || nowUrl.contains(getResources()
							       .getString(R.string.service_url)+"/membership/push/?phone_num")) {
						appView.loadUrl(getResources().getString(R.string.service_url)+"/");
						return result;
					} else {
						i77_lib.showExitDialog(getResources().getString(R.string.exit_title),getResources().getString(R.string.exit_content), ctx);
						return result;
					}
				}
			}
		}
		// Keys other than back fall through to the default Activity handling.
		result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	@Override
	protected void onStop() {
		// Marks in shared state that the activity has stopped.
		VariableHandler.AppStop = true;
		super.onStop();
	}

    @Override
    public void onDestroy(){
    	// Cleared so mProgressHandler falls back to this activity's own reference when it next
    	// shows a dialog.
    	VariableHandler.tmpActivity = null;
    	super.onDestroy();
    }

	/**
	 * Example: "[a.jpg, b.jpg]" becomes "a.jpg,b.jpg" and is passed to the page function
	 * media_send_to_lhboard_editor. This needs VariableHandler.tmpWebView, which onCreate sets
	 * only when the network check passes.
	 */
	public static void setResultList(String str) {

		String changed;
		
		changed = str.replace("[", "");
		changed = changed.replace("]", "");
		changed = changed.replace(" ", "");
		
		resultList = "";
		resultList = changed;
		
		VariableHandler.tmpWebView.loadUrl("javascript:media_send_to_lhboard_editor('"+changed+"')");
	}
	
	/**
	 * The string is passed unchanged to the page function media_send_to_videos_post.
	 */
	public static void setVideoResultList(String str){
		resultVideoList = "";
		resultVideoList = str;
		VariableHandler.tmpWebView.loadUrl("javascript:media_send_to_videos_post('"+str+"')");
	}
	
	
	/**
	 * Accepts only http or https URLs whose host equals the service host or a subdomain of it, or
	 * the second fixed host. Example with service host "shop.example": "m.shop.example" passes,
	 * but "badshop.example" fails because the suffix must start with '.'.
	 */
	private boolean isServiceUrl(String target) {
		Uri uri = Uri.parse(target);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		host = host.toLowerCase();
		String serviceHost = Uri.parse(getResources().getString(R.string.service_url)).getHost();
		if (serviceHost != null) {
			serviceHost = serviceHost.toLowerCase();
			if (host.equals(serviceHost) || host.endsWith("." + serviceHost)) {
				return true;
			}
		}
		return host.equals("vendor-site.example") || host.endsWith(".vendor-site.example");
	}

	/*
	 * Method : isInstalledApp()
	 * Description : 카카오톡 설치유무 확인
	 * Parameter : 
	 * Return : 	boolean
	 * */
	private boolean isInstalledApp() {
		// getPackageInfo throws NameNotFoundException when the package is absent, which becomes
		// false.
		pm = this.getPackageManager();
		boolean installed = false;
		
		try {
			pm.getPackageInfo("com.kakao.talk",  PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	
	
	
	/**
	 * <pre>
	 * 파일 다운로드 스레드
	 * 다운로드 후 파일 종류에 맞는 앱으로 연다
	 * </pre>
	 */
	public class DownloadThread extends Thread {
		
		 /**
		  * Source URL and directory; the file name is the URL text after its last '/'.
		  */
		 private String url = "";
		 private String targetPath = "";
		 private int hasDownload = 0;
		 private int len = -1;
		 /**
		  * Copy buffer of 4096 bytes.
		  */
		 private byte buffer[] = new byte[0x1000];
		 /**
		  * Server-reported length; HttpURLConnection returns -1 when it is unknown.
		  */
		 private int size = 0;
		 private int rate = 0;

		 public DownloadThread(String url, String targetPath) {
			 this.url = url;
			 this.targetPath = targetPath;
		 }
		 
		public void run() {
			String targetFileName = targetPath+url.substring(url.lastIndexOf("/")+1, url.length()); 
			File downloadFile = new File(targetFileName);
			if (!downloadFile.exists()) {
				try {
					// A failure to create the file is only logged; the FileOutputStream below then
					// throws IOException, which leads to the fail toast.
					downloadFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			try {
				URL fileUrl = new URL(url);	
				HttpURLConnection conn = (HttpURLConnection)fileUrl.openConnection();
				size = conn.getContentLength();
				// Shared with mProgressHandler, which uses it as the dialog maximum and the
				// completion threshold.
				max = size;
				
				InputStream inputStream = conn.getInputStream();
				FileOutputStream fileOutput = new FileOutputStream(targetFileName);

				// Posted before any progress message; a Handler delivers messages from one thread
				// in order, so the dialog exists before the first update.
				mProgressHandler.sendEmptyMessage(MSG_SHOW_DIALOG);  // 진행 대화상자 표시
				int downloadedSize = 0;
				
				while ((len = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, len);
						downloadedSize += len;
						// Each chunk posts the running total. Example for a 10000-byte file when
						// every read fills the buffer: 4096, 8192, then 10000, and the last value
						// reaches max and dismisses the dialog.
						Message.obtain(mProgressHandler, MSG_FILE_DOWNLOAD, downloadedSize).sendToTarget();
				}
				fileOutput.close();
				inputStream.close();
				conn.disconnect();
				Log.i("url", targetFileName);
				
				
				// Before KitKat a whole-storage mount broadcast is sent; on every version the
				// scanner broadcast below registers this one file.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
				}
				
				
				Uri uri = Uri.fromFile(downloadFile);
				Intent scanMediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				sendBroadcast(scanMediaIntent);
				
				// A viewer is chosen by extension. For hwp and txt the named viewer package is
				// checked first, and when it is missing the file is handed to mProgressHandler for
				// an install prompt.
				if(targetFileName.contains(".hwp")){
					
					if(isInstalledApplication("kr.co.hancom.hancomviewer.androidmarket")) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setDataAndType(Uri.fromFile(downloadFile),"application/hwp");
						MainActivity.this.startActivity(intent);
					} else {
						Message.obtain(mProgressHandler, MSG_HWP_MARKET, downloadFile).sendToTarget();
					}
				} 
				else if(targetFileName.contains(".txt")){
					
					if(isInstalledApplication("com.ptculi.tekview")) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setDataAndType(Uri.fromFile(downloadFile),"text/plain");
						MainActivity.this.startActivity(intent);
					} else {
						Message.obtain(mProgressHandler, MSG_TXT_MARKET, downloadFile).sendToTarget();
					}
				}
				else if(targetFileName.contains(".pdf")){
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(Uri.fromFile(downloadFile),"application/pdf");
					MainActivity.this.startActivity(intent);
				}
				else if(targetFileName.contains(".ppt") || targetFileName.contains(".pptx")){
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(Uri.fromFile(downloadFile),"application/vnd.ms-powerpoint");
					MainActivity.this.startActivity(intent);
				}
				else if(targetFileName.contains(".doc") || targetFileName.contains(".docx")){
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(Uri.fromFile(downloadFile),"application/msword");
					MainActivity.this.startActivity(intent);
				}
				else if(targetFileName.contains(".mp4")||targetFileName.contains(".3gp")
						||targetFileName.contains(".avi")||targetFileName.contains(".wmv")||targetFileName.contains(".flv")){
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(Uri.fromFile(downloadFile),"video/*");
					MainActivity.this.startActivity(intent);
					
				}
				else if(targetFileName.contains(".jpg")||targetFileName.contains(".png")||targetFileName.contains(".bmp")||targetFileName.contains(".gif")){
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(Uri.fromFile(downloadFile),"image/*");
					MainActivity.this.startActivity(intent);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mProgressHandler.sendEmptyMessage(MSG_LOCALE_FAIL);
			} catch (ActivityNotFoundException e) {
				// The file is already on disk here, so the success toast is shown even though no
				// app could open it.
				mProgressHandler.sendEmptyMessage(MSG_LOCALE_SUCCESS); // saved, but no app opens it
			}
			
		 }
	}

	/*
	 * Method : download(String url, String targetPath)
	 * Description : 파일 다운로드 
	 * Parameter : String url, String targetPath
	 * Return : void
	 * */
	private void download(String url, String targetPath) {
		// Each call starts its own thread.
		DownloadThread dt = new DownloadThread(url, targetPath);
		dt.start();
	}

	/**
	 * <pre>
	 * Method : isInstalledApplication(String packageName)
	 * Description : 해당 패키지의 설치 여부를 확인하는 함수
	 * Parameter : String packageName
	 * Return : boolean
	 * </pre>
	 */
	private boolean isInstalledApplication(String packageName) {
		// getApplicationInfo throws NameNotFoundException for absent packages, which is logged and
		// becomes false.
		PackageManager packageManager = this.getPackageManager();
		boolean installed = false;

		try {
			packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			installed = false;
		}
		return installed;
	}

	/**
	 * <pre>
	 * Method : queryAppInfo()
	 * Description : 현재 사용하고 있는 단말의 브라우저 설치정보값을 가져오는 함수
	 * Parameter : 
	 * Return : void
	 * </pre>
	 */
	public void queryAppInfo() {

		// Lists the activities that can VIEW the service URL as a browsable link, keeps those
		// whose package name contains "browser", tags each with its APK file's modification time,
		// sorts them with ValueComparator, and stores the first as the cached browser. If none
		// match, nothing is stored and "0" stays in effect.
		pm = this.getPackageManager(); // 여기서 packagemanager 객체 얻어옴

		Intent mainIntent = new Intent();
		mainIntent.setAction(Intent.ACTION_VIEW);
		mainIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		mainIntent.setData(Uri.parse(getResources().getString(R.string.service_url)));

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0); //여기서 설치된 애플리케이션 정보를 다 읽어옴

		// 설치된 애플리케이션 정보에서 이름을 뽑아내서 list 배열에 넣음
		String activityName;
		String pkgName;
		List<User> applist = new ArrayList<User>();
		// mlistAppInfo is non-null only when onCreate created it, so any other call skips the
		// whole lookup.
		if (mlistAppInfo != null) {
			mlistAppInfo.clear(); //초기화

			for (ResolveInfo reInfo : resolveInfos) {
				// activity name 이랑 package name이랑 불러옴
				activityName = reInfo.activityInfo.name;
				pkgName = reInfo.activityInfo.packageName;

				if (pkgName.contains("browser")) {
					try {
						ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0); // 해당 패키지 정보를 불러옵니다.

						String appFile = applicationInfo.sourceDir; // 패키지 전체 경로 (기본 설치된 어플들은 보통 system/app 에 있으며 다른곳에 있을 수도 있음)
						long installed = new File(appFile).lastModified(); // 해당 패키지의 최종 수정 날짜를 가져옵니다. (설치 날짜와 거의 비슷하지만 해당 APK 파일의 수정 날짜임으로 조금 차이 있을 수 있습니다.)
						applist.add(new User(activityName, pkgName, installed));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			ValueComparator com = new ValueComparator();
			Collections.sort(applist, com);

			if (applist.size()>0) {
				User app = applist.get(0);
				// Writes the same keys that onCreate and shouldOverrideUrlLoading read back.
				SharedPreferences pref = super.getSharedPreferences(Browser, MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("BrowserPackageName", app.getName());
				edit.putString("BrowserActivity", app.getActivity());
				edit.commit();
			}
		}
	}

	
	/* 
	 * 알림여부 정보값 체크
	 * */
	private String getPreferencesInfo(String setting, String value){
		// Reads from the same "Information" file that savePreferenceInfo writes, returning the
		// given default when the key is absent.
		SharedPreferences pref = getSharedPreferences("Information",Activity.MODE_PRIVATE);
		String val = pref.getString(setting,value).toString();
		return val;
	}

	/* 
	 * 알림여부 정보값 저장
	 * */
	private void savePreferenceInfo(String setting, String str){
		SharedPreferences pref = getSharedPreferences("Information",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(setting, str);
		// commit writes synchronously, so the value is stored before the page callback returns.
		editor.commit();
		
	}
    // 첨부 파일 다운로드
    private static final int MSG_FILE_DOWNLOAD = 0;
    /**
     * Message codes for mProgressHandler; MSG_FILE_DOWNLOAD carries an Integer byte total, and the
     * two market codes carry the downloaded File.
     */
    private static final int MSG_SHOW_DIALOG = 1;
    private static final int MSG_LOCALE_FAIL = 2;
    private static final int MSG_LOCALE_SUCCESS = 3;
    private static final int MSG_HWP_MARKET = 4;
    private static final int MSG_TXT_MARKET = 5;
    
    Handler mProgressHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Progress at or above max closes the dialog; smaller totals move the bar.
            if (msg.what == MSG_FILE_DOWNLOAD) {
                int downloadedSize = (Integer) msg.obj;
                if(downloadedSize >= max) {
                    mProgressDialog.dismiss();
                } else {
                    mProgressDialog.setProgress(downloadedSize);
                }
            } else if (msg.what == MSG_SHOW_DIALOG) {

                // 해당 액티비티가 없을 경우 재설정
                if(VariableHandler.tmpActivity == null)
                {
                    VariableHandler.tmpActivity = activity;
                }
                System.out.println("@@@@@@@@@@@@@@@@@@"+VariableHandler.tmpActivity);

                // The dialog is owned by VariableHandler.tmpActivity, which the code above sets
                // back to this activity when it is null; its maximum comes from the shared max
                // field.
                mProgressDialog = new ProgressDialog(VariableHandler.tmpActivity);
                mProgressDialog.setTitle("Loading ...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMax(max);
                mProgressDialog.show();

            } else if (msg.what == MSG_LOCALE_FAIL) {
                // IOException failures from both the image save and DownloadThread end here.
                Toast.makeText(VariableHandler.tmpActivity,  getResources().getString(R.string.image_download_end), Toast.LENGTH_SHORT).show();

            } else if (msg.what == MSG_LOCALE_SUCCESS) {
                Toast.makeText(VariableHandler.tmpActivity,  getResources().getString(R.string.image_downloaded), Toast.LENGTH_SHORT).show();
            }else if (msg.what == MSG_HWP_MARKET) {
            	final File file = (File) msg.obj;
            	
            	// "Yes" opens the store page for the viewer package; "no" still tries to open the
            	// file as application/hwp with whatever app is present.
            	new AlertDialog.Builder(MainActivity.this)
    			.setTitle(getResources().getString(R.string.hwp_setting_question))
    			.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,	int which) {
    					Uri uri = Uri.parse("market://details?id=kr.co.hancom.hancomviewer.androidmarket");
    					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    					startActivity(intent);
    				}
    			})
    			.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,	int which) {
    					
    				    Intent intent = new Intent();
    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					intent.setAction(android.content.Intent.ACTION_VIEW);
    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					intent.setDataAndType(Uri.fromFile(file),"application/hwp");
    					startActivity(intent);	
    				}
    			}).create().show();
            }else if (msg.what == MSG_TXT_MARKET) {
            	final File file = (File) msg.obj;
            	
            	// "No" does nothing, and the downloaded text file stays in the download folder.
            	new AlertDialog.Builder(MainActivity.this)
    			.setTitle(getResources().getString(R.string.txt_setting_question))
    			.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,	int which) {
    					Uri uri = Uri.parse("market://details?id=com.ptculi.tekview");
    					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    					startActivity(intent);
    				}
    			})
    			.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,	int which) {
    				}
    			}).create().show();
            }
        	}		
    };
}
