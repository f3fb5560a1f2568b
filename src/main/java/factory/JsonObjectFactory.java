package factory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Calls to the server: POST of a JSON body, GET, and the network check before a call.
 */
public class JsonObjectFactory {

	private static final int TIMEOUT = 10000;

	/**
	 * POST the object as JSON (UTF-8) and read the reply.
	 */
	public static JSONExchange HttpPostData(String url, JSONObject jsonObject) {
		return request("POST", url, jsonObject.toString());
	}

	/**
	 * GET the url and read the reply.
	 */
	public static JSONExchange GET(String url) {
		return request("GET", url, null);
	}

	/**
	 * Whether a network is up; when it is not, the user is told so.
	 */
	public static boolean isHttpConnected(Context context, View view) {
		if (ui.NetWorkUtils.isNetworkConnected(context)) {
			return true;
		}
		Toast.makeText(context, "网络连接不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		return false;
	}

	private static JSONExchange request(String method, String url, String body) {
		JSONExchange jsonExchange = new JSONExchange();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "application/json");
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return jsonExchange;
			}
			String message = NetUtil.readString(conn.getInputStream());
			JSONObject reply = new JSONObject(message);
			jsonExchange.Message = message;
			jsonExchange.ErrorCode = reply.optInt("errorCode", -1);
			jsonExchange.ErrorMessage = reply.optString("errorMessage");
			jsonExchange.State = true;
		} catch (Exception e) {
			jsonExchange.State = false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return jsonExchange;
	}
}
