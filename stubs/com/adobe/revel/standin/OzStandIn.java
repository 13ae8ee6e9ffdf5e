/*
 * Stand-in for the Oz photo service, on this machine (http://localhost:18765/). It keeps its
 * accounts, catalogs and the assets uploaded to them in memory: a 401 challenge naming the IMS
 * stand-in, the version, the account of a bearer token, the user's catalogs, new catalogs, asset
 * revisions with their metadata, renditions and master (412 for a revision it already holds), and
 * delete of an asset. reset() sets up three accounts: one new (CREATED, no catalog yet), one
 * subscribed with two catalogs and an invitation to a third, and one whose trial has expired.
 */
package com.adobe.revel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OzStandIn implements HttpHandler {
    public static final int PORT = 18765;
    public static final String CREATED = "created@example.com";
    public static final String VALID = "valid@example.com";
    public static final String EXPIRED = "expired@example.com";

    public static class Account {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String email;
        public final String firstName;
        public volatile String status;

        Account(String email, String firstName, String status) {
            this.email = email;
            this.firstName = firstName;
            this.status = status;
        }
    }

    public static class Catalog {
        public final String id;
        public final String name;
        public final Account owner;
        public final Account invited;
        public final Map<String, Map<String, Revision>> assets = new LinkedHashMap<>();

        Catalog(String id, String name, Account owner, Account invited) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.invited = invited;
        }
    }

    public static class Revision {
        public final String id;
        public final JSONObject metadata;
        public final String sha256;
        /** The bytes received: by X-Rendition-Type, and "master". */
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Revision(String id, JSONObject metadata, String sha256) {
            this.id = id;
            this.metadata = metadata;
            this.sha256 = sha256;
        }
    }

    private final ImsStandIn mIms;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Catalog> catalogs = new LinkedHashMap<>();
    /** When set, an upload of a master waits for it, as a slow connection would. */
    private volatile java.util.concurrent.CountDownLatch masterGate;
    /** When set, a revision it already holds is answered 412 with no body. */
    public volatile boolean bare412;
    /** Each request, as "METHOD path", in the order received. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    OzStandIn(ImsStandIn ims) {
        mIms = ims;
    }

    /** Starts over with the three accounts; the valid one is the one the IMS stand-in signs in. */
    public synchronized void reset() {
        accounts.clear();
        catalogs.clear();
        requests.clear();
        bare412 = false;
        Account created = add(new Account(CREATED, "Casey", "created"));
        Account valid = add(new Account(VALID, "Val", "subscribed"));
        Account expired = add(new Account(EXPIRED, "Max", "trial_expired"));
        add(new Catalog(uuid(), "Val's Carousel", valid, null));
        add(new Catalog(uuid(), "Trips", valid, null));
        add(new Catalog(uuid(), "Max's Carousel", expired, valid));
        mIms.signInAs = valid.id;
        mIms.tokenLifetimeSeconds = 3600;
    }

    private Account add(Account account) {
        accounts.put(account.email, account);
        return account;
    }

    private void add(Catalog catalog) {
        catalogs.put(catalog.id, catalog);
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    /** The catalogs that the account owns, in the order they were made. */
    public synchronized List<Catalog> catalogsOf(String email) {
        List<Catalog> owned = new ArrayList<>();
        for (Catalog catalog : catalogs.values()) {
            if (catalog.owner.email.equals(email)) {
                owned.add(catalog);
            }
        }
        return owned;
    }

    /** Holds each upload of a master until the returned hold is closed. */
    public AutoCloseable holdMasters() {
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        masterGate = gate;
        return () -> {
            masterGate = null;
            gate.countDown();
        };
    }

    private static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        java.util.concurrent.CountDownLatch gate = masterGate;
        if (gate != null && exchange.getRequestURI().getPath().endsWith("/master")) {
            requests.add("WAIT master");
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            synchronized (this) {
                respond(exchange, body);
            }
        } catch (JSONException e) {
            Http.send(exchange, 400, null);
        }
    }

    private void respond(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(method + " " + path);
        String[] parts = path.split("/");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String accountId = mIms.accountOf(authorization == null ? null : authorization.replace("Bearer ", ""));
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.id.equals(accountId)) {
                account = a;
            }
        }

        if (path.equals("version")) {
            Http.send(exchange, 200, new JSONObject().put("version", "1.0"));
        } else if (account == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Bearer realm=\"oz\", auth_url=\"http://localhost:" + ImsStandIn.PORT + "/ims/authorize\"");
            Http.send(exchange, 401, null);
        } else if (parts[0].equals("accounts") && parts.length == 2) {
            if (parts[1].equals("00000000000000000000000000000000") || parts[1].equals(account.id)) {
                Http.send(exchange, 200, new JSONObject().put("id", account.id).put("email", account.email)
                        .put("first_name", account.firstName).put("status", account.status));
            } else {
                Http.send(exchange, 403, null);
            }
        } else if (path.equals("catalogs") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Catalog catalog : catalogs.values()) {
                if (catalog.owner == account || catalog.invited == account) {
                    list.put(new JSONObject().put("id", catalog.id).put("name", catalog.name)
                            .put("share_state", catalog.owner == account ? "private" : "invited"));
                }
            }
            Http.send(exchange, 200, new JSONObject().put("catalogs", list));
        } else if (parts[0].equals("catalogs") && parts.length == 2 && method.equals("PUT")) {
            String name = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name");
            add(new Catalog(parts[1], name, account, null));
            if (account.status.equals("created")) {
                account.status = "trial";
            }
            Http.send(exchange, 201, null);
        } else if (parts[0].equals("catalogs") && parts.length >= 4) {
            Catalog catalog = catalogs.get(parts[1]);
            if (account.status.endsWith("expired")) {
                Http.send(exchange, 403, null);
            } else if (catalog == null || catalog.owner != account || !parts[2].equals("assets")) {
                Http.send(exchange, 404, null);
            } else {
                asset(exchange, method, parts, catalog, body);
            }
        } else {
            Http.send(exchange, 404, null);
        }
    }

    /** catalogs/{c}/assets/{a}[/revisions/{r}[/renditions/{id} | /master]] */
    private void asset(HttpExchange exchange, String method, String[] parts, Catalog catalog, byte[] body)
            throws IOException, JSONException {
        Map<String, Revision> revisions = catalog.assets.get(parts[3]);
        if (parts.length == 4 && method.equals("DELETE")) {
            Http.send(exchange, catalog.assets.remove(parts[3]) != null ? 200 : 404, null);
        } else if (parts.length == 6 && method.equals("PUT")) {
            String sha = exchange.getRequestHeaders().getFirst("If-None-Match");
            for (Map.Entry<String, Map<String, Revision>> asset : catalog.assets.entrySet()) {
                for (Revision held : asset.getValue().values()) {
                    if (sha != null && sha.equals(held.sha256)) {
                        if (bare412) {
                            Http.send(exchange, 412, null);
                            return;
                        }
                        JSONObject links = new JSONObject();
                        for (String file : held.files.keySet()) {
                            links.put(file.equals("master") ? "/rels/master" : "/rels/rendition_type/" + file,
                                    new JSONObject().put("href", "catalogs/" + catalog.id + "/assets/" + asset.getKey()));
                        }
                        JSONObject revision = new JSONObject().put("links", links)
                                .put("id", "oz:asset:" + asset.getKey() + ":revision:" + held.id);
                        String answer = "{\"code\":412}" + new JSONObject().put("revisions", new JSONArray().put(revision));
                        exchange.sendResponseHeaders(412, answer.length());
                        exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
                        exchange.close();
                        return;
                    }
                }
            }
            JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("payload");
            catalog.assets.computeIfAbsent(parts[3], a -> new LinkedHashMap<>()).put(parts[5], new Revision(parts[5], metadata, sha));
            Http.send(exchange, 201, null);
        } else if (parts.length >= 7 && method.equals("PUT") && revisions != null && revisions.get(parts[5]) != null) {
            String type = parts[6].equals("master") ? "master" : exchange.getRequestHeaders().getFirst("X-Rendition-Type");
            revisions.get(parts[5]).files.put(type, body);
            Http.send(exchange, 201, null);
        } else {
            Http.send(exchange, 404, null);
        }
    }
}
