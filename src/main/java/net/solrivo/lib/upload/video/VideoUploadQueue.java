/*
 * Uploads one video while an indeterminate progress dialog is shown. UploadTask writes two text
 * fields and the file part, reads the JSON reply, and yields the attachment id or null.
 * onPostExecute passes a success to MainActivity.setVideoResultList and shows a confirm-only
 * dialog that closes the screen.
 */
package net.solrivo.lib.upload.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.plugin.lib.ScriptInterface;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.solrivo.alpsmarketnet.MainActivity;
import net.solrivo.alpsmarketnet.R;

import org.json.JSONObject;

/**
 * Uploads the video in extra "videoName" to ScriptInterface.fileUploadUrl as UploadQueue posts a
 * picture (post_ID, post_type, the file in "filename") and hands the attachment id to the page.
 */
public class VideoUploadQueue extends Activity {
	/**
	 * Marker used both in the Content-Type header and in every part delimiter, so the two must
	 * stay equal.
	 */
	private static final String BOUNDRY = "*****";
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = ProgressDialog.show(this, "Uploading", "Please wait...", true);
		// A missing extra gives null here; new File(null) then throws inside the task, which
		// reports failure.
		new UploadTask().execute(getIntent().getStringExtra("videoName"));
	}

	class UploadTask extends AsyncTask<String, Void, String> {

		/** Returns the attachment id, or null when the file or the upload failed. */
		@Override
		protected String doInBackground(String... params) {
			try {
				File file = new File(params[0]);
				InputStream in = new FileInputStream(file);
				HttpURLConnection conn = (HttpURLConnection) new URL(ScriptInterface.fileUploadUrl).openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				writeField(dos, "post_ID", ScriptInterface.postId);
				writeField(dos, "post_type", ScriptInterface.postType);
				dos.writeBytes("--" + BOUNDRY + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: video/*\r\n\r\n");
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1: a 20000-byte file goes out as 8192,
				// 8192 and 3616 bytes.
				for (int n; (n = in.read(buffer)) > 0;) {
					dos.write(buffer, 0, n);
				}
				in.close();
				dos.writeBytes("\r\n--" + BOUNDRY + "--\r\n");
				// Closing the stream ends the request body; getInputStream below then waits for
				// the reply.
				dos.close();

				// The \A delimiter makes next() return the whole body. An empty body becomes "",
				// and JSONObject throws on it, which gives null.
				Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
				JSONObject json = new JSONObject(reply.hasNext() ? reply.next() : "");
				reply.close();
				// Only SUCCESS equal to 1 counts. A missing key makes getInt or getString throw,
				// which also ends in null.
				return json.getInt("SUCCESS") == 1 ? json.getString("attachmentId") : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		private void writeField(DataOutputStream dos, String name, String value) throws java.io.IOException {
			// writeBytes keeps only the low byte of each char, so names here and the file name are
			// sent one byte per char. The value below goes out as UTF-8.
			dos.writeBytes("--" + BOUNDRY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			dos.write(value.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
		}

		@Override
		protected void onPostExecute(String attachmentId) {
			progressDialog.dismiss();
			if (attachmentId != null) {
				MainActivity.setVideoResultList(attachmentId);
			}
			// The dialog is not cancelable, so the screen closes only through the confirm button,
			// on success and on error alike.
			new AlertDialog.Builder(VideoUploadQueue.this)
					.setMessage(attachmentId != null ? R.string.video_upload_count : R.string.video_upload_error)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).show();
		}
	}
}
