/*
 * Runs Webservice.Call against a local HTTP server whose handler records each request and answers
 * with a SOAP 1.2 envelope. It returns the sum for an Add element, and a fault with status 500 for
 * anything else. The call helper waits until the callback adds a result and returns that result.
 * The test checks the request's content type and namespace, the reason text of a fault, and a
 * refused odd parameter count.
 */
package cn.dalbenor.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.dalbenor.lib.bluetooth.TestPeripheral;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SOAP calls through the ksoap2 stand-in to a service on 127.0.0.1 that adds a and b. */
@RunWith(RobolectricTestRunner.class)
public class WebserviceTest {
    HttpServer server;
    String url;
    /**
     * Synchronized lists, because the server's handler thread and the result callback add to them
     * outside the test thread.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/svc/Service.asmx", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + request);
            // Captures the namespace and both numbers; a request for any other method finds no
            // match and gets the fault instead.
            Matcher add = Pattern.compile("<Add xmlns=\"([^\"]*)\"><a>(\\d+)</a><b>(\\d+)</b></Add>").matcher(request);
            String body = add.find()
                    ? "<AddResponse xmlns=\"" + add.group(1) + "\"><AddResult>"
                    + (Integer.parseInt(add.group(2)) + Integer.parseInt(add.group(3))) + "</AddResult></AddResponse>"
                    : "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                    + "<soap:Reason><soap:Text xml:lang=\"en\">Unknown method</soap:Text></soap:Reason></soap:Fault>";
            byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            // find(0) resets the matcher and searches again from the start, so the status is 200
            // exactly when the Add element matched.
            exchange.sendResponseHeaders(add.find(0) ? 200 : 500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/Service.asmx";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String call(String method, Object... params) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Results are read from the count taken before the call, so each call returns only its own
        // new result while the list keeps growing.
        int before = results.size();
        Webservice.Call(app, url, method, results::add, params);
        TestPeripheral.await("a result", () -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void callPostsSoap12AndHandsBackTheResultOrTheFault() throws Exception {
        assertEquals("5", call("Add", "a", 2, "b", 3));
        String request = requests.get(0);
        assertTrue(request, request.startsWith("application/soap+xml"));
        assertTrue(request, request.contains("<Add xmlns=\"http://127.0.0.1:" + server.getAddress().getPort() + "/svc/\">"));

        assertEquals("Unknown method", call("Divide", "a", 1));
        // An odd number of name and value arguments is refused before anything is sent, so only
        // two requests reach the server.
        assertEquals("error: params.length not even number", call("Add", "a"));
        assertEquals(2, requests.size());
    }
}
