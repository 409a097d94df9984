/*
 * Stand-in for the identity server the SDK talks to (its "gmiserver" API and the "usermanager"
 * OAuth endpoint), with in-memory state. The client credentials, the tenant, its application and
 * the capture types the tenant asks for come from stubs/server/identity-server.json.
 * <p>
 * Besides the SDK's calls it answers two requests of its own: the confirmation link that the real
 * server mails when a device registers (kept here in an outbox, see {@link #openMailedLink}), and
 * the relying party's request that posts a verification alert for a user
 * ({@link #requestVerification}).
 */
package com.syraren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

public class IdentityServer extends HttpsStandIn
{
    public static final int DEFAULT_PORT = 8443;
    static final String DATA_FILE = "stubs/server/identity-server.json";
    private static final String BASE = "/gmiserver";

    private final JsonObject mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Long> mTokens = new HashMap<String, Long>();
    private final Map<String, Person> mPersons = new LinkedHashMap<String, Person>();
    private final Map<String, Object[]> mPendingDevices = new HashMap<String, Object[]>();
    private final Map<String, String> mOutbox = new HashMap<String, String>();
    private long mNextEnrollId = 1;

    private class Person
    {
        final String id = UUID.randomUUID().toString();
        final String userId;
        final String voiceDigits = String.format("%08d", mRandom.nextInt(100000000));
        final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();
        final Map<String, JsonObject> messages = new LinkedHashMap<String, JsonObject>();
        final Map<String, List<byte[]>> samples = new HashMap<String, List<byte[]>>();
        final Map<String, JsonObject> enrollments = new LinkedHashMap<String, JsonObject>();
        final Map<String, Long> enrollIds = new HashMap<String, Long>();

        Person(String userId)
        {
            this.userId = userId;
        }

        JsonObject toJson()
        {
            JsonObject enrollmentData = new JsonObject();
            enrollmentData.add("enrollmentData", array(enrollments.values()));
            JsonObject data = new JsonObject();
            data.add("biometricMetadata", enrollmentData);
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("userId", userId);
            json.addProperty("voiceDigits", voiceDigits);
            json.add("data", data);
            return json;
        }
    }

    private IdentityServer(int port) throws IOException
    {
        super(port);
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // The tenant's users as its administrator entered them: the app registers only known users.
        for (JsonElement user : mData.has("users") ? mData.getAsJsonArray("users") : new JsonArray())
        {
            Person person = new Person(user.getAsString());
            mPersons.put(person.id, person);
        }
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static IdentityServer start(int port) throws IOException
    {
        return new IdentityServer(port);
    }

    /**
     * Invalidates every access token, as when they expire.
     */
    public synchronized void expireTokens()
    {
        mTokens.clear();
    }

    /**
     * Adds a capture type to those the tenant asks for, as its administrator does, before the
     * others: an algorithm as the data file lists them.
     */
    public synchronized void addCaptureType(JsonObject algorithm)
    {
        JsonArray algorithms = new JsonArray();
        algorithms.add(algorithm);
        algorithms.addAll(mData.getAsJsonArray("algorithms"));
        mData.add("algorithms", algorithms);
    }

    /**
     * Takes a capture type away from those the tenant asks for.
     */
    public synchronized void removeCaptureType(String captureType)
    {
        mData.getAsJsonArray("algorithms").remove(algorithm(captureType));
    }

    /**
     * Follows the confirmation link last mailed to the user, as the user would from the email.
     *
     * @return the page the link opens, or null when no mail was sent
     */
    public String openMailedLink(String userId) throws IOException
    {
        String link;
        synchronized (this)
        {
            link = mOutbox.get(userId);
        }
        return link == null ? null : call("GET", link, null, null);
    }

    /**
     * Posts a verification alert for the user as the relying party does, with the app's client
     * credentials.
     *
     * @return the id of the new message
     */
    public String requestVerification(String userId, String captureType, String text) throws IOException
    {
        JsonObject request = new JsonObject();
        request.addProperty("userId", userId);
        request.addProperty("captureType", captureType);
        request.addProperty("text", text);
        String url = String.format("https://localhost:%d%s/tenant/%s/app/%s/alert", getPort(), BASE, str(mData, "tenant"),
                str(mData, "application"));
        String reply = call("POST", url, basicCredentials(), request.toString());
        return str(JsonParser.parseString(reply).getAsJsonObject(), "messageId");
    }

    private static String call(String method, String url, String authorization, String json) throws IOException
    {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null)
            connection.setRequestProperty("Authorization", authorization);
        if (json != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            connection.disconnect();
        }
    }

