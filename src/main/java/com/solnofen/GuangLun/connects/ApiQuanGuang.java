/*
 * Requests QuanGuang records from the API, either all of them or those of one month.
 */
package com.solnofen.GuangLun.connects;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiQuanGuang extends ApiBase {

	public ApiQuanGuang(Context cxt) {

		super(cxt);
	}

	public RetVal getQuanGuangAll() {

		// The cast selects the form-parameter overload, since a bare null would match both
		// runCommand signatures.
		RetVal ret_val = runCommand("getQuanGuangAll.php", (List<NameValuePair>) null);

		return ret_val;
	}

	public RetVal getQuanGuangByDate(int year, int month) {

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// The month is zero-padded to two digits, so year 12 and month 3 give "1203".
		pairs.add(new BasicNameValuePair("date", String.format("%d%02d", year, month)));

		RetVal ret_val = runCommand("getQuanGuangByDate.php", pairs);

		return ret_val;
	}

}
