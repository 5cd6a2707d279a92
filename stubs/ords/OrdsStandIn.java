/*
 * Stand-in for the Oracle REST Data Services (ORDS) service of the hotel front-office database.
 * Serves what db/ords/OrdsHandler calls, under the db-url prefix, from the tables of data.json;
 * what is posted is kept in memory and printed on standard output. Not part of the product.
 * Start: see README ("ORDS stand-in").
 */
package ords;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class OrdsStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    public final Properties settings = new Properties();
    public final ObjectNode data;
    private HttpServer server;
    private long nextId = 1000;

    public OrdsStandIn(File dir) throws IOException {
        try (InputStream in = new FileInputStream(new File(dir, "ords.properties"))) {
            settings.load(in);
        }
        data = (ObjectNode) JSON.readTree(new File(dir, settings.getProperty("data", "data.json")));
    }

    public static void main(String[] args) throws IOException {
        OrdsStandIn standIn = new OrdsStandIn(new File(args.length > 0 ? args[0] : "."));
        standIn.start();
        System.out.println("ORDS stand-in: http://localhost:" + standIn.settings.getProperty("port")
                + standIn.settings.getProperty("prefix"));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext(settings.getProperty("prefix", "") + "/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Reply extends Exception {
        final int status;

        Reply(int status, String greska) {
            super(greska);
            this.status = status;
        }
    }

    /**
     * Handling is synchronized, so this stub serves one request at a time over the shared
     * in-memory tables, whereas ORDS serves concurrent requests from a pool of database
     * connections.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode body;
        try {
            checkAuth(exchange, "Authorization", "rest-user", "rest-password");
            checkAuth(exchange, "it_auth", "db-user", "db-password");
            String[] path = exchange.getRequestURI().getPath()
                    .substring(settings.getProperty("prefix", "").length() + 1).split("/");
            JsonNode in = "POST".equals(exchange.getRequestMethod()) ? JSON.readTree(exchange.getRequestBody()) : null;
            body = route(exchange.getRequestMethod() + " " + path[0], path, in);
        } catch (Reply e) {
            status = e.status;
            body = NODES.objectNode().put("greska", e.getMessage());
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void checkAuth(HttpExchange exchange, String header, String user, String password) throws Reply {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (settings.getProperty(user) + ":" + settings.getProperty(password)).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst(header))) {
            throw new Reply(401, "Neispravni podaci za prijavu (" + header + ")");
        }
    }

    private JsonNode route(String call, String[] p, JsonNode in) throws Reply {
        int n = p.length;
        if (call.equals("GET sustav") && n == 2) return sustav(system(p[1]));
        if (call.equals("GET jezik") && n == 2) return find("s_jezici", "oznaka", p[1], "Nepoznati jezik");
        if (call.equals("GET sustav") && n == 3 && p[2].equals("zahtjev")) return oldestRequest(system(p[1]));
        if (call.equals("DELETE zahtjev") && n == 2) return deleteRequest(p[1]);
        if (call.equals("GET db") && n == 3 && p[1].equals("resync")) return resync(find("mptv_sustavi", "id", p[2], "Nepoznati sustav"));
        if (call.equals("GET guest") && n == 4 && p[2].equals("bill")) return bill(guestsByRbr(p[1]));
        if (call.equals("GET room") && n == 4 && p[2].equals("bill")) return bill(guestsInRoom(tv(p[1])));
        if (call.equals("POST pogreska") && n == 1) return store("ptvpog", (ObjectNode) in);
        if (n == 4 && call.equals("GET sustav") && p[2].equals("vrstaprograma")) return programKind(system(p[1]), p[3]);
        if (n == 4 && call.equals("POST sustav") && p[2].equals("charge")) return charge(system(p[1]), p[3], in);
        if (n == 3 && call.equals("POST sustav") && p[2].equals("roomstatus")) {
            system(p[1]);
            tv(in.path("soba").asText());
            return store("statusi_soba", (ObjectNode) in);
        }
        if (n >= 7 && p[2].equals("room") && p[6].equals("message")) {
            system(p[1]);
            if (call.equals("POST sustav") && n == 7) return message(tv(p[3]), p[5], in);
            if (call.equals("DELETE sustav") && n == 9) return readMark(p[5], p[7], p[8]);
        }
        throw new Reply(404, "Nepoznata putanja");
    }

    private List<ObjectNode> rows(String table) {
        List<ObjectNode> rows = new ArrayList<>();
        data.withArray(table).forEach(row -> rows.add((ObjectNode) row));
        return rows;
    }

    private ObjectNode find(String table, String column, String value, String greska) throws Reply {
        for (ObjectNode row : rows(table)) {
            if (row.path(column).asText().equals(value)) return row;
        }
        throw new Reply(404, greska + ": " + value);
    }

    private ObjectNode byId(String table, JsonNode id) {
        for (ObjectNode row : rows(table)) {
            if (!id.isMissingNode() && !id.isNull() && row.path("id").asText().equals(id.asText())) return row;
        }
        return null;
    }

    private ObjectNode system(String sifra) throws Reply {
        return find("mptv_sustavi", "sifra", sifra, "Nepoznati sustav");
    }

    private ObjectNode tv(String sifra) throws Reply {
        return find("mptv_tv", "sifra", sifra, "Nepoznata soba");
    }

    private static JsonNode copy(ObjectNode row, String... columns) {
        if (null == row) return NODES.nullNode();
        ObjectNode node = NODES.objectNode();
        for (String column : columns) {
            if (row.has(column)) node.set(column, row.get(column));
        }
        return node;
    }

    private ObjectNode sustav(ObjectNode row) {
        return ((ObjectNode) copy(row, "id", "sifra")).set("sptvVsustava", byId("sptv_vsustava", row.path("ptvvs_id")));
    }

    private JsonNode tvNode(ObjectNode row) {
        if (null == row) return NODES.nullNode();
        return ((ObjectNode) copy(row, "id", "sifra", "sj_id"))
                .set("mptvSustavi", sustav(byId("mptv_sustavi", row.path("ptvsus_id"))));
    }

    private JsonNode guestNode(ObjectNode row) {
        if (null == row) return NODES.nullNode();
        ObjectNode guest = (ObjectNode) copy(row, "id", "sj_id", "rbr", "god_poslovna", "titula", "ime", "prezime",
                "ozn_prisutnosti", "dat_dolaska_u_sj", "dat_odlaska");
        guest.set("sjezici", copy(byId("s_jezici", row.path("jez_id")), "id", "oznaka"));
        guest.set("sptvVPrograma", row.hasNonNull("ptvvprog_id")
                ? NODES.objectNode().set("id", row.get("ptvvprog_id")) : NODES.nullNode());
        return guest;
    }

    private List<ObjectNode> systemRequests(ObjectNode system) {
        List<ObjectNode> requests = new ArrayList<>();
        for (ObjectNode request : rows("tptv_zahtjevi")) {
            ObjectNode tv = byId("mptv_tv", request.path("ptvtv_id"));
            if (null != tv && tv.path("ptvsus_id").asLong() == system.path("id").asLong()) requests.add(request);
        }
        requests.sort(Comparator.comparingLong(r -> r.path("id").asLong()));
        return requests;
    }

    private JsonNode oldestRequest(ObjectNode system) {
        List<ObjectNode> requests = systemRequests(system);
        if (requests.isEmpty()) return NODES.objectNode();
        ObjectNode row = requests.get(0);
        ObjectNode request = (ObjectNode) copy(row, "id", "share_flag", "share_flag_old");
        ObjectNode kind = byId("sptv_vporuka", row.path("ptvvpor_id"));
        request.set("sptvVPoruka", copy(kind, "id", "naziv"));
        ObjectNode systemKind = null;
        for (ObjectNode vsVpor : rows("sptv_vs_vpor")) {
            if (vsVpor.path("ptvvpor_id").asLong() == row.path("ptvvpor_id").asLong()
                    && vsVpor.path("ptvvs_id").asLong() == system.path("ptvvs_id").asLong()) systemKind = vsVpor;
        }
        request.set("sptvVsVPor", null == systemKind ? NODES.nullNode() : ((ObjectNode) copy(systemKind, "id", "sifra"))
                .<ObjectNode>set("sptvVPoruka", copy(kind, "id", "naziv"))
                .set("sptvVSustava", byId("sptv_vsustava", system.path("ptvvs_id"))));
        request.set("mptvTv", tvNode(byId("mptv_tv", row.path("ptvtv_id"))));
        request.set("mptvTvOld", tvNode(byId("mptv_tv", row.path("ptvtv_id_old"))));
        request.set("gost", guestNode(byId("t_gosti", row.path("gost_id"))));
        request.set("tptvPoruke", copy(byId("tptv_poruke", row.path("ptvpor_id")), "id", "gost_id", "datum",
                "god_poslovna", "rbr", "tekst", "sat_primitka", "ozn_primatelja", "ptvtv_id"));
        request.put("izmjena_dat", System.currentTimeMillis() - row.path("starost_dana").asLong() * 24 * 3600 * 1000);
        return request;
    }

    private JsonNode deleteRequest(String id) throws Reply {
        ObjectNode request = find("tptv_zahtjevi", "id", id, "Nepoznati zahtjev");
        data.withArray("tptv_zahtjevi").remove(rows("tptv_zahtjevi").indexOf(request));
        System.out.println("ORDS stand-in: obrisan zahtjev " + request);
        return NODES.objectNode().put("value", true);
    }

    private List<ObjectNode> presentGuests() {
        List<ObjectNode> guests = new ArrayList<>();
        for (ObjectNode guest : rows("t_gosti")) {
            if ("P".equals(guest.path("ozn_prisutnosti").asText())) guests.add(guest);
        }
        return guests;
    }

    private List<ObjectNode> guestsInRoom(ObjectNode tv) {
        List<ObjectNode> guests = new ArrayList<>();
        for (ObjectNode guest : presentGuests()) {
            if (guest.path("sj_id").asLong() == tv.path("sj_id").asLong()) guests.add(guest);
        }
        return guests;
    }

    private List<ObjectNode> guestsByRbr(String rbr) {
        String padded = rbr.length() >= 6 ? rbr.substring(0, 6) : "000000".substring(rbr.length()) + rbr;
        List<ObjectNode> guests = new ArrayList<>();
        for (ObjectNode guest : presentGuests()) {
            if (guest.path("rbr").asText().equals(padded)) guests.add(guest);
        }
        return guests;
    }

    private String rights(ObjectNode guest, ObjectNode system) {
        try {
            return programKind(system, guest.path("ptvvprog_id").asText()).path("sifra").asText();
        } catch (Reply e) {
            return "TM";
        }
    }

    private JsonNode resync(ObjectNode system) {
        List<ObjectNode> rows = new ArrayList<>();
        for (ObjectNode tv : rows("mptv_tv")) {
            if (tv.path("ptvsus_id").asLong() != system.path("id").asLong()) continue;
            List<ObjectNode> guests = guestsInRoom(tv);
            for (ObjectNode guest : guests) {
                ObjectNode row = NODES.objectNode().put("id", "i#" + (rows.size() + 1)).put("sifra", tv.path("sifra").asText())
                        .put("gost_id", guest.path("id").asText()).put("rbr_gosta", guest.path("rbr").asText())
                        .put("ime", guest.path("ime").asText()).put("prezime", guest.path("prezime").asText())
                        .put("titula", guest.path("titula").asText()).put("rights", rights(guest, system));
                row.set("jezik", copy(byId("s_jezici", guest.path("jez_id")), "oznaka").path("oznaka"));
                row.set("dat_dolaska", guest.path("dat_dolaska_u_sj"));
                row.set("dat_odlaska", guest.path("dat_odlaska"));
                row.set("share_flag", guest.path("share_flag"));
                rows.add(row);
            }
            if (guests.isEmpty()) rows.add(NODES.objectNode().put("id", "o#" + (rows.size() + 1)).put("sifra", tv.path("sifra").asText()));
        }
        rows.sort(Comparator.<ObjectNode, String>comparing(r -> r.path("sifra").asText())
                .thenComparing(r -> r.path("rbr_gosta").asText("\uffff"))
                .thenComparing(r -> r.path("share_flag").asText("\uffff")));
        ObjectNode reply = NODES.objectNode();
        reply.putArray("resync_data").addAll(rows);
        return reply;
    }

    private JsonNode bill(List<ObjectNode> guests) {
        List<ObjectNode> items = new ArrayList<>();
        for (ObjectNode item : rows("racun")) {
            for (ObjectNode guest : guests) {
                if (item.path("gost_id").asLong() == guest.path("id").asLong()) {
                    items.add((ObjectNode) copy(item, "id", "datum", "opis", "iznos", "poredak"));
                }
            }
        }
        items.sort(Comparator.comparing(i -> i.path("poredak").asText()));
        ObjectNode reply = NODES.objectNode();
        reply.putArray("bill").addAll(items);
        return reply;
    }

    private JsonNode charge(ObjectNode system, String kind, JsonNode in) throws Reply {
        ObjectNode tv = null;
        for (ObjectNode row : rows("mptv_tv")) {
            if (row.path("sifra").asText().equals(in.path("soba").asText())
                    && row.path("ptvsus_id").asLong() == system.path("id").asLong()) tv = row;
        }
        ObjectNode item = NODES.objectNode().put("id", "T_" + nextId++).put("datum", System.currentTimeMillis());
        String day = LocalDate.now().toString().replace("-", "");
        if (kind.equals("paytv")) {
            if (null == tv) return NODES.objectNode().put("value", false);
            item.put("opis", "PayTV").put("iznos", in.path("iznos").asDouble()).put("poredak", "1PTV" + day);
        } else if (kind.equals("minibar")) {
            if (null == tv) return NODES.objectNode().put("value", "Nepoznata soba: " + in.path("soba").asText());
            ObjectNode article = null;
            for (ObjectNode row : rows("artikli")) {
                if (row.path("sifra").asText().equals(in.path("sifra_artikla").asText())) article = row;
            }
            if (null == article) return NODES.objectNode().put("value", "Nepoznati artikl: " + in.path("sifra_artikla").asText());
            item.put("opis", article.path("naziv").asText())
                    .put("iznos", article.path("cijena").asDouble() * in.path("kolicina").asInt()).put("poredak", "1MB" + day);
        } else {
            throw new Reply(404, "Nepoznata vrsta troška: " + kind);
        }
        List<ObjectNode> guests = guestsInRoom(tv);
        item.set("gost_id", guests.isEmpty() ? NODES.nullNode() : guests.get(0).path("id"));
        item.put("soba", tv.path("sifra").asText());
        store("racun", item);
        return kind.equals("paytv") ? NODES.objectNode().put("value", true) : NODES.objectNode().put("value", "OK");
    }

    private JsonNode message(ObjectNode tv, String rbr, JsonNode in) {
        ObjectNode message = NODES.objectNode().put("id", nextId++).put("ptvtv_id", tv.path("id").asLong())
                .put("ozn_primatelja", 2);
        List<ObjectNode> guests = guestsByRbr(rbr.replaceAll("\\D", ""));
        message.set("gost_id", guests.isEmpty() ? NODES.nullNode() : guests.get(0).path("id"));
        message.set("tekst", in.path("tekst"));
        message.set("datum", in.path("datum"));
        store("tptv_poruke", message);
        return NODES.objectNode().put("value", true);
    }

    private JsonNode readMark(String rbr, String messageRbr, String time) throws Reply {
        for (ObjectNode guest : guestsByRbr(rbr.replaceAll("\\D", ""))) {
            for (ObjectNode message : rows("tptv_poruke")) {
                if (message.path("rbr").asText().equals(messageRbr) && message.path("gost_id").asLong() == guest.path("id").asLong()) {
                    message.put("sat_primitka", time);
                    System.out.println("ORDS stand-in: poruka pročitana " + message);
                    return NODES.objectNode().put("value", true);
                }
            }
        }
        throw new Reply(404, "Nepoznata poruka: " + messageRbr);
    }

    private JsonNode programKind(ObjectNode system, String programId) throws Reply {
        for (ObjectNode kind : rows("sptv_vs_vprog")) {
            if (kind.path("ptvvprog_id").asText().equals(programId)
                    && kind.path("ptvvs_id").asLong() == system.path("ptvvs_id").asLong()) return kind;
        }
        throw new Reply(404, "Nepoznata vrsta programa: " + programId);
    }

    private JsonNode store(String table, ObjectNode row) {
        data.withArray(table).add(row);
        System.out.println("ORDS stand-in: " + table + " += " + row);
        return NODES.objectNode().put("value", true);
    }
}
