// Stand-in for the servers the WeChat and SMS helpers call, which can't be reached here:
// qyapi.weixin.qq.com and api.weixin.qq.com (https), inolink.com, dysmsapi.aliyuncs.com and
// api.cnsms.cn (http) and sms.bamikeji.com:8890. It issues tokens, tickets and codes and accepts only
// those it issued, records every message sent, counts an SMS account's balance down per message and
// answers in each provider's format. The code reaches it through settings alone: jdk.net.hosts.file
// pointing those names at 127.0.0.1 (the file "hosts" beside this one) and standin.p12 as the
// truststore (javax.net.ssl.trustStore, password changeit).
package standin.gateway;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;

public class GatewayServer {

    /** WeChat messages sent: "path body" */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /** SMS sent: {account, phone, text} */
    public final List<String[]> sms = Collections.synchronizedList(new ArrayList<>());
    /** where main shows each message and SMS as it is recorded */
    private PrintStream shown;

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> suiteTickets = new ConcurrentHashMap<>();
    /** what each issued token, ticket or code stands for */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final Map<String, String> smsPasswords = new ConcurrentHashMap<>();
    private final Map<String, Integer> balances = new ConcurrentHashMap<>();
    private final Map<String, List<String>> uplinks = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    /** a corp application (corpid) or a public account (appid) with its secret */
    public GatewayServer app(String id, String secret) {
        secrets.put(id, secret);
        return this;
    }

    /** a third-party suite, its secret and the suite_ticket WeChat pushed to it */
    public GatewayServer suite(String suiteId, String secret, String ticket) {
        secrets.put(suiteId, secret);
        suiteTickets.put(suiteId, ticket);
        return this;
    }

    public GatewayServer smsAccount(String account, String pwd, int balance) {
        smsPasswords.put(account, pwd);
        balances.put(account, balance);
        return this;
    }

    public int balance(String account) {
        return balances.get(account);
    }

    /** the code WeChat's login page hands the application when this user signs in */
    public String userCode(String userid) {
        return issue("code", userid);
    }

    /** an SMS a phone sends to the account */
    public void uplink(String account, String phone, String text) {
        uplinks.computeIfAbsent(account, key -> Collections.synchronizedList(new ArrayList<>())).add(phone + "#" + text);
    }

    public GatewayServer start(String address, int httpPort, int httpsPort, int bamikejiPort, String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servers.add(https);
        servers.add(HttpServer.create(new InetSocketAddress(address, httpPort), 0));
        servers.add(HttpServer.create(new InetSocketAddress(address, bamikejiPort), 0));
        for (HttpServer server : servers) {
            server.createContext("/", this::handle);
            server.start();
        }
        return this;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private String issue(String kind, String owner) {
        // Values issued here never expire or get revoked: nothing checks the expires_in figures
        // handed out, unlike the real services, whose tokens and codes lapse after that many
        // seconds.
        String value = kind + UUID.randomUUID().toString().replace("-", "");
        issued.put(value, owner);
        return value;
    }

    /** the owner of a value issued as this kind, or null */
    private String owner(String kind, String value) {
        return value != null && value.startsWith(kind) ? issued.get(value) : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath().toLowerCase();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            for (int b; (b = in.read()) != -1;) {
                body.write(b);
            }
        }
        String raw = exchange.getRequestURI().getRawQuery();
        String answer;
        try {
            answer = host.endsWith("weixin.qq.com") ? weixin(host + path, query(raw, "utf-8"), body.toString("UTF-8"))
                    : sms(host, path, raw);
        } catch (RuntimeException ex) {
            // A missing parameter, or a body that is not a JSON object, lands here, so every host,
            // the SMS ones included, answers such a request with this errcode 44004 JSON and HTTP
            // 200.
            answer = error(44004, "bad request: " + ex);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.startsWith("404") ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw, String charset) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                params.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
            } catch (IOException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return params;
    }

    private static String error(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", code);
        json.addProperty("errmsg", message);
        return json.toString();
    }

