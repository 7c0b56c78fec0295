// Replacement for the suite's ocdbd WebUtil: sends an HTTP request with a JSON text body through the JDK's HTTP client and gives back the reply body.
package kd.occ.ocdbd.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WebUtil {

    private static final Log log = LogFactory.getLog(WebUtil.class);

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * Sends the body (JSON text, UTF-8) to the url with the given method ("POST") and returns the
     * reply body as text, whatever the HTTP status. Null when the request cannot be sent or no
     * reply comes.
     */
    public static String httpClientPost(String url, String method, String body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json;charset=UTF-8")
                .header("Accept", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return response.body();
        } catch (IOException e) {
            log.error("HTTP请求失败：" + url, e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("HTTP请求被中断：" + url, e);
            return null;
        }
    }
}