    @Override
    synchronized Response handle(Request r)
    {
        try
        {
            return route(r);
        }
        catch (RuntimeException malformed)
        {
            return error(400, "gmi.request.invalid", "Malformed request: " + malformed);
        }
    }

    private Response route(Request r)
    {
        String path = r.uri.getPath();
        if (path.equals("/usermanager/oauth/token") && r.method.equals("POST"))
            return token(r);
        if (path.startsWith("/universaltemplates/"))
            return universalTemplate(path.substring("/universaltemplates/".length()));
        String route = r.method + " " + (path.startsWith(BASE + "/") ? path.substring(BASE.length()) : path);
        Matcher m;
        if ((m = match(route, "GET /confirm/([^/]+)")) != null)
            return confirm(m.group(1));
        if ((m = match(route, "POST /tenant/([^/]+)/app/([^/]+)/alert")) != null)
            return basicCredentials().equals(r.header("Authorization")) ? alert(m.group(1), m.group(2), body(r))
                    : oauthError("invalid_client", "Bad client credentials");
        Long expiry = mTokens.get(String.valueOf(r.header("Authorization")).replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis())
            return oauthError("invalid_token", "Access token expired or unknown");

        if (route.equals("POST /person/register"))
            return register(body(r));
        if ((m = match(route, "PUT /app/([^/]+)/device/([^/]+)")) != null)
            return updateDevice(m.group(1), m.group(2), body(r));
        if ((m = match(route, "GET /app/([^/]+)/person")) != null)
            return findPersons(m.group(1), r.query("userId"), r.query("deviceId"));
        if ((m = match(route, "GET /app/([^/]+)/person/([^/]+)/enroll")) != null)
            return app(m.group(1)) && person(m.group(2)) != null ? Response.json(200, pendingEnrollments(person(m.group(2))))
                    : notFound(path);
        if ((m = match(route, "GET /person/([^/]+)")) != null || (m = match(route, "GET /tenant/([^/]+)/person/([^/]+)")) != null)
        {
            Person person = person(m.group(m.groupCount()));
            return person != null && (m.groupCount() == 1 || tenant(m.group(1))) ? Response.json(200, person.toJson())
                    : notFound(path);
        }
        if ((m = match(route, "(GET|DELETE) /person/([^/]+)/app/([^/]+)/device(?:/([^/]+))?")) != null)
            return device(m.group(1), person(m.group(2)), m.group(3), m.group(4), path);
        if ((m = match(route, "(GET|DELETE) /person/([^/]+)/app/([^/]+)/message(?:/([^/]+))?")) != null)
            return message(m.group(1), person(m.group(2)), m.group(3), m.group(4), path);
        if ((m = match(route, "POST /tenant/([^/]+)/person/([^/]+)/app/([^/]+)/message/([^/]+)/reject")) != null)
            return reject(m.group(1), person(m.group(2)), m.group(3), m.group(4), path);
        if ((m = match(route, "GET /tenant/([^/]+)/app/([^/]+)/template/([^/]+)")) != null)
            return tenant(m.group(1)) && app(m.group(2)) ? template(m.group(3)) : notFound(path);
        if ((m = match(route, "GET /tenant/([^/]+)/app/([^/]+)/person/([^/]+)/alg")) != null)
            return tenant(m.group(1)) && app(m.group(2)) && person(m.group(3)) != null ? algorithms() : notFound(path);
        if ((m = match(route, "POST /tenant/([^/]+)/app/([^/]+)/person/([^/]+)/(enroll|verify)")) != null)
            return tenant(m.group(1)) && app(m.group(2)) && person(m.group(3)) != null
                    ? biometrics(person(m.group(3)), m.group(4).equals("enroll"), r) : notFound(path);
        return notFound(path);
    }

