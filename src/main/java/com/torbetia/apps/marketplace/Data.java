/*
 * Runs an HTTP request for a URL off the main thread and hands its response code to ActivityMain's
 * handler as a URL_REQUEST message, with -1 when opening or reading the connection fails.
 */
package com.torbetia.apps.marketplace;

import android.os.AsyncTask;
import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Data {
	public static class UrlRequestTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... urls) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				try {
					return connection.getResponseCode();
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			// The status travels as the message's arg1, so the handler reads it there; arg2 is
			// always zero.
			ActivityMain.mHandler.sendMessage(Message.obtain(null, ActivityMain.URL_REQUEST, status, 0));
		}
	}
}
