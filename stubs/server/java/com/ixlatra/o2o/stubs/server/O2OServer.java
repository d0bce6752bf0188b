/*
 * Runs a local HTTP server that answers the app's requests from a seed-based in-memory state, and
 * pushes IM messages to parent clients through AVIMMessageManager.deliver. Each request goes
 * through handle, which logs it, serves /img/ files directly, and otherwise merges query and body
 * parameters, finds the account by the token header, and calls route. route picks a handler that
 * reads or changes mState and returns the data object. handle wraps that object in the
 * status/message/data envelope, or turns a Refusal or other runtime error into status 0. handle,
 * the test accessors and the search-progress timer tasks all lock the server object, so state
 * changes never interleave, and a reset swaps in a fresh O2OState that stray timer tasks detect
 * and skip.
 */
package com.ixlatra.o2o.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend server: a local HTTP server answering the app's JSON requests
 * (envelope {"status", "message", "data"}) from the seed (o2o-seed.json) and its in-memory state,
 * and serving small PNG images under /img/. It tells a parent's IM client (the login's messageKey) of the
 * arrangement lock and of a search's progress, as the backend does.
 */
public class O2OServer {
    /**
     * Matches the numeric-id paths, with an optional one-word action and trailing slash. For
     * "/lesson/12/feedback", group 1 is "lesson", group 2 is "12" and group 3 is "/feedback".
     * "/arrangement/lock" does not match because the id must be digits, so it falls through to the
     * switch in route.
     */
    private static final Pattern ID_PATH = Pattern.compile("/(arrangement|lesson|student)/(\\d+)(/\\w*)?/?");

    private final HttpServer mServer;
    /**
     * Replaced as a whole by reset. Scheduled tasks compare the instance they captured with this
     * field, which lets them tell that a reset happened.
     */
    private O2OState mState;
    /**
     * A synchronized list, because requests() copies it without taking the server lock that handle
     * holds while adding.
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One thread runs every search-progress task, so the steps of a search fire in schedule order.
     */
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();

    /** A refused request: answered with status 0 and this message. */
    private static class Refusal extends RuntimeException {
        /**
         * Thrown anywhere below route. handle catches it and sends status 0 with this message, at
         * HTTP 200 unless route found no handler.
         */
        Refusal(String message) {
            super(message);
        }
    }

