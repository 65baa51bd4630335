/*
 * Holds the HTTP client, host, context and latest access token that DrupalApi uses. The client
 * config and language sit in static fields shared by every instance. request sends a command
 * through a new DrupalApi and keeps any non-empty token from the reply. isConnected probes the
 * host over a separate connection. The first instance built is stored in mainHolder.
 */
package dli.core.app.api.drupal;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DrupalService {
	
	public static DrupalService mainHolder = null;
	private static DrupalApiClient _client;
	private static String _lang;
	
	private DefaultHttpClient httpClient;
	private String host;
	private Context context;
	private boolean status;
	private String access_token;

	// = Constructor =
	public DrupalService(Context context, String host) {
		this.host = host;
		this.context = context;
		
		// The default locale applies only when no language has been set, so an earlier setLang
		// call survives construction.
		if (_lang==null)
			setLang(Locale.getDefault());
		
		// Initialize Timeout 
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		// Default http scheme
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// SSL Support
		SSLSocketFactory sslSocketFactory = SSLSocketFactory
				.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		// ClientConnectionManager
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);

		httpClient = new DefaultHttpClient(cm, httpParams);
		
		if (mainHolder==null)
			mainHolder = this;
	}
	
	public DrupalApiResult request(DrupalApiCmd cmd) {
		DrupalApiResult result = (new DrupalApi(this, cmd))
				.send();
        // 儲存 access_token
        String new_token = result.getAccessToken();
        // A null or empty token in the reply keeps the previous one.
        if (new_token!=null && new_token.length()>0)
	        access_token = new_token;
        
        return result;
	}
	
	public String getAccessToken() {
		return access_token!=null?access_token:null;
	}

	public String getHost() {
		return host;
	}
	
	// = Client Config =
	public static void setClient(DrupalApiClient client) {
		DrupalService._client = client;
	}	
	public DrupalApiClient getClient() {
		return _client;
	}
	
	public boolean isConnected() {
        // Blocks the caller while it connects, and is true only for an HTTP 200 reply.
        pingUrl();
        
        return status;
	}
	
	// = Get Http Client =
	DefaultHttpClient getHttpClient() {
		return httpClient;
	}
	
	// = Ping Site =
	private void pingUrl() {
		status = false;

		// - Get http connect
		try {
			URL url = new URL(host);
			HttpURLConnection httpconn = (HttpURLConnection) url
					.openConnection();
			// Only this 3000 ms connect timeout applies here; the 8000 and 10000 ms values above
			// belong to httpClient.
			httpconn.setConnectTimeout(3000);
			httpconn.connect();
			if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				status = true;
			}
			httpconn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void setLang(Locale locale) {
		_lang = "en";
		// Locale.equals compares language and country, so only zh_TW and zh_CN map to Chinese
		// codes; zh_HK or plain zh give "en".
		if (locale.equals(Locale.TAIWAN))
			_lang = "zh-hant";
		if (locale.equals(Locale.CHINA))
			_lang = "zh-hans";			
	}
	
	public static void setLang(String userLanguage) {
		_lang = userLanguage;
	}
	
	public static String getLang() {
		return _lang;
	}
	
	// = Context =	
	public Context getContext() {
		return context;
	}	

}