    private static String ok(String... pairs) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", 0);
        json.addProperty("errmsg", "ok");
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value goes in as a JSON string, so expires_in reads "7200" here, while the
            // real WeChat answers give it as a number.
            json.addProperty(pairs[i], pairs[i + 1]);
        }
        return json.toString();
    }

    private String weixin(String call, Map<String, String> q, String body) {
        JsonObject post = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String token = q.get("access_token");
        switch (call) {
            case "qyapi.weixin.qq.com/cgi-bin/gettoken":
                return secretMatches(q.get("corpid"), q.get("corpsecret"))
                        ? ok("access_token", issue("token", q.get("corpid")), "expires_in", "7200") : error(40001, "invalid credential");
            case "api.weixin.qq.com/cgi-bin/token":
                return secretMatches(q.get("appid"), q.get("secret"))
                        ? ok("access_token", issue("token", q.get("appid")), "expires_in", "7200") : error(40125, "invalid appsecret");
            case "qyapi.weixin.qq.com/cgi-bin/get_jsapi_ticket":
            case "api.weixin.qq.com/cgi-bin/ticket/getticket":
                return owner("token", token) != null
                        ? ok("ticket", issue("ticket", owner("token", token)), "expires_in", "7200") : error(42001, "access_token expired");
            case "qyapi.weixin.qq.com/cgi-bin/service/get_suite_token": {
                String suite = text(post, "suite_id");
                return secretMatches(suite, text(post, "suite_secret")) && text(post, "suite_ticket").equals(suiteTickets.get(suite))
                        ? ok("suite_access_token", issue("suite", suite), "expires_in", "7200") : error(40085, "invalid suite_ticket");
            }
            default:
                break;
        }
        if (call.contains("/service/")) {
            String suite = owner("suite", q.get("suite_access_token"));
            if (suite == null) {
                return error(42009, "suite_access_token expired");
            }
            switch (call.substring(call.lastIndexOf('/') + 1)) {
                case "get_pre_auth_code":
                    return ok("pre_auth_code", issue("preauth", suite), "expires_in", "1200");
                case "get_permanent_code": {
                    // The auth_code accepted is the pre_auth_code issued above, where the real
                    // service hands the application a separate auth code after the admin
                    // authorises. Once used, that code is rebound to suite/corp, so it cannot be
                    // redeemed twice, but get_auth_info can still read it.
                    if (!suite.equals(owner("preauth", text(post, "auth_code")))) {
                        return error(40029, "invalid auth_code");
                    }
                    // The corp id is made from the count of issued values, e.g. corp12 when 12
                    // values were issued before.
                    String corp = "corp" + issued.size();
                    issued.put(text(post, "auth_code"), suite + "/" + corp);
                    String permanent = issue("permanent", corp);
                    return "{\"access_token\":\"" + issue("token", corp) + "\",\"expires_in\":7200,\"permanent_code\":\"" + permanent
                            + "\",\"auth_corp_info\":{\"corpid\":\"" + corp + "\"}}";
                }
                case "get_auth_info": {
                    String grant = issued.get(text(post, "auth_code"));
                    return grant != null && grant.startsWith(suite + "/")
                            ? "{\"auth_corp_info\":{\"corpid\":\"" + grant.substring(suite.length() + 1) + "\"}}" : error(40029, "invalid auth_code");
                }
                case "get_corp_token": {
                    String corp = text(post, "auth_corpid");
                    return corp.equals(owner("permanent", text(post, "permanent_code")))
                            ? ok("access_token", issue("token", corp), "expires_in", "7200") : error(40084, "invalid permanent_code");
                }
                default:
                    return "404 " + call;
            }
        }
        // Any token issued here, for any app, corp or either host, passes for every call below,
        // whereas a real token only serves the app it was issued to.
        if (owner("token", token) == null) {
            return error(42001, "access_token expired");
        }
        switch (call) {
            case "qyapi.weixin.qq.com/cgi-bin/user/getuserinfo": {
                String user = owner("code", q.get("code"));
                return user != null ? ok("UserId", user, "user_ticket", issue("userticket", user), "expires_in", "1800") : error(40029, "invalid code");
            }
            case "qyapi.weixin.qq.com/cgi-bin/user/getuserdetail": {
                String user = owner("userticket", text(post, "user_ticket"));
                return user != null ? ok("userid", user) : error(40098, "invalid user_ticket");
            }
            case "qyapi.weixin.qq.com/cgi-bin/message/send":
            case "api.weixin.qq.com/cgi-bin/message/template/send":
                // Only msgtype or template_id is checked; recipients and content pass as sent, and
                // the whole body is recorded.
                if (text(post, call.contains("template") ? "template_id" : "msgtype").isEmpty()) {
                    return error(44002, "empty post data");
                }
                messages.add(call + " " + body);
                show(call + " " + body);
                return ok("msgid", String.valueOf(messages.size()));
            default:
                return "404 " + call;
        }
    }

    private boolean secretMatches(String id, String secret) {
        return id != null && secret != null && secret.equals(secrets.get(id));
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    private String sms(String host, String path, String raw) {
        switch (host) {
            case "inolink.com": {
                Map<String, String> q = query(raw, "GB2312");
                String account = q.get("CorpID");
                if (!q.get("Pwd").equals(smsPasswords.get(account))) {
                    return "-1";
                }
                if (path.equals("/ws/batchsend2.aspx")) {
                    return send(account, q.get("Mobile"), q.get("Content")) ? String.valueOf(sms.size()) : "-3";
                }
                if (path.equals("/ws/selsum.aspx")) {
                    return String.valueOf(balances.get(account));
                }
                List<String> received = uplinks.remove(account);
                return received == null ? "" : String.join("||", received);
            }
            case "sms.bamikeji.com": {
                Map<String, String> q = query(raw, "utf-8");
                String account = q.get("uid");
                if (!DigestUtils.md5Hex(smsPasswords.getOrDefault(account, "").getBytes(StandardCharsets.UTF_8)).equals(q.get("passwd"))) {
                    return "{\"code\":-1,\"msg\":\"账号或密码错误\"}";
                }
                if (path.endsWith("/send")) {
                    return send(account, q.get("phonelist"), q.get("content")) ? "{\"code\":0,\"msg\":\"发送成功\"}" : "{\"code\":-3,\"msg\":\"余额不足\"}";
                }
                return "{\"code\":0,\"balance\":" + balances.get(account) + "}";
            }
            case "dysmsapi.aliyuncs.com":
                return ali(query(raw, "utf-8"));
            case "api.cnsms.cn": {
                Map<String, String> q = query(raw, "utf-8");
                return !q.get("pwd").equals(smsPasswords.get(q.get("uid"))) ? "101" : send(q.get("uid"), q.get("mobile"), q.get("content")) ? "100" : "104";
            }
            default:
                return "404 " + host;
        }
    }

    /** sends to each phone of a comma-separated list while the balance lasts */
    private boolean send(String account, String phones, String text) {
        for (String phone : phones.split(",")) {
            if (balances.merge(account, -1, Integer::sum) < 0) {
                balances.merge(account, 1, Integer::sum);
                return false;
            }
            sms.add(new String[] {account, phone, text});
            show("sms " + account + " " + phone + " " + text);
        }
        return true;
    }

    private void show(String line) {
        if (shown != null) {
            shown.println(line);
        }
    }

    private String ali(Map<String, String> q) {
        String account = q.get("AccessKeyId");
        String signature = q.remove("Signature");
        StringBuilder canonical = new StringBuilder();
        q.forEach((key, value) -> canonical.append('&').append(percent(key)).append('=').append(percent(value)));
        String code;
        if (!smsPasswords.containsKey(account)) {
            code = "InvalidAccessKeyId.NotFound";
        } else if (!hmac("GET&%2F&" + percent(canonical.substring(1)), smsPasswords.get(account) + "&").equals(signature)) {
            code = "SignatureDoesNotMatch";
        } else {
            code = send(account, q.get("PhoneNumbers"), q.get("TemplateParam")) ? "OK" : "isv.AMOUNT_NOT_ENOUGH";
        }
        return "{\"Code\":\"" + code + "\",\"Message\":\"" + code + "\",\"RequestId\":\"" + UUID.randomUUID() + "\"}";
    }

    private static String percent(String value) {
        try {
            return URLEncoder.encode(value, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs the stand-in on 127.0.0.1 ports 80, 443 and 8890 (as root) with the accounts named in the
     * arguments: app=ID:SECRET, suite=ID:SECRET:TICKET, sms=ACCOUNT:PWD:BALANCE, and user=USERID, for
     * whom it prints the login code that WeChat's login page would hand out. It prints a line for
     * each message and SMS it records.
     */
    public static void main(String[] args) throws Exception {
        GatewayServer server = new GatewayServer();
        server.shown = System.out;
        for (String arg : args) {
            String[] v = arg.substring(arg.indexOf('=') + 1).split(":");
            if (arg.startsWith("app=")) {
                server.app(v[0], v[1]);
            } else if (arg.startsWith("suite=")) {
                server.suite(v[0], v[1], v[2]);
            } else if (arg.startsWith("sms=")) {
                server.smsAccount(v[0], v[1], Integer.parseInt(v[2]));
            } else if (arg.startsWith("user=")) {
                System.out.println("login code of " + v[0] + ": " + server.userCode(v[0]));
            }
        }
        server.start("127.0.0.1", 80, 443, 8890, "stubs/standin/gateway/standin.p12");
        System.out.println("stand-in gateway on 127.0.0.1:80, 443 and 8890");
    }
}
