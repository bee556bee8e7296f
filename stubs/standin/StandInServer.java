/*
 * Stand-in for the servers the player talks to: the content server (the ImsContentServer operations,
 * GetPlayerName.ashx, thumbnailer.ashx, GetMediaFile.ashx, the weather XML), the TIDAL API under
 * /tidal/v1 and the OMNIhub under /omnihub. It answers from the folder given to it (data.json, read
 * on every request, and the media files under files/), keeps what players save in memory, and
 * prints every request it is sent.
 * Run: java standin.StandInServer <folder> [port]   (binds 127.0.0.1 only; port 8085 by default)
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern ISO_DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})(T\\d{2}:\\d{2}(:\\d{2})?)?");
    private static final Pattern WCF_DATE = Pattern.compile("/Date\\((-?\\d+).*\\)/");
    private static final int VOLUME_ATTRIBUTE = 1125;
    private static final long POLL_HOLD_MS = 25000;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final File dir;
    private final File files;
    private final Map<String, Function<JsonObject, Object>> ops = new HashMap<>();
    /** What players saved (channel, volume, position…), by MachineApplicationID, laid over their sample config. */
    private final Map<Long, JsonObject> saved = new ConcurrentHashMap<>();
    /** TIDAL feedback by "licence user/track id". */
    private final Map<String, JsonObject> feedback = new ConcurrentHashMap<>();
    private final AtomicLong feedbackIds = new AtomicLong();
    /** OMNIhub messages waiting for their player, by upper-case machine name. */
    private final Map<String, List<JsonElement>> hub = new HashMap<>();
    private JsonObject data;
    private String host;

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8085;
        StandInServer standIn = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/standin/sample"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in servers on http://127.0.0.1:" + port + " from " + standIn.dir.getAbsolutePath());
    }

    StandInServer(File dir) {
        this.dir = dir;
        this.files = new File(dir, "files");
        ops.put("DB_Rad_Authorize2", r -> users().contains(token(s(r, "userName"), s(r, "password")))
                ? token(s(r, "userName"), s(r, "password")) : -1d);
        ops.put("DB_GetPlayerConfigsByMachine", r -> {
            JsonArray configs = new JsonArray();
            for (JsonElement p : arr("players")) {
                if (s(p, "MachineName").equalsIgnoreCase(s(r, "machineName"))) {
                    configs.add(config(p.getAsJsonObject()));
                }
            }
            return configs;
        });
        ops.put("GetMachineLocation", r -> {
            JsonObject player = find("players", "MachineName", s(r, "machineName"));
            return player == null ? null : out(find("locations", "LocationID", s(player, "_LocationID")));
        });
        ops.put("GetMediaPlanForChanel", r -> plan(s(r, "channelId")));
        ops.put("GetTidalMediaPlanForChannel", r -> plan(s(r, "channelId")));
        ops.put("GetScreenDesigns", r -> out(get(find("channels", "ChannelID", s(r, "channelId")), "_ScreenDesigns")));
        ops.put("AuthenticateChannel", r -> {
            JsonObject channel = find("channels", "ChannelID", s(r, "channelId"));
            return channel != null && s(channel, "SubscriberPassword").equals(s(r, "password"));
        });
        ops.put("GetLocationChannels", r -> {
            checkToken(r);
            JsonObject location = find("locations", "LocationID", s(r, "locationId"));
            JsonArray channels = new JsonArray();
            if (location != null && (l(r, "customerId") <= 0 || l(r, "customerId") == l(location, "CustomerID"))) {
                for (JsonElement id : location.getAsJsonArray("_Channels")) {
                    if (l(r, "channelId") <= 0 || l(r, "channelId") == id.getAsLong()) {
                        channels.add(out(find("channels", "ChannelID", id.getAsString())));
                    }
                }
            }
            return channels;
        });
        ops.put("SavePlayerChannel", r -> {
            checkToken(r);
            JsonObject player = find("players", "MachineApplicationID", s(r, "machineApplicationId"));
            if (player == null || find("channels", "ChannelID", s(r, "channelId")) == null) {
                return 0;
            }
            save(player).addProperty("ChannelID", l(r, "channelId"));
            return 1;
        });
        ops.put("Location_PlayersSave", r -> {
            checkToken(r);
            JsonObject player = find("players", "ApplicationID", s(r, "id"));
            JsonObject dto = r.getAsJsonObject("player");
            if (player == null || dto == null) {
                return false;
            }
            JsonObject saves = save(player);
            for (String key : new String[]{"AudioDevice", "PositionX", "PositionY", "PositionW", "PositionH"}) {
                if (dto.has(key)) {
                    saves.add(key, dto.get(key));
                }
            }
            if (find("channels", "ChannelID", s(dto, "ChannelID")) != null) {
                saves.add("ChannelID", dto.get("ChannelID"));
            }
            return true;
        });
        ops.put("SaveMachineApplicationAttribute", r -> {
            checkToken(r);
            JsonObject player = find("players", "MachineApplicationID", s(r, "machineApplicationId"));
            if (player == null) {
                return false;
            }
            if (l(r, "attributeId") == VOLUME_ATTRIBUTE) {
                save(player).addProperty("AudioLevel", Integer.parseInt(s(r, "value")));
            }
            return true;
        });
        ops.put("GetLocationServiceHours", r -> {
            checkToken(r);
            return out(get(find("locations", "LocationID", s(r, "locationId")), "_ServiceHours"));
        });
        ops.put("GetWeatherUrl", r -> find("locations", "LocationID", s(r, "locationId")) == null ? null
                : "http://" + host + "/weather/" + l(r, "locationId") + ".xml");
        ops.put("GetWeatherData", r -> {
            for (JsonElement location : arr("locations")) {
                if (s(location, "Country").equalsIgnoreCase(s(r, "country")) && s(location, "Zip").equalsIgnoreCase(s(r, "zip"))) {
                    JsonObject now = forecast(location.getAsJsonObject()).get(0);
                    JsonObject current = new JsonObject();
                    current.add("TemperatureWeatherInfo", object("TempValue", now.get("temperature")));
                    JsonObject symbol = object("File", now.get("symbol"));
                    symbol.addProperty("FileUrl", "http://" + host + "/files/" + s(now, "icon"));
                    current.add("SymbolWeatherInfo", symbol);
                    return object("CurrentWeatherInfo", current);
                }
            }
            return null;
        });
        ops.put("ReportMediaPlanFilesStatus", r -> find("players", "MachineApplicationID", s(r, "machineApplicationId")) != null);
        ops.put("ReportTidalMediaPlayed", r -> find("players", "MachineApplicationID", s(r, "MachineApplicationID")) != null);
        ops.put("GetTidalFeedback", this::getFeedback);
        ops.put("GetTidalTrackFeedback", this::getFeedback);
        ops.put("SaveTidalFeedback", r -> {
            JsonObject f = r.getAsJsonObject("feedback").deepCopy();
            String key = s(f, "LicenceUserName").toLowerCase() + "/" + s(f, "TrackID");
            JsonObject before = feedback.get(key);
            f.addProperty("FeedbackID", before != null ? l(before, "FeedbackID") : feedbackIds.incrementAndGet());
            f.addProperty("PreviousRating", before != null ? l(before, "Rating") : 0);
            if (!f.has("FeedbackDate") || f.get("FeedbackDate").isJsonNull()) {
                f.addProperty("FeedbackDate", wcf(System.currentTimeMillis()));
            }
            feedback.put(key, f);
            return true;
        });
        ops.put("MailMachineInfo", r -> {
            checkToken(r);
            JsonArray emails = r.has("emails") && r.get("emails").isJsonArray() ? r.getAsJsonArray("emails") : new JsonArray();
            if (emails.size() == 0) {
                return 0;
            }
            int media = r.has("localMediaplan") && r.get("localMediaplan").isJsonArray() ? r.getAsJsonArray("localMediaplan").size() : 0;
            System.out.println("  mail to " + emails + ": machine " + s(r, "machineName") + ", " + media + " media entries");
            return 1;
        });
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().toString().split("\\?")[0];
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(params(body));
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/omnihub/")) {
                load(ex);
                omnihub(ex, name, q, body); // outside the lock: a poll waits for messages
                return;
            }
            synchronized (this) {
                load(ex);
                dispatch(ex, path, name, q, body);
            }
        } catch (Unauthorized e) {
            send(ex, 401, "application/json; charset=utf-8", "{\"Message\":\"Invalid auth token\"}");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    private synchronized void load(HttpExchange ex) throws IOException {
        host = ex.getRequestHeaders().getFirst("Host");
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void dispatch(HttpExchange ex, String path, String name, Map<String, String> q, String body) throws IOException {
        if (path.contains("/tidal/v1/")) {
            tidal(ex, path.substring(path.indexOf("/tidal/v1/") + 10).split("/"), q);
        } else if (name.equalsIgnoreCase("GetPlayerName.ashx")) {
            JsonObject player = find("players", "_Serial", q.get("SN"));
            send(ex, player == null ? 404 : 200, "text/plain; charset=utf-8", player == null ? "" : s(player, "MachineName"));
        } else if (name.equalsIgnoreCase("thumbnailer.ashx")) {
            boolean location = "LOCATIONLOGO".equalsIgnoreCase(q.get("WHAT"));
            file(ex, s(find(location ? "locations" : "channels", location ? "LocationID" : "ChannelID", q.get("ID")), "_Logo"));
        } else if (name.equalsIgnoreCase("GetMediaFile.ashx")) {
            JsonObject media = null;
            for (Map.Entry<String, JsonElement> plan : data.getAsJsonObject("mediaPlans").entrySet()) {
                for (JsonElement entry : plan.getValue().getAsJsonArray()) {
                    media = s(entry, "MediaID").equals(q.get("ID")) ? entry.getAsJsonObject() : media;
                }
            }
            file(ex, s(media, "FileName"));
        } else if (path.contains("/files/")) {
            file(ex, path.substring(path.indexOf("/files/") + 7));
        } else if (path.startsWith("/weather/") && name.endsWith(".xml")) {
            weather(ex, find("locations", "LocationID", name.substring(0, name.length() - 4)));
        } else if (ops.containsKey(name) && ex.getRequestMethod().equals("POST")) {
            JsonElement request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            JsonObject reply = new JsonObject();
            Object result = ops.get(name).apply(request.getAsJsonObject());
            reply.add(name + "Result", result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result));
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "Not found: " + path);
        }
    }

    // --- content server ---

    /** Auth token of a user: a number derived from the user and password, the same on every run. */
    private static double token(String user, String password) {
        return Math.abs((user.toLowerCase() + ":" + password).hashCode() % 900000000L) + 100000000L;
    }

    private List<Double> users() {
        List<Double> tokens = new ArrayList<>();
        for (JsonElement user : arr("users")) {
            tokens.add(token(s(user, "userName"), s(user, "password")));
        }
        return tokens;
    }

    private void checkToken(JsonObject request) {
        if (!users().contains(request.get("authToken").getAsDouble())) {
            throw new Unauthorized();
        }
    }

    /** The player's sample config with what it saved laid over it and its channel's name, type and protection. */
    private JsonObject config(JsonObject player) {
        JsonObject config = out(player).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : save(player).entrySet()) {
            config.add(e.getKey(), e.getValue());
        }
        JsonObject channel = find("channels", "ChannelID", s(config, "ChannelID"));
        if (channel != null) {
            config.addProperty("ChannelName", s(channel, "Name"));
            config.addProperty("ContentType", s(channel, "ContentType"));
            config.addProperty("ChannelProtected", !s(channel, "SubscriberPassword").isEmpty());
        }
        return config;
    }

    private JsonObject save(JsonObject player) {
        return saved.computeIfAbsent(l(player, "MachineApplicationID"), k -> new JsonObject());
    }

    /**
     * The channel's media entries over the sample's defaults, with size, duration and presence read off
     * the files (a TIDAL entry's FileName is a playlist id).
     */
    private JsonElement plan(String channelId) {
        JsonElement entries = data.getAsJsonObject("mediaPlans").get(channelId);
        if (entries == null) {
            return JsonNull.INSTANCE;
        }
        JsonArray plan = new JsonArray();
        for (JsonElement entry : entries.getAsJsonArray()) {
            JsonObject media = out(data.get("mediaDefaults")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : out(entry).getAsJsonObject().entrySet()) {
                media.add(e.getKey(), e.getValue());
            }
            String fileName = s(media, "FileName");
            File file = new File(files, fileName);
            boolean link = fileName.contains("://");
            if (!link && file.isFile()) {
                media.addProperty("FileSize", file.length());
                if (!media.has("Duration")) {
                    media.addProperty("Duration", duration(file));
                }
            }
            media.addProperty("IsExistsOnServer", link || file.isFile()
                    || data.getAsJsonObject("tidal").getAsJsonObject("playlists").has(fileName));
            plan.add(media);
        }
        return plan;
    }

    private Object getFeedback(JsonObject r) {
        JsonArray found = new JsonArray();
        long since = r.get("isFirstCall").getAsBoolean() || !r.has("since") ? Long.MIN_VALUE : millis(s(r, "since"));
        for (String trackId : s(r, "trackIds").split(",")) {
            JsonObject f = feedback.get(s(r, "licenceUserName").toLowerCase() + "/" + trackId.trim());
            if (f != null && millis(s(f, "FeedbackDate")) > since) {
                found.add(f);
            }
        }
        return found;
    }

    /** The location's forecast periods, the first starting at the current hour. */
    private List<JsonObject> forecast(JsonObject location) {
        List<JsonObject> periods = new ArrayList<>();
        LocalDateTime from = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (JsonElement e : location.getAsJsonArray("_Weather")) {
            JsonObject period = e.getAsJsonObject().deepCopy();
            LocalDateTime to = from.plusHours(l(period, "hours"));
            period.addProperty("from", from.toString() + ":00");
            period.addProperty("to", to.toString() + ":00");
            periods.add(period);
            from = to;
        }
        return periods;
    }

    private void weather(HttpExchange ex, JsonObject location) throws IOException {
        if (location == null) {
            send(ex, 404, "text/plain; charset=utf-8", "No such location");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata><location><name>")
                .append(s(location, "City")).append("</name></location><forecast><tabular>\n");
        for (JsonObject p : forecast(location)) {
            xml.append(String.format("<time from=\"%s\" to=\"%s\"><symbol name=\"%s\"/><precipitation value=\"%s\"/>"
                            + "<temperature unit=\"celsius\" value=\"%s\"/></time>\n",
                    s(p, "from"), s(p, "to"), s(p, "symbol"), s(p, "precipitation"), s(p, "temperature")));
        }
        send(ex, 200, "text/xml; charset=utf-8", xml.append("</tabular></forecast></weatherdata>\n").toString());
    }

    // --- TIDAL API ---

    private static String session(String username) {
        return UUID.nameUUIDFromBytes(("stand-in TIDAL " + username.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void tidal(HttpExchange ex, String[] path, Map<String, String> q) throws IOException {
        JsonObject tidal = data.getAsJsonObject("tidal");
        JsonObject user = null;
        for (JsonElement u : tidal.getAsJsonArray("users")) {
            boolean login = path[0].equals("login") && s(u, "username").equalsIgnoreCase(q.get("username"))
                    && s(u, "password").equals(q.get("password"));
            user = login || session(s(u, "username")).equals(q.get("sessionId")) ? u.getAsJsonObject() : user;
        }
        if (user == null) {
            send(ex, 401, "application/json", "{\"status\":401,\"subStatus\":3001,\"userMessage\":\"Invalid credentials or session\"}");
            return;
        }
        JsonObject reply = new JsonObject();
        if (path[0].equals("login")) {
            reply.addProperty("sessionId", session(s(user, "username")));
            reply.addProperty("countryCode", s(user, "countryCode"));
            reply.add("userId", user.get("userId"));
        } else if (path[0].equals("playlists") && path.length == 3 && tidal.getAsJsonObject("playlists").has(path[1])) {
            JsonArray tracks = tidal.getAsJsonObject("playlists").getAsJsonArray(path[1]);
            int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
            JsonArray items = new JsonArray();
            for (int i = offset; i < Math.min(tracks.size(), offset + limit); i++) {
                JsonObject track = tracks.get(i).getAsJsonObject().deepCopy();
                track.addProperty("url", "http://" + host + "/tidal/v1/tracks/" + s(track, "id"));
                track.addProperty("duration", (int) Math.round(duration(new File(files, s(track, "_File")))));
                items.add(out(track));
            }
            reply.addProperty("totalNumberOfItems", tracks.size());
            reply.add("items", items);
        } else if (path[0].equals("tracks") && path.length == 3 && path[2].equals("streamUrl")) {
            for (Map.Entry<String, JsonElement> playlist : tidal.getAsJsonObject("playlists").entrySet()) {
                for (JsonElement track : playlist.getValue().getAsJsonArray()) {
                    if (s(track, "id").equals(path[1])) {
                        reply.addProperty("url", "http://" + host + "/files/" + s(track, "_File"));
                        reply.addProperty("trackId", track.getAsJsonObject().get("id").getAsLong());
                        reply.addProperty("soundQuality", q.get("soundQuality"));
                    }
                }
            }
        }
        send(ex, reply.size() == 0 ? 404 : 200, "application/json; charset=utf-8", gson.toJson(reply));
    }

    // --- OMNIhub ---

    private void omnihub(HttpExchange ex, String name, Map<String, String> q, String body) throws Exception {
        if (name.equals("poll")) {
            String machine = String.valueOf(q.get("machineName")).toUpperCase();
            JsonArray messages = new JsonArray();
            synchronized (hub) {
                long end = System.currentTimeMillis() + POLL_HOLD_MS;
                while (!hub.containsKey(machine) && System.currentTimeMillis() < end) {
                    hub.wait(Math.max(1, end - System.currentTimeMillis()));
                }
                for (JsonElement message : hub.getOrDefault(machine, new ArrayList<>())) {
                    messages.add(message);
                }
                hub.remove(machine);
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(messages));
        } else if (name.equals("heartbeat")) {
            System.out.println("  heartbeat of " + s(JsonParser.parseString(body), "machineName"));
            send(ex, 200, "application/json; charset=utf-8", "{}");
        } else if (name.equals("send")) {
            JsonElement message = JsonParser.parseString(body);
            List<String> machines = new ArrayList<>();
            for (JsonElement p : arr("players")) {
                if (q.get("machineName") == null || s(p, "MachineName").equalsIgnoreCase(q.get("machineName"))) {
                    machines.add(s(p, "MachineName").toUpperCase());
                }
            }
            synchronized (hub) {
                for (String machine : machines) {
                    hub.computeIfAbsent(machine, k -> new ArrayList<>()).add(message);
                }
                hub.notifyAll();
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(object("queuedFor", gson.toJsonTree(machines))));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "Not found");
        }
    }

    // --- helpers ---

    /** A copy without the sample-only "_" keys, with {host} filled in and ISO dates in the WCF form. */
    private JsonElement out(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return JsonNull.INSTANCE;
        } else if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                copy.add(out(item));
            }
            return copy;
        } else if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (!entry.getKey().startsWith("_")) {
                    copy.add(entry.getKey(), out(entry.getValue()));
                }
            }
            return copy;
        } else if (e.getAsJsonPrimitive().isString()) {
            Matcher date = ISO_DATE.matcher(e.getAsString());
            if (date.matches()) {
                return new JsonPrimitive(wcf(date.group(2) == null
                        ? LocalDate.parse(date.group(1)).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
                        : LocalDateTime.parse(e.getAsString()).toInstant(ZoneOffset.UTC).toEpochMilli()));
            }
            return new JsonPrimitive(e.getAsString().replace("{host}", host));
        }
        return e;
    }

    private static String wcf(long millis) {
        return "/Date(" + millis + "+0000)/";
    }

    private static long millis(String wcf) {
        Matcher m = WCF_DATE.matcher(wcf);
        return m.matches() ? Long.parseLong(m.group(1)) : 0;
    }

    /** Seconds of a RIFF WAVE (data size / byte rate) or AVI (µs per frame × frames) file; 0 for others. */
    private static double duration(File file) {
        byte[] b;
        try {
            b = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return 0;
        }
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        String kind = b.length < 52 ? "" : new String(b, 0, 4, StandardCharsets.US_ASCII) + new String(b, 8, 4, StandardCharsets.US_ASCII);
        if (kind.equals("RIFFAVI ")) {
            return bb.getInt(32) * (double) bb.getInt(48) / 1e6;
        }
        for (int p = 12; kind.equals("RIFFWAVE") && p + 8 <= b.length; p += 8 + ((bb.getInt(p + 4) + 1) & ~1)) {
            if (new String(b, p, 4, StandardCharsets.US_ASCII).equals("data")) {
                return bb.getInt(p + 4) / (double) bb.getInt(28);
            }
        }
        return 0;
    }

    private void file(HttpExchange ex, String name) throws IOException {
        File file = new File(files, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "No such file: " + name);
            return;
        }
        String type = Files.probeContentType(file.toPath());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private JsonArray arr(String key) {
        return data.getAsJsonArray(key);
    }

    /** The first entry of the sample array whose key holds the value (as text, ignoring case). */
    private JsonObject find(String array, String key, String value) {
        for (JsonElement e : arr(array)) {
            if (value != null && s(e, key).equalsIgnoreCase(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonElement get(JsonObject o, String key) {
        return o == null ? null : o.get(key);
    }

    private static String s(JsonElement o, String key) {
        JsonElement v = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                && v.getAsDouble() == Math.rint(v.getAsDouble()) ? String.valueOf(v.getAsLong()) : v.getAsString();
    }

    private static long l(JsonElement o, String key) {
        String v = s(o, key);
        return v.isEmpty() ? 0 : (long) Double.parseDouble(v);
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static class Unauthorized extends RuntimeException {
    }
}