    private Response token(Request r)
    {
        if (!basicCredentials().equals(r.header("Authorization")) || !r.text().contains("grant_type=client_credentials"))
            return oauthError("invalid_client", "Bad client credentials");
        String token = UUID.randomUUID().toString();
        long seconds = mData.get("tokenSeconds").getAsLong();
        mTokens.put(token, System.currentTimeMillis() + seconds * 1000);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("token_type", "bearer");
        json.addProperty("expires_in", seconds);
        json.addProperty("scope", "scope");
        return Response.json(200, json);
    }

    private Response register(JsonObject device)
    {
        String userId = str(device, "userId");
        if (!tenant(str(device, "tenantCode")) || !app(str(device, "applicationCode")))
            return error(404, "gmi.tenant.notfound", "Unknown tenant or application");
        if (userId == null || userId.isEmpty() || str(device, "deviceId") == null)
            return error(400, "gmi.register.invalid", "A user id and a device id are required");
        Person person = personWithUserId(userId);
        if (person == null)
        {
            person = new Person(userId);
            mPersons.put(person.id, person);
        }
        device.remove("userId");
        device.remove("tenantCode");
        device.remove("applicationCode");
        if (person.devices.containsKey(str(device, "deviceId")))
        {
            person.devices.put(str(device, "deviceId"), device);
            return Response.json(200, new JsonObject());
        }
        String code = UUID.randomUUID().toString();
        mPendingDevices.put(code, new Object[] {person, device});
        mOutbox.put(userId, String.format("https://localhost:%d%s/confirm/%s", getPort(), BASE, code));
        return Response.json(202, new JsonObject());
    }

    private Response confirm(String code)
    {
        Object[] pending = mPendingDevices.remove(code);
        if (pending == null)
            return Response.html(404, "<html><body><p>This link is no longer valid.</p></body></html>");
        JsonObject device = (JsonObject) pending[1];
        ((Person) pending[0]).devices.put(str(device, "deviceId"), device);
        return Response.html(200, "<html><body><p>Your device is registered.</p></body></html>");
    }

    private Response updateDevice(String app, String deviceId, JsonObject update)
    {
        boolean found = false;
        for (Person person : mPersons.values())
        {
            JsonObject device = person.devices.get(deviceId);
            if (app(app) && device != null)
            {
                for (Map.Entry<String, JsonElement> field : update.entrySet())
                    device.add(field.getKey(), field.getValue());
                found = true;
            }
        }
        return found ? Response.json(200, new JsonObject()) : notFound("device " + deviceId);
    }

    private Response findPersons(String app, String userId, String deviceId)
    {
        if (!app(app))
            return notFound("app " + app);
        if (userId != null)
        {
            Person person = personWithUserId(userId);
            return person == null ? notFound("person " + userId) : Response.json(200, person.toJson());
        }
        JsonArray owners = new JsonArray();
        for (Person person : mPersons.values())
            if (person.devices.containsKey(deviceId))
                owners.add(person.toJson());
        return Response.json(200, owners);
    }

    private Response device(String method, Person person, String app, String deviceId, String path)
    {
        if (person == null || !app(app) || (deviceId != null && !person.devices.containsKey(deviceId)))
            return notFound(path);
        if (deviceId == null)
            return Response.json(200, array(person.devices.values()));
        if (method.equals("DELETE"))
            person.devices.remove(deviceId);
        return Response.json(200, person.devices.getOrDefault(deviceId, new JsonObject()));
    }

