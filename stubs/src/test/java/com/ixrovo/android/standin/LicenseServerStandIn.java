/*
 * Stands in for the license-manager web service that the app's webservices.Wrapper talks to (the API url of
 * Constants.ENV): a small HTTP server on 127.0.0.1 with accounts (salted password hashes), tokens with expiry,
 * roles, profiles, and the usage reports and calibration-certificate requests it received. It answers in the JSON
 * forms the app reads and its errors in the "errors"/"error" bodies the app reads. It refuses every license check.
 */
package com.ixrovo.android.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixrovo.android.Environment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class LicenseServerStandIn {

    /** Text of every license-check refusal (never "Unrecognized device token", which would sign the user out). */
    public static final String LICENSE_REFUSED = "License check refused: no license is granted to this device";
    private static final String PASSWORD_RULE = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{6,}$";
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    public static class Account {
        public String email, firstName, lastName, businessName, phoneNumber, device;
        public int roleId, licenseType = 1;
        String salt, passwordHash;
    }

    /** One request as received: its fields are the form or JSON keys, lower case without underscores. */
    public static class Received {
        public final String path, query, email, body;
        public final Map<String, String> fields;

        Received(String path, String query, String email, Map<String, String> fields, String body) {
            this.path = path;
            this.query = query;
            this.email = email;
            this.fields = fields;
            this.body = body;
        }
    }

    private static class Refusal extends Exception {
        final int status;
        final Map<String, Object> body;

        Refusal(int status, Map<String, Object> body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<Integer, String> roles = new LinkedHashMap<>();
    private final List<Received> received = new ArrayList<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    public LicenseServerStandIn() {
        roles.put(21, "Balancer");
        roles.put(22, "Contractor");
        roles.put(23, "Facility manager");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Account addAccount(String email, String password, String firstName, String lastName,
                                           String businessName, String phoneNumber, int roleId) {
        Account account = new Account();
        account.email = email;
        account.firstName = firstName;
        account.lastName = lastName;
        account.businessName = businessName;
        account.phoneNumber = phoneNumber;
        account.roleId = roleId;
        setPassword(account, password);
        accounts.put(email.toLowerCase(Locale.US), account);
        return account;
    }

    public synchronized Account getAccount(String email) {
        return accounts.get(email.toLowerCase(Locale.US));
    }

    public synchronized boolean hasPassword(String email, String password) {
        Account account = getAccount(email);
        return account != null && matches(account, password);
    }

    /** Accepts tokens that were handed out elsewhere, e.g. to a user that a test or run signed in itself. */
    public synchronized void addSession(String email, String accessToken, String refreshToken, long expiresMillis) {
        accessTokens.put(accessToken, new Object[]{email.toLowerCase(Locale.US), expiresMillis});
        refreshTokens.put(refreshToken, email.toLowerCase(Locale.US));
    }

    /** The requests received on {@code path} (e.g. "api/probeusage"), oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> found = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equalsIgnoreCase("/" + path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Runs under the instance lock, so requests are answered one at a time. Each request is
     * recorded before it is routed, with the caller's email when the bearer token is valid, so
     * refused and unknown paths also show up in received().
     */
    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        Map<String, String> fields = fields(body);
        Account caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        received.add(new Received(path, query, caller == null ? null : caller.email, fields, body));
        int status = 200;
        Object answer;
        try {
            answer = route(exchange.getRequestMethod() + " " + path.toLowerCase(Locale.US), fields, caller);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = refusal.body;
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(String route, Map<String, String> f, Account caller) throws Refusal {
        switch (route) {
            case "POST /token":
                return token(f);
            case "GET /api/roles":
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, String> role : roles.entrySet()) {
                    list.add(map("server_id", role.getKey(), "name", role.getValue()));
                }
                return map("success", true, "errors", list(), "Data", list);
            case "POST /api/register":
                return register(f);
            case "POST /api/forgottenpassword":
                // This only looks the address up. A known address gets the plain success body and
                // nothing else is done.
                if (getAccount(String.valueOf(f.get("email"))) == null) {
                    throw errors(400, "Invalid email");
                }
                return ok();
            case "GET /api/checklicense":
                // Every signed-in caller gets this 403 refusal. A caller without a valid token
                // gets the 401 from signedIn first.
                signedIn(caller);
                throw errors(403, LICENSE_REFUSED);
            case "POST /api/probeusage":
            case "POST /api/sendcalibrationcertificate":
                // The reported fields are not checked. Any signed-in caller gets the success body,
                // and the request stays in received() for a test to inspect.
                signedIn(caller);
                return ok();
            case "GET /api/getprofile":
                Account a = signedIn(caller);
                return map("success", true, "errors", list(), "Data", map("first_name", a.firstName,
                        "last_name", a.lastName, "email", a.email, "business_name", a.businessName,
                        "phone_number", a.phoneNumber, "role_id", a.roleId));
            case "POST /api/updateprofile":
                a = signedIn(caller);
                int roleId = role(f.get("roleid"));
                required(f, "firstname", "lastname", "phonenumber");
                a.firstName = f.get("firstname");
                a.lastName = f.get("lastname");
                a.businessName = f.get("businessname");
                a.phoneNumber = f.get("phonenumber");
                a.roleId = roleId;
                return ok();
            case "POST /api/changepassword":
                a = signedIn(caller);
                if (!matches(a, f.get("currentpassword"))) {
                    throw errors(400, "Incorrect password.");
                }
                setPassword(a, checkedPassword(f.get("newpassword")));
                return ok();
            default:
                throw new Refusal(404, map("error", "Not Found"));
        }
    }

    private Object token(Map<String, String> f) throws Refusal {
        Account account;
        if ("password".equals(f.get("granttype"))) {
            account = getAccount(String.valueOf(f.get("username")));
            if (account == null || !matches(account, f.get("password"))) {
                throw new Refusal(400, map("error", "invalid_grant",
                        "error_description", "The user name or password is incorrect."));
            }
            account.device = f.get("guid");
        } else if ("refresh_token".equals(f.get("granttype"))) {
            // Removing the refresh token makes it single use. The access token issued with it
            // stays in accessTokens until it expires.
            String email = refreshTokens.remove(String.valueOf(f.get("refreshtoken")));
            if (email == null) {
                throw new Refusal(400, map("error", "invalid_grant"));
            }
            account = accounts.get(email);
        } else {
            throw new Refusal(400, map("error", "unsupported_grant_type"));
        }
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        addSession(account.email, accessToken, refreshToken, expires);
        return map("access_token", accessToken, "refresh_token", refreshToken,
                "expires", new SimpleDateFormat(Environment.SERVER_DATE_FORMAT).format(new Date(expires)),
                "account_level", account.licenseType);
    }

    private Object register(Map<String, String> f) throws Refusal {
        required(f, "email", "password", "firstname", "lastname", "phonenumber");
        String email = f.get("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw errors(400, "Invalid email");
        }
        if (getAccount(email) != null) {
            throw errors(400, "This email address is already registered.");
        }
        int roleId = role(f.get("roleid"));
        Account account = addAccount(email, checkedPassword(f.get("password")), f.get("firstname"),
                f.get("lastname"), f.get("businessname"), f.get("phonenumber"), roleId);
        account.device = f.get("mobileid");
        return ok();
    }

    private Account signedIn(Account caller) throws Refusal {
        if (caller == null) {
            throw errors(401, "You have to log in in order to use the api");
        }
        return caller;
    }

    private int role(String roleId) throws Refusal {
        try {
            int id = Integer.parseInt(roleId);
            if (roles.containsKey(id)) {
                return id;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw errors(400, "Unknown role: " + roleId);
    }

    private static void required(Map<String, String> f, String... keys) throws Refusal {
        for (String key : keys) {
            if (f.get(key) == null || f.get(key).trim().isEmpty()) {
                throw errors(400, "The field " + key + " is required.");
            }
        }
    }

    private static String checkedPassword(String password) throws Refusal {
        if (password == null || !password.matches(PASSWORD_RULE)) {
            throw errors(400, "Password must be at least 6 characters long and contain a digit, a lower case and "
                    + "an upper case letter.");
        }
        return password;
    }

    private Account caller(String authorization) {
        if (authorization == null || !authorization.toLowerCase(Locale.US).startsWith("bearer ")) {
            return null;
        }
        Object[] session = accessTokens.get(authorization.substring(7).trim());
        // An unknown or expired token makes the request anonymous rather than refused. Only routes
        // that call signedIn then answer 401; token, roles, register and forgottenpassword still
        // work.
        if (session == null || System.currentTimeMillis() > (Long) session[1]) {
            return null;
        }
        return accounts.get((String) session[0]);
    }

    private static boolean matches(Account account, String password) {
        return account.passwordHash.equals(hash(account.salt, password));
    }

    private static void setPassword(Account account, String password) {
        account.salt = UUID.randomUUID().toString();
        account.passwordHash = hash(account.salt, password);
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form fields or a JSON object's top-level values, keyed in lower case without underscores. */
    private static Map<String, String> fields(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        // A body is read as JSON only when it begins with a brace; anything else is taken as a
        // URL-encoded form. Keys are folded by key(), so "first_name", "FirstName" and "firstname"
        // all land on "firstname".
        if (body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(body).getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                fields.put(key(entry.getKey()), value.isJsonNull() ? null
                        : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(key(URLDecoder.decode(parts[0], "UTF-8")),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    private static String key(String name) {
        return name.replace("_", "").toLowerCase(Locale.US);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Refusal errors(int status, String error) {
        return new Refusal(status, map("success", false, "errors", list(error)));
    }

    private static Map<String, Object> ok() {
        return map("success", true, "errors", list());
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
