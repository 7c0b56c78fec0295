// Replacement for the invoice cloud the suite's invoicing posts to: a small HTTP server on 127.0.0.1 that hands out tokens, issues, answers and reverses invoices.
package kd.occ.ocdbd.invoicecloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The invoice cloud, started on a free port by whoever needs it; {@link #getUrl()} is what the
 * invoice cloud setting (ocdbd_invoicecloudcfg.invoicecloudurl) holds. A client (id, secret, AES
 * key) is registered with {@link #addClient}. The protocol is the callers':
 * <ul>
 * <li>POST /base/oauth/token {client_id, sign, timestamp}, sign being the MD5 (hex, of the UTF-8
 * text) of client id + secret + timestamp: answers access_token;</li>
 * <li>POST /m5/bill/invoice/create, /m7/bill/invoice/code/query and /m5/bill/invoice/code/invalid
 * with ?access_token=..., the body being the request JSON encrypted with AES/ECB/PKCS5Padding
 * under the client's key (its UTF-8 bytes), as Base64 text.</li>
 * </ul>
 * Every reply is JSON {errcode, description, ...}: "0000" on success, with "data" (or
 * "access_token"). Invoices are kept in memory: a code per server and numbers counting up.
 */
public class InvoiceCloudServer {

    private static final String SUCCESS = "0000";

    private final HttpServer server;

    /** client id -> {secret, AES key} */
    private final Map<String, String[]> clients = new HashMap<>();

    /** access token -> client id */
    private final Map<String, String> tokens = new HashMap<>();

    /** invoice code + "_" + number -> the invoice */
    private final Map<String, JSONObject> invoices = new HashMap<>();

    private final String invoiceCode = String.format("%012d", Math.floorMod(System.nanoTime(), 1_000_000_000_000L));

    private final AtomicLong invoiceNumbers = new AtomicLong();

    private InvoiceCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/base/oauth/token", exchange -> answer(exchange, token(body(exchange))));
        server.createContext("/m5/bill/invoice/create", exchange -> answer(exchange, withClient(exchange, this::create)));
        server.createContext("/m7/bill/invoice/code/query", exchange -> answer(exchange, withClient(exchange, this::query)));
        server.createContext("/m5/bill/invoice/code/invalid", exchange -> answer(exchange, withClient(exchange, this::invalid)));
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static InvoiceCloudServer start() throws IOException {
        InvoiceCloudServer cloud = new InvoiceCloudServer();
        cloud.server.start();
        return cloud;
    }

    /** Registers a client that may ask for tokens and send bodies encrypted with its key. */
    public synchronized InvoiceCloudServer addClient(String clientId, String clientSecret, String aesKey) {
        clients.put(clientId, new String[]{clientSecret, aesKey});
        return this;
    }

    /** http://127.0.0.1:port, the address the invoice cloud setting holds. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject token(String body) {
        JSONObject request = JSONObject.parseObject(body);
        String clientId = request.getString("client_id");
        String[] client = clients.get(clientId);
        if (client == null) {
            return error("1001", "客户端" + clientId + "不存在");
        }
        String sign = md5(clientId + client[0] + request.getString("timestamp"));
        if (!sign.equalsIgnoreCase(request.getString("sign"))) {
            return error("1002", "签名错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, clientId);
        JSONObject reply = error(SUCCESS, "成功");
        reply.put("access_token", token);
        return reply;
    }

    private synchronized JSONObject create(JSONObject request) {
        String number = String.format("%08d", invoiceNumbers.incrementAndGet());
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceCode", invoiceCode);
        invoice.put("invoiceNo", number);
        invoice.put("invoiceDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        invoice.put("serialNo", request.getString("serialNo"));
        invoice.put("type", request.getString("type"));
        invoice.put("buyerName", request.getString("buyerName"));
        invoice.put("buyerTaxNo", request.getString("buyerTaxNo"));
        invoice.put("buyerAccount", request.getString("buyerAccount"));
        invoice.put("invoiceAmount", request.getBigDecimal("invoiceAmount"));
        invoice.put("totalAmount", request.getBigDecimal("totalAmount"));
        invoice.put("totalTaxAmount", request.getBigDecimal("totalTaxAmount"));
        invoice.put("originalInvoiceCode", request.getString("originalInvoiceCode"));
        invoice.put("originalInvoiceNo", request.getString("originalInvoiceNo"));
        invoice.put("items", request.get("items"));
        invoice.put("buyerAddress", request.getString("buyerAddress"));
        invoice.put("status", "0");
        invoices.put(invoiceCode + "_" + number, invoice);
        JSONObject data = new JSONObject();
        data.put("invoiceCode", invoiceCode);
        data.put("invoiceNo", number);
        data.put("serialNo", invoice.getString("serialNo"));
        JSONObject reply = error(SUCCESS, "开票成功");
        reply.put("data", data);
        return reply;
    }

    private synchronized JSONObject query(JSONObject request) {
        JSONObject invoice = invoices.get(request.getString("invoiceCode") + "_" + request.getString("invoiceNo"));
        if (invoice == null) {
            return error("2001", "发票不存在");
        }
        JSONObject reply = error(SUCCESS, "查询成功");
        reply.put("data", invoice);
        return reply;
    }

    private synchronized JSONObject invalid(JSONObject request) {
        JSONObject invoice = invoices.get(request.getString("invoiceCode") + "_" + request.getString("invoiceNo"));
        if (invoice == null) {
            return error("2001", "发票不存在");
        }
        if ("1".equals(invoice.getString("status"))) {
            return error("2002", "发票已作废");
        }
        invoice.put("status", "1");
        JSONObject data = new JSONObject();
        data.put("invoiceCode", invoice.getString("invoiceCode"));
        data.put("invoiceNo", invoice.getString("invoiceNo"));
        JSONObject reply = error(SUCCESS, "作废成功");
        reply.put("data", data);
        return reply;
    }

    /** Checks the access token, decrypts the body with its client's key and runs the action. */
    private JSONObject withClient(HttpExchange exchange, Function<JSONObject, JSONObject> action)
            throws IOException {
        String body = body(exchange);
        String aesKey;
        synchronized (this) {
            String clientId = tokens.get(parameter(exchange.getRequestURI(), "access_token"));
            if (clientId == null) {
                return error("1003", "access_token无效");
            }
            aesKey = clients.get(clientId)[1];
        }
        JSONObject request;
        try {
            request = JSONObject.parseObject(decrypt(body, aesKey));
        } catch (Exception e) {
            return error("1004", "报文解密失败");
        }
        return action.apply(request);
    }

    private static String parameter(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String code, String description) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", code);
        reply.put("description", description);
        return reply;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
