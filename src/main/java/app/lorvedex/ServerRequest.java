/*
 * Sends one query string to the game server's data export servlet and passes the JSON reply to the
 * app's session. run() is meant for a background thread and picks GET or POST by query length. It
 * attaches the cookie shared by all requests, stores any new cookie from the response, and reports
 * failures through the session as status messages. Because the cookie is static, the last
 * Set-Cookie seen by any request is sent by every later one.
 */
package app.lorvedex;

import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.syribex.android.bridge.BridgeApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerRequest implements Runnable
{
	 /**
	  * Starts empty through the static block, so the length checks below never meet null; an empty
	  * value means no Cookie header is sent.
	  */
	 public static String cookie;
	 public final String query;
	 public final BridgeApp bridgeApp;

	static
	{
		ServerRequest.cookie = "";
	}

	 public ServerRequest(final BridgeApp bridgeApp, final String query) {
		this.bridgeApp = bridgeApp;
		this.query = query;
	}

	@Override
	 public final void run() {
		final BridgeApp bridgeApp = this.bridgeApp;
		final String query = this.query;
		HttpURLConnection httpURLConnection = null;
		JSONObject jsonObject = null;
		String s = null;
		try {
			// long queries are posted, short ones go in the URL
			if (query.length() >= 512) {
				// A 600-character query is posted as a form body, while a 100-character one is
				// appended after '?' and sent with GET.
				httpURLConnection = (HttpURLConnection)new URL("https://bridge-server.example/servlet/DataExporter").openConnection();
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				final HttpURLConnection httpURLConnection2 = httpURLConnection;
				final StringBuilder append = new StringBuilder().append("");
				final byte[] bytes = query.getBytes();
				// Content-Length is set from the query's byte count before connecting, since
				// request headers cannot be changed once the body is being written.
				httpURLConnection2.setRequestProperty("Content-Length", append.append(bytes.length).toString());
				httpURLConnection.setRequestProperty("Content-Language", "en-US");
				final HttpURLConnection httpURLConnection3 = httpURLConnection;
				final String cookie = ServerRequest.cookie;
				if (cookie.length() > 0) {
					final HttpURLConnection httpURLConnection4 = httpURLConnection3;
					final String s2 = "Cookie";
					final StringBuilder append2 = new StringBuilder();
					final String cookie2 = ServerRequest.cookie;
					httpURLConnection4.addRequestProperty(s2, append2.append(cookie2).toString());
				}
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				// The 5-second connect and 60-second read timeouts apply only to posted queries;
				// the GET branch keeps the connection defaults.
				httpURLConnection.setConnectTimeout(5000);
				httpURLConnection.setReadTimeout(60000);
				// The body is written after connect and before getResponseCode below, which
				// completes the request and reads the reply status.
				httpURLConnection.connect();
				final DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
				dataOutputStream.writeBytes(query);
				dataOutputStream.flush();
				dataOutputStream.close();
			}
			else {
				httpURLConnection = (HttpURLConnection)new URL("https://bridge-server.example/servlet/DataExporter?" + query).openConnection();
				httpURLConnection.setRequestMethod("GET");
				final HttpURLConnection httpURLConnection5 = httpURLConnection;
				final String cookie3 = ServerRequest.cookie;
				if (cookie3.length() > 0) {
					final HttpURLConnection httpURLConnection6 = httpURLConnection5;
					final String s3 = "Cookie";
					final StringBuilder append3 = new StringBuilder();
					final String cookie4 = ServerRequest.cookie;
					httpURLConnection6.addRequestProperty(s3, append3.append(cookie4).toString());
				}
			}
			final int responseCode = httpURLConnection.getResponseCode();
			// The cookie is taken before the status check, so even an error response replaces the
			// shared value.
			if (httpURLConnection.getHeaderField("set-cookie") != null) {
				final String headerField = httpURLConnection.getHeaderField("set-cookie");
				ServerRequest.cookie = headerField;
			}
			// For a non-200 reply, the error body is read and the session's handler gets a message
			// with what set to 6. The thrown exception then carries text such as "500 <body>" to
			// the generic catch, which reports it as a status message.
			if (responseCode != 200) {
				final InputStream errorStream = httpURLConnection.getErrorStream();
				final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream));
				final StringBuffer sb3 = new StringBuffer();
				String line;
				while ((line = bufferedReader.readLine()) != null)
				{
					sb3.append(line);
				}
				bufferedReader.close();
				final LorveDexSession soloSettings = bridgeApp.soloSettings;
				if (soloSettings != null) {
					final Message message = Message.obtain();
					message.what = 6;
					soloSettings.handler.sendMessage(message);
				}
				throw new Exception(responseCode + " " + sb3.toString());
			}
			final InputStream inputStream = httpURLConnection.getInputStream();
			final BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(inputStream));
			final StringBuffer sb4 = new StringBuffer();
			String line2;
			// readLine drops line breaks, so the body is joined into one line before parsing.
			while ((line2 = bufferedReader2.readLine()) != null)
			{
				sb4.append(line2);
			}
			bufferedReader2.close();
			if (BridgeApp.debugMode) {
				System.out.println("Response Length=" + sb4.length());
			}
			s = sb4.toString();
			// Parsing checks that the reply is a JSON object; a bad body lands in the
			// JSONException catch with the raw text already in s. The parsed object is used only
			// for debug printing.
			jsonObject = new JSONObject(sb4.toString());
			if (BridgeApp.debugMode) {
				System.out.println("Number of entries: " + jsonObject.length());
			}
			final JSONArray names = jsonObject.names();
			for (int i = 0; names != null && i < names.length(); ++i) {
				if (BridgeApp.debugMode) {
					final String string = names.getString(i);
					final JSONObject jsonObject2 = jsonObject;
					final String s5 = names.getString(i);
					System.out.println(string + ":" + jsonObject2.getString(s5));
				}
			}
			final LorveDexSession soloSettings2 = bridgeApp.soloSettings;
			if (soloSettings2 != null) {
				// The session gets the raw text, not the parsed object, and only when a session
				// exists.
				soloSettings2.handleServerMessage(sb4.toString());
			}
		}
		catch (final JSONException exception) {
			// report the raw response when one was read
			if (s == null) {
				s = exception.getMessage();
			}
			final LorveDexSession soloSettings3 = bridgeApp.soloSettings;
			if (soloSettings3 != null) {
				soloSettings3.sendStatusMessage(1, "Error: " + s);
			}
		}
		catch (Exception ex) {
			// Covers I/O errors, timeouts and the non-200 exception thrown above; the message goes
			// to the session through sendStatusMessage(1, ...).
			ex.printStackTrace();
			final String message = ex.getMessage();
			final LorveDexSession soloSettings4 = bridgeApp.soloSettings;
			if (soloSettings4 != null) {
				soloSettings4.sendStatusMessage(1, "Error: " + message);
			}
		}
		finally {
			// Disconnect runs on every path, including failures before a connection was opened,
			// hence the null check.
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}
}
