/*
 * Talks to the web API over HTTP POST and turns each reply into a RetVal. runCommand joins
 * API_BASE_URL with a command path and posts either form fields or a multipart body. On a 200
 * reply it stores the body and lets commandSuccessed read its error_type field to choose OK or
 * FAIL; every other outcome keeps the default FAIL. Subclasses build the parameters and call
 * runCommand, while the MD5 helpers and the image loader stand alone.
 */
package com.solnofen.GuangLun.connects;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.solnofen.GuangLun.contents.BookNotesProviderUtilsImpl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiBase {

	// ---------------------------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------------------------

	protected final String						TAG					= getClass().getName();

	// ---------------------------------------------------------------------------------------------
	// Variables
	// ---------------------------------------------------------------------------------------------

	protected Context									_cxt				= null;
	protected BookNotesProviderUtilsImpl _bnotes_utils	= null;

	// ---------------------------------------------------------------------------------------------
	// Public interfaces
	// ---------------------------------------------------------------------------------------------

	public ApiBase(Context cxt) {

		_cxt = cxt;
		_bnotes_utils = new BookNotesProviderUtilsImpl(cxt);
	}

	/**
	 * Hashes the platform-default byte encoding of msg and renders it as lowercase hex, or returns
	 * null if MD5 is unavailable.
	 */
	public static String getMD5(String msg) {

		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte messageDigest[] = digest.digest(msg.getBytes());

			// Create Hex String
			msg = new BigInteger(1, messageDigest).toString(16);

			// BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints as
			// 31 characters; this loop restores the 32-character width.
			while (msg.length() < 32)
				msg = "0" + msg;

		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", e.getLocalizedMessage());
			msg = null;
		}
		return msg;
	}

	/**
	 * Returns null for null input and an empty string if MD5 is unavailable.
	 */
	public static String MD5(String msg) {

		if (msg == null) {
			return null;
		}
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] chars = msg.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// The cast keeps only the low 8 bits of each char rather than encoding the string.
			bytes[i] = (byte) chars[i];
		}
		byte[] md5Bytes = digest.digest(bytes);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking maps a negative byte into 0..255, so -1 becomes 255 and prints "ff"; values
			// below 16 get a leading "0", so 5 prints "05" and every byte takes two digits.
			int val = md5Bytes[i] & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * Reads the reply's error_type field: "0" gives OK, while any other value, a missing or null
	 * field, or a body that is not a JSON object gives FAIL.
	 */
	public ErrorType commandSuccessed(String msg) {

		ErrorType error_type = ErrorType.FAIL;

		try {
			JSONObject json = new JSONObject(msg);

			String e_t_str = null;
			if (!json.isNull("error_type")) {
				e_t_str = json.getString("error_type");
			}
			if (e_t_str != null) {
				if (TextUtils.equals(e_t_str, "0")) {
					error_type = ErrorType.OK;
				} else {
					error_type = ErrorType.FAIL;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return error_type;

	}

	/**
	 * Posts params as a UTF-8 form and blocks until the reply arrives; a non-200 status or an I/O
	 * error leaves err_type FAIL and ret_str null.
	 */
	public RetVal runCommand(String cmd_url, List<NameValuePair> params) {

		RetVal ret_val = new RetVal();
		ret_val.err_type = ErrorType.FAIL;

		String url = API_BASE_URL + cmd_url;

		HttpClient hc = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		try {
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}
			HttpResponse rp = hc.execute(post);

			if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String feedback = EntityUtils.toString(rp.getEntity());

				// before Honeycomb, skip any chars before the JSON starts
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// Drops one character at a time until the text starts with "[" or "{", so
					// "ab{...}" becomes "{...}"; with no bracket the string empties and
					// commandSuccessed reports FAIL.
					while (feedback.length() > 0 && !feedback.startsWith("[") && !feedback.startsWith("{")) {
						feedback = feedback.substring(1);
					}
				}

				ret_val.err_type = commandSuccessed(feedback);
				ret_val.ret_str = feedback;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call builds its own client, so shutting its connection manager here releases
			// the connection whether the request succeeded or threw.
			hc.getConnectionManager().shutdown();
		}
		return ret_val;
	}

	/**
	 * Same flow as the form variant, but sends a prebuilt multipart body and strips nothing before
	 * the JSON.
	 */
	public RetVal runCommand(String cmd_url, MultipartEntity params) {

		RetVal ret_val = new RetVal();
		ret_val.err_type = ErrorType.FAIL;

		String url = API_BASE_URL + cmd_url;

		HttpClient hc = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		try {
			if (params != null) {
				post.setEntity(params);
			}
			HttpResponse rp = hc.execute(post);

			if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String feedback = EntityUtils.toString(rp.getEntity());

				ret_val.err_type = commandSuccessed(feedback);
				ret_val.ret_str = feedback;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			hc.getConnectionManager().shutdown();
		}
		return ret_val;
	}

	/**
	 * Downloads and decodes an image; returns null when the URL is malformed, the stream fails or
	 * the data does not decode.
	 */
	public BitmapDrawable getImgDrawable(String url_str) {

		BitmapDrawable db = null;

		try {
			URL url = new URL(url_str);
			try {
				InputStream input = url.openStream();
				db = (BitmapDrawable) BitmapDrawable.createFromStream(input, "GL");

				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return db;
	}

	// ---------------------------------------------------------------------------------------------
	// Inner class
	// ---------------------------------------------------------------------------------------------
	public enum ErrorType {
		/**
		 * commandSuccessed yields only OK and FAIL; the other values are set nowhere in this
		 * class.
		 */
		OK,
		FAIL,
		LOGIN_FAIL,
		SIGNUP_EMAIL_EXIST,
		SIGNUP_FAIL
	}

	/**
	 * Inner class, so each one is created from an ApiBase instance, as runCommand does.
	 */
	public class RetVal {

		public ErrorType	err_type	= ErrorType.FAIL;
		public String			ret_str		= null;

		public boolean isOK() {

			return err_type == ErrorType.OK;
		}
	}

	protected final static String	APP_NAME					 = "GuangLun";
	// The system property api_base_url, when set, points the app at another server.
	protected final static String	API_BASE_URL	 = System.getProperty("api_base_url",
			"http://api-host.example/lamrim/api/v1/");

}
