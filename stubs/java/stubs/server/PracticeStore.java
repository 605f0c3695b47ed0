/*
 * Stand-in for the practice's web service: the data and rules behind StubServer. Holds one practice's
 * data, loaded from stubs/data/practice.json (see /work/notes/server.md for its format), in the app's own
 * model JSON (/work/notes/model.md): question groups, questions, answer groups, answers, clients. Logins
 * hand out session tokens; uploads are applied to the stored records and logged as changes that later
 * GetTransactions4 calls hand back; chat, files, appointments and password resets are kept in memory.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PracticeStore {

    static final String QUESTION_GROUP = "7", QUESTION = "8", ANSWER_GROUP = "2", ANSWER = "1", CLIENT = "3";
    static final int INSERT = 1, UPDATE = 2, DELETE = 3;
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final long SESSION_LIFETIME_MS = 24L * 3600 * 1000;
    private static final String SEP = "_-_";

    /** An HTTP 401 with "Session has expired" goes back to the app. */
    static final class SessionExpiredException extends RuntimeException {
        SessionExpiredException(String message) {
            super(message);
        }
    }

    /** One UploadDataFile request. */
    static final class Upload {
        final Map<String, String> fields = new HashMap<>();
        String filename;
        byte[] bytes;
    }

    private static final class Session {
        String token;
        Long clientID;
        String deviceID;
        long issued;
        long seenTick;       // the app has every visible change up to here (login, or its last GetTransactions4)
        final Set<Long> sentMessages = new HashSet<>();
        final Set<Long> sentReads = new HashSet<>();
        final Map<String, String> sentAttachments = new HashMap<>();
    }

    /** One entry of the change log that GetTransactions4 reads. */
    private static final class Change {
        long tick;
        String objectName;
        int actionType;
        long uniqueID;
        Long owner;          // client the record belongs to; null = practice data, seen by every client
        String deviceID;     // device that made the change (not echoed back to it)
        String data;
    }

    private final SecureRandom random = new SecureRandom();
    private final JSONObject practice;
    private final String host;
    private long lastTick;

    private final Map<Long, JSONObject> questionGroups = new LinkedHashMap<>();
    private final Map<Long, JSONObject> questions = new LinkedHashMap<>();
    private final Map<Long, JSONObject> answerGroups = new LinkedHashMap<>();
    private final Map<Long, JSONObject> answers = new LinkedHashMap<>();
    private final Map<Long, JSONObject> clients = new LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> chatFiles = new HashMap<>();
    private final Map<Long, JSONObject> chatMessages = new LinkedHashMap<>();
    private final Map<String, JSONObject> chatAttachments = new LinkedHashMap<>();
    private final JSONArray providers;
    private final String payers;
    private final Map<String, String[]> resetCodes = new HashMap<>();
    private final Map<Long, String> firebaseTokens = new HashMap<>();
    private final JSONArray mlogs = new JSONArray();
    private final List<String> logMessages = new ArrayList<>();
    private final List<String> mails = new ArrayList<>();
    private long nextGeneratedID = 4000000000000000L;

    PracticeStore(File dataFile, String host) throws Exception {
        this.host = host;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        practice = data.getJSONObject("practice");
        providers = data.optJSONArray("providers") == null ? new JSONArray() : data.getJSONArray("providers");
        for (int i = 0; i < providers.length(); i++) {
            for (String key : new String[]{"nighttimeHoursFrom", "nighttimeHoursTo"}) {
                if (providers.getJSONObject(i).has(key)) {
                    providers.getJSONObject(i).put(key, dotNetDate(parseDate(providers.getJSONObject(i).getString(key))));
                }
            }
        }
        StringBuilder payerLines = new StringBuilder();
        JSONArray payerArray = data.optJSONArray("payers");
        for (int i = 0; payerArray != null && i < payerArray.length(); i++) {
            payerLines.append(payerArray.getString(i)).append('\n');
        }
        payers = payerLines.toString();
        JSONObject fileSpecs = data.optJSONObject("files");
        if (fileSpecs != null) {
            for (Iterator<String> it = fileSpecs.keys(); it.hasNext(); ) {
                String name = it.next();
                files.put(name, StubFiles.make(name, fileSpecs.getJSONObject(name)));
            }
        }
        JSONArray groups = data.getJSONArray("questionGroups");
        for (int i = 0; i < groups.length(); i++) {
            loadQuestionGroup(groups.getJSONObject(i), null);
        }
        JSONArray practiceGroups = data.optJSONArray("practiceAnswerGroups");
        for (int i = 0; practiceGroups != null && i < practiceGroups.length(); i++) {
            loadAnswerGroup(practiceGroups.getJSONObject(i), null, null);
        }
        JSONArray availability = data.optJSONArray("availability");
        for (int i = 0; availability != null && i < availability.length(); i++) {
            loadAvailability(availability.getJSONObject(i));
        }
        JSONArray clientArray = data.optJSONArray("clients");
        for (int i = 0; clientArray != null && i < clientArray.length(); i++) {
            loadClient(clientArray.getJSONObject(i));
        }
        JSONArray messages = data.optJSONArray("chatMessages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            JSONObject message = providerMessage(clientByEmail(m.getString("client")), m.getLong("senderID"), m.getString("text"));
            message.put("DateSendWasPressed", dotNetDate(parseDate(m.getString("sent"))));
            message.put("DateReceivedByServer", message.get("DateSendWasPressed"));
        }
        lastTick = nowTicks();
        StubServer.log("practice '" + practiceName() + "': " + questionGroups.size() + " question groups, " + questions.size() + " questions, "
                + answerGroups.size() + " answer groups, " + answers.size() + " answers, " + clients.size() + " clients");
    }

    // ---------------------------------------------------------------------------------------------
    // Loading the data file

    private void loadQuestionGroup(JSONObject spec, Long parent) throws JSONException {
        JSONObject group = copyWithout(spec, "questions", "childGroups");
        if (parent != null) {
            group.put("parentQuestionGroup", parent);
        }
        group.put("isClientLevel", spec.optBoolean("isClientLevel", false));
        group.put("createdDate", dotNetDate(new Date()));
        long id = group.getLong("uniqueID");
        questionGroups.put(id, group);
        JSONArray qs = spec.optJSONArray("questions");
        for (int i = 0; qs != null && i < qs.length(); i++) {
            JSONObject question = expandQuestion(qs.getJSONObject(i));
            question.put("questionGroup", id);
            if (!question.has("sortOrder")) {
                question.put("sortOrder", i + 1);
            }
            questions.put(question.getLong("uniqueID"), question);
        }
        JSONArray children = spec.optJSONArray("childGroups");
        for (int i = 0; children != null && i < children.length(); i++) {
            loadQuestionGroup(children.getJSONObject(i), id);
        }
    }

    /** The data file may name a question's kind instead of its flags. */
    private JSONObject expandQuestion(JSONObject spec) throws JSONException {
        JSONObject q = copyWithout(spec, "kind");
        String kind = spec.optString("kind", "");
        switch (kind) {
            case "text": q.put("hasTextBox", true); break;
            case "yesno": q.put("hasYesNo", true); break;
            case "combo": q.put("hasCombo", true); break;
            case "date": q.put("hasDateTime", true); break;
            case "number": q.put("hasTextBox", true); q.put("numberResponse", true); break;
            case "stepper": q.put("numberStepper", true); break;
            case "multi": q.put("multiButtonType", 1); break;
            case "multiDetails": q.put("multiButtonType", 2); break;
            case "photo": q.put("hasPhoto", true); break;
            case "document": q.put("hasDataBlob", true); break;
            case "label": q.put("isLabel", true); break;
            default: break;
        }
        if (!q.has("visibleToClient")) {
            q.put("visibleToClient", true);
        }
        if (!q.has("style")) {
            q.put("style", "");
        }
        if (!q.has("maxCharacters") && q.optBoolean("hasTextBox")) {
            q.put("maxCharacters", 255);
        }
        if (!q.has("columns")) {
            q.put("columns", 1);
        }
        if (!q.has("text")) {
            q.put("text", q.getString("questionName"));
        }
        q.put("createdDate", dotNetDate(new Date()));
        return q;
    }

    /** An answer group spec: {uniqueID?, group, name?, category?, answers: {questionName: value}, childGroups?}. */
    private JSONObject loadAnswerGroup(JSONObject spec, Long parent, Long clientID) throws JSONException {
        JSONObject group = new JSONObject();
        JSONObject questionGroup = questionGroupByName(spec.getString("group"));
        long id = spec.has("uniqueID") ? spec.getLong("uniqueID") : nextGeneratedID++;
        group.put("uniqueID", id);
        group.put("questionGroup", questionGroup.getLong("uniqueID"));
        group.put("createdDate", dotNetDate(spec.has("createdDate") ? parseDate(spec.getString("createdDate")) : new Date()));
        group.put("active", true);
        if (parent != null) {
            group.put("parentAnswerGroup", parent);
        }
        if (clientID != null) {
            group.put("clientID", clientID);
        }
        group.put("name", spec.opt("name"));
        group.put("category", spec.opt("category"));
        answerGroups.put(id, group);
        JSONObject values = spec.optJSONObject("answers");
        if (values != null) {
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String questionName = it.next();
                JSONObject question = questionByName(questionName, questionGroup.getLong("uniqueID"));
                answers.put(nextGeneratedID, makeAnswer(nextGeneratedID, id, clientID, question, values.get(questionName)));
                nextGeneratedID++;
            }
        }
        JSONArray children = spec.optJSONArray("childGroups");
        for (int i = 0; children != null && i < children.length(); i++) {
            loadAnswerGroup(children.getJSONObject(i), id, clientID);
        }
        return group;
    }

    /** Puts a data-file value into the answer field that the question's kind uses. */
    private JSONObject makeAnswer(long id, long answerGroup, Long clientID, JSONObject question, Object value) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("uniqueID", id);
        answer.put("question", question.getLong("uniqueID"));
        answer.put("answerGroup", answerGroup);
        answer.put("createdDate", dotNetDate(new Date()));
        if (clientID != null) {
            answer.put("clientID", clientID);
        }
        String text = String.valueOf(value);
        if (value instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
                String key = it.next();
                answer.put(key, ((JSONObject) value).get(key));
            }
        } else if (text.startsWith("sizeof:")) {
            answer.put("number", files.get(text.substring(7)).length);
        } else if (question.optBoolean("hasYesNo")) {
            answer.put("yesNo", value instanceof Boolean ? (Boolean) value : text.equalsIgnoreCase("yes"));
        } else if (question.optBoolean("hasDateTime")) {
            answer.put("dateTime", dotNetDate(parseDate(text)));
        } else if (question.optBoolean("hasCombo") || question.optInt("multiButtonType") == 1) {
            answer.put("comboSelection", text);
        } else if (question.optBoolean("hasPhoto")) {
            answer.put("thumbNailImage", fileURL(text));
        } else if (question.optBoolean("hasDataBlob")) {
            answer.put("dataBlob", fileURL(text));
        } else if (value instanceof Number || question.optBoolean("numberStepper")) {
            answer.put("number", Integer.parseInt(text));
        } else {
            answer.put("comment", text);
        }
        return answer;
    }

    /** Weekly availability: one AvailabilityBlock answer group per matching day in the coming weeks. */
    private void loadAvailability(JSONObject spec) throws JSONException {
        JSONArray weekdays = spec.getJSONArray("weekdays");
        Set<Integer> days = new HashSet<>();
        for (int i = 0; i < weekdays.length(); i++) {
            days.add(weekdays.getInt(i));
        }
        LocalDate day = LocalDate.now().plusDays(1);
        LocalDate last = day.plusWeeks(spec.getInt("weeks"));
        for (; day.isBefore(last); day = day.plusDays(1)) {
            if (!days.contains(day.getDayOfWeek().getValue())) {
                continue;
            }
            JSONObject values = new JSONObject();
            values.put("assigned calendar", spec.getString("calendar"));
            values.put("start", day + " " + spec.getString("from"));
            values.put("end", day + " " + spec.getString("to"));
            values.put("selfBookingAppointmentTypes", join(spec.getJSONArray("selfBookingAppointmentTypes")));
            values.put("otherBlockingAppointmentTypes", join(spec.optJSONArray("otherBlockingAppointmentTypes")));
            loadAnswerGroup(new JSONObject().put("group", "AvailabilityBlock").put("answers", values), null, null);
        }
    }

    private static String join(JSONArray names) throws JSONException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; names != null && i < names.length(); i++) {
            text.append(i > 0 ? "\u2551" : "").append(names.getString(i));
        }
        return text.toString();
    }

    /** A client: the Clients fields, plus "groups" = the child answer groups of its "Users" group. */
    private void loadClient(JSONObject spec) throws JSONException {
        JSONObject client = copyWithout(spec, "groups");
        long id = client.getLong("uniqueID");
        for (String key : new String[]{"createdDate", "lastUpdated", "estimatedDueDate", "actualDeliveryDate", "transferDate"}) {
            if (client.has(key)) {
                client.put(key, dotNetDate(parseDate(client.getString(key))));
            }
        }
        if (!client.has("lastUpdated")) {
            client.put("lastUpdated", client.opt("createdDate"));
        }
        clients.put(id, client);
        JSONObject users = new JSONObject().put("uniqueID", client.getLong("user")).put("group", "Users").put("childGroups", spec.getJSONArray("groups"));
        if (spec.has("createdDate")) {
            users.put("createdDate", spec.getString("createdDate"));
        }
        loadAnswerGroup(users, null, id);
    }

    // ---------------------------------------------------------------------------------------------
    // Operations

    /** Runs one JSON operation; params are the URL path parts after the operation name (GET tasks). */
    synchronized JSONObject call(String op, String[] params, JSONObject request) throws Exception {
        switch (op) {
            case "DoesPracticeExist5": {
                boolean exists = isThisPractice(request.optString("practiceName"));
                JSONObject response = new JSONObject().put("DoesPracticeExist5Result", exists);
                if (exists) {
                    response.put("actualPracticeName", practiceName());
                    response.put("practiceDetails", practice.optString("details", practiceName()));
                }
                return response;
            }
            case "GetServerNumber3":
                if (!isThisPractice(request.optString("practiceName"))) {
                    return errorReport("Practice not found", request.optString("practiceName"));
                }
                // For any practice name it accepts, this stub answers with the fixed server number
                // 0 and a timezone offset of 0.
                return new JSONObject().put("GetServerNumber3Result", 0).put("serverTimezoneOffset", 0);
            case "LoginClient3":
                return loginClient(request);
            case "LoginNewClient3": {
                if (!isThisPractice(request.optString("practiceName"))) {
                    return errorReport("Practice not found", request.optString("practiceName"));
                }
                Session session = newSession(null, request.optString("deviceID"));
                StubServer.log("LoginNewClient3: new-client session " + session.token);
                return new JSONObject().put("LoginNewClient3Result", true).put("sessionToken", session.token);
            }
            case "PerformAction":
                return new JSONObject().put("PerformActionResult", performAction(request));
            case "SaveFirebaseInstanceToken": {
                Session session = session(request.optString("sessionToken"));
                // The push token is only stored here, to be read back through getFirebaseToken.
                // postProviderMessage and the other chat code never use it, so no push
                // notification goes out from this stub.
                firebaseTokens.put(session.clientID, request.optString("firebaseInstanceToken"));
                StubServer.log("SaveFirebaseInstanceToken: client " + session.clientID + " token " + request.optString("firebaseInstanceToken"));
                return new JSONObject().put("SaveFirebaseInstanceTokenResult", true);
            }
            case "SendEmail2": {
                String mail = "to " + request.optString("toEmailAddress") + ", subject '" + request.optString("subject") + "', "
                        + request.optString("body").length() + " chars, device " + request.optString("deviceID");
                // The mail is only kept in the mails list, which getMails hands back, and its
                // first line is logged. Nothing is sent from this stub, yet the result is true
                // just as for a delivered mail.
                mails.add(mail + "\n" + request.optString("body"));
                StubServer.log("SendEmail2: mail " + mail);
                return new JSONObject().put("SendEmail2Result", true);
            }
            case "GetQuestionObjects5":
                session(param(params, 0));
                return blob("GetQuestionObjects5Result", practiceEntries());
            case "GetClientC": {
                Session session = session(param(params, 0));
                long clientID = Long.parseLong(param(params, 1));
                if (session.clientID == null || session.clientID != clientID || !clients.containsKey(clientID)) {
                    return errorReport("Client not found", "client " + clientID + " is not the client of this session");
                }
                return blob("GetClientCResult", clientEntries(clientID));
            }
            case "GetTransactions4":
                // Only path parts 0 (the session token) and 2 (the cursor) are read here; part 1
                // is ignored by this stub. A cursor that is not a number counts as 0, so the app
                // gets every change it may see.
                return getTransactions(session(param(params, 0)), param(params, 2));
            case "ReceiveTransactions2C":
                return receiveTransactions(request);
            case "UploadMLogsC": {
                // Unlike the operations around it, UploadMLogsC looks up no session in this stub:
                // the rows are kept whatever sessionToken says, and the token only appears in the
                // log line.
                JSONArray rows = new JSONObject(StubServer.decompress(request.getString("blob"))).getJSONArray("trans");
                for (int i = 0; i < rows.length(); i++) {
                    mlogs.put(rows.get(i));
                }
                StubServer.log("UploadMLogsC: " + rows.length() + " log rows from session " + request.optString("sessionToken") + " (" + mlogs.length() + " kept)");
                return new JSONObject().put("UploadMLogsCResult", true);
            }
            case "VerifyAssetUploaded": {
                session(request.optString("sessionToken"));
                String url = assetURL(request.optLong("uniqueID"), request.optString("attributeName"));
                String name = url == null ? null : fileNameOf(url);
                boolean uploaded = name != null && files.containsKey(name)
                        && String.valueOf(files.get(name).length).equals(request.optString("assetSize"));
                return new JSONObject().put("VerifyAssetUploadedResult", uploaded).put("assetURL", uploaded ? url : "");
            }
            case "SyncChatMessages":
                return syncChat(session(request.optString("sessionToken")), request);
            case "GetProviderChatSettings": {
                session(request.optString("sessionToken"));
                JSONArray settings = new JSONArray();
                for (int i = 0; i < providers.length(); i++) {
                    settings.put(copyWithout(providers.getJSONObject(i), "name"));
                }
                return new JSONObject().put("providerChatSettings", settings);
            }
            case "UploadChatAttachment":
                return uploadChatAttachment(session(request.optString("sessionToken")), request);
            default:
                throw new IllegalArgumentException("operation " + op + " is not handled");
        }
    }

    private static String param(String[] params, int index) {
        return index < params.length ? params[index] : "";
    }

    private JSONObject loginClient(JSONObject request) throws JSONException {
        if (!isThisPractice(request.optString("practiceName"))) {
            return new JSONObject().put("isAuthenticated", false).put("errorReport", report("Practice not found.", ""));
        }
        // A client who came back for a new record keeps her email on both: the password picks the record.
        List<JSONObject> records = clientsByEmail(request.optString("userName"));
        JSONObject client = null;
        for (JSONObject record : records) {
            JSONObject password = clientAnswer(record.getLong("uniqueID"), "password");
            if (client == null && password != null && password.optString("comment").equals(request.optString("password"))) {
                client = record;
            }
        }
        if (client == null) {
            StubServer.log("LoginClient3: refused " + request.optString("userName"));
            return new JSONObject().put("isAuthenticated", false).put("errorReport", report("Invalid email address or password.", ""));
        }
        boolean hasNewerRecord = false;
        Date clientCreated = dateOf(client.opt("createdDate"));
        for (JSONObject record : records) {
            Date created = dateOf(record.opt("createdDate"));
            hasNewerRecord |= created != null && clientCreated != null && created.after(clientCreated);
        }
        long clientID = client.getLong("uniqueID");
        Session session = newSession(clientID, request.optString("deviceID"));
        StubServer.log("LoginClient3: client " + clientID + " (" + request.optString("userName") + ") session " + session.token);
        JSONArray dynamicResults = new JSONArray()
                .put(new JSONObject().put("Key", "clientCreatedDate").put("Value", client.optString("createdDate", dotNetDate(new Date()))))
                .put(new JSONObject().put("Key", "doesClientHaveNewerRecord").put("Value", hasNewerRecord));
        return new JSONObject().put("isAuthenticated", true).put("clientID", clientID).put("sessionToken", session.token)
                .put("dynamicResults", dynamicResults);
    }

    private String performAction(JSONObject request) throws JSONException {
        String action = request.optString("actionName");
        String[] p = request.optString("actionParameters").split(SEP, -1);
        switch (action) {
            case "get practice name":
                // One practice only: every device is taken to be at this practice.
                return practiceName();
            case "reset client password": {
                if (p.length < 2 || !isThisPractice(p[0])) {
                    return "Failed" + SEP + "The practice name is not known.";
                }
                JSONObject client = clientByEmail(p[1]);
                if (client == null) {
                    return "Failed" + SEP + "No client account uses the email address " + p[1] + ".";
                }
                // The six-digit code is only written to the log and kept, with a deadline one hour
                // ahead, for getResetCode and isResetCodeValid. No mail goes out from this stub,
                // although the reply below tells the app that one was sent.
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                resetCodes.put(p[1].trim().toLowerCase(Locale.US), new String[]{code, String.valueOf(System.currentTimeMillis() + 3600000L)});
                StubServer.log("Password reset code for " + p[1] + ": " + code + " (mail not sent; valid for 1 hour)");
                return "Success" + SEP + "A verification code was sent to " + p[1] + ". Please enter it below.";
            }
            case "reset password verify code":
                if (p.length < 6 || !isResetCodeValid(p[1], p[5])) {
                    return "Failed" + SEP + "The verification code is not valid or has expired.";
                }
                return "Success" + SEP + "The verification code is correct.";
            case "reset password with new password": {
                if (p.length < 7 || !isResetCodeValid(p[1], p[5])) {
                    return "Failed" + SEP + "The verification code is not valid or has expired.";
                }
                if (p[6].length() < 8) {
                    return "Failed" + SEP + "The new password must have at least 8 characters.";
                }
                JSONObject client = clientByEmail(p[1]);
                long clientID = client.getLong("uniqueID");
                JSONObject password = clientAnswer(clientID, "password");
                if (password == null) {
                    JSONObject basic = clientAnswerGroupHolding(clientID, "password");
                    long id = nextGeneratedID++;
                    password = makeAnswer(id, basic.getLong("uniqueID"), clientID, questionByName("password", basic.getLong("questionGroup")), "");
                    answers.put(id, password);
                    recordChange(ANSWER, INSERT, password, clientID, null);
                }
                password.put("comment", p[6]);
                recordChange(ANSWER, UPDATE, password, clientID, null);
                resetCodes.remove(p[1].trim().toLowerCase(Locale.US));
                StubServer.log("Password of " + p[1] + " changed");
                return "Success" + SEP + "Your password was changed.";
            }
            case "CreateSelfBookedAppointment":
                return createSelfBookedAppointment(session(request.optString("sessionToken")), request.optString("actionParameters"));
            default:
                return "Failed" + SEP + "Unknown action " + action;
        }
    }

    private boolean isResetCodeValid(String email, String code) {
        String[] kept = resetCodes.get(email.trim().toLowerCase(Locale.US));
        return kept != null && kept[0].equals(code.trim()) && Long.parseLong(kept[1]) > System.currentTimeMillis();
    }

    // ---------------------------------------------------------------------------------------------
    // Sessions

    private Session newSession(Long clientID, String deviceID) {
        Session session = new Session();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        session.token = token.toString();
        session.clientID = clientID;
        session.deviceID = deviceID;
        session.issued = System.currentTimeMillis();
        session.seenTick = lastTick;
        sessions.put(session.token, session);
        return session;
    }

    private Session session(String token) {
        Session session = sessions.get(token);
        if (session == null || session.issued + SESSION_LIFETIME_MS < System.currentTimeMillis()) {
            throw new SessionExpiredException("session " + token + " is unknown or expired");
        }
        return session;
    }

    synchronized void checkSession(String token) {
        session(token);
    }

    // ---------------------------------------------------------------------------------------------
    // Downloads: GetQuestionObjects5, GetClientC, GetTransactions4

    private JSONArray practiceEntries() throws JSONException {
        JSONArray entries = new JSONArray();
        for (JSONObject group : questionGroups.values()) {
            entries.put(entry(QUESTION_GROUP, INSERT, group, null));
        }
        for (JSONObject question : questions.values()) {
            entries.put(entry(QUESTION, INSERT, question, null));
        }
        for (JSONObject group : answerGroups.values()) {
            if (ownerOfAnswerGroup(group) == null) {
                entries.put(entry(ANSWER_GROUP, INSERT, group, null));
            }
        }
        for (JSONObject answer : answers.values()) {
            if (ownerOfAnswer(answer) == null) {
                entries.put(entry(ANSWER, INSERT, answer, null));
            }
        }
        return entries;
    }

    private JSONArray clientEntries(long clientID) throws JSONException {
        JSONArray entries = new JSONArray();
        entries.put(entry(CLIENT, INSERT, clients.get(clientID), clientID));
        for (JSONObject group : answerGroups.values()) {
            if (Long.valueOf(clientID).equals(ownerOfAnswerGroup(group))) {
                entries.put(entry(ANSWER_GROUP, INSERT, group, clientID));
            }
        }
        for (JSONObject answer : answers.values()) {
            if (Long.valueOf(clientID).equals(ownerOfAnswer(answer))) {
                entries.put(entry(ANSWER, INSERT, answer, clientID));
            }
        }
        return entries;
    }

    /**
     * The changes since the app's cursor that this client may see, made on other devices. Several changes of
     * one record become its latest state: a delete, or an insert (if one happened in the window) and an update
     * with the current data, since the app applies deletes, then inserts (skipping records it has), then
     * updates (skipping records it lacks).
     */
    private JSONObject getTransactions(Session session, String getTime) throws JSONException {
        long since;
        try {
            since = Long.parseLong(getTime);
        } catch (NumberFormatException e) {
            since = 0;
        }
        Map<String, Change> latest = new LinkedHashMap<>();
        Set<String> inserted = new HashSet<>();
        for (Change change : visibleChanges(session, since)) {
            String key = change.objectName + "-" + change.uniqueID;
            latest.remove(key);
            latest.put(key, change);
            if (change.actionType == INSERT) {
                inserted.add(key);
            }
        }
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, Change> item : latest.entrySet()) {
            Change change = item.getValue();
            if (change.actionType == DELETE) {
                entries.put(changeEntry(change, DELETE));
            } else {
                if (inserted.contains(item.getKey())) {
                    entries.put(changeEntry(change, INSERT));
                }
                if (change.actionType == UPDATE || !inserted.contains(item.getKey())) {
                    entries.put(changeEntry(change, UPDATE));
                }
            }
        }
        session.seenTick = lastTick;
        JSONObject response = blob("GetTransactions4Result", entries);
        response.put("newGetTime", String.valueOf(lastTick));
        StubServer.log("GetTransactions4: " + entries.length() + " entries since " + getTime + " for client " + session.clientID);
        return response;
    }

    private List<Change> visibleChanges(Session session, long since) {
        List<Change> visible = new ArrayList<>();
        for (Change change : changes) {
            if (change.tick > since && (change.owner == null || change.owner.equals(session.clientID))
                    && (change.deviceID == null || !change.deviceID.equals(session.deviceID))) {
                visible.add(change);
            }
        }
        return visible;
    }

    private static JSONObject changeEntry(Change change, int actionType) throws JSONException {
        JSONObject entry = new JSONObject().put("uniqueID", change.uniqueID).put("objectName", change.objectName).put("actionType", actionType)
                .put("createdDate", dotNetDate(new Date((change.tick - TICKS_AT_EPOCH) / 10000)));
        entry.put("clientID", change.owner);
        entry.put("data", change.data);
        return entry;
    }

    private static JSONObject entry(String objectName, int actionType, JSONObject object, Long clientID) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("uniqueID", object.getLong("uniqueID"));
        entry.put("objectName", objectName);
        entry.put("actionType", actionType);
        entry.put("createdDate", object.opt("createdDate"));
        entry.put("clientID", clientID);
        entry.put("data", object.toString());
        return entry;
    }

    private static JSONObject blob(String resultKey, JSONArray entries) throws JSONException {
        String json = new JSONObject().put("trans", entries).toString();
        return new JSONObject().put(resultKey, StubServer.compress(json)).put("originalLen", json.getBytes(StandardCharsets.UTF_8).length);
    }

    private void recordChange(String objectName, int actionType, JSONObject object, Long owner, String deviceID) {
        Change change = new Change();
        lastTick = Math.max(lastTick + 1, nowTicks());
        change.tick = lastTick;
        change.objectName = objectName;
        change.actionType = actionType;
        change.uniqueID = object.optLong("uniqueID");
        change.owner = owner;
        change.deviceID = deviceID;
        change.data = actionType == DELETE ? null : object.toString();
        changes.add(change);
    }

    // ---------------------------------------------------------------------------------------------
    // Uploads

    private JSONObject receiveTransactions(JSONObject request) throws JSONException {
        Session session = session(request.optString("sessionToken"));
        JSONArray entries = new JSONObject(StubServer.decompress(request.getString("blob"))).getJSONArray("trans");
        int applied = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String objectName = entry.optString("objectName");
            if (objectName.equals("LogMessage")) {
                logMessages.add(entry.optString("data"));
                StubServer.log("ReceiveTransactions2C: log text of " + entry.optString("data").length() + " chars from client " + session.clientID);
                continue;
            }
            if (apply(session, entry)) {
                applied++;
            }
        }
        StubServer.log("ReceiveTransactions2C: " + applied + " of " + entries.length() + " entries applied for client " + session.clientID
                + " (isLastBatch " + request.optString("isLastBatch") + ")");
        // The app keeps this as its GetTransactions4 cursor: not past changes from others that it has not fetched yet.
        long cursor = visibleChanges(session, session.seenTick).isEmpty() ? lastTick : session.seenTick;
        return new JSONObject().put("ReceiveTransactions2CResult", true).put("newGetTime", String.valueOf(cursor));
    }

    /** Applies one TransactionEntry: inserts and updates are upserts, deletes delete if present. */
    private boolean apply(Session session, JSONObject entry) throws JSONException {
        String objectName = entry.optString("objectName");
        int actionType = entry.optInt("actionType");
        Map<Long, JSONObject> table = table(objectName);
        if (table == null || (actionType != INSERT && actionType != UPDATE && actionType != DELETE)) {
            return false;   // refresh entries and unknown objects change nothing here
        }
        long id = entry.getLong("uniqueID");
        if (actionType == DELETE) {
            JSONObject removed = table.remove(id);
            if (removed != null) {
                recordChange(objectName, DELETE, removed, owner(objectName, removed, session), session.deviceID);
            }
            return removed != null;
        }
        Object dataValue = entry.opt("data");
        JSONObject data = dataValue instanceof JSONObject ? (JSONObject) dataValue : new JSONObject(String.valueOf(dataValue));
        JSONObject object = table.get(id);
        boolean isNew = object == null;
        if (isNew) {
            object = new JSONObject();
            object.put("uniqueID", id);
            object.put("createdDate", entry.opt("createdDate"));
            table.put(id, object);
        }
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            object.put(key, data.isNull(key) ? null : data.get(key));
        }
        if (objectName.equals(CLIENT) && session.clientID == null) {
            // a new client's submitted intake: this session now belongs to that client
            session.clientID = id;
            StubServer.log("new client " + id + " (" + object.optString("firstName") + " " + object.optString("lastName") + ") created by intake");
        }
        recordChange(objectName, isNew ? INSERT : UPDATE, object, owner(objectName, object, session), session.deviceID);
        return true;
    }

    private Map<Long, JSONObject> table(String objectName) {
        switch (objectName) {
            case QUESTION_GROUP: return questionGroups;
            case QUESTION: return questions;
            case ANSWER_GROUP: return answerGroups;
            case ANSWER: return answers;
            case CLIENT: return clients;
            default: return null;
        }
    }

    private Long owner(String objectName, JSONObject object, Session session) {
        switch (objectName) {
            case CLIENT: return object.optLong("uniqueID");
            case ANSWER_GROUP: return ownerOrSession(ownerOfAnswerGroup(object), isClientLevelGroup(object), session);
            case ANSWER: {
                JSONObject group = answerGroups.get(object.optLong("answerGroup"));
                return group == null ? session.clientID : ownerOrSession(ownerOfAnswerGroup(group), isClientLevelGroup(group), session);
            }
            default: return null;
        }
    }

    private static Long ownerOrSession(Long owner, boolean clientLevel, Session session) {
        return owner != null ? owner : clientLevel ? session.clientID : null;
    }

    private boolean isClientLevelGroup(JSONObject answerGroup) {
        JSONObject questionGroup = questionGroups.get(answerGroup.optLong("questionGroup"));
        return questionGroup != null && (questionGroup.optBoolean("isClientLevel") || questionGroup.optString("groupName").equals("Users"));
    }

    /** The client whose "Users" group is the root of this answer group, or null for practice data. */
    private Long ownerOfAnswerGroup(JSONObject group) {
        Set<Long> seen = new HashSet<>();
        while (group.has("parentAnswerGroup") && answerGroups.containsKey(group.optLong("parentAnswerGroup")) && seen.add(group.optLong("uniqueID"))) {
            group = answerGroups.get(group.optLong("parentAnswerGroup"));
        }
        long root = group.optLong("uniqueID");
        for (JSONObject client : clients.values()) {
            if (client.optLong("user") == root) {
                return client.optLong("uniqueID");
            }
        }
        return isClientLevelGroup(group) && group.has("clientID") ? group.optLong("clientID") : null;
    }

    private Long ownerOfAnswer(JSONObject answer) {
        JSONObject group = answerGroups.get(answer.optLong("answerGroup"));
        return group == null ? (answer.has("clientID") ? answer.optLong("clientID") : null) : ownerOfAnswerGroup(group);
    }

    /** UploadDataFile: keeps the file under its name and answers with its URL on the host the app used. */
    synchronized String uploadDataFile(Upload upload, String requestHost) {
        files.put(upload.filename, upload.bytes);
        StubServer.log("UploadDataFile: " + upload.filename + " (" + upload.bytes.length + " bytes) for " + upload.fields.get("objectName")
                + " " + upload.fields.get("uniqueID") + "." + upload.fields.get("attributeName"));
        return fileURL(upload.filename, requestHost);
    }

    private String assetURL(long uniqueID, String attributeName) {
        JSONObject object = attributeName.equals("clientPhoto") ? clients.get(uniqueID) : answers.get(uniqueID);
        return object == null || !object.has(attributeName) ? null : object.optString(attributeName);
    }

    synchronized byte[] getFile(String name) {
        if (name.equalsIgnoreCase(practice.optString("payersFile", "Payers.txt"))) {
            return payers.getBytes(StandardCharsets.UTF_8);
        }
        return files.get(name);
    }

    synchronized byte[] getChatAttachment(String name) {
        return chatFiles.get(name);
    }

    // ---------------------------------------------------------------------------------------------
    // Chat

    private JSONObject uploadChatAttachment(Session session, JSONObject request) throws JSONException {
        String name = request.getString("filename");
        chatFiles.put(name, Base64.getMimeDecoder().decode(request.getString("data")));
        JSONObject attachment = attachment(request.getLong("messageUniqueID"), request.getInt("attachmentNum"));
        attachment.put("InternalFilename", name);
        attachment.put("Title", request.opt("title"));
        attachment.put("DateFileUploadedToServer", dotNetDate(new Date()));
        StubServer.log("UploadChatAttachment: " + name + " from client " + session.clientID);
        return new JSONObject().put("UploadChatAttachmentResult", true);
    }

    private JSONObject attachment(long messageID, int number) throws JSONException {
        String key = messageID + "-" + number;
        JSONObject attachment = chatAttachments.get(key);
        if (attachment == null) {
            attachment = new JSONObject().put("MessageUniqueID", messageID).put("AttachmentNum", number).put("FileUploadAttempts", 0);
            chatAttachments.put(key, attachment);
        }
        return attachment;
    }

    private JSONObject syncChat(Session session, JSONObject request) throws JSONException {
        if (session.clientID == null) {
            return new JSONObject().put("newMessagesFromServer", new JSONArray()).put("readMessagesFromServer", new JSONArray())
                    .put("chatAttachmentChangesFromServer", new JSONArray());
        }
        JSONObject client = clients.get(session.clientID);
        String now = dotNetDate(new Date());
        JSONArray incoming = request.optJSONArray("newMessagesFromClient");
        for (int i = 0; incoming != null && i < incoming.length(); i++) {
            JSONObject message = incoming.getJSONObject(i);
            long id = message.getLong("UniqueID");
            if (!chatMessages.containsKey(id)) {
                message.put("ClientUniqueID", session.clientID);
                message.put("IsFromClient", true);
                message.put("DateReceivedByServer", now);
                message.put("SenderID", client == null ? null : client.opt("user"));
                message.put("SenderName", client == null ? null : (client.optString("firstName") + " " + client.optString("lastName")).trim());
                chatMessages.put(id, message);
                StubServer.log("Chat from client " + session.clientID + ": " + message.optString("MessageText"));
            }
            session.sentMessages.add(id);
        }
        JSONArray reads = request.optJSONArray("readMessagesFromClient");
        for (int i = 0; reads != null && i < reads.length(); i++) {
            JSONObject message = chatMessages.get(reads.getJSONObject(i).getLong("UniqueID"));
            if (message != null && !message.has("DateReadByRecipient")) {
                message.put("DateReadByRecipient", reads.getJSONObject(i).opt("DateReadByRecipient"));
            }
        }
        JSONArray attachmentChanges = request.optJSONArray("chatAttachmentChangesFromApp");
        for (int i = 0; attachmentChanges != null && i < attachmentChanges.length(); i++) {
            JSONObject change = attachmentChanges.getJSONObject(i);
            JSONObject attachment = attachment(change.getLong("MessageUniqueID"), change.getInt("AttachmentNum"));
            for (Iterator<String> it = change.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.equals("DateFileUploadedToServer") || !attachment.has(key)) {
                    attachment.put(key, change.get(key));
                }
            }
            session.sentAttachments.put(change.getLong("MessageUniqueID") + "-" + change.getInt("AttachmentNum"), attachment.toString());
        }
        JSONArray newMessages = new JSONArray();
        JSONArray readMessages = new JSONArray();
        Set<Long> conversation = new HashSet<>();
        for (JSONObject message : chatMessages.values()) {
            if (message.optLong("ClientUniqueID") != session.clientID) {
                continue;
            }
            long id = message.getLong("UniqueID");
            conversation.add(id);
            if (session.sentMessages.add(id)) {
                newMessages.put(message);
                if (message.has("DateReadByRecipient")) {
                    session.sentReads.add(id);
                }
            } else if (message.has("DateReadByRecipient") && session.sentReads.add(id)) {
                readMessages.put(new JSONObject().put("UniqueID", id).put("DateReadByRecipient", message.get("DateReadByRecipient")));
            }
        }
        JSONArray attachments = new JSONArray();
        for (Map.Entry<String, JSONObject> attachment : chatAttachments.entrySet()) {
            if (conversation.contains(attachment.getValue().getLong("MessageUniqueID"))
                    && !attachment.getValue().toString().equals(session.sentAttachments.put(attachment.getKey(), attachment.getValue().toString()))) {
                attachments.put(attachment.getValue());
            }
        }
        return new JSONObject().put("newMessagesFromServer", newMessages).put("readMessagesFromServer", readMessages)
                .put("chatAttachmentChangesFromServer", attachments);
    }

    /**
     * A provider's chat message to one client (clientID) or to every client (null); the sender is the given
     * provider or the first one in the data file. The provider has then read that client's messages.
     */
    public synchronized String postProviderMessage(Long clientID, Long senderID, String text) {
        try {
            List<JSONObject> to = new ArrayList<>();
            for (JSONObject client : clients.values()) {
                if (clientID == null || clientID == client.getLong("uniqueID")) {
                    to.add(client);
                }
            }
            long sender = senderID != null ? senderID : providers.getJSONObject(0).getLong("userID");
            for (JSONObject client : to) {
                String now = dotNetDate(new Date());
                for (JSONObject message : chatMessages.values()) {
                    if (message.optLong("ClientUniqueID") == client.getLong("uniqueID") && message.optBoolean("IsFromClient") && !message.has("DateReadByRecipient")) {
                        message.put("DateReadByRecipient", now);
                    }
                }
                providerMessage(client, sender, text);
            }
            return "posted to " + to.size() + " client(s): " + text;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Reading the state, for tests and testers

    /** The client with this email answer, or null. */
    public synchronized Long getClientID(String email) {
        JSONObject client = clientByEmail(email);
        return client == null ? null : client.optLong("uniqueID");
    }

    /** The client's answer to the named question, as the app's Answer JSON, or null. */
    public synchronized String getClientAnswer(long clientID, String questionName) {
        JSONObject answer = clientAnswer(clientID, questionName);
        return answer == null ? null : answer.toString();
    }

    /** The password-reset code last made for this email (also written to the log), or null. */
    public synchronized String getResetCode(String email) {
        String[] kept = resetCodes.get(email.trim().toLowerCase(Locale.US));
        return kept == null ? null : kept[0];
    }

    /** The client's conversation, oldest first, as ChatMessageDTO JSON. */
    public synchronized List<String> getChatMessages(long clientID) {
        List<String> conversation = new ArrayList<>();
        for (JSONObject message : chatMessages.values()) {
            if (message.optLong("ClientUniqueID") == clientID) {
                conversation.add(message.toString());
            }
        }
        return conversation;
    }

    /** The push token last saved for the client, or null. */
    public synchronized String getFirebaseToken(long clientID) {
        return firebaseTokens.get(clientID);
    }

    /** The support mails sent so far (first line: to, subject, size; then the body). */
    public synchronized List<String> getMails() {
        return new ArrayList<>(mails);
    }

    /** The app log rows uploaded so far (UploadMLogsC), as the app's MLog JSON. */
    public synchronized List<String> getUploadedMLogs() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mlogs.length(); i++) {
            rows.add(mlogs.opt(i).toString());
        }
        return rows;
    }

    /** The app's log texts received as "LogMessage" transactions (ReceiveTransactions2C). */
    public synchronized List<String> getLogMessages() {
        return new ArrayList<>(logMessages);
    }

    /** Ends every session, as their lifetime running out would: the next call with one gets HTTP 401. */
    public synchronized void expireSessions() {
        sessions.clear();
        StubServer.log("All sessions expired");
    }

    private JSONObject providerMessage(JSONObject client, long senderID, String text) throws JSONException {
        String name = "";
        for (int i = 0; i < providers.length(); i++) {
            if (providers.getJSONObject(i).getLong("userID") == senderID) {
                name = providers.getJSONObject(i).optString("name");
            }
        }
        long id = generateID();
        String now = dotNetDate(new Date());
        JSONObject message = new JSONObject().put("UniqueID", id).put("ClientUniqueID", client.getLong("uniqueID")).put("MessageText", text)
                .put("IsFromClient", false).put("DateSendWasPressed", now).put("DateReceivedByServer", now).put("Flags", 0)
                .put("SenderID", senderID).put("SenderName", name).put("Urgency", 0);
        chatMessages.put(id, message);
        return message;
    }

    // ---------------------------------------------------------------------------------------------
    // Self-booking

    private String createSelfBookedAppointment(Session session, String parameters) throws JSONException {
        Map<String, String> p = new HashMap<>();
        for (String pair : parameters.split("\u2551")) {
            int sep = pair.indexOf('\u254f');
            if (sep > 0) {
                p.put(pair.substring(0, sep), pair.substring(sep + 1));
            }
        }
        if (session.clientID == null || !String.valueOf(session.clientID).equals(p.get("ClientID"))) {
            return "Failed:Not allowed" + SEP + "Only the signed-in client can book for herself.";
        }
        Date start = parseISO(p.get("StartTime"));
        Date end = parseISO(p.get("EndTime"));
        if (start == null || end == null || !end.after(start)) {
            return "Failed:Invalid time" + SEP + "The start or end time could not be read.";
        }
        if (!start.after(new Date())) {
            return "Failed:Time has passed" + SEP + "That time is already in the past. Please choose a later time.";
        }
        JSONObject block = answerGroups.get(parseLong(p.get("AvailabilityBlockID")));
        if (block == null || !groupNameOf(block).equals("AvailabilityBlock")) {
            return "Failed:Availability changed" + SEP + "That availability block no longer exists.";
        }
        String calendar = p.get("CalendarName");
        String type = p.get("AppointmentType");
        Date blockStart = dateOf(answerValue(block, "start", "dateTime"));
        Date blockEnd = dateOf(answerValue(block, "end", "dateTime"));
        if (!calendar.equals(answerValue(block, "assigned calendar", "comboSelection")) || blockStart == null || blockEnd == null
                || start.before(blockStart) || end.after(blockEnd)) {
            return "Failed:Not available" + SEP + "That time is outside the provider's available hours.";
        }
        List<String> selfBookingTypes = List.of(String.valueOf(answerValue(block, "selfBookingAppointmentTypes", "comment")).split("\u2551"));
        if (!selfBookingTypes.contains(type)) {
            return "Failed:Not available" + SEP + "A " + type + " cannot be booked at that time.";
        }
        // as the app counts them: appointments of the block's self-booking and other blocking types take the time
        Set<String> blockingTypes = new HashSet<>(selfBookingTypes);
        blockingTypes.addAll(List.of(String.valueOf(answerValue(block, "otherBlockingAppointmentTypes", "comment")).split("\u2551")));
        for (JSONObject group : answerGroups.values()) {
            if (groupNameOf(group).equals("Appointment") && calendar.equals(answerValue(group, "assigned calendar", "comboSelection"))
                    && blockingTypes.contains(String.valueOf(answerValue(group, "appointment type", "comboSelection")))) {
                Date otherStart = dateOf(answerValue(group, "appointment date", "dateTime"));
                Object minutes = answerValue(group, "duration", "number");
                if (otherStart != null && minutes != null) {
                    Date otherEnd = new Date(otherStart.getTime() + Long.parseLong(String.valueOf(minutes)) * 60000L);
                    if (start.before(otherEnd) && otherStart.before(end)) {
                        return "Failed:Time taken" + SEP + "That time has just been booked. Please choose another time.";
                    }
                }
            }
        }
        JSONObject values = new JSONObject();
        values.put("assigned calendar", calendar);
        values.put("appointment type", type);
        values.put("appointment date", new JSONObject().put("dateTime", dotNetDate(start)));
        values.put("duration", (int) ((end.getTime() - start.getTime()) / 60000L));
        values.put("select client", String.valueOf(session.clientID));
        JSONObject appointment = loadAnswerGroup(new JSONObject().put("uniqueID", generateID()).put("group", "Appointment")
                .put("name", p.get("ClientName")).put("answers", values), null, null);
        recordChange(ANSWER_GROUP, INSERT, appointment, null, null);
        for (JSONObject answer : answers.values()) {
            if (answer.optLong("answerGroup") == appointment.getLong("uniqueID")) {
                recordChange(ANSWER, INSERT, answer, null, null);
            }
        }
        StubServer.log("Appointment booked: " + type + " on " + calendar + " at " + start + " for client " + session.clientID);
        return "Success" + SEP + "Your " + type + " was booked.";
    }

    private String groupNameOf(JSONObject answerGroup) {
        JSONObject questionGroup = questionGroups.get(answerGroup.optLong("questionGroup"));
        return questionGroup == null ? "" : questionGroup.optString("groupName");
    }

    /** The value of one field of the answer to questionName inside the answer group, or null. */
    private Object answerValue(JSONObject answerGroup, String questionName, String field) {
        for (JSONObject answer : answers.values()) {
            if (answer.optLong("answerGroup") == answerGroup.optLong("uniqueID")) {
                JSONObject question = questions.get(answer.optLong("question"));
                if (question != null && question.optString("questionName").equals(questionName)) {
                    return answer.opt(field);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Lookups

    private String practiceName() {
        return practice.optString("name");
    }

    private boolean isThisPractice(String name) {
        return simplify(name).equals(simplify(practiceName())) || name.trim().equals(practice.optString("practiceID"));
    }

    private static String simplify(String name) {
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    private JSONObject questionGroupByName(String name) {
        for (JSONObject group : questionGroups.values()) {
            if (group.optString("groupName").equals(name)) {
                return group;
            }
        }
        throw new IllegalArgumentException("No question group " + name);
    }

    private JSONObject questionByName(String name, long questionGroup) {
        for (JSONObject question : questions.values()) {
            if (question.optLong("questionGroup") == questionGroup && question.optString("questionName").equals(name)) {
                return question;
            }
        }
        throw new IllegalArgumentException("No question " + name + " in group " + questionGroup);
    }

    /** The client's answer to the question with this name (e.g. "email", "password"), or null. */
    private JSONObject clientAnswer(long clientID, String questionName) {
        for (JSONObject answer : answers.values()) {
            JSONObject question = questions.get(answer.optLong("question"));
            if (question != null && question.optString("questionName").equals(questionName) && Long.valueOf(clientID).equals(ownerOfAnswer(answer))) {
                return answer;
            }
        }
        return null;
    }

    /** The client's answer group whose question group defines questionName. */
    private JSONObject clientAnswerGroupHolding(long clientID, String questionName) {
        for (JSONObject group : answerGroups.values()) {
            if (Long.valueOf(clientID).equals(ownerOfAnswerGroup(group))) {
                for (JSONObject question : questions.values()) {
                    if (question.optLong("questionGroup") == group.optLong("questionGroup") && question.optString("questionName").equals(questionName)) {
                        return group;
                    }
                }
            }
        }
        throw new IllegalStateException("client " + clientID + " has no group with question " + questionName);
    }

    private JSONObject clientByEmail(String email) {
        List<JSONObject> records = clientsByEmail(email);
        return records.isEmpty() ? null : records.get(0);
    }

    private List<JSONObject> clientsByEmail(String email) {
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject client : clients.values()) {
            JSONObject answer = clientAnswer(client.optLong("uniqueID"), "email");
            if (answer != null && answer.optString("comment").trim().equalsIgnoreCase(email.trim())) {
                records.add(client);
            }
        }
        return records;
    }

    // ---------------------------------------------------------------------------------------------
    // Formats

    /** URL of a served file, on the host the app was given (URLHelper) or the one it used. */
    private String fileURL(String name) {
        return fileURL(name, host);
    }

    private static String fileURL(String name, String onHost) {
        return "https://" + onHost + "/GetImage.ashx?file=" + name;
    }

    /** The file name inside one of our file URLs (.../GetImage.ashx?file=NAME). */
    private static String fileNameOf(String url) {
        int query = url.indexOf('?');
        String name = query < 0 ? null : StubServer.queryParam(url.substring(query + 1), "file");
        return name != null ? name : url.substring(url.lastIndexOf('/') + 1);
    }

    static String dotNetDate(Date date) {
        return "/Date(" + date.getTime() + ")/";
    }

    static Date dateOf(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        if (text.startsWith("/Date(")) {
            String digits = text.substring(6);
            int end = 1;
            while (end < digits.length() && Character.isDigit(digits.charAt(end))) {
                end++;
            }
            return new Date(Long.parseLong(digits.substring(0, end)));
        }
        return new Date(Long.parseLong(text));
    }

    /** Data-file dates: "today", "+3d", "-30d" or "2025-05-01", each with an optional " HH:mm" (default noon). */
    static Date parseDate(String text) {
        String[] parts = text.trim().split("\\s+");
        LocalDate day = LocalDate.now();
        if (parts[0].matches("[+-]\\d+d")) {
            day = day.plusDays(Long.parseLong(parts[0].substring(0, parts[0].length() - 1).replace("+", "")));
        } else if (!parts[0].equals("today")) {
            day = LocalDate.parse(parts[0]);
        }
        LocalTime time = parts.length > 1 ? LocalTime.parse(parts[1]) : LocalTime.NOON;
        return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The app's ISO-8601 times, with or without offset and milliseconds. */
    static Date parseISO(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim().replace(' ', 'T');
        try {
            return Date.from(OffsetDateTime.parse(t).toInstant());
        } catch (Exception ignored) {
            // try the next form
        }
        try {
            return Date.from(ZonedDateTime.parse(t.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
        } catch (Exception ignored) {
            // try the next form
        }
        try {
            return Date.from(LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant());
        } catch (Exception e) {
            return null;
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return -1;
        }
    }

    private long nowTicks() {
        return System.currentTimeMillis() * 10000 + TICKS_AT_EPOCH;
    }

    private long generateID() {
        return (nowTicks() << 8 | random.nextInt(256)) & 4503599627370495L;
    }

    private static JSONObject report(String message, String details) throws JSONException {
        return new JSONObject().put("ErrorMessage", message).put("ErrorDetails", details);
    }

    private static JSONObject errorReport(String message, String details) throws JSONException {
        return new JSONObject().put("errorReport", report(message, details));
    }

    private static JSONObject copyWithout(JSONObject source, String... skipped) throws JSONException {
        JSONObject copy = new JSONObject();
        Set<String> skip = new HashSet<>(List.of(skipped));
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!skip.contains(key)) {
                copy.put(key, source.get(key));
            }
        }
        return copy;
    }
}
