/*
 * Stand-in for the app's back end, written from the app's calls (src/main/java);
 * not the real server. Data lives in memory only, loaded at start from stubs/backend/seed.json
 * (path relative to the working directory = project root; override with -Dbackend.seed=...).
 * This file: HTTP server, routing, form/query parsing, token auth, JSON envelope, store, seed, paging/search.
 *
 * Listens on http://127.0.0.1:18765 (servidor_key = http://127.0.0.1:18765, servidor_hori = .../horimetro).
 * Run from the project root: javac -cp gson.jar:junit.jar -d out stubs/backend/*.java
 *                            java -cp out:gson.jar:junit.jar backend.BackendServer
 * Tests: Surefire listener backend.BackendServer$Listener starts it once per test JVM (idempotent;
 * a port already bound is taken as the server already running).
 * Requests: GET query / POST application/x-www-form-urlencoded; token in header "Authorization: <auth_token>".
 * Answers: always HTTP 200, {"status":int,"message":String,"data":...}; creates also carry "id" (new row id).
 *
 * Seeded logins (e-mail / senha), client 1 unless noted:
 *   admin@exemplo.com / admin123          user 1, administrator (id_perfil 2), all perms
 *   user@exemplo.com / user123            user 2, id_perfil 3, perms gerenciar_ss;gerenciar_os;concluir_os;rel_horas;
 *                                         linked to maodeobra 2 (M002 Maria Souza)
 *   inativo@exemplo.com / inativo123      user 3, inactive -> login code 3
 *   manutencao@exemplo.com / manut123     user 6, id_perfil 3, bound to departamento 1 (MAN): scoped lists
 *   desativado@exemplo.com / desativado123  client 2, servico_ativo "N" -> login code 4
 *   limite@exemplo.com / limite123        client 3 admin; limite_uso 2 already used by 1 OS + 1 SS -> code 5
 * Client 1 data: departamentos 1 MAN, 2 PRO, 3 ADM; setores 1 MEC, 2 ELE (dept 1), 3 ENV (dept 2); centros 1 CC100,
 * 2 CC200; ativos 1 A001 (horímetro 1), 2 A002, 3 A003, 4 A004 (inactive); maodeobras 1 M001, 2 M002, 3 M003
 * (inactive); horímetros 1 (linked to A001), 2 (free); preventivas 1 PRV01 (3 etapas), 2 PRV02 (2 etapas);
 * tipos de OS 1 Corretiva, 2 Preventiva, 3 Checklist; SS 1 (X), 2 (A), 3 (R); OS 1 (P, preventive, etapas),
 * 2 (P), 3 (C, with hours); checklist 1 CHK01 (P, ativos A001 + A002, 2 items); modules [1,2,3].
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class BackendServer {
    public static final int PORT = 18765;
    static final String SEED = System.getProperty("backend.seed", "stubs/backend/seed.json");
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Object LOCK = new Object();
    static final Map<String, List<JsonObject>> DB = new HashMap<>();
    static final Map<String, Integer> TOKENS = new HashMap<>();
    static final Map<String, Integer> SEQ = new HashMap<>();
    static final Map<String, Handler> ROUTES = new HashMap<>();
    static final SecureRandom RND = new SecureRandom();
    static final int PAGE = 10;
    private static HttpServer server;

    interface Handler { JsonObject handle(Req r); }

    /** One request: merged query+body parameters, and (after auth) the logged user. */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        JsonObject user;
        int cli;
        Req(JsonObject user) { this.user = user; cli = I(user, "id_cliente"); }
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return p.containsKey(k); }
        int i(String k) { return toInt(p.get(k)); }
        /** Nullable date parameter; "" and "null" give null. */
        String dt(String k) { String v = s(k); return v.isEmpty() || v.equals("null") ? null : normDt(v); }
        /** Values of PHP-style keys name[i][field], in index order. */
        List<String> arr(String name, String field) {
            TreeMap<Integer, String> m = new TreeMap<>();
            String pre = name + "[", suf = "][" + field + "]";
            for (Map.Entry<String, String> e : p.entrySet()) {
                String k = e.getKey();
                if (k.startsWith(pre) && k.endsWith(suf)) {
                    int idx = toInt(k.substring(pre.length(), k.length() - suf.length()));
                    m.put(idx, e.getValue().trim());
                }
            }
            return new ArrayList<>(m.values());
        }
    }

    // --- start / stop

    public static synchronized void start() {
        if (server != null) return;
        HttpServer s;
        try {
            loadSeed();
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (Exception e) {
            try {
                new java.net.Socket("127.0.0.1", PORT).close();
                System.out.println("[backend] port " + PORT + " in use; assuming the server is already running");
                return;
            } catch (java.io.IOException notRunning) {
                throw new RuntimeException("backend: cannot start (seed " + SEED + " must exist relative to the working directory)", e);
            }
        }
        Cadastros.register();
        Servicos.register();
        Checklists.register();
        s.createContext("/", BackendServer::serve);
        s.setExecutor(Executors.newFixedThreadPool(4, rn -> { Thread t = new Thread(rn, "backend"); t.setDaemon(true); return t; }));
        Thread d = new Thread(s::start); // the HTTP dispatcher inherits daemon status: a test JVM may exit
        d.setDaemon(true);
        d.start();
        try { d.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        server = s;
        System.out.println("[backend] listening on http://127.0.0.1:" + PORT);
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Surefire listener: starts the server once per test JVM before any test runs. */
    public static class Listener extends org.junit.runner.notification.RunListener {
        @Override public void testRunStarted(org.junit.runner.Description d) { start(); }
    }

    // --- HTTP

    static void serve(HttpExchange ex) {
        JsonObject out;
        try {
            Req r = new Req(null);
            String q = ex.getRequestURI().getRawQuery(); // raw non-ASCII arrives as ISO-8859-1 chars: re-read as UTF-8
            parse(q == null ? null : new String(q.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            parse(new String(body, StandardCharsets.UTF_8), r.p);
            String path = ex.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            synchronized (LOCK) { out = route(path, ex.getRequestHeaders().getFirst("Authorization"), r); }
        } catch (Exception e) {
            e.printStackTrace();
            out = err(2, "Erro interno do servidor");
        }
        try {
            byte[] b = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception e) {
            ex.close();
        }
    }

    static JsonObject route(String path, String token, Req r) {
        Handler h = ROUTES.get(path);
        if (h == null) return err(2, "Endereço desconhecido: " + path);
        if (!path.equals("/usuarios/login") && !path.equals("/clientes/cadastrar_cliente")) {
            Integer uid = token == null ? null : TOKENS.get(token.trim().replaceFirst("^(?i)bearer\\s+", ""));
            JsonObject u = uid == null ? null : byId("usuarios", uid);
            JsonObject c = u == null ? null : byId("clientes", I(u, "id_cliente"));
            if (u == null || c == null || !"S".equals(S(u, "ativo")) || !"S".equals(S(c, "servico_ativo")))
                return err(2, "Sessão inválida ou expirada. Entre novamente.");
            r.user = u;
            r.cli = I(u, "id_cliente");
        }
        return h.handle(r);
    }

    /** Lenient x-www-form-urlencoded parser: '+' = space, valid %xx decoded, anything else literal. */
    static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            if (!k.isEmpty()) into.put(k, v);
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                int j = i; // copy the run of plain characters as UTF-8
                while (j < s.length() && s.charAt(j) != '%' && s.charAt(j) != '+') j++;
                b.writeBytes(j == i ? new byte[]{(byte) (c == '+' ? ' ' : c)} : s.substring(i, j).getBytes(StandardCharsets.UTF_8));
                i = Math.max(i, j - 1);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static int hex(char c) { return Character.digit(c, 16); }

    // --- envelope

    static JsonObject res(int status, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", msg == null ? "" : msg);
        o.add("data", data == null ? new JsonArray() : data);
        return o;
    }
    static JsonObject ok(String msg) { return res(1, msg, null); }
    static JsonObject err(int status, String msg) { return res(status, msg, null); }
    /** Success of a create: also tells the new id (extra key, not read by the app). */
    static JsonObject created(String msg, JsonObject row) { JsonObject o = ok(msg); o.addProperty("id", I(row, "id")); return o; }

    /** Page `page` (0-based, 10 rows) of the rows: status 1 with rows, else 2 with []. */
    static JsonObject page(Req r, List<JsonObject> rows) {
        int pg = Math.max(0, r.i("page"));
        JsonArray a = new JsonArray();
        for (int k = pg * PAGE; k < rows.size() && k < (pg + 1) * PAGE; k++) a.add(rows.get(k));
        return a.size() > 0 ? res(1, "Registros encontrados", a) : res(2, "Nenhum registro encontrado", new JsonArray());
    }
    /** Filters (raw row), maps to the answer row, searches `condicao` over cols, then pages. */
    static JsonObject query(Req r, List<JsonObject> rows, java.util.function.Function<JsonObject, JsonObject> out, Predicate<JsonObject> keep, String... cols) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : rows) if (keep.test(o)) { JsonObject x = out.apply(o); if (matches(r, x, cols)) l.add(x); }
        return page(r, l);
    }
    /** Unpaged list: status 1 with rows, else 2 with []. */
    static JsonObject list(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a.size() > 0 ? res(1, "Registros encontrados", a) : res(2, "Nenhum registro encontrado", a);
    }

    /** Case-insensitive "contains" of `condicao` over the given columns; empty condicao = all. */
    static boolean matches(Req r, JsonObject row, String... cols) {
        String c = r.s("condicao").toLowerCase(Locale.ROOT);
        if (c.isEmpty()) return true;
        for (String col : cols) {
            JsonElement e = row.get(col);
            if (e != null && !e.isJsonNull() && e.getAsString().toLowerCase(Locale.ROOT).contains(c)) return true;
        }
        return false;
    }
    /** `ativo=S` filter (picker screens). */
    static boolean activeOk(Req r, JsonObject row) { return !"S".equals(r.s("ativo")) || "S".equals(S(row, "ativo")); }
    /** Department scope: the logged user's department, else the id_departamento parameter (0 = none). */
    static int dept(Req r) { int d = I(r.user, "id_departamento"); return d != 0 ? d : r.i("id_departamento"); }

    // --- store

    static List<JsonObject> t(String table) { return DB.computeIfAbsent(table, k -> new ArrayList<>()); }
    static JsonObject byId(String table, int id) {
        if (id == 0) return null;
        for (JsonObject o : t(table)) if (I(o, "id") == id) return o;
        return null;
    }
    /** Row of this client (null when unknown or another client's). */
    static JsonObject find(String table, int id, int cli) {
        JsonObject o = byId(table, id);
        return o != null && I(o, "id_cliente") == cli ? o : null;
    }
    static List<JsonObject> where(String table, Predicate<JsonObject> f) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : t(table)) if (f.test(o)) l.add(o);
        return l;
    }
    static List<JsonObject> of(String table, int cli) { return where(table, o -> I(o, "id_cliente") == cli); }
    /** Adds the row with a fresh id (ids are never reused). */
    static JsonObject insert(String table, JsonObject row) {
        row.addProperty("id", SEQ.merge(table, 1, Integer::sum));
        t(table).add(row);
        return row;
    }
    static boolean delete(String table, int id) { return t(table).removeIf(o -> I(o, "id") == id); }
    /** Another row of the client with the same codigo (case-insensitive)? */
    static boolean dup(String table, int cli, String codigo, int exceptId, Predicate<JsonObject> scope) {
        for (JsonObject o : of(table, cli))
            if (I(o, "id") != exceptId && S(o, "codigo") != null && S(o, "codigo").equalsIgnoreCase(codigo) && scope.test(o)) return true;
        return false;
    }
    /** Any row of `table` whose `field` equals id? (record in use) */
    static boolean used(int id, String... tableField) {
        for (int k = 0; k < tableField.length; k += 2) {
            String f = tableField[k + 1];
            for (JsonObject o : t(tableField[k])) if (I(o, f) == id) return true;
        }
        return false;
    }
    /** Copies an optional link id into the row; false when set but not a row of this client. */
    static boolean link(Req r, JsonObject row, String param, String table) {
        int id = r.i(param);
        if (id != 0 && find(table, id, r.cli) == null) return false;
        row.addProperty(param, id);
        return true;
    }
    /** String field of the linked row, or null. */
    static String lbl(String table, int id, String field) { JsonObject o = byId(table, id); return o == null ? null : S(o, field); }
    /** Copies fields of the linked row into x under other names: pairs (answer key, field); null when unlinked. */
    static JsonObject join(JsonObject x, String table, int id, String... keyField) {
        for (int k = 0; k < keyField.length; k += 2) x.addProperty(keyField[k], lbl(table, id, keyField[k + 1]));
        return x;
    }

    static int I(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return 0;
        try { return e.getAsInt(); } catch (Exception x) { return 0; }
    }
    static String S(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    static int toInt(String v) {
        if (v == null) return 0;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return 0; }
    }
    static String now() { return LocalDateTime.now().format(DT); }
    /** Parses yyyy-MM-dd[ HH:mm[:ss]] (or with 'T'); null when invalid. */
    static LocalDateTime pdt(String v) {
        if (v == null) return null;
        v = v.trim().replace('T', ' ');
        if (v.length() == 10) v += " 00:00:00";
        else if (v.length() == 16) v += ":00";
        else if (v.length() > 19) v = v.substring(0, 19);
        try { return LocalDateTime.parse(v, DT); } catch (Exception e) { return null; }
    }
    /** Normalised date text (yyyy-MM-dd HH:mm:ss) or the raw text if unparseable. */
    static String normDt(String v) { LocalDateTime d = pdt(v); return d == null ? v : d.format(DT); }
    static String token() { byte[] b = new byte[24]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
    static JsonObject copy(JsonObject o) { return o.deepCopy(); }
    static void merge(JsonObject into, JsonObject from) { for (String k : from.keySet()) into.add(k, from.get(k)); }
    /** JsonObject from (key, value) pairs (values: numbers, strings, null, arrays, JsonElements). */
    static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }
    static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], GSON.toJsonTree(kv[k + 1]));
        return o;
    }

    // --- seed

    static void loadSeed() throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get(SEED), StandardCharsets.UTF_8)).getAsJsonObject();
        DB.clear();
        TOKENS.clear();
        SEQ.clear();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> l = t(e.getKey());
            for (JsonElement x : e.getValue().getAsJsonArray()) {
                l.add(x.getAsJsonObject());
                SEQ.merge(e.getKey(), I(x.getAsJsonObject(), "id"), Math::max);
            }
        }
    }
}
