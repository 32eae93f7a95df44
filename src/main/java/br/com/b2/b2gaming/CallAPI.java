/*
 * Runs one HTTP request off the main thread with OkHttp and hands the reply text to an
 * OnEventListener. The four-argument constructor selects GET, and the five-argument one sends a
 * JSON body by POST. onPreExecute builds the request, doInBackground runs it and stores text or an
 * error in fields, and onPostExecute reads those fields to choose onSuccess or onFailure.
 */
package br.com.b2.b2gaming;

import android.content.Context;
import android.os.AsyncTask;

import br.com.b2.b2gaming.business.OnEventListener;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CallAPI extends AsyncTask<String, String, String> {

	private OnEventListener<String> mCallBack;
	public Exception mException;
	private String returnDesc;
	private OkHttpClient.Builder clientBuilder;
	private Request request;
	private String url;
	private String header;
	private String body;
	/**
	 * Defaults to POST; only the four-argument constructor switches it to GET.
	 */
	private String method = "POST";
	private boolean errorCall;
	private Context mContext;

	public CallAPI(Context context, OnEventListener callback, String url, String header) throws IOException {
		mCallBack = callback;
		mContext = context;
		this.url = url;
		this.header = header;
		this.method = "GET";
	}

	public CallAPI(Context context, OnEventListener callback, String url, String header, String body) throws IOException {
		mCallBack = callback;
		mContext = context;
		this.url = url;
		this.header = header;
		this.body = body;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();

		clientBuilder = client.newBuilder();

		// A malformed URL parses to null, so requireNonNull throws here on the calling thread
		// before any network work.
		HttpUrl httpUrl = HttpUrl.parse(this.url);
		HttpUrl httpUrl1 = Objects.requireNonNull(httpUrl).newBuilder().build();
		String myUrl = httpUrl1.toString();

		Request.Builder builder = new Request.Builder();

		builder.addHeader("Accept", "application/json");
		builder.addHeader("Content-type", "application/json");
		builder.addHeader("X-Proxy-No-Redirect", "1");

		builder.url(myUrl);

		MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		// For POST, body is sent as UTF-8 JSON; for GET, no body is attached.
		if (method.equals("POST")) {
			builder.post(RequestBody.create(JSON, body));
		}

		request = builder.build();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			OkHttpClient client = clientBuilder.build();
			Response response = client.newCall(request).execute();
			// Codes 400 and 401 are treated like 200, so their body reaches onSuccess; any other
			// code, such as 500, sets errorCall and replaces the text with a fixed message.
			if(response.code() == 200 || response.code() == 401 || response.code() == 400) {
				ResponseBody responseBody = response.body();
				if(responseBody != null)
					returnDesc = responseBody.string();
			} else {
				response.close();
				errorCall = true;
				returnDesc = "Serviço indisponível, tente novamente mais tarde";
			}
		} catch (final Exception e) {
			mException = e;
			return new String("Exception: " + e.getMessage());
		}
		return returnDesc;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mCallBack != null) {
			// A 200 with a null body still counts as success, delivering a null result.
			if (mException == null && !errorCall) {
				mCallBack.onSuccess(result);
			} else {
				// Without an exception, the stored message becomes the IOException text.
				mCallBack.onFailure(mException != null ? mException : new IOException(result));
			}
		}
	}
}