    private Response message(String method, Person person, String app, String messageId, String path)
    {
        if (person == null || !app(app))
            return notFound(path);
        if (messageId == null)
            return Response.json(200, array(person.messages.values()));
        if (messageId.equals("first") && !person.messages.isEmpty())
            return Response.json(200, person.messages.values().iterator().next());
        JsonObject info = method.equals("DELETE") ? person.messages.remove(messageId) : person.messages.get(messageId);
        return info == null ? notFound(path) : Response.json(200, info);
    }

    private Response reject(String tenant, Person person, String app, String messageId, String path)
    {
        if (person == null || !tenant(tenant) || !app(app) || person.messages.remove(messageId) == null)
            return notFound(path);
        return Response.json(200, new JsonObject());
    }

    private Response alert(String tenant, String app, JsonObject request)
    {
        Person person = personWithUserId(str(request, "userId"));
        String captureType = str(request, "captureType");
        if (person == null || !tenant(tenant) || !app(app))
            return error(404, "gmi.person.notfound", "No person with the user id " + str(request, "userId"));
        if (algorithm(captureType) == null)
            return error(400, "gmi.capturetype.invalid", "The tenant does not use " + captureType);
        JsonObject metadata = captureTypeList(captureType);
        metadata.addProperty("text", str(request, "text"));
        JsonObject info = messageInfo("verify_" + captureType, metadata, captureType);
        String messageId = UUID.randomUUID().toString();
        info.addProperty("messageId", messageId);
        person.messages.put(messageId, info);
        JsonObject reply = new JsonObject();
        reply.addProperty("messageId", messageId);
        return Response.json(201, reply);
    }

