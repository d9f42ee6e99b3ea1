package com.ixdefen.bleep.command;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixdefen.bleep.utils.ACCUtils;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for server commands. Subclasses set urlRequest, context and requestState, then call request
 * or requestJsonArray.
 */
public class HTTPCommand {

	private static final String TAG = "BLEepService-HTTPCommand";
	private NetworkListener _listener;
	public interface NetworkListener {
		public void networkRequestCompleted(String result, int requestState);
	}
	
	public void setListener(NetworkListener listener){
		_listener = listener;
	}

	private List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	protected HttpUriRequest method;
	protected String jsonResult = null;
	protected Context context;
	protected String urlRequest;
	/**
	 * Passed back to the listener so one listener can tell which command completed.
	 */
	public int requestState;
	
	public static final int TRIGGER_REQUEST_STATE = 1;
	public static final int MEMBER_REQUEST_STATE = 2;
	public static final int DETECT_REQUEST_STATE = 3;
	public static final int LIVE_COMM_REQUEST_STATE = 4;

	public void request() {
		
		sendPostRequest(urlRequest, makeJson());
	}
	
	public void requestJsonArray(String strJson) {

		sendPostRequest(urlRequest, strJson);

	}

	/**
	 * Params accumulate on the instance, so each request builds from a reset list.
	 */
	public void resetParams() {
		params = new ArrayList<NameValuePair>(2);
	}
	
	public void addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Logs the status and message of a response's meta, under the command's class name.
	 */
	protected void logMeta(String strResponse) {
		try {
			JSONObject meta = new JSONObject(strResponse).getJSONObject(APIKeyDefineCommand.META);
			Log.i(getClass().getSimpleName(), meta.optString(APIKeyDefineCommand.STATUS) + ": " + meta.optString(APIKeyDefineCommand.MESSAGE));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String makeJson(){
		JSONObject json = new JSONObject();
		Iterator<NameValuePair> iter = params.iterator();
		while(iter.hasNext()) {
			NameValuePair next = iter.next();
			try {
				// Every value goes in as a string, and a repeated key keeps the last value.
				json.put(next.getName(), next.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return json.toString();

	}
	
	
	private void postRequestFailed() {// Start the server reachability check loop and inform the Device Activity main loop that we became unreachable
		ACCUtils.startServerReachCheckLoop(context);
		ACCUtils.becameUnreachable();
	}
	
	private void sendPostRequest(String postURL, String postJson) {
		class SendPostReqAsyncTask extends AsyncTask<String, String, String> {
			/**
			 * With no network this returns "NetworkUnavailable" without trying the request, and
			 * the listener receives that string as the result.
			 */
			@Override
	        protected String doInBackground(String... args) {
				
				// pull up the network connection first to make sure it's available
				if (!ACCUtils.isNetworkAvailable(context))
					return "NetworkUnavailable";
	
				HttpParams httpParams = new BasicHttpParams();
				// Both connect and read timeouts are 30000 ms, i.e. 30 s.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);
				
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				jsonResult = null;
				
				// Timeouts start the reachability check loop as well as marking the server
				// unreachable. Other socket errors and exceptions only mark it unreachable.
				try {
					HttpPost post = new HttpPost(postURL);
					StringEntity se = new StringEntity(postJson, "UTF-8");  
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
					post.setEntity(se);
					HttpResponse response = httpclient.execute(post);
					
					// write response to log
					String temp = EntityUtils.toString(response.getEntity());
					Log.i(TAG, temp);
	
					// Stored on the instance, which each request first resets, so after any
					// failure below the method returns null.
					jsonResult = temp;
				}
				catch(SocketTimeoutException e) {
					Log.v("HTTPCommand", String.format("---------- Socket Timeout error : %s", e.toString()));
					
					// Start the server reachability check loop and inform the Device Activity main loop that we became unreachable
					postRequestFailed();
				}
				catch(ConnectTimeoutException e) {
					Log.v("HTTPCommand", String.format("---------- Connect Timeout error : %s", e.toString()));
					
					// Start the server reachability check loop and inform the Device Activity main loop that we became unreachable
					postRequestFailed();
				}			
			    catch(SocketException e) {
			    	Log.v("HTTPCommand", String.format("---------- Socket error : %s", e.toString()));
			    	
			    	// Inform the Device Activity main loop to start checking for connectivity
			    	ACCUtils.becameUnreachable();
			    }
				catch (Exception e) {
					Log.v("HTTPCommand", String.format("---------- Error : %s", e.toString()));
	
					// Inform the Device Activity main loop to start checking for connectivity
			    	ACCUtils.becameUnreachable();
				}
				finally {
					httpclient.getConnectionManager().shutdown();
				}
				
				return jsonResult;
	        }

			@Override
			protected void onPostExecute(String _result) {
				super.onPostExecute(_result);
				// onPostExecute runs on the main thread, so the listener is called there.
				if(_listener!=null)
					_listener.networkRequestCompleted(_result, requestState);
			}
			 
	    }
		new SendPostReqAsyncTask().execute(postURL, postJson);
	}
}
