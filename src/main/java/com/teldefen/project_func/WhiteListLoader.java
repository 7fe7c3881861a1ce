/*
 * Fetches a JSON whitelist holding "front" and "back" string arrays, saves both through
 * WhiteListManager and hands them to a WhiteListCallback. load() starts a background LoadTask when
 * NetChecker reports a connection; otherwise a delayed handler message calls load() again. The
 * task runs loadList, which retries the fetch, parses both arrays, stores them and invokes the
 * callback on the worker thread.
 */
package com.teldefen.project_func;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.teldefen.project_func.callback.Updatable;
import com.teldefen.project_func.callback.WhiteListCallback;
import com.teldefen.project_func.net.HttpUtils;
import com.teldefen.project_func.net.NetChecker;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.Logger;
import com.teldefen.project_func.util.StringUtils;
import com.teldefen.project_func.util.WhiteListManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 白名单加载器
 *
 */
public class WhiteListLoader implements Updatable {

	public WhiteListManager store;
	private WhiteListCallback callback;
	private Context context;
	private LoadTask loadTask;
	private List<String> frontList, backList;

	/**
	 * Only ever grows, so offline retries are capped at two per loader instance, not per load()
	 * call.
	 */
	private int retryCount = 0;

	public WhiteListLoader(Context context, WhiteListCallback callback) {
		this.context = context;
		this.callback = callback;
		store = WhiteListManager.getInstance(context);
	}

	@Override
	public void load() {
		if (NetChecker.getInstance().isConnected()) {
			loadTask = new LoadTask();
			loadTask.execute();
		} else {
			// Clearing a pending retry first keeps at most one queued, so repeated offline calls
			// don't stack up.
			if (handler.hasMessages(0)) {
				handler.removeMessages(0);
			}
			handler.sendEmptyMessageDelayed(0, CleanConfig.delayMillis);
		}
	}

	private class LoadTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled(Object result) {
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			String url = "https://www.app-server.example/cleaner/clean_white.json";
			loadList(url);
			return null;
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs the loader; message 0 means retry load().
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Offline trace: load() queues a retry; the ticks that see retryCount 0 and 1 call
				// load() again; the third tick sees 2 and stops, so load() runs three times in
				// all.
				if (retryCount < 2) {
					retryCount++;
					load();
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Always ends in the callback, with empty lists when the fetch or the parse fails.
	 */
	private void loadList(String url) {
		String response = null;
		int retry = 0;
		Logger.logDebug("LoadWhiteList", "LoadInfo:url=" + url);
		try {
			response = HttpUtils.fetchWithParams(url, null);
			// retry up to three times while the response is a socket error or not a JSON object
			while ((response.equals("SocketException") || !StringUtils.isBraceWrapped(response)) && (retry < 3)) {
				retry++;
				try {
					// Waits a second between attempts, so a failing source costs four requests and
					// about three seconds of sleep.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				response = HttpUtils.fetchWithParams(url, null);
			}
		} catch (IOException e) {
			response = null;
			e.printStackTrace();
		} catch (Exception e) {
			response = null;
		}
		Logger.logDebug("LoadWhiteList", "LoadInfo:response=" + response);
		// Fresh lists on each call, so results never carry over from an earlier load.
		backList = new ArrayList<String>();
		frontList = new ArrayList<String>();
		if (!StringUtils.isBlank(response)) {
			try {
				JSONObject json = new JSONObject(response);

				if (json.has("back")) {
					JSONArray jsonArr = json.optJSONArray("back");

					if ((null != jsonArr) && (jsonArr.length() > 0)) {

						for (int i = 0; i < jsonArr.length(); i++) {
							String item = jsonArr.getString(i);
							Logger.logDebug("LoadWhiteList", "LoadInfo:backList item=" + item);
							// Blank entries are dropped, e.g. ["a", "", "b"] yields [a, b].
							if (!StringUtils.isBlank(item)) {
								backList.add(item);
							}
						}
					}
				}

				if (json.has("front")) {
					JSONArray jsonArr = json.optJSONArray("front");

					if ((null != jsonArr) && (jsonArr.length() > 0)) {

						for (int i = 0; i < jsonArr.length(); i++) {
							String item = jsonArr.getString(i);
							Logger.logDebug("LoadWhiteList", "LoadInfo:frontList item=" + item);
							if (!StringUtils.isBlank(item)) {
								frontList.add(item);
							}
						}
					}
				}

				// Reached only if both arrays parse; an exception skips saving, yet the callback
				// still gets the entries collected before it.
				store.saveList("front", frontList);
				store.saveList("back", backList);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callback.onListsLoaded(frontList, backList);

	}
}
