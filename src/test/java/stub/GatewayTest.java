/*
 * Starts the gateway on a sample data file and drives it over real HTTP: a JSON POST to an
 * estimate endpoint must come back 200 with a successful result, and a POST to an unknown path
 * must get 404. The server is stopped in finally, so a failing assertion does not leave it
 * running.
 */
package stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The start: the gateway serves the controllers' endpoints on 127.0.0.1. */
class GatewayTest {

    @Test
    void servesTheEndpointsAndRefusesOtherPaths() throws Exception {
        HttpServer server = Gateway.start("stubs/sample-data.json", 0, 1001L);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpURLConnection ok = post(base + "/pdm/ecnestimate/startestimate",
                    "{\"orgNumber\":\"00\",\"schemeNumber\":\"ECO_EST_001\"}");
            assertEquals(200, ok.getResponseCode());
            JSONObject result = JSON.parseObject(read(ok.getInputStream()));
            assertTrue(result.getBooleanValue("status"));
            assertTrue(result.getString("data").startsWith("ECNE"));

            // The code is read without opening the input stream, which HttpURLConnection makes
            // throw on a 404.
            assertEquals(404, post(base + "/pdm/ecnestimate/nothing", "{}").getResponseCode());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Only opens the connection and writes the body. The request is exchanged when the caller
     * first asks for the response code or the input stream.
     */
    private static HttpURLConnection post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            buf.write(b);
        }
        // Decoding the whole buffer at once keeps multibyte UTF-8 characters intact.
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
