/*
 * Builds JSON POST requests through NoHttp and queues them on the shared RequestManager, which
 * reports to the caller's OnResponseListener under the caller's request code. The two pay-server
 * methods shift the timestamp by the server-clock offset in PayTimePreferences, add channel and
 * app ids and a signature, and send the stored token header. postStats targets the statistics
 * server and sends local time with no token. An exception while building is printed and swallowed,
 * so the listener then gets no callback.
 */
package pay.winner.cn.paylibrary.api;

import android.content.Context;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;

import org.json.JSONObject;

import pay.winner.cn.paylibrary.base.RequestManager;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.PaySDK;
import pay.winner.cn.paylibrary.utils.PayTimePreferences;
import pay.winner.cn.paylibrary.utils.PayUtils;

public class ApiRequests {
    /**
     * Base URL of the pay server; a run can point it at another server, such as the stub server.
     */
    public static String payServerUrl = "https://payment-api.example/";
    /**
     * Base URL of the statistics server.
     */
    public static String statsServerUrl = "https://stats-server.example/";

    public static void postSigned(int what, Context context, String url,
                                  JSONObject params, final OnResponseListener notify)
    {
        try {
            final RequestManager requestManager = RequestManager.getInstance();
            // Local time plus the offset that PaySDK saves from a successful checkTime reply
            // (server time minus local time).
            long time = System.currentTimeMillis() + PayTimePreferences
                    .getLong(context, "time");
            params.put("time", time);
            params.put("channelId", PaySDK.channelId);
            params.put("appId", PaySDK.gameId);
            // The signature covers the JSON after time, channelId and appId are added, so sign
            // itself is not in the signed text and any field added after this line would go
            // unsigned.
            params.put("sign", PayUtils.signJson(context, params.toString()));
            // checkTime sits at the base URL, and every other endpoint is under serverAPI/. For
            // example, url "confirm" becomes payServerUrl + "serverAPI/confirm".
            Request<String> request = NoHttp.createStringRequest(
                    payServerUrl + (url.equals("checkTime") ? "" : "serverAPI/") + url
                    ,RequestMethod.POST);

            request.setDefineRequestBodyForJson(params.toString());
            request.addHeader("token",PayPreferences.getString
                    (context,"token"));

            requestManager.add(what, request, notify);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void postSignedWithKey(int what, Context context, String url,
                                         JSONObject params, String key,
                                         final OnResponseListener notify)
    {
        try {
            final RequestManager requestManager = RequestManager.getInstance();
            long time = System.currentTimeMillis() + PayTimePreferences.getLong(context, "time");
            StringBuilder sb = new StringBuilder();
            // This signature is over a query string, not the JSON: key "a=1" with time T gives
            // "a=1&time=T&channelId=C&appId=G".
            sb.append(key).append("&time=").append(time).append("&channelId=").append(PaySDK
                    .channelId)
                    .append("&appId=").append(PaySDK.gameId);
            String auth = sb.toString();
            String sign = PayUtils.signQueryString(auth);
            params.put("time", time);
            params.put("appId", PaySDK.gameId);
            params.put("channelId", PaySDK.channelId);
            params.put("sign", sign);

            Request<String> request = NoHttp.createStringRequest(
                    payServerUrl + (url.equals("checkTime") ? "" : "serverAPI/") + url
                    ,RequestMethod.POST);
            request.setDefineRequestBodyForJson(params.toString());
            request.addHeader("token", PayPreferences
                    .getString(context,"token"));
            requestManager.add(what, request, notify);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void postStats(int what, Context context, String url,
                                 JSONObject params, final OnResponseListener notify)
    {
        try {
            final RequestManager requestManager = RequestManager.getInstance();
            // dealTime is raw local time, with no server offset applied.
            params.put("dealTime", System.currentTimeMillis());
            params.put("sign", PayUtils.signJson(context, params.toString()));
            Request<String> request = NoHttp.createStringRequest(
                    statsServerUrl + url
                    ,RequestMethod.POST);
            request.setDefineRequestBodyForJson(params.toString());

            requestManager.add(what, request, notify);

        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
