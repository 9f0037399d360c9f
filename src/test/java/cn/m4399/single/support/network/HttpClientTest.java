/*
 * Sends requests through HttpClient to an echo endpoint answered by the server that StandIn
 * starts, after Sdk.init supplies a context, data directory and debug mode. send runs one request,
 * waits until the callback has stored its result, and checks that the callback ran on the main
 * looper. Each test then inspects that stored result for one of three cases: a JSON echo of a GET,
 * a body that is not JSON, and an unreachable port.
 */
package cn.m4399.single.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import cn.m4399.single.CoreTests;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResultCallback;
import cn.m4399.single.support.Sdk;

import com.ty.fishing.sisanjiujiu.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private static final String ECHO = "https://report.example/infra/echo";

    /**
     * JUnit builds a new instance for each test, so result starts null and send can use it as its
     * done flag.
     */
    private AlResult<HttpResponse> result;
    private boolean onMainThread;

    @Before
    public void setUp() {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Sdk.init(new Sdk.Builder().setContext(app).setDataDir(app.getFilesDir().getPath()).setDebug(true));
    }

    private void send(HttpClient client) throws InterruptedException {
        client.execute(new ResultCallback<HttpResponse>() {
            @Override
            public void onFinished(AlResult<HttpResponse> ret) {
                // onMainThread is set before result, so by the time await sees a non-null result
                // the thread flag is already valid.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                result = ret;
            }
        });
        CoreTests.await(() -> result != null);
        assertNotNull("no answer", result);
        assertTrue(onMainThread);
    }

    @Test
    public void getSendsParamsInUrlAndHeadersAndGetsJsonOnMainThread() throws Exception {
        // The value "a b&c" has a space and an ampersand, so it only comes back whole if the
        // client encodes it; the echoed header key is lower-case "cookie".
        send(HttpClient.get().url(ECHO).param("porder", "a b&c").header("Cookie", "sid=42"));

        assertTrue(result.isSuccess());
        assertEquals(200, result.getCode());
        // The echo's message is expected to be the method it received.
        assertEquals("GET", result.getMessage());
        JSONObject echoed = result.getData().json().getJSONObject("result");
        assertEquals("a b&c", echoed.getString("porder"));
        assertEquals("sid=42", echoed.getString("cookie"));
    }

    @Test
    public void bodyThatIsNotJsonFails() throws Exception {
        // The raw value is expected back as the response body, which is HTML, not JSON.
        send(HttpClient.create().url(ECHO).param("raw", "<html>maintenance</html>"));

        assertFalse(result.isSuccess());
        // A non-JSON body fails with code 3 but is not counted as a network error, and json()
        // still gives an empty object rather than null.
        assertEquals(3, result.getCode());
        assertFalse(result.isNetworkError());
        assertEquals(0, result.getData().json().length());
    }

    @Test
    public void noServerFailsAsNetworkError() throws Exception {
        // Port 9 on the echo host is expected to have nothing listening, so the connection itself
        // fails.
        send(HttpClient.create().url("https://report.example:9/infra/echo").param("a", "b"));

        assertFalse(result.isSuccess());
        assertTrue(result.isNetworkError());
        assertEquals(0, result.getData().json().length());
    }
}
