/*
 * Provides an on-screen number pad for entering a check number and posting it to the attendance
 * service. Button clicks reach doCheck, which edits the number field and, on OK, calls doRfCheck.
 * That starts an HttpServiceTask, which POSTs the number in the background and then, on the UI
 * thread, maps the reply to a message shown in a dialog. The field holds a placeholder string when
 * empty, and the code treats that text as no input.
 */
package net.solrivo.alpsmarketnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class KeypadActivity extends Activity {
	
	
	EditText num;
	Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0;
	Button btncancel,btnok,btndel,btnx;
	Context context;
	/**
	 * Replaced by a fresh task on every OK press, since an AsyncTask instance can run only once.
	 */
	private HttpServiceTask httpServiceTask;
	
	/**
	 * Written by doInBackground on a worker thread and returned from it; onPostExecute reads the
	 * returned value through its own parameter.
	 */
	String result ;
	
	
	public class HttpServiceTask extends AsyncTask<String, Void, String> {
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = null;

			try {

				// params[0] is the endpoint URL and params[1] the typed number, in the order
				// doRfCheck passes them; the number goes out as the UTF-8 form field "numbert".
				httpPost = new HttpPost(params[0]);
				
				List<NameValuePair> listparams = new ArrayList<NameValuePair>();
				listparams.add(new BasicNameValuePair("numbert",params[1]));
				
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(listparams, "UTF-8");
				
				httpPost.setEntity(ent);
				
				
				HttpResponse responsePOST = httpClient.execute(httpPost);

				HttpEntity resEntitiy = responsePOST.getEntity();
				// This writes the outer field. If the request throws, it is emptied, so no reply
				// from an earlier run is shown and no dialog answers.
				result = EntityUtils.toString(resEntitiy, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
			// Runs after both the success and the failure path, so the client's connections are
			// closed for every request.
			httpClient.getConnectionManager().shutdown();

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println("result---> "+ result);
			String title = getResources().getString(R.string.check_title);
			String msg = "";
			
			// Replies of the form code@name are split on "@": "OK@X" gives "X" followed by
			// student_attend, and "OUTOK@X" gives "X" followed by student_leave. The plain codes
			// REOK, checkWait and checkUnknown are matched against the whole reply. An empty or
			// unknown reply leaves msg empty, so no dialog is shown.
			String [] arrResult = result.trim().split("@");
			
			if(arrResult[0].trim().equals("OK")) {				
				msg = arrResult[1].trim() + getResources().getString(R.string.student_attend);
			}
			
			if(arrResult[0].trim().equals("OUTOK")) {				
				msg = arrResult[1].trim() + getResources().getString(R.string.student_leave);
			}
			
			if(result.trim().equals("REOK")) {
				msg = getResources().getString(R.string.reok);
			}

			if(result.trim().equals("checkWait")) {
				msg = getResources().getString(R.string.checkwait);
			}

			if(result.trim().equals("checkUnknown")) {
				msg = getResources().getString(R.string.checkunkown);
			}

			if(!msg.equals("")) {
				showAlertDialog(title, msg);
			}

			// The field is reset to the placeholder after every reply, whether or not a dialog was
			// shown.
			num.setText( getResources().getString(R.string.checknum_input_content) );
		}
	}	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keypad);


		num = (EditText) findViewById(R.id.num);

		btn1 = (Button) findViewById(R.id.btn1);
		
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn4 = (Button) findViewById(R.id.btn4);
		btn5 = (Button) findViewById(R.id.btn5);
		btn6 = (Button) findViewById(R.id.btn6);
		btn7 = (Button) findViewById(R.id.btn7);
		btn8 = (Button) findViewById(R.id.btn8);
		btn9 = (Button) findViewById(R.id.btn9);
		btn0 = (Button) findViewById(R.id.btn0);
		btncancel = (Button) findViewById(R.id.btncancel);
		btnok = (Button) findViewById(R.id.btnok);
		btndel = (Button) findViewById(R.id.btndel);
		btnx = (Button) findViewById(R.id.btnx);

	}

	
	
/**
 * Compares the clicked view by identity with the buttons found in onCreate. Clearing the
 * placeholder first lets digits append to an empty field: starting from the placeholder, pressing
 * 4 then 7 gives "47", and delete then leaves "4".
 */
public void doCheck(View v) {
		
		if( num.getText().toString().equals(  getResources().getString(R.string.checknum_input_content) ) ) {
			num.setText("");
		}

		if( v == btn1 ) {
			num.setText( num.getText().toString() + "1" );
		}
		else if( v == btn2 ) {
			num.setText( num.getText().toString() + "2" );
		}
		else if( v == btn3 ) {
			num.setText( num.getText().toString() + "3" );
		}
		else if( v == btn4 ) {
			num.setText( num.getText().toString() + "4" );
		}
		else if( v == btn5 ) {
			num.setText( num.getText().toString() + "5" );
		}
		else if( v == btn6 ) {
			num.setText( num.getText().toString() + "6" );
		}
		else if( v == btn7 ) {
			num.setText( num.getText().toString() + "7" );
		}
		else if( v == btn8 ) {
			num.setText( num.getText().toString() + "8" );
		}
		else if( v == btn9 ) {
			num.setText( num.getText().toString() + "9" );
		}
		else if( v == btn0 ) {
			num.setText( num.getText().toString() + "0" );
		}
		else if( v == btncancel ) {
			num.setText( getResources().getString(R.string.checknum_input_content) );
		}
		else if( v == btnok ) {
			// Pressing OK while the placeholder shows arrives here with an empty field, since it
			// was cleared above, so the placeholder is restored and a prompt dialog appears.
			if( !num.getText().toString().equals("") ) {
				
				doRfCheck( num.getText().toString() );
			}
			else {
				num.setText( getResources().getString(R.string.checknum_input_content) );
				showAlertDialog(getResources().getString(R.string.checknum_input_title),getResources().getString(R.string.checknum_input_content));
			}
		}
		else if( v == btndel ) {
			String no = num.getText().toString();
			int numLen = no.length()-1;
			// On an empty field numLen is -1, so nothing changes.
			if( numLen >= 0 ) {
				num.setText( no.substring(0, numLen) );
			}
		}
		else if( v == btnx ) {
			finish();
		}
	}


		

	

	
	public void doRfCheck( String number ) {
		
		try {		
			
			// The endpoint is the service_url resource followed by a fixed path.
			String url =  getResources().getString(R.string.service_url) + "/wp-content/plugins/pibs-network/attendance/rfcheck_mobile_ok.php";
			
			httpServiceTask = new HttpServiceTask();
			httpServiceTask.execute( url, number );
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void showAlertDialog( String title, String msg ) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		
		dialog.setPositiveButton(getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// The dialog can be closed only with its confirm button.
		dialog.setCancelable(false);
		dialog.show();
	}



}
