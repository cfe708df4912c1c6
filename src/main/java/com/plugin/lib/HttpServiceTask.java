package com.plugin.lib;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form to params[0] and returns the reply's body, or null when the request fails. The
 * other params are the form's values, in the order of the field names. Without names given, five
 * values register a device (email, phone, mac, reg_id, site) and four change its push flag
 * (email, phone, push, reg_id).
 */
public class HttpServiceTask extends AsyncTask<String, Void, String> {

	private static final String[] REGISTER_FIELDS = {"email", "phone", "mac", "reg_id", "site"};
	private static final String[] PUSH_FIELDS = {"email", "phone", "push", "reg_id"};

	private final String[] fields;

	public HttpServiceTask() {
		this((String[]) null);
	}

	protected HttpServiceTask(String... fields) {
		this.fields = fields;
	}

	@Override
	protected String doInBackground(String... params) {
		String[] names = fields != null ? fields : params.length > PUSH_FIELDS.length + 1 ? REGISTER_FIELDS : PUSH_FIELDS;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(params[0]);
			List<NameValuePair> listparams = new ArrayList<NameValuePair>();
			for (int i = 0; i < names.length && i + 1 < params.length; i++) {
				listparams.add(new BasicNameValuePair(names[i], params[i + 1]));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(listparams, "UTF-8"));
			HttpResponse responsePOST = httpClient.execute(httpPost);
			return EntityUtils.toString(responsePOST.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
