/*
 * Uploads image files one by one as multipart POSTs to ScriptInterface.fileUploadUrl, taking their
 * paths from the launching intent's "Ids" extra and showing a horizontal progress bar while it
 * works. Showing the progress dialog is what starts the work: onPrepareDialog launches an
 * UploadTask, which sends each file on a background thread and parses the server's JSON answer.
 * The task's progress callbacks update the bar, and onPostExecute shows either a completion dialog
 * or an error dialog. The task and the activity share uploadCounter, uploadFlag, do_script and
 * arrImageList as plain fields.
 */
package net.solrivo.lib.upload.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.plugin.lib.ScriptInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.solrivo.alpsmarketnet.MainActivity;
import net.solrivo.alpsmarketnet.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadQueue extends Activity {
	private UploadTask uploadTask;
	private String[] arrIds;
	private int arrIdsLength;
	private boolean uploadFlag;
	/**
	 * uploadCounter is written on the background thread and read on the UI thread by
	 * onProgressUpdate and onPostExecute; do_script keeps only the value from the most recent
	 * server answer.
	 */
	private int uploadCounter, do_script;
	private String attachmentId;
	private static final int PROGRESSDIALOG_ID = 0;
	/**
	 * Status codes passed through publishProgress; onProgressUpdate switches on them.
	 */
	private static final int SERVER_STATUS_FAILED = -1;
	private static final int SERVER_STATUS_DEFAULT = 0;
	private static final int SERVER_STATUS_UPLOADED = 1;
	private static final int SECURITY_ERROR = -2;
	private static final int OTHER_INTERNAL_ERROR = -3;
	private static final int CANCELED = -4;
	private ProgressDialog progressDialog;
	private JSONArray jImageDatas = new JSONArray();
	/**
	 * Collects attachment ids returned while do_script was 1; its ArrayList toString form, such as
	 * "[12, 13]", is what reaches MainActivity.
	 */
	private ArrayList<String> arrImageList = new ArrayList<String>();
	private static final String LINE_END = "\r\n";
	private static final String LINE_START = "--";
	/**
	 * Used both in the Content-Type header and in every part delimiter; the closing delimiter
	 * appends a further "--" after it.
	 */
	private static final String BOUNDRY = "*****";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each entry is a file path, trimmed before use; the array length becomes the progress
		// maximum and the target for the final all-uploaded check.
		arrIds = this.getIntent().getStringArrayExtra("Ids");
		arrIdsLength = arrIds.length;
		Log.i("image", arrIds[0]);
		// showDialog runs onCreateDialog and then onPrepareDialog, and the latter starts the
		// upload, so nothing is sent before this call.
		this.showDialog(PROGRESSDIALOG_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESSDIALOG_ID:
			// Dropping any cached instance makes the dialog be built fresh, with the current
			// arrIdsLength as its maximum.
			this.removeDialog(id);
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(arrIdsLength);
			
			progressDialog.setTitle("Uploading");
			// Because the dialog is not cancelable, the back key does not cancel it, so the
			// listener below fires only when the dialog is cancelled from code.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED){
						uploadTask.cancel(true);
					}
				}
			});
			break;
			
		default:
			progressDialog = null;
			break;
		}
		
		return progressDialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PROGRESSDIALOG_ID:
			// onPrepareDialog runs each time the dialog is shown, so an unfinished earlier task is
			// cancelled before a fresh one starts, keeping at most one upload loop running.
			if(uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED){
				uploadTask.cancel(true);
			}

			uploadTask = new UploadTask();
			uploadTask.execute();
			
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Reads only the image bounds in a first pass, without allocating pixels, then decodes with a
	 * power-of-two sample size that brings both sides below 1024.
	 */
	public Bitmap decodeFile(String f) {
        Bitmap b=null;
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f, o);

		final int REQUIRED_WIDTH = 1024, REQUIRED_HEIGHT = 1024;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int sampleSize = 1;
         
        // Example: 3000x2000 halves to 1500x1000, where the width is still not below 1024, then to
        // 750x500, giving a sample size of 4.
        while (true) {
            if ((width_tmp < REQUIRED_WIDTH) && (height_tmp < REQUIRED_HEIGHT))
            	break;
            width_tmp /= 2;
            height_tmp /= 2;
            sampleSize *= 2;
        }
        
        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sampleSize;
        b = BitmapFactory.decodeFile(f, o2);
        
        return b;
    }
	
	class UploadTask extends AsyncTask<Void, Integer, String> {
		
		@Override
		protected String doInBackground(Void... notUsed){
			uploadCounter = 0;
			loop :
			for(int i = 0; i < arrIdsLength; i++){
				// Cancellation is checked only between files, so a file that is already being sent
				// finishes its iteration.
				if(isCancelled()) break loop;

				URL url = null;
				HttpURLConnection conn = null;
				InputStream inputStream = null;
				String path = arrIds[i].trim();
				// post data send...
				try {
		            url = new URL(ScriptInterface.fileUploadUrl);
					File f = new File(path);
					inputStream = new FileInputStream(f);
					
					conn = (HttpURLConnection) url.openConnection();
					
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);

					// POST가 가능하게   
					conn.setRequestMethod("POST");
					// 헤더 설정
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);

					// 바이트 단위 읽고 쓰는 역할을 한다.
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				
						// 파일 이름을 뽑아낸다.
						String fName = path.substring(path.lastIndexOf("/") + 1);
						// 웹 서버에 이미지를 보낼 준비를 한다.
						dos.writeBytes(LINE_START + BOUNDRY + LINE_END);
						// Each text part is "--" plus the boundary, its header, a blank line and
						// then the value; post_ID and post_type come from ScriptInterface's static
						// fields.
						dos.writeBytes("Content-Disposition: form-data; name=\"post_ID\"" + LINE_END);
						dos.writeBytes(LINE_END);
						dos.writeBytes(ScriptInterface.postId);
						dos.writeBytes(LINE_END);
						
						dos.writeBytes(LINE_START + BOUNDRY + LINE_END);
						dos.writeBytes("Content-Disposition: form-data; name=\"post_type\"" + LINE_END);
						dos.writeBytes(LINE_END);
						dos.writeBytes(ScriptInterface.postType);
						dos.writeBytes(LINE_END);
						
						dos.writeBytes(LINE_START + BOUNDRY + LINE_END);
						// The file part carries only the base name after the last '/' and is
						// always labelled image/JPEG, whatever the extension.
						dos.writeBytes("Content-Disposition: form-data; name=\"filename\"; filename=\"" + fName + "\"" + LINE_END);
						dos.writeBytes("Content-Type: image/JPEG" + LINE_END);
						
						dos.writeBytes(LINE_END);
						
						// Each chunk is sized from available() and capped at 8096 bytes. Example:
						// a 20000-byte file is read as 8096, 8096 and 3808 bytes; the next read
						// asks for 0 bytes, returns 0 and ends the loop.
						int bytesAvailable = inputStream.available();
						int maxBufferSize = 8096;
						int bufferSize = Math.min(bytesAvailable, maxBufferSize);
						byte[] buffer = new byte[bufferSize];
						
						//데이터 보내기
						int bytesRead = inputStream.read(buffer, 0, bufferSize);
						long totalRead = 0;
						while (bytesRead > 0){
							totalRead += bytesRead;
							dos.write(buffer, 0, bufferSize);
							
							bytesAvailable = inputStream.available();
							bufferSize = Math.min(bytesAvailable, maxBufferSize);
							
							// 아래는 데이터를 계속 보내는 부분, 위의 과정을 한번 더 반복한다.
							bytesRead = inputStream.read(buffer, 0, bufferSize);
						}
				
					// Ends the file part, then writes the closing delimiter.
					dos.writeBytes(LINE_END);
					
					// multipart 종료 
					// 멀티파트 형식은 내부 구분자로 나누어지는데, 그 마지막에 “–”를 붙여주어 마지막을 표시한다.
					dos.writeBytes(LINE_START + BOUNDRY + LINE_START + LINE_END);
					
					inputStream.close();
					dos.flush();
					dos.close();
				} catch (Exception e) {
					// Any failure while building or sending the request ends the whole task, not
					// just this file. DEFAULT only refreshes the bar, and onPostExecute then finds
					// the counter short and shows the error dialog.
					e.printStackTrace();
					try { if(inputStream != null) inputStream.close(); } catch (Exception ignored) {}
					if(conn != null) conn.disconnect();
					publishProgress(SERVER_STATUS_DEFAULT);
					return null;
				}

				try {
					// Non-200 codes fall to default and end the task, as a refused file does.
					switch(conn.getResponseCode()){
		             case HttpURLConnection.HTTP_OK:
						try {
		                     // Lines are joined without their line breaks before being parsed as
		                     // one JSON object.
		                     DataInputStream inStream = new DataInputStream(conn.getInputStream());
		                     StringBuffer responseString = new StringBuffer("");
							String str = "";
		                     // 읽어들일 문자열이 있을때까지 읽는다.
		                     while ((str = inStream.readLine()) != null){
		                     	responseString.append(str);
		                     }
		                     System.out.println("result ---> " + responseString.toString());
		                     
		                     JSONObject JResponse = new JSONObject(responseString.toString());
		                     // getInt throws if SUCCESS or do_script is missing, which lands in
		                     // the catch below and ends the task as FAILED.
		                     int success = JResponse.getInt("SUCCESS");
		                     do_script = JResponse.getInt("do_script");
		                     Log.i("do_script", Integer.toString(do_script));

							if(success == 1){
								attachmentId = JResponse.getString("attachmentId");
								if(do_script == 1)
									arrImageList.add(attachmentId);
								// This publish runs before the counter is incremented; the publish
								// after the increment brings the bar up to the new count.
								publishProgress(SERVER_STATUS_UPLOADED);
							}
							else if(success == 0) {
								publishProgress(SERVER_STATUS_FAILED);
								inStream.close();
								return null;
							}
							
		                     // inputStream 닫는다.
		                     inStream.close();
						} catch (Exception e) {
							e.printStackTrace();
							conn.disconnect();
							publishProgress(SERVER_STATUS_FAILED);
							return null;
						}
						
		         		break;
		         	default:
		         		return null;
		         }
		         
		     } catch (Exception e) {
		         e.printStackTrace();
		         // Also catches getResponseCode failing, which is where the request is completed
		         // and the status is read.
		         publishProgress(SERVER_STATUS_FAILED);
		         return null;
		     }
			// This counts every file the server answered with 200 and a SUCCESS other than 0.
			uploadCounter++;

			publishProgress(SERVER_STATUS_UPLOADED);
			}
			return null;
		}
		
		@Override
		protected void onCancelled () {
			// Runs on the UI thread after cancel; a cancelled task never reaches onPostExecute, so
			// no completion dialog follows.
			publishProgress(CANCELED);
		}
		
		protected void onProgressUpdate(Integer... status){
			switch(status[0]){
			case CANCELED :
				removeDialog(PROGRESSDIALOG_ID);
				getErrorMessage();
				break;
				
			// UPLOADED marks that at least one file was accepted and then falls through to refresh
			// the bar, as FAILED and DEFAULT do.
			case SERVER_STATUS_UPLOADED:
				if(uploadFlag != true) uploadFlag = true;
			case SERVER_STATUS_FAILED:
			case SERVER_STATUS_DEFAULT:
				// The bar shows uploadCounter as it stands when this callback runs, which may
				// already include later files.
				progressDialog.setProgress(uploadCounter);
				
				break;
				
			case OTHER_INTERNAL_ERROR:
				removeDialog(PROGRESSDIALOG_ID);
				Toast.makeText(getApplicationContext(), 
						UploadQueue.this.getString(R.string.internal_exception_message), 
						Toast.LENGTH_LONG).show();
				break;
				
			case SECURITY_ERROR:
				removeDialog(PROGRESSDIALOG_ID);
				Toast.makeText(getApplicationContext(), 
						UploadQueue.this.getString(R.string.security_exception_message), 
						Toast.LENGTH_LONG).show();
				break;
				
			}
		}
		
		@Override
		protected void onPostExecute (String sResponse){
			try{
				removeDialog(PROGRESSDIALOG_ID);
			AlertDialog.Builder builder = new AlertDialog.Builder(UploadQueue.this);
			
			// Example: with 3 paths, a count of 3 shows the finish dialog, while a count of 2
			// shows the error dialog.
			if(arrIdsLength == uploadCounter){
				String message = "";
				// The message is the count followed by the image_uploaded_count text, so 3 gives
				// "3" plus that string.
				if(uploadCounter > 1)
					message += uploadCounter + getResources().getString(R.string.image_uploaded_count);
				else if(uploadCounter == 1)
					message += uploadCounter + getResources().getString(R.string.image_uploaded_count);
				
				builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.image_upload_finish), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent sendIntent = new Intent();

						// The list is handed to MainActivity only when the last server answer had
						// do_script 1, even if earlier answers differed.
						if(uploadFlag == true){
							// do_script = 1 이면 전역변수에 값 저장
							if(do_script == 1)
								MainActivity.setResultList(arrImageList.toString());
							
							UploadQueue.this.setResult(RESULT_OK, sendIntent);
						}
						else
							UploadQueue.this.setResult(RESULT_CANCELED, sendIntent);
						
						UploadQueue.this.finish();
					}
				});

				AlertDialog alert = builder.create();
				// These flags let the dialog appear over the lock screen and turn the screen on,
				// so the result is seen even if the device slept during the upload.
				WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
				lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
				lp.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				alert.getWindow().setAttributes(lp);
				alert.show();
			} else {
				getErrorMessage();
			}
			
			} catch(Exception e){
				
				// Any exception while building the dialogs is reported as a toast instead of
				// ending the activity.
				Toast.makeText(getApplicationContext(), 
						UploadQueue.this.getString(R.string.exception_message), 
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the failure alert, whose button closes it and finishes the activity without setting a
	 * result itself, and vibrates for one second.
	 */
	public void getErrorMessage(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.image_upload_error))
		.setCancelable(false)
		.setPositiveButton(this.getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
			AlertDialog alert = builder.create();
		WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		lp.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		alert.getWindow().setAttributes(lp);
		alert.show();
		
		Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(1000);
	}
	
	@Override
	protected void onDestroy(){
		// Removing the dialog and cancelling the task keep the upload loop from running on after
		// the activity is gone.
		removeDialog(PROGRESSDIALOG_ID);
		if(uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED){
			uploadTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean b = false;

		// The back key always finishes the activity, returning OK once any file was accepted and
		// CANCELED otherwise, with the launching intent as data; returning true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			 if(uploadFlag != true)
				 setResult(RESULT_CANCELED, getIntent());
			 else
				 setResult(RESULT_OK, getIntent());
			
			 b = true;
			 finish();
		} else b = super.onKeyDown(keyCode, event);
		
		return b;
	}
}
