/*
 * Keeps one NoHttp request queue for the whole process, created together with the single lazily
 * built instance. add passes the what code, the request and the listener straight to that queue,
 * and the listener gets the what code back so it can tell replies apart.
 */
package pay.winner.cn.paylibrary.base;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestQueue;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;

/**
 * The one request queue that every ApiRequests call goes through.
 */
public class RequestManager {
    private static RequestManager instance;
    private final RequestQueue requestQueue = NoHttp.newRequestQueue();

    /**
     * Synchronized so that two threads calling it first at the same moment cannot build two
     * queues.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        requestQueue.add(what, request, listener);
    }
}