    /**
     * One enrollment message per capture type of the tenant that the person has not enrolled. It
     * has no message id: the SDK treats it as a direct message, which is never marked or rejected.
     */
    private JsonArray pendingEnrollments(Person person)
    {
        JsonArray infos = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("algorithms"))
        {
            JsonObject alg = element.getAsJsonObject();
            String captureType = str(alg, "captureType");
            if (person.enrollments.containsKey(captureType))
                continue;
            JsonObject enrollData = new JsonObject();
            enrollData.addProperty("captureType", captureType);
            enrollData.addProperty("enrollId", enrollId(person, captureType));
            JsonArray samples = new JsonArray();
            samples.add(captureType);
            enrollData.add("enrollSamples", samples);
            JsonArray digits = new JsonArray();
            digits.add(person.voiceDigits);
            enrollData.add("voiceDigits", digits);
            enrollData.add("bioType", alg.get("bioType"));
            JsonObject metadata = captureTypeList(captureType);
            metadata.add("enrollData", enrollData);
            infos.add(messageInfo("enroll_" + captureType, metadata, captureType));
        }
        return infos;
    }

    private long enrollId(Person person, String captureType)
    {
        Long id = person.enrollIds.get(captureType);
        if (id == null)
            person.enrollIds.put(captureType, id = mNextEnrollId++);
        return id;
    }

    /** The template "enroll_TYPE" or "verify_TYPE" for a capture type of the tenant. */
    private Response template(String name)
    {
        Matcher m = Pattern.compile("(enroll|verify)_(\\w+)").matcher(name);
        if (!m.matches() || algorithm(m.group(2)) == null)
            return notFound("template " + name);
        JsonArray required = new JsonArray();
        required.add(m.group(2));
        JsonObject template = new JsonObject();
        template.addProperty("type", "html");
        template.addProperty("name", m.group(2) + (m.group(1).equals("enroll") ? " enrollment" : " verification"));
        template.addProperty("body", TEMPLATES.get(m.group(1)));
        template.add("required", required);
        template.add("optional", new JsonArray());
        return Response.json(200, template);
    }

    private Response universalTemplate(String name)
    {
        String text = UNIVERSAL_PAGES.get(name);
        return text == null ? notFound("/universaltemplates/" + name)
                : Response.html(200, String.format(UNIVERSAL_PAGE, text));
    }

    private Response algorithms()
    {
        JsonArray algs = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("algorithms"))
        {
            JsonObject alg = element.getAsJsonObject().deepCopy();
            JsonArray checks = new JsonArray();
            for (JsonElement code : alg.getAsJsonArray("livenessChecks"))
            {
                JsonObject check = new JsonObject();
                check.add("code", code);
                checks.add(check);
            }
            alg.add("livenessChecks", checks);
            JsonObject entry = new JsonObject();
            entry.addProperty("threshold", alg.get("scoreThreshold").getAsString());
            entry.addProperty("serverGroup", "default");
            entry.add("algorithm", alg);
            algs.add(entry);
        }
        return Response.json(200, algs);
    }

    /**
     * Enroll stores the samples of each capture type in the upload as the person's enrollment of
     * that type (a face and a voice sample also as the face+voice one, a sample verified on the
     * device when the device's result is true); verify scores each upload against that enrollment
     * (a PIN by its digits, images by their downscaled grey levels, other samples by their byte
     * histograms), or takes the device's own result where the sample was verified on the device.
     */
    private Response biometrics(Person person, boolean enroll, Request r)
    {
        Map<String, byte[]> parts = r.parts();
        if (!parts.containsKey("stringPart"))
            return error(400, "gmi.biometric.invalid", "The stringPart metadata is missing");
        JsonArray infos = JsonParser.parseString(new String(parts.get("stringPart"), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("biometricInfo");
        double score = infos.size() == 0 ? 0 : 100;
        boolean success = infos.size() != 0;
        Map<String, JsonElement> recorded = new LinkedHashMap<String, JsonElement>();
        JsonObject faceVoice = algorithm("facevoice");
        for (JsonElement element : infos)
        {
            JsonObject info = element.getAsJsonObject();
            String captureType = str(info, "captureType");
            JsonObject alg = algorithm(captureType);
            // the face and the voice of a face+voice capture
            if (alg == null && ("face".equals(captureType) || "passphrase".equals(captureType)))
                alg = faceVoice;
            List<byte[]> files = new ArrayList<byte[]>();
            if (info.has("fileNames"))
                for (JsonElement name : info.getAsJsonArray("fileNames"))
                    if (parts.containsKey(name.getAsString()))
                        files.add(parts.get(name.getAsString()));
            boolean local = info.has("clientSideVerify");
            if (local)
            {
                boolean passed = info.get("clientSideVerify").getAsBoolean();
                score = Math.min(score, passed ? 100 : 0);
                success &= passed;
                if (!enroll || !passed)
                    continue;
            }
            if (alg == null || (files.isEmpty() && !local))
                return error(400, "gmi.biometric.invalid", "No samples of a capture type the tenant uses: " + captureType);
            if (enroll)
            {
                if (info.has("enrollId") && info.get("enrollId").getAsLong() != enrollId(person, captureType))
                    return error(400, "gmi.enroll.invalid", "No such enrollment for " + captureType);
                person.samples.put(captureType, files);
                recorded.put(captureType, info.get("bioType"));
                continue;
            }
            for (byte[] file : files)
            {
                double best = 0;
                for (byte[] enrolled : person.samples.getOrDefault(captureType, new ArrayList<byte[]>()))
                    best = Math.max(best, captureType.equals("pin") ? (Arrays.equals(file, enrolled) ? 100 : 0)
                            : similarity(file, enrolled));
                score = Math.min(score, best);
            }
            success &= score >= alg.get("scoreThreshold").getAsDouble();
        }
        // a face and a voice sample in one upload are the face+voice enrollment too
        if (faceVoice != null && recorded.containsKey("face") && recorded.containsKey("passphrase"))
            recorded.put("facevoice", faceVoice.get("bioType"));
        for (Map.Entry<String, JsonElement> type : recorded.entrySet())
        {
            JsonObject record = new JsonObject();
            record.addProperty("captureType", type.getKey());
            record.addProperty("enrollTimestamp", System.currentTimeMillis());
            record.add("bioType", type.getValue());
            person.enrollments.put(type.getKey(), record);
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        result.addProperty("personId", person.id);
        if (!enroll)
            result.addProperty("score", Math.round(score));
        return Response.json(200, result);
    }

    /**
     * 0 to 100: how alike two samples are. Two images compare by their grey levels on a 16 x 16
     * grid, other samples by the cosine of their byte histograms.
     */
    static double similarity(byte[] a, byte[] b)
    {
        BufferedImage x = image(a);
        BufferedImage y = image(b);
        if (x != null && y != null)
        {
            double difference = 0;
            for (int i = 0; i < 16 * 16; i++)
                difference += Math.abs(grey(x, i) - grey(y, i));
            return 100 - difference / (16 * 16) * 100 / 255;
        }
        if (x != null || y != null)
            return 0;
        double[] p = new double[256];
        double[] q = new double[256];
        for (byte value : a)
            p[value & 0xff]++;
        for (byte value : b)
            q[value & 0xff]++;
        double dot = 0, pp = 0, qq = 0;
        for (int i = 0; i < 256; i++)
        {
            dot += p[i] * q[i];
            pp += p[i] * p[i];
            qq += q[i] * q[i];
        }
        return pp == 0 || qq == 0 ? 0 : 100 * dot / Math.sqrt(pp * qq);
    }

    private static BufferedImage image(byte[] sample)
    {
        try
        {
            return ImageIO.read(new ByteArrayInputStream(sample));
        }
        catch (IOException notAnImage)
        {
            return null;
        }
    }

    /** The grey level of cell i of a 16 x 16 grid over the image. */
    private static double grey(BufferedImage image, int i)
    {
        int rgb = image.getRGB((i % 16) * image.getWidth() / 16, (i / 16) * image.getHeight() / 16);
        return ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3.0;
    }

    private JsonObject messageInfo(String template, JsonObject metadata, String captureType)
    {
        JsonObject info = new JsonObject();
        info.addProperty("template", String.format("tenant/%s/app/%s/template/%s", str(mData, "tenant"),
                str(mData, "application"), template));
        info.add("metadata", metadata);
        info.addProperty("tenantCode", str(mData, "tenant"));
        info.addProperty("applicationCode", str(mData, "application"));
        JsonArray required = new JsonArray();
        required.add(captureType);
        info.add("required", required);
        info.add("optional", new JsonArray());
        return info;
    }

    private static JsonObject captureTypeList(String captureType)
    {
        JsonArray sequence = new JsonArray();
        sequence.add(captureType);
        JsonObject entry = new JsonObject();
        entry.addProperty("captureType", captureType);
        entry.add("captureSequence", sequence);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject metadata = new JsonObject();
        metadata.add("captureTypeList", list);
        return metadata;
    }

    private JsonObject algorithm(String captureType)
    {
        for (JsonElement alg : mData.getAsJsonArray("algorithms"))
            if (alg.getAsJsonObject().get("captureType").getAsString().equals(captureType))
                return alg.getAsJsonObject();
        return null;
    }

    private Person person(String id)
    {
        return mPersons.get(id);
    }

    private Person personWithUserId(String userId)
    {
        for (Person person : mPersons.values())
            if (person.userId.equals(userId))
                return person;
        return null;
    }

    private boolean tenant(String tenant)
    {
        return str(mData, "tenant").equals(tenant);
    }

    private boolean app(String app)
    {
        return str(mData, "application").equals(app);
    }

    private String basicCredentials()
    {
        String credentials = str(mData, "clientId") + ":" + str(mData, "clientSecret");
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private static Matcher match(String route, String regex)
    {
        Matcher m = Pattern.compile(regex).matcher(route);
        return m.matches() ? m : null;
    }

    private static JsonObject body(Request r)
    {
        return JsonParser.parseString(r.text()).getAsJsonObject();
    }

    private static String str(JsonObject obj, String name)
    {
        JsonElement value = obj.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonArray array(Iterable<JsonObject> items)
    {
        JsonArray array = new JsonArray();
        for (Iterator<JsonObject> it = items.iterator(); it.hasNext();)
            array.add(it.next());
        return array;
    }

    private static Response oauthError(String error, String description)
    {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return Response.json(401, json);
    }

    private static Response notFound(String what)
    {
        return error(404, "gmi.notfound", "Not found: " + what);
    }

    private static Response error(int status, String code, String message)
    {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("id", UUID.randomUUID().toString());
        JsonArray errors = new JsonArray();
        errors.add(message);
        json.add("errors", errors);
        return Response.json(status, json);
    }

    /**
     * Pages of the enroll and verify templates. Their scripts drive the SDK's GMIInternal bridge:
     * the bridge answers enroll/verify through GMI._eventCompleted(token, result).
     */
    private static final Map<String, String> TEMPLATES = new HashMap<String, String>();

    static
    {
        TEMPLATES.put("enroll", "<!DOCTYPE html><html><head><title>Enrollment</title></head><body>"
                + "<h1>Enrollment</h1><p id=\"status\"></p>"
                + "<button onclick=\"enroll()\">Start</button>"
                + "<button onclick=\"GMIInternal.abandonMessage(JSON.stringify({data: 'later'}))\">Later</button>"
                + "<script>var meta = JSON.parse(GMIInternal.getMetadata());"
                + "document.getElementById('status').textContent = 'Enroll your ' + meta.enrollData.captureType;"
                + "var GMI = {_eventCompleted: function (token, result) {"
                + " if (result.success) GMIInternal.endMessage(JSON.stringify({data: result}));"
                + " else document.getElementById('status').textContent = result.message || 'Please try again';}};"
                + "function enroll() { GMIInternal.enroll(JSON.stringify(meta.enrollData.captureType)); }"
                + "</script></body></html>");
        TEMPLATES.put("verify", "<!DOCTYPE html><html><head><title>Verification</title></head><body>"
                + "<h1>Verification</h1><p id=\"text\"></p>"
                + "<button onclick=\"verify()\">Verify</button><button onclick=\"reject()\">Reject</button>"
                + "<script>var meta = JSON.parse(GMIInternal.getMetadata());"
                + "document.getElementById('text').textContent = meta.text;"
                + "var GMI = {_eventCompleted: function (token, result) {"
                + " GMIInternal.endMessage(JSON.stringify({data: result})); }};"
                + "function verify() {"
                + " GMIInternal.verify(JSON.stringify({modalities: meta.captureTypeList[0].captureSequence})); }"
                + "function reject() {"
                + " GMIInternal.abandonMessage(JSON.stringify({data: null, rejectionString: 'Rejected by user'})); }"
                + "</script></body></html>");
    }

    private static final String UNIVERSAL_PAGE = "<!DOCTYPE html><html><head><title>gVid</title></head><body>"
            + "<p>%s</p><button onclick=\"GMIInternal.endMessage('{}')\">Done</button></body></html>";

    private static final Map<String, String> UNIVERSAL_PAGES = new HashMap<String, String>();

    static
    {
        UNIVERSAL_PAGES.put("howto.html", "When a verification request arrives, open it, check who asks and why, then verify"
                + " with the biometric it asks for, or reject it if you did not start it.");
        UNIVERSAL_PAGES.put("tutorial_face.html", "Hold the phone at eye level in good light, fit your face in the"
                + " outline and keep still until the picture is taken.");
        UNIVERSAL_PAGES.put("tutorial_voicepassphrase.html", "Hold the phone near your mouth and say your passphrase"
                + " clearly after the beep.");
        UNIVERSAL_PAGES.put("tutorial_voicedigits.html", "Read the digits on the screen aloud after the beep.");
        UNIVERSAL_PAGES.put("tutorial_palm.html", "Hold your open palm in front of the camera, fingers apart, until it"
                + " is captured.");
        UNIVERSAL_PAGES.put("tutorial_palmrr.html", "Hold your open palm flat over the camera and move it slowly until"
                + " it is captured.");
    }
}
