/*
 * Stand-in for the PowerInLock REST web service (no real one can be had here): every call the app
 * makes through the PowerInLockWebService subclasses and apis/ApiInterface, answered on loopback
 * at the base URL of src/main/res/values/config.xml (web_service_base_url). Its state lives in
 * memory, seeded from stubs/host/powerinlock-data.json, which the lock stand-in reads too.
 * Tests start it in their own JVM (start() in @Before, stop() in @After); the README names the
 * command that runs main(). Lock log entries arrive as the 8 plain bytes the lock hands out: the
 * command code (a key of "logCommands" in the data file), the time as big-endian unsigned seconds
 * since 1970 (UTC), then lock pin, unlock pin and door (1 for in position or open).
 */
package com.obririo.powerinlock.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebServiceStandIn {
    private static final Logger LOG = LoggerFactory.getLogger("WebServiceStandIn");

    public static final String DATA_FILE = "stubs/host/powerinlock-data.json";
    private static final String CONFIG_FILE = "src/main/res/values/config.xml";

    // Lock event types as LockEventType numbers them
    private static final int LOCK = 1, LOCK_DOOR_OPEN = 2, UNLOCK = 3, CONFIGURATION_UPDATE = 4;

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static String basePath;

    // State, seeded by reset()
    private static JsonObject seed;
    private static JsonObject versions;
    private static JsonObject systemConfiguration;
    private static JsonObject defaultLockConfiguration;
    private static Map<String, JsonObject> usersByName;
    private static Map<Integer, JsonObject> vehicleTypes;
    private static Map<Integer, JsonObject> locations;
    private static Map<Integer, JsonObject> vehicles;
    private static Map<Integer, JsonObject> locks;
    private static Map<String, Session> sessions;
    private static Map<String, String> deviceAuthorizationCodes;
    private static Set<String> devicesAuthorized;
    private static List<JsonObject> lockStatuses;
    private static List<JsonObject> lockConfigurations;
    private static List<JsonObject> lockEvents;
    private static List<JsonObject> lockLogs;
    private static long vehiclesModified;
    private static Map<String, Integer> failingRoutes;

    private static final class Session {
        final JsonObject user;
        final long expires;

        Session(JsonObject user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    /** An answer with an HTTP status and an optional JSON body. */
    private static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private WebServiceStandIn() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : configuredBaseUrl());
        LOG.info("Web service stand-in listening at {} (Ctrl-C stops it)", baseUrl());
        Thread.currentThread().join();
    }

    /** Starts it at the app's base URL setting, or resets it to the seed if it already runs. */
    public static synchronized void start() throws IOException {
        start(configuredBaseUrl());
    }

    public static synchronized void start(String baseUrl) throws IOException {
        reset();
        if (server != null) {
            return;
        }
        URI uri = URI.create(baseUrl);
        InetAddress address = InetAddress.getByName(uri.getHost());
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("The stand-in listens on loopback only, not at " + baseUrl);
        }
        basePath = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
        server = HttpServer.create(new InetSocketAddress(address, uri.getPort()), 0);
        server.createContext(basePath, WebServiceStandIn::handle);
        server.start();
    }

    /** Stops it without holding its lock, which a request still being answered waits for. */
    public static void stop() {
        HttpServer running;
        synchronized (WebServiceStandIn.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public static synchronized String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + basePath;
    }

    /** Puts every piece of state back as the data file has it. */
    public static synchronized void reset() throws IOException {
        if (seed == null) {
            seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject data = seed.deepCopy();
        versions = data.getAsJsonObject("androidVersions");
        systemConfiguration = data.getAsJsonObject("systemConfiguration");
        defaultLockConfiguration = data.getAsJsonObject("defaultLockConfiguration");
        usersByName = new HashMap<>();
        for (JsonElement user : data.getAsJsonArray("users")) {
            usersByName.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
        }
        vehicleTypes = byId(data.getAsJsonArray("vehicleTypes"), "vehicleTypeId");
        locations = byId(data.getAsJsonArray("locations"), "locationId");
        vehicles = new LinkedHashMap<>();
        locks = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("vehicles")) {
            JsonObject vehicle = element.getAsJsonObject();
            int vehicleId = vehicle.get("vehicleId").getAsInt();
            for (JsonElement lock : (JsonArray) vehicle.remove("locks")) {
                lock.getAsJsonObject().addProperty("vehicleId", vehicleId);
                lock.getAsJsonObject().addProperty("initialized", true);
                locks.put(lock.getAsJsonObject().get("lockId").getAsInt(), lock.getAsJsonObject());
            }
            vehicles.put(vehicleId, vehicle);
        }
        for (JsonElement lock : data.getAsJsonArray("uninitializedLocks")) {
            lock.getAsJsonObject().addProperty("initialized", false);
            locks.put(lock.getAsJsonObject().get("lockId").getAsInt(), lock.getAsJsonObject());
        }
        sessions = new HashMap<>();
        deviceAuthorizationCodes = new HashMap<>();
        devicesAuthorized = new HashSet<>();
        lockStatuses = new ArrayList<>();
        lockConfigurations = new ArrayList<>();
        lockEvents = new ArrayList<>();
        lockLogs = new ArrayList<>();
        vehiclesModified = System.currentTimeMillis();
        failingRoutes = new HashMap<>();
    }

    /** As the office switches manual device authorization on or off. */
    public static synchronized void setManualDeviceAuthorization(boolean on) {
        systemConfiguration.addProperty("manualDeviceAuthorization", on);
    }

    /** As a new app release changes the minimum and latest Android versions. */
    public static synchronized void setAndroidVersions(String minimum, String latest) {
        versions.addProperty("minimumVersionAndroid", minimum);
        versions.addProperty("latestVersionAndroid", latest);
    }

    /** As a server failing on one route, e.g. "GET users/me": it answers that status until reset(). */
    public static synchronized void failRoute(String route, int status) {
        failingRoutes.put(route, status);
    }

    /** The code the office gives for a device that asked for authorization, or null. */
    public static synchronized String deviceAuthorizationCode(String deviceId) {
        return deviceAuthorizationCodes.get(deviceId);
    }

    /** The six digits the office reads out for a lock and the TAC token its screen shows. */
    public static synchronized String manualAuthorizationCode(String lockSerialNumber, byte[] tacToken) {
        JsonObject lock = lockBySerialNumber(lockSerialNumber);
        return String.format(Locale.US, "%06d", TransactionAuthorizationCodes.compute(hexToBytes(lock.get("deviceKey").getAsString()), tacToken));
    }

    /** The lock statuses posted so far, oldest first, as the service keeps them. */
    public static synchronized List<JsonObject> postedLockStatuses() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject status : lockStatuses) {
            copies.add(status.deepCopy());
        }
        return copies;
    }

    private static String configuredBaseUrl() throws IOException {
        String config = new String(Files.readAllBytes(Paths.get(CONFIG_FILE)), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("name=\"web_service_base_url\"[^>]*>([^<]+)<").matcher(config);
        if (!matcher.find()) {
            throw new IOException("No web_service_base_url in " + CONFIG_FILE);
        }
        return matcher.group(1).trim();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(basePath.length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonElement body = null;
            if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            }
            synchronized (WebServiceStandIn.class) {
                reply = answer(exchange.getRequestMethod(), path, query, body,
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("X-PIL-DeviceId"));
            }
        } catch (RuntimeException e) {
            LOG.error("Bad request: " + e);
            reply = new Reply(400, null);
        }
        LOG.debug("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), reply.status);
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static Reply answer(String method, String path, Map<String, String> query, JsonElement body,
                                String authorization, String deviceId) {
        String route = method + " " + path;
        if (failingRoutes.containsKey(route)) {
            return new Reply(failingRoutes.get(route), null);
        }
        if (route.equals("GET checkVersion")) {
            return ok(versions);
        }
        if (route.equals("POST authorization/token")) {
            return postToken(body.getAsJsonObject());
        }
        Session session = session(authorization);
        if (session == null) {
            return new Reply(401, null);
        }
        String[] parts = path.split("/");
        switch (route) {
            case "GET users/me":
                return ok(user(session.user));
            case "GET systemconfiguration":
                return ok(systemConfiguration);
            case "GET devices/authorized":
                JsonObject authorized = new JsonObject();
                authorized.addProperty("authorized", devicesAuthorized.contains(deviceId));
                return ok(authorized);
            case "POST devices/request-authorization":
                // The office hands the user a fresh code for this device
                deviceAuthorizationCodes.put(deviceId, String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000)));
                return new Reply(204, null);
            case "POST devices/authorize":
                String code = deviceAuthorizationCodes.get(deviceId);
                if (code == null || !code.equals(string(body.getAsJsonObject(), "authorizationCode"))) {
                    return new Reply(403, null);
                }
                deviceAuthorizationCodes.remove(deviceId);
                devicesAuthorized.add(deviceId);
                return new Reply(204, null);
            case "GET vehicles":
                return getVehicles(query);
            case "PUT locks":
                return editLock(body.getAsJsonObject(), false);
            case "POST locks/assignlocktovehicle":
                return editLock(body.getAsJsonObject(), true);
            case "PUT locks/lockinitializationstatus":
                return setInitializationStatus(body.getAsJsonObject());
            case "GET locks/uninitializedlocks":
                JsonArray uninitialized = new JsonArray();
                for (JsonObject lock : locks.values()) {
                    if (!lock.get("initialized").getAsBoolean()) {
                        uninitialized.add(lockDto(lock));
                    }
                }
                JsonObject locksReply = new JsonObject();
                locksReply.add("locks", uninitialized);
                return ok(locksReply);
            case "GET lockconfigurations/defaultlockconfiguration":
                return ok(defaultLockConfiguration);
            case "POST lockconfigurations":
                return post(body.getAsJsonObject(), lockConfigurations, "lockConfigurationId", "previousLockConfiguration", session);
            case "POST lockstatuses":
                return post(body.getAsJsonObject(), lockStatuses, "lockStatusId", "previousLockStatus", session);
            case "GET lockevents":
                return getLockEvents(query);
            case "POST locklogs":
                return postLockLogs(body.getAsJsonObject());
            case "POST transactionauthorizationcodes":
                return postTransactionAuthorizationCode(body.getAsJsonObject());
            default:
                break;
        }
        if (method.equals("GET") && parts.length == 2) {
            switch (parts[0]) {
                case "vehicles":
                    return getVehicle(Integer.parseInt(parts[1]), query);
                case "locks":
                    JsonObject lock = lockBySerialNumber(parts[1]);
                    return lock == null ? new Reply(404, null) : ok(lockDto(lock));
                case "lockconfigurations":
                    return byIdReply(lockConfigurations, Integer.parseInt(parts[1]));
                case "lockstatuses":
                    return byIdReply(lockStatuses, Integer.parseInt(parts[1]));
                default:
                    break;
            }
        }
        return new Reply(404, null);
    }

    private static Reply postToken(JsonObject request) {
        JsonObject user = usersByName.get(string(request, "username"));
        if (user == null || !user.get("password").getAsString().equals(string(request, "password"))) {
            return new Reply(401, null);
        }
        byte[] tokenBytes = new byte[24];
        RANDOM.nextBytes(tokenBytes);
        String token = bytesToHex(tokenBytes);
        // Whole seconds, in this machine's zone, as LoginFragment parses the expiry
        long expires = (System.currentTimeMillis() / 1000 + seed.get("tokenLifetimeMinutes").getAsLong() * 60) * 1000;
        sessions.put(token, new Session(user, expires));
        JsonObject reply = new JsonObject();
        reply.addProperty("authenticationToken", token);
        reply.addProperty("expires", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(expires)));
        return ok(reply);
    }

    private static Session session(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Session session = sessions.get(authorization.substring("Bearer ".length()));
        return session == null || session.expires < System.currentTimeMillis() ? null : session;
    }

    private static JsonObject user(JsonObject user) {
        JsonObject dto = user.deepCopy();
        dto.remove("password");
        return dto;
    }

    private static Reply getVehicles(Map<String, String> query) {
        JsonObject reply = new JsonObject();
        if (notModifiedSince(query.get("lastupdated"))) {
            reply.addProperty("notModified", true);
            return ok(reply);
        }
        JsonArray list = new JsonArray();
        for (JsonObject vehicle : vehicles.values()) {
            if (!flag(query, "canaddlock", false) || canAddLock(vehicle)) {
                list.add(vehicleDto(vehicle, query));
            }
        }
        reply.add("vehicles", list);
        reply.addProperty("notModified", false);
        return ok(reply);
    }

    private static Reply getVehicle(int vehicleId, Map<String, String> query) {
        JsonObject vehicle = vehicles.get(vehicleId);
        if (vehicle == null) {
            return new Reply(404, null);
        }
        if (notModifiedSince(query.get("lastupdated"))) {
            return new Reply(304, null);
        }
        // canaddlock filters as in the list: a vehicle that can take no more locks is not found
        if (flag(query, "canaddlock", false) && !canAddLock(vehicle)) {
            return new Reply(404, null);
        }
        return ok(vehicleDto(vehicle, query));
    }

    /** lastupdated comes as VehicleService formats it, in this machine's zone. */
    private static boolean notModifiedSince(String lastUpdated) {
        if (lastUpdated == null) {
            return false;
        }
        try {
            Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(lastUpdated);
            return date.getTime() >= vehiclesModified / 1000 * 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException("lastupdated " + lastUpdated);
        }
    }

    /** A query flag that is left out counts as asked for, except canaddlock, which then filters nothing. */
    private static boolean flag(Map<String, String> query, String name, boolean absent) {
        return query.containsKey(name) ? Boolean.parseBoolean(query.get(name)) : absent;
    }

    private static List<JsonObject> locksOf(int vehicleId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject lock : locks.values()) {
            if (lock.get("initialized").getAsBoolean() && lock.has("vehicleId") && lock.get("vehicleId").getAsInt() == vehicleId) {
                result.add(lock);
            }
        }
        return result;
    }

    private static boolean canAddLock(JsonObject vehicle) {
        JsonObject vehicleType = vehicleTypes.get(vehicle.get("vehicleTypeId").getAsInt());
        return locksOf(vehicle.get("vehicleId").getAsInt()).size() < vehicleType.get("maxLocks").getAsInt();
    }

    private static JsonObject vehicleDto(JsonObject vehicle, Map<String, String> query) {
        JsonObject dto = new JsonObject();
        int vehicleId = vehicle.get("vehicleId").getAsInt();
        dto.addProperty("vehicleId", vehicleId);
        dto.addProperty("name", vehicle.get("name").getAsString());
        if (flag(query, "vehicletypes", true)) {
            JsonObject vehicleType = vehicleTypes.get(vehicle.get("vehicleTypeId").getAsInt()).deepCopy();
            vehicleType.remove("maxLocks");
            dto.add("vehicleType", vehicleType);
        }
        if (flag(query, "defaultlocations", true)) {
            dto.add("defaultLocation", locations.get(vehicle.get("defaultLocationId").getAsInt()));
        }
        if (flag(query, "locks", true)) {
            JsonArray lockDtos = new JsonArray();
            for (JsonObject lock : locksOf(vehicleId)) {
                lockDtos.add(lockDto(lock));
            }
            dto.add("locks", lockDtos);
        }
        return dto;
    }

    private static JsonObject lockDto(JsonObject lock) {
        JsonObject dto = new JsonObject();
        dto.addProperty("lockId", lock.get("lockId").getAsInt());
        dto.addProperty("name", lock.get("name").getAsString());
        dto.addProperty("serialNumber", lock.get("serialNumber").getAsString());
        dto.addProperty("lockDeviceKey", lock.get("deviceKey").getAsString());
        if (lock.has("vehicleId")) {
            dto.addProperty("vehicleId", lock.get("vehicleId").getAsInt());
        }
        return dto;
    }

    private static JsonObject lockBySerialNumber(String serialNumber) {
        for (JsonObject lock : locks.values()) {
            if (lock.get("serialNumber").getAsString().equals(serialNumber)) {
                return lock;
            }
        }
        return null;
    }

    /** PUT locks changes what it is given; assigning also checks that the vehicle can take a lock. */
    private static Reply editLock(JsonObject request, boolean assign) {
        JsonObject lock = locks.get(request.get("lockId").getAsInt());
        JsonObject vehicle = request.has("vehicleId") ? vehicles.get(request.get("vehicleId").getAsInt()) : null;
        if (lock == null || (assign && vehicle == null)) {
            return new Reply(404, null);
        }
        if (assign && !canAddLock(vehicle)) {
            return new Reply(409, null);
        }
        if (vehicle != null) {
            lock.addProperty("vehicleId", vehicle.get("vehicleId").getAsInt());
        }
        if (request.has("name")) {
            lock.addProperty("name", request.get("name").getAsString());
        }
        vehiclesModified = System.currentTimeMillis();
        return new Reply(204, null);
    }

    /** Status 1 marks the lock initialized, which puts it among its vehicle's locks. */
    private static Reply setInitializationStatus(JsonObject request) {
        JsonObject lock = lockBySerialNumber(string(request, "serialNumber"));
        if (lock == null) {
            return new Reply(404, null);
        }
        boolean initialized = request.get("initializationStatus").getAsInt() == 1;
        if (initialized && !lock.has("vehicleId")) {
            return new Reply(409, null);
        }
        lock.addProperty("initialized", initialized);
        vehiclesModified = System.currentTimeMillis();
        return new Reply(204, null);
    }

    /**
     * Keeps a posted status or configuration under the next id, linked to the one before it for
     * the same lock, and records it as a lock event by the posting user.
     */
    private static Reply post(JsonObject request, List<JsonObject> kept, String idName, String previousName, Session session) {
        int lockId = request.get("lockId").getAsInt();
        if (!locks.containsKey(lockId)) {
            return new Reply(404, null);
        }
        JsonObject record = request.deepCopy();
        int id = kept.size() + 1;
        String timestamp = utcNow();
        record.addProperty(idName, id);
        record.addProperty("timestamp", timestamp);
        int eventType = CONFIGURATION_UPDATE;
        if (idName.equals("lockStatusId")) {
            // The request says autoLockTime, the response autoLockingTime
            if (record.has("autoLockTime")) {
                record.add("autoLockingTime", record.remove("autoLockTime"));
            }
            boolean locked = record.get("lockPin").getAsInt() == 1 && record.get("unlockPin").getAsInt() == 0;
            eventType = !locked ? UNLOCK : record.get("door").getAsInt() == 1 ? LOCK_DOOR_OPEN : LOCK;
            record.addProperty("lockStatusType", eventType == UNLOCK ? "Unlock" : eventType == LOCK ? "Lock" : "LockDoorOpen");
        }
        for (int i = kept.size() - 1; i >= 0; i--) {
            if (kept.get(i).get("lockId").getAsInt() == lockId) {
                JsonObject previous = kept.get(i).deepCopy();
                previous.remove(previousName);
                record.add(previousName, previous);
                break;
            }
        }
        kept.add(record);

        JsonObject event = new JsonObject();
        event.addProperty("lockId", lockId);
        event.addProperty("lockEventType", eventType);
        event.addProperty("timestamp", timestamp);
        event.add("user", user(session.user));
        event.addProperty(idName, id);
        lockEvents.add(event);
        // The app takes 200 as a posted status's success (LockStatusFragment, LockListFragment)
        return new Reply(200, null);
    }

    private static Reply byIdReply(List<JsonObject> kept, int id) {
        return id >= 1 && id <= kept.size() ? ok(kept.get(id - 1)) : new Reply(404, null);
    }

    /** Newest first, pages counted from 1. */
    private static Reply getLockEvents(Map<String, String> query) {
        int lockId = Integer.parseInt(query.get("lockid"));
        int page = Integer.parseInt(query.get("page"));
        int pageSize = Integer.parseInt(query.get("pagesize"));
        if (page < 1 || pageSize < 1) {
            return new Reply(400, null);
        }
        List<JsonObject> events = new ArrayList<>();
        for (int i = lockEvents.size() - 1; i >= 0; i--) {
            if (lockEvents.get(i).get("lockId").getAsInt() == lockId) {
                events.add(lockEvents.get(i));
            }
        }
        JsonArray pageEvents = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(events.size(), page * pageSize); i++) {
            pageEvents.add(events.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.add("lockEvents", pageEvents);
        return ok(reply);
    }

    /** Keeps each posted entry and answers with the entries decoded. */
    private static Reply postLockLogs(JsonObject request) {
        JsonObject commands = seed.getAsJsonObject("logCommands");
        JsonArray decoded = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("lockLogs")) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject lock = locks.get(entry.get("lockId").getAsInt());
            byte[] data = hexToBytes(entry.get("logData").getAsString());
            if (lock == null || data.length != 8) {
                return new Reply(400, null);
            }
            int command = data[0] & 0xFF;
            long seconds = ByteBuffer.wrap(data, 1, 4).getInt() & 0xFFFFFFFFL;
            JsonObject log = new JsonObject();
            log.addProperty("lockLogId", lockLogs.size() + 1);
            log.addProperty("timestamp", utc(new Date(seconds * 1000)));
            log.addProperty("command", command);
            log.addProperty("commandName", commands.has(String.valueOf(command))
                    ? commands.get(String.valueOf(command)).getAsString()
                    : String.format(Locale.US, "Command 0x%02X", command));
            // In LockLogDetailsFragment's codes: 0 locked / unlocked, 1 not; door 1 open, 2 closed
            log.addProperty("lockStatus", data[5] == 1 ? 0 : 1);
            log.addProperty("unlockStatus", data[6] == 1 ? 0 : 1);
            log.addProperty("door1Status", data[7] == 1 ? 1 : 2);
            log.addProperty("serialNumber", lock.get("serialNumber").getAsString());
            log.addProperty("code", entry.get("logData").getAsString());
            lockLogs.add(log);
            decoded.add(log);
        }
        JsonObject reply = new JsonObject();
        reply.add("lockLogs", decoded);
        return ok(reply);
    }

    /**
     * The code for the token the lock handed out, as the 16-byte unlock block in hex:
     * TransactionAuthorizationCodeService writes Convert.hexToBytes of it unchanged.
     */
    private static Reply postTransactionAuthorizationCode(JsonObject request) {
        JsonObject lock = lockBySerialNumber(string(request, "lockSerialNumber"));
        if (lock == null) {
            return new Reply(404, null);
        }
        int code = TransactionAuthorizationCodes.compute(hexToBytes(lock.get("deviceKey").getAsString()),
                hexToBytes(string(request, "tacToken")));
        JsonObject reply = new JsonObject();
        reply.addProperty("tac", bytesToHex(TransactionAuthorizationCodes.unlockBlock(code)));
        return ok(reply);
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static Map<Integer, JsonObject> byId(JsonArray array, String idName) {
        Map<Integer, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement element : array) {
            map.put(element.getAsJsonObject().get(idName).getAsInt(), element.getAsJsonObject());
        }
        return map;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                try {
                    query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    private static String utcNow() {
        return utc(new Date());
    }

    /** The app reads event, status, configuration and log times as UTC "yyyy-MM-dd HH:mm:ss". */
    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException("Not hex: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