    private O2OServer(int port) throws IOException {
        // Binds to loopback only. With port 0 the system picks a free port, which is why the base
        // URL reads the bound port back instead of using the argument.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mState = new O2OState("http://127.0.0.1:" + mServer.getAddress().getPort());
        // One context at "/" sends every path to handle, and the routing happens there.
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                O2OServer.this.handle(exchange);
            }
        });
    }

    public static O2OServer start(int port) throws IOException {
        O2OServer server = new O2OServer(port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        // Stops without waiting for open exchanges. shutdownNow drops pending progress tasks, so
        // no IM message is sent after stop.
        mServer.stop(0);
        mTimer.shutdownNow();
    }

    /** Puts the state back to the seed and forgets the requests received. */
    public synchronized void reset() throws IOException {
        // Rebuilds the state with the same base URL. Timer tasks scheduled before the reset still
        // run, but they see a different mState and return without doing anything.
        mState = new O2OState("http://127.0.0.1:" + mServer.getAddress().getPort());
        mRequests.clear();
    }

    /** "METHOD path?query" of every request received, in order. */
    public List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    /** The live state of a parent account (seed fields plus refunds, orders, appeals, lessons). */
    public synchronized JSONObject account(String phone) {
        return mState.account(phone);
    }

    /** Every arrangement created so far (id, userId, teacherId, status, confidence, ...). */
    public synchronized List<JSONObject> arrangements() {
        // The list is a copy, but its elements are the live arrangement objects, so a caller that
        // changes one changes the server's state.
        return new ArrayList<JSONObject>(mState.arrangements);
    }

    /** How long a search by conditions stays in status 1 before it is decided (default 6 s). */
    public synchronized void setMatchDelayMillis(long millis) {
        // Only affects searches started later: apply stores resolveAt, and searchProgress reads
        // the delay once, when it schedules.
        mState.matchDelayMillis = millis;
    }

    /**
     * Synchronized so that requests and timer tasks run one at a time against mState.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // Recorded before any check, so refused, unknown and image requests all appear in
        // requests().
        mRequests.add(method + " " + path + (query == null ? "" : "?" + query));
        if (path.startsWith("/img/")) {
            String name = path.substring(5);
            // An upload stored by updateStudent under this name wins. Any other name gets a
            // generated single-colour PNG, and because it is based on the name's hash, the same
            // name always gives the same colour.
            byte[] image = mState.uploads.containsKey(name) ? mState.uploads.get(name) : png(name.hashCode());
            // JPEG data always starts with byte 0xFF, so an uploaded JPEG gets a JPEG content
            // type. Everything else is labelled PNG.
            send(exchange, 200, image[0] == (byte) 0xFF ? "image/jpeg" : "image/png", image);
            return;
        }
        Map<String, String> params = parseForm(query);
        // Body parameters are merged after query parameters, so a key present in both takes the
        // body's value.
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String token = exchange.getRequestHeaders().getFirst("token");
        // A missing or unknown token leaves account null. Handlers wrapped in login(account) then
        // refuse, and the few that take the account directly accept null.
        JSONObject account = token == null ? null : mState.tokens.get(token);
        JSONObject answer = new JSONObject(true);
        int httpStatus = 200;
        try {
            // Runs on every request before routing, so a search whose time has passed is decided
            // now, even if its timer task has not run yet.
            resolvePending();
            // Strips a leading "/1" so that "/1/auth/login" and "/auth/login" reach the same
            // handler. substring(2) keeps the leading slash.
            JSONObject data = route(method, path.startsWith("/1/") ? path.substring(2) : path, params, account, token);
            if (data == null) {
                httpStatus = 404;
                // An unknown route still gets the JSON envelope, with status 0, but at HTTP 404.
                throw new Refusal("未知的请求");
            }
            answer.put("status", 1);
            answer.put("message", "");
            answer.put("data", data);
        } catch (Refusal refusal) {
            answer.put("status", 0);
            answer.put("message", refusal.getMessage());
            answer.put("data", new JSONObject());
        } catch (RuntimeException e) {
            answer.put("status", 0);
            answer.put("message", "请求参数错误");
            answer.put("data", new JSONObject());
        }
        // The envelope is built as an ordered JSONObject, so its keys are written in the order
        // status, message, data.
        send(exchange, httpStatus, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Parses "a=1&b=2" into a map, URL-decoding keys and values. A pair with no '=' or an empty
     * key is dropped. The value keeps any later '=' ("k=a=b" gives "a=b"), and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /**
     * The guard for routes that need a login. It returns the account so calls can be nested
     * inline.
     */
    private static JSONObject login(JSONObject account) {
        if (account == null) {
            throw new Refusal("请先登录");
        }
        return account;
    }

    private JSONObject route(String method, String path, Map<String, String> p, JSONObject account, String token) {
        boolean get = "GET".equals(method);
        Matcher m = ID_PATH.matcher(path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            String action = m.group(3) == null ? "" : m.group(3);
            if ("arrangement".equals(m.group(1))) {
                // A GET ignores the action, so a GET of "/arrangement/5/cancel" returns the
                // details. Any method other than GET counts as a write here, and an unknown action
                // gives null, which becomes 404.
                return get ? arrangementDetail(login(account), id) : "/cancel".equals(action) ? cancel(login(account), id) : null;
            } else if ("lesson".equals(m.group(1))) {
                return get ? lessonDetail(login(account), id) : "/feedback".equals(action) ? feedback(login(account), id, p)
                        : "/appeal".equals(action) ? appeal(login(account), id, p) : null;
            }
            // Student paths accept only non-GET requests and ignore the action.
            return get ? null : updateStudent(login(account), id, p);
        }
        // Fixed paths are matched on the exact "METHOD path" string, so a trailing slash or
        // another method falls to default and gets 404.
        switch (method + " " + path) {
            case "GET /basicInfo": return basicInfo();
            case "POST /auth/login": return login(p);
            case "POST /auth/logout":
                // Removes only the token that was sent. Other tokens from earlier logins of the
                // same account stay valid.
                mState.tokens.remove(token);
                return new JSONObject();
            case "GET /arrangement/lock": return lock(login(account));
            case "GET /lesson/recent": return recentLessons(login(account));
            // Works without a login: account can be null here and is passed on as it is.
            case "GET /teacher": return teacherByPhone(account, p.get("phone"));
            case "POST /arrangement": return apply(login(account), p);
            // Missing start or end makes parseLong throw, which ends in the generic parameter
            // error.
            case "GET /lesson": return lessons(login(account), Long.parseLong(p.get("start")), Long.parseLong(p.get("end")));
            case "GET /lesson/appeals": return appeals(login(account));
            case "GET /parent/profile": return profile(login(account));
            case "POST /parentAccount/recharge": return recharge(login(account), p.get("sum"));
            case "POST /parentAccount/refund": return refund(login(account), p.get("refundAmount"));
            case "GET /parentAccount/valid": return validDetail(login(account));
            case "GET /parentAccountLog":
                return accountLog(login(account), Integer.parseInt(p.get("pageSize")), Integer.parseInt(p.get("pageIndex")));
            default: return null;
        }
    }

    // ---- options and login

    private JSONObject basicInfo() {
        // Built in insertion order, so the option groups serialize in the order they are put.
        JSONObject options = new JSONObject(true);
        options.put("grades", mState.seed.getJSONArray("grades"));
        options.put("courses", mState.seed.getJSONArray("courses"));
        JSONArray levels = new JSONArray();
        for (JSONObject template : O2OState.list(mState.seed, "levelTemplates")) {
            JSONObject level = new JSONObject(true);
            level.put("id", template.getIntValue("id"));
            level.put("name", template.getString("name"));
            level.put("description", template.getString("description"));
            level.put("levelImageUrl", mState.img(template.getString("image")));
            levels.add(level);
        }
        options.put("levelTemplates", levels);
        // One entry for each grade and each course id in that grade's group, and each entry lists
        // every level template with its price. For example, 2 grades in a group of 3 courses, with
        // 4 level templates, give 6 entries of 4 levels each.
        JSONArray gradeCourses = new JSONArray();
        for (JSONObject grade : O2OState.list(mState.seed, "grades")) {
            JSONObject group = O2OState.byId(O2OState.list(mState.seed, "groupCourses"), "group", grade.getString("group"));
            for (Object courseId : group.getJSONArray("courseIds")) {
                JSONArray gradeLevels = new JSONArray();
                for (JSONObject template : O2OState.list(mState.seed, "levelTemplates")) {
                    JSONObject level = new JSONObject(true);
                    level.put("id", template.getIntValue("id"));
                    // The price depends on the grade's group and the level, not on the course, so
                    // every course in a group shows the same prices.
                    level.put("priceDescription", mState.price(grade.getString("group"), template.getIntValue("id")) + "元/小时");
                    gradeLevels.add(level);
                }
                JSONObject gradeCourse = new JSONObject(true);
                gradeCourse.put("gradeId", grade.getIntValue("id"));
                gradeCourse.put("courseId", courseId);
                gradeCourse.put("levels", gradeLevels);
                gradeCourses.add(gradeCourse);
            }
        }
        options.put("gradeCourses", gradeCourses);
        options.put("districts", mState.seed.getJSONArray("districts"));
        JSONArray timeRanges = new JSONArray();
        for (JSONObject range : O2OState.list(mState.seed, "timeRanges")) {
            JSONObject timeRange = new JSONObject(true);
            timeRange.put("id", range.getIntValue("id"));
            timeRange.put("description", range.getString("description"));
            timeRanges.add(timeRange);
        }
        options.put("timeRanges", timeRanges);
        JSONObject data = new JSONObject(true);
        // Counts every teacher in the seed, whatever their state.
        data.put("teacherCount", mState.seed.getJSONArray("teachers").size());
        data.put("options", options);
        return data;
    }

    private JSONObject login(Map<String, String> p) {
        String phone = p.get("phone"), password = p.get("password");
        if (phone == null || phone.isEmpty() || password == null || password.isEmpty()) {
            throw new Refusal("请输入手机号和密码");
        }
        JSONObject account = mState.account(phone);
        if (account == null || !password.equals(account.getString("password"))) {
            throw new Refusal("手机号或密码错误");
        }
        // A new random token is issued on each login. It maps to the live account object, so later
        // changes to the account show up through every token.
        String token = UUID.randomUUID().toString();
        mState.tokens.put(token, account);
        JSONObject data = new JSONObject(true);
        data.put("token", token);
        data.put("phone", phone);
        // The IM client id the app should open, so that the pushes sent by im reach it.
        data.put("messageKey", messageKey(account));
        data.put("mockTest", account.getBooleanValue("mockTest"));
        data.put("userId", account.getIntValue("userId"));
        return data;
    }

    // ---- teachers and arrangements

    private JSONObject teacherByPhone(JSONObject account, String phone) {
        // Matched against the trimmed phone number. A missing phone takes the same refusal as an
        // unknown one.
        JSONObject teacher = phone == null ? null : O2OState.byId(O2OState.list(mState.seed, "teachers"), "phone", phone.trim());
        if (teacher == null) {
            throw new Refusal("没有找到该手机号对应的老师");
        }
        return mState.teacherJson(teacher, account, null);
    }

    private JSONObject arrangementOf(JSONObject account, int id) {
        for (JSONObject arrangement : mState.arrangements) {
            // Matches both the id and the caller's userId, so another parent's arrangement is
            // refused as if it did not exist.
            if (arrangement.getIntValue("id") == id && arrangement.getIntValue("userId") == account.getIntValue("userId")) {
                return arrangement;
            }
        }
        throw new Refusal("约课记录不存在");
    }

    /**
     * There are two kinds of application. With teacherId it is a direct request to one teacher,
     * and without it a search by conditions. Both get the same id counter, are added to the list,
     * and trigger a lock push.
     */
    private JSONObject apply(JSONObject account, Map<String, String> p) {
        JSONObject arrangement = new JSONObject(true);
        arrangement.put("id", mState.nextArrangementId);
        arrangement.put("userId", account.getIntValue("userId"));
        arrangement.put("createdTime", System.currentTimeMillis());
        String teacherId = p.get("teacherId");
        if (teacherId != null && !teacherId.isEmpty()) {
            JSONObject teacher = mState.teacher(Integer.parseInt(teacherId));
            if (teacher == null) {
                throw new Refusal("老师不存在");
            }
            JSONObject latest = mState.latestArrangement(account, teacher.getIntValue("id"));
            // Blocks only a repeat request to the same teacher while the latest one is still
            // active. A direct request does not check the account-wide lock that a search checks.
            if (latest != null && O2OState.isActive(latest)) {
                throw new Refusal("您已向这位老师申请过约课，请等待助教联系");
            }
            arrangement.put("teacherId", teacher.getIntValue("id"));
            arrangement.put("status", O2OState.ARR_CONTACTING);
            arrangement.put("confidence", 100);
        } else {
            // A search is refused while the parent has any active arrangement, whether a direct
            // request or another search.
            if (lock(account).getBooleanValue("locked")) {
                throw new Refusal("您已有正在进行的约课");
            }
            if (mState.grade(Integer.parseInt(p.get("gradeId"))) == null
                    || mState.course(Integer.parseInt(p.get("courseId"))) == null) {
                throw new Refusal("年级或科目不存在");
            }
            arrangement.put("gradeId", Integer.parseInt(p.get("gradeId")));
            arrangement.put("courseId", Integer.parseInt(p.get("courseId")));
            arrangement.put("teacherId", 0);
            arrangement.put("status", O2OState.ARR_DISPATCHING);
            // All request parameters are kept as the search conditions, including gradeId and
            // courseId. searchProgress later counts candidates from them.
            arrangement.put("conditions", new HashMap<String, String>(p));
            arrangement.put("resolveAt", System.currentTimeMillis() + mState.matchDelayMillis);
        }
        // Incremented only after every check has passed, so a refused application does not use up
        // an id.
        mState.nextArrangementId++;
        mState.arrangements.add(arrangement);
        // Pushed after the arrangement is added, so the locked flag sent already counts it.
        sendLock(account);
        if (arrangement.getIntValue("status") == O2OState.ARR_DISPATCHING) {
            searchProgress(account, arrangement);
        }
        JSONObject data = new JSONObject(true);
        data.put("id", arrangement.getIntValue("id"));
        // Reported as on-work only when the account has an assistant id greater than zero.
        data.put("assistantStatus", account.getIntValue("assistantId") > 0 ? "on-work" : "off-work");
        return data;
    }

    private JSONObject arrangementDetail(JSONObject account, int id) {
        JSONObject arrangement = arrangementOf(account, id);
        JSONObject data = new JSONObject(true);
        data.put("id", id);
        data.put("arrangementStatus", arrangement.getIntValue("status"));
        data.put("confidence", arrangement.getIntValue("confidence"));
        // The teacher is shown only once one is set (a search starts with teacherId 0) and only
        // while the arrangement is not cancelled.
        if (arrangement.getIntValue("teacherId") > 0 && arrangement.getIntValue("status") != O2OState.ARR_CANCELLED) {
            data.put("teacher", mState.teacherJson(mState.teacher(arrangement.getIntValue("teacherId")), account, arrangement));
        }
        return data;
    }

    private JSONObject cancel(JSONObject account, int id) {
        JSONObject arrangement = arrangementOf(account, id);
        // Only active arrangements can be cancelled, and cancelling sets the status and pushes the
        // new lock state in that order.
        if (!O2OState.isActive(arrangement)) {
            throw new Refusal("该约课已结束，无法取消");
        }
        arrangement.put("status", O2OState.ARR_CANCELLED);
        sendLock(account);
        JSONObject data = new JSONObject(true);
        data.put("id", id);
        data.put("arrangementStatus", O2OState.ARR_CANCELLED);
        return data;
    }

    // ---- IM messages to the parent

    /** The parent's IM client id, given at login. */
    private static String messageKey(JSONObject account) {
        // For example, phone "123" gives client id "parent_123". AVIMMessageManager.deliver drops
        // the message unless a client with that id is open.
        return "parent_" + account.getString("phone");
    }

    /**
     * The IM payload is a JSON text with type, data and id. id is set only for choosing_success,
     * and the other calls pass null.
     */
    private void im(JSONObject account, String type, Object data, Integer id) {
        JSONObject message = new JSONObject(true);
        message.put("type", type);
        message.put("data", data);
        message.put("id", id);
        AVIMMessageManager.deliver(messageKey(account), message.toJSONString());
    }

    private void sendLock(JSONObject account) {
        // Recomputes the lock from the current arrangements, so it is correct after any add,
        // cancel or decision.
        im(account, "locked", lock(account).getBooleanValue("locked"), null);
    }

    /**
     * A search found candidates: dispatching (their number), choosing and contacting at a quarter, half and three
     * quarters of the match time, each while the search still runs; the decision at the match time.
     */
    @SuppressWarnings("unchecked")
    private void searchProgress(final JSONObject account, final JSONObject arrangement) {
        // Captured so each task can see whether a reset has replaced the state since it was
        // scheduled.
        final O2OState state = mState;
        // Counted once when the search starts. Later steps report this same number, not a fresh
        // count.
        final int candidates = state.candidates((Map<String, String>) arrangement.get("conditions")).size();
        // Four steps at evenly spaced times, with null as the final decision step. At the default
        // 6000 ms they fire at 1500, 3000, 4500 and 6000 ms.
        String[] steps = {"dispatching", "choosing", "contacting", null};
        for (int i = 0; i < steps.length; i++) {
            final String step = steps[i];
            mTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Takes the same lock as handle, so a task never runs in the middle of a
                    // request.
                    synchronized (O2OServer.this) {
                        if (state != mState) {
                            return;
                        } else if (step == null) {
                            // The last step decides this search, and any other search that is due,
                            // through the same path as the per-request check in handle.
                            resolvePending();
                        } else if (candidates > 0 && arrangement.getIntValue("status") == O2OState.ARR_DISPATCHING) {
                            im(account, step, step.equals("dispatching") ? candidates : "", null);
                        }
                    }
                }
            }, state.matchDelayMillis * (i + 1) / steps.length, TimeUnit.MILLISECONDS);
        }
    }

    /** Decides the searches whose time has come and tells each parent: choosing_success, or picking_failed. */
    private void resolvePending() {
        // mState.resolvePending returns only the arrangements it decided in this call, so each
        // parent is told once.
        for (JSONObject arrangement : mState.resolvePending()) {
            // The account is looked up in the seed's accounts by the arrangement's userId, not by
            // token, because no request may be involved when a timer task calls this.
            JSONObject account = O2OState.byId(O2OState.list(mState.seed, "accounts"), "userId",
                    arrangement.getIntValue("userId"));
            if (arrangement.getIntValue("status") == O2OState.ARR_CHOOSING_SUCCESS) {
                im(account, "choosing_success", "", arrangement.getIntValue("id"));
            } else {
                // A failed search also pushes the lock state, so the app learns whether the parent
                // may search again.
                im(account, "picking_failed", "", null);
                sendLock(account);
            }
        }
    }

    /**
     * Collects the ids of the caller's active arrangements, and locked is true exactly when there
     * is at least one. apply, sendLock and GET /arrangement/lock all use it.
     */
    private JSONObject lock(JSONObject account) {
        JSONArray ids = new JSONArray();
        for (JSONObject arrangement : mState.arrangements) {
            if (arrangement.getIntValue("userId") == account.getIntValue("userId") && O2OState.isActive(arrangement)) {
                ids.add(arrangement.getIntValue("id"));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("locked", !ids.isEmpty());
        data.put("arrangements", ids);
        return data;
    }

    // ---- lessons

    private JSONObject lessonOf(JSONObject account, int id) {
        JSONObject lesson = mState.lesson(account, id);
        if (lesson == null) {
            throw new Refusal("课程不存在");
        }
        return lesson;
    }

    private JSONObject recentLessons(JSONObject account) {
        // One week in milliseconds, 604,800,000.
        long now = System.currentTimeMillis(), week = 7L * 24 * 3600 * 1000;
        List<JSONObject> recent = new ArrayList<JSONObject>();
        for (JSONObject lesson : O2OState.list(account, "lessons")) {
            int status = O2OState.lessonStatus(lesson);
            long start = lesson.getLongValue("startTime");
            // Because && binds tighter than ||, this keeps status 1 or 2 lessons that start before
            // a week from now (past starts included), and status 3 lessons with no rating that
            // started within the past week.
            if ((status == 1 || status == 2) && start < now + week
                    || status == 3 && lesson.getIntValue("userRating") == 0 && start > now - week) {
                recent.add(lesson);
            }
        }
        recent.sort((a, b) -> Long.compare(a.getLongValue("startTime"), b.getLongValue("startTime")));
        JSONArray results = new JSONArray();
        for (JSONObject lesson : recent) {
            int status = O2OState.lessonStatus(lesson);
            JSONObject item = new JSONObject(true);
            item.put("teacher", mState.teacherBrief(mState.teacher(lesson.getIntValue("teacherId"))));
            JSONObject out = new JSONObject(true);
            out.put("id", lesson.getIntValue("id"));
            out.put("type", lesson.getString("type"));
            // The description is sent URL-encoded. Finished lessons get a fixed prompt to leave a
            // rating, and every other status takes its label from LESSON_STATUS by index.
            out.put("description", O2OState.urlEncode(O2OState.format(lesson.getLongValue("startTime"), "M月d日 HH:mm") + " "
                    + mState.lessonGradeName(lesson) + mState.lessonCourseName(lesson) + "（"
                    + (status == 3 ? "已结束，请评价" : O2OState.LESSON_STATUS[status]) + "）"));
            item.put("lesson", out);
            // Action 1 is for finished lessons that wait for a rating, and 2 is for the rest.
            item.put("action", status == 3 ? 1 : 2);
            results.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("results", results);
        return data;
    }

    private JSONObject lessons(JSONObject account, long start, long end) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject lesson : O2OState.list(account, "lessons")) {
            // The start bound is inclusive and the end bound exclusive, so back-to-back ranges
            // never return the same lesson twice.
            if (lesson.getLongValue("startTime") >= start && lesson.getLongValue("startTime") < end) {
                found.add(lesson);
            }
        }
        found.sort((a, b) -> Long.compare(a.getLongValue("startTime"), b.getLongValue("startTime")));
        JSONArray lessons = new JSONArray();
        for (JSONObject lesson : found) {
            lessons.add(mState.lessonJson(lesson));
        }
        JSONObject data = new JSONObject(true);
        data.put("lessons", lessons);
        return data;
    }

    private JSONObject lessonDetail(JSONObject account, int id) {
        return mState.lessonDetailJson(account, lessonOf(account, id));
    }

    private JSONObject feedback(JSONObject account, int id, Map<String, String> p) {
        JSONObject lesson = lessonOf(account, id);
        // Only finished lessons can be rated. A second feedback overwrites the earlier rating,
        // comment and time.
        if (O2OState.lessonStatus(lesson) != 3) {
            throw new Refusal("课程结束后才能评价");
        }
        // A missing rating counts as 0 and is refused by the range check that follows, and a
        // non-numeric one ends in the generic error.
        int rating = p.get("userRating") == null ? 0 : Integer.parseInt(p.get("userRating"));
        if (rating < 1 || rating > 5) {
            throw new Refusal("请先为老师打分");
        }
        // The comment is URL-decoded once more on top of parseForm's decoding, so any '%xx' or '+'
        // left in the value is decoded again.
        String comment = p.get("userComment") == null ? "" : URLDecoder.decode(p.get("userComment"), StandardCharsets.UTF_8);
        lesson.put("userRating", rating);
        lesson.put("userComment", comment);
        lesson.put("feedbackTime", System.currentTimeMillis());
        JSONObject data = new JSONObject(true);
        data.put("userRating", rating);
        data.put("userComment", comment);
        return data;
    }

    private JSONObject appeal(JSONObject account, int id, Map<String, String> p) {
        JSONObject lesson = lessonOf(account, id);
        // Only finished lessons can be appealed, at most once per lesson, and the refusal checks
        // run before an id is taken.
        if (O2OState.lessonStatus(lesson) != 3) {
            throw new Refusal("只有已结束的课程可以申诉");
        }
        if (mState.appealOf(account, id) != null) {
            throw new Refusal("该课程已经申诉过，请勿重复申诉");
        }
        JSONObject appeal = new JSONObject(true);
        // Post-increment: the appeal takes the current counter value, and the next appeal gets one
        // more.
        appeal.put("id", mState.nextAppealId++);
        appeal.put("lessonId", id);
        appeal.put("reason", p.get("reason") == null ? "" : p.get("reason"));
        appeal.put("createdTime", System.currentTimeMillis());
        appeal.put("status", "处理中");
        appeal.put("statusId", 1);
        appeal.put("result", "");
        appeal.put("refund", false);
        account.getJSONArray("appeals").add(appeal);
        JSONObject data = new JSONObject(true);
        data.put("id", appeal.getIntValue("id"));
        data.put("appealCode", appealCode(appeal));
        return data;
    }

    private static String appealCode(JSONObject appeal) {
        // "SS", then the creation day as eight digits, then the id padded to four digits. Id 7
        // ends in "0007", and a five-digit id is kept in full, not cut.
        return "SS" + O2OState.format(appeal.getLongValue("createdTime"), "yyyyMMdd") + String.format("%04d", appeal.getIntValue("id"));
    }

    private JSONObject appeals(JSONObject account) {
        List<JSONObject> appeals = O2OState.list(account, "appeals");
        // Sorted newest first by creation time.
        appeals.sort((a, b) -> Long.compare(b.getLongValue("createdTime"), a.getLongValue("createdTime")));
        JSONArray list = new JSONArray();
        for (JSONObject appeal : appeals) {
            JSONObject lesson = mState.lesson(account, appeal.getIntValue("lessonId"));
            JSONObject school = mState.school(lesson.getIntValue("schoolId"));
            JSONObject item = new JSONObject(true);
            item.put("id", appeal.getIntValue("id"));
            item.put("appealCode", appealCode(appeal));
            item.put("studentName", account.getJSONObject("student").getString("name"));
            item.put("phone", account.getString("phone"));
            item.put("arrangementLocation", account.getJSONObject("student").getString("homeAddress"));
            item.put("gradeName", mState.lessonGradeName(lesson));
            item.put("courseName", mState.lessonCourseName(lesson));
            item.put("teacherName", mState.teacher(lesson.getIntValue("teacherId")).getString("name"));
            item.put("actualStartTime", lesson.getLongValue("startTime"));
            int minutes = lesson.getIntValue("duration");
            // Whole hours print as an integer and others as a decimal: 120 minutes gives "2", 90
            // gives "1.5" and 45 gives "0.75".
            item.put("hours", minutes % 60 == 0 ? String.valueOf(minutes / 60) : String.valueOf(minutes / 60.0));
            item.put("lessonLocation", school.getString("schoolName") + " " + school.getString("schoolLocation"));
            item.put("price", mState.lessonCost(lesson));
            item.put("createdTime", appeal.getLongValue("createdTime"));
            item.put("lessonAppealStatus", appeal.getString("status"));
            item.put("lessonAppealStatusId", appeal.getIntValue("statusId"));
            item.put("lessonAppealResult", appeal.getString("result"));
            list.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("lessonAppealList", list);
        return data;
    }

    // ---- parent profile and account

    private JSONObject profile(JSONObject account) {
        JSONObject profile = new JSONObject(true);
        profile.put("name", account.getString("name"));
        profile.put("phone", account.getString("phone"));
        profile.put("gender", account.getString("gender"));
        // The avatar is a generated image named after the user id, which the /img/ route serves.
        profile.put("avatar", mState.img("parent" + account.getIntValue("userId") + ".png"));
        profile.put("walletAmount", mState.walletAmount(account));
        profile.put("validAmount", mState.validAmount(account));
        JSONArray students = new JSONArray();
        students.add(mState.childJson(account));
        profile.put("students", students);
        // Added only when the account's assistantId matches a seed assistant, and then wrapped as
        // {"user": assistant}.
        JSONObject assistant = O2OState.byId(O2OState.list(mState.seed, "assistants"), "id", account.getIntValue("assistantId"));
        if (assistant != null) {
            JSONObject wrapper = new JSONObject(true);
            wrapper.put("user", assistant);
            profile.put("assistant", wrapper);
        }
        profile.put("customerServicePhone", mState.seed.getString("customerServicePhone"));
        JSONObject data = new JSONObject(true);
        data.put("profile", profile);
        return data;
    }

    private JSONObject updateStudent(JSONObject account, int id, Map<String, String> p) {
        JSONObject student = account.getJSONObject("student");
        // Only the account's own student id is accepted.
        if (student.getIntValue("id") != id) {
            throw new Refusal("学生信息不存在");
        }
        // Every given field is checked before any is written, so a refused request leaves the
        // student unchanged. Fields that are absent are left as they are.
        String gender = p.get("studentGender");
        if (gender != null && !"male".equals(gender) && !"female".equals(gender)) {
            throw new Refusal("性别不正确");
        }
        String gradeId = p.get("studentGradeId");
        if (gradeId != null && mState.grade(Integer.parseInt(gradeId)) == null) {
            throw new Refusal("年级不存在");
        }
        String name = p.get("studentName");
        if (name != null && name.trim().isEmpty()) {
            throw new Refusal("姓名不可以为空");
        }
        byte[] avatar = null;
        if (p.get("studentAvatar") != null) {
            try {
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet, and throws only on malformed padding or length.
                avatar = Base64.getMimeDecoder().decode(p.get("studentAvatar"));
            } catch (IllegalArgumentException e) {
                throw new Refusal("头像数据无效");
            }
        }
        if (gender != null) {
            student.put("gender", gender);
        }
        if (gradeId != null) {
            student.put("gradeId", Integer.parseInt(gradeId));
        }
        if (name != null) {
            student.put("name", name.trim());
        }
        if (p.get("studentHomeLocation") != null) {
            student.put("homeAddress", p.get("studentHomeLocation"));
        }
        if (avatar != null) {
            // The name includes the number of uploads so far, so each upload gets a new name (the
            // first for student 5 is "student5_1.png") and the earlier file stays served under its
            // old name.
            String imageName = "student" + id + "_" + (mState.uploads.size() + 1) + ".png";
            mState.uploads.put(imageName, avatar);
            student.put("avatarName", imageName);
        }
        JSONObject data = new JSONObject(true);
        data.put("student", mState.childJson(account));
        return data;
    }

    /**
     * Parses a trimmed whole number. Null, empty, decimal or out-of-int values all become a
     * Refusal with the caller's message instead of the generic error.
     */
    private static int amount(String value, String message) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new Refusal(message);
        }
    }

    private JSONObject recharge(JSONObject account, String sum) {
        int amount = amount(sum, "充值金额不正确");
        // Accepts 1 to 50000. The same message covers a bad format and an out-of-range amount.
        if (amount <= 0 || amount > 50000) {
            throw new Refusal("充值金额不正确");
        }
        JSONObject order = new JSONObject(true);
        // The trade number is the current time to the second plus a four-digit counter, so two
        // recharges in the same second still differ.
        order.put("tn", O2OState.format(System.currentTimeMillis(), "yyyyMMddHHmmss") + String.format("%04d", mState.nextTrade++));
        order.put("amount", amount);
        order.put("paid", false);
        account.getJSONArray("orders").add(order);
        JSONObject data = new JSONObject(true);
        data.put("tn", order.getString("tn"));
        data.put("sum", amount);
        return data;
    }

    private JSONObject refund(JSONObject account, String value) {
        int amount = amount(value, "提现金额不正确");
        if (amount <= 0) {
            throw new Refusal("提现金额不正确");
        }
        // A refund may not exceed the valid amount. The response then reports both balances as
        // recomputed with the new refund counted.
        if (amount > mState.validAmount(account)) {
            throw new Refusal("可提现金额不足");
        }
        JSONObject refund = new JSONObject(true);
        refund.put("id", mState.nextRefundId++);
        refund.put("amount", amount);
        refund.put("time", System.currentTimeMillis());
        account.getJSONArray("refunds").add(refund);
        JSONObject data = new JSONObject(true);
        data.put("refundAmount", amount);
        data.put("walletAmount", mState.walletAmount(account));
        data.put("validAmount", mState.validAmount(account));
        return data;
    }

    private JSONObject validDetail(JSONObject account) {
        JSONArray refunds = new JSONArray();
        for (JSONObject refund : O2OState.list(account, "refunds")) {
            JSONObject item = new JSONObject(true);
            item.put("createAt", O2OState.format(refund.getLongValue("time"), "yyyy-MM-dd HH:mm"));
            item.put("price", refund.getIntValue("amount"));
            refunds.add(item);
        }
        JSONArray lessons = new JSONArray();
        for (JSONObject lesson : mState.reservedLessons(account)) {
            JSONObject item = new JSONObject(true);
            item.put("gradeName", mState.lessonGradeName(lesson));
            item.put("courseName", mState.lessonCourseName(lesson));
            item.put("teacherName", mState.teacher(lesson.getIntValue("teacherId")).getString("name"));
            item.put("createAt", O2OState.format(lesson.getLongValue("startTime"), "yyyy-MM-dd HH:mm"));
            item.put("cost", mState.lessonCost(lesson));
            lessons.add(item);
        }
        JSONObject data = new JSONObject(true);
        // The key is spelled validAccount, while profile and refund use validAmount for the same
        // value.
        data.put("validAccount", mState.validAmount(account));
        data.put("walletAmount", mState.walletAmount(account));
        data.put("refundApplyDetail", refunds);
        data.put("arrangeLessonDetail", lessons);
        return data;
    }

    private JSONObject accountLog(JSONObject account, int pageSize, int pageIndex) {
        List<JSONObject> log = mState.accountLog(account);
        JSONArray results = new JSONArray();
        // pageIndex is one-based, and values below 1 count as 1. With pageSize 10 and pageIndex 2
        // the loop reads indices 10 to 19, fewer if the log ends sooner, and a pageSize of 0
        // returns nothing.
        for (int i = Math.max(pageIndex - 1, 0) * pageSize; i < log.size() && results.size() < pageSize; i++) {
            JSONObject entry = log.get(i);
            // amount and time are removed from each entry before it is sent.
            entry.remove("amount");
            entry.remove("time");
            results.add(entry);
        }
        JSONObject data = new JSONObject(true);
        // total is the whole log size, not the page size, so the app can work out the page count.
        data.put("total", log.size());
        data.put("results", results);
        return data;
    }

    // ---- images

    /** A 48x48 PNG of one colour picked from the seed number. */
    static byte[] png(int seed) {
        // The colour is 0x303030 ORed with selected bits of the seed and of the seed shifted right
        // by 8, so each channel is at least 0x30. Seed 0 gives 0x303030.
        int size = 48, rgb = 0x303030 | (seed & 0xA0A0A0) | ((seed >>> 8) & 0x0F0F0F);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Written to memory, where an IOException should not occur. If one does, it is
            // rethrown unchecked.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
