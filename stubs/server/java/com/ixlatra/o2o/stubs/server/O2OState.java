package com.ixlatra.o2o.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's backend server: the seed data (o2o-seed.json) and the in-memory state
 * that O2OServer computes its answers from.
 */
public class O2OState {
    static final int ARR_DISPATCHING = 1, ARR_CONTACTING = 3, ARR_CHOOSING_SUCCESS = 4,
            ARR_PICKING_FAILED = 6, ARR_CANCELLED = 8;
    static final String[] LESSON_STATUS = {"", "待上课", "上课中", "已结束", "已取消"};
    private static final long DAY = 24L * 3600 * 1000;

    final JSONObject seed;
    final String base;
    final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    final List<JSONObject> arrangements = new ArrayList<JSONObject>();
    int nextArrangementId = 1001, nextAppealId = 1, nextRefundId = 1, nextTrade = 1;
    long matchDelayMillis = 6000;

    O2OState(String base) throws IOException {
        this.base = base;
        try (InputStream in = O2OState.class.getResourceAsStream("/o2o-seed.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (JSONObject account : list(seed, "accounts")) {
            account.put("refunds", new JSONArray());
            account.put("orders", new JSONArray());
            for (JSONObject recharge : list(account, "recharges")) {
                recharge.put("time", dayAt(today, -recharge.getIntValue("daysAgo"), 10, 0));
            }
            for (JSONObject lesson : list(account, "lessons")) {
                lesson.put("startTime", dayAt(today, lesson.getIntValue("day"),
                        lesson.getIntValue("hour"), lesson.getIntValue("minute")));
                lesson.put("gradeId", account.getJSONObject("student").getIntValue("gradeId"));
                if (lesson.getIntValue("userRating") > 0) {
                    lesson.put("feedbackTime", lessonEnd(lesson));
                }
            }
            for (JSONObject appeal : list(account, "appeals")) {
                JSONObject lesson = lesson(account, appeal.getIntValue("lessonId"));
                appeal.put("id", nextAppealId++);
                appeal.put("createdTime", lessonEnd(lesson) + appeal.getIntValue("daysAfterLesson") * DAY);
            }
        }
        for (JSONObject teacher : list(seed, "teachers")) {
            for (JSONObject comment : list(teacher, "comments")) {
                comment.put("time", dayAt(today, -comment.getIntValue("daysAgo"), 20, 0));
            }
        }
    }

    private static long dayAt(Calendar today, int days, int hour, int minute) {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    static List<JSONObject> list(JSONObject object, String key) {
        JSONArray array = object.getJSONArray(key);
        return array == null ? new ArrayList<JSONObject>() : array.toJavaList(JSONObject.class);
    }

    static JSONObject byId(List<JSONObject> objects, String key, Object value) {
        for (JSONObject object : objects) {
            if (String.valueOf(value).equals(object.getString(key))) {
                return object;
            }
        }
        return null;
    }

    JSONObject account(String phone) {
        return byId(list(seed, "accounts"), "phone", phone);
    }

    JSONObject grade(int id) {
        return byId(list(seed, "grades"), "id", id);
    }

    JSONObject course(int id) {
        return byId(list(seed, "courses"), "id", id);
    }

    JSONObject teacher(int id) {
        return byId(list(seed, "teachers"), "id", id);
    }

    JSONObject level(int id) {
        return byId(list(seed, "levelTemplates"), "id", id);
    }

    JSONObject timeRange(int id) {
        return byId(list(seed, "timeRanges"), "id", id);
    }

    JSONObject lesson(JSONObject account, int id) {
        return byId(list(account, "lessons"), "id", id);
    }

    /** The school with this id, with the name of its district added as "district". */
    JSONObject school(int id) {
        for (JSONObject district : list(seed, "districts")) {
            JSONObject school = byId(list(district, "children"), "id", id);
            if (school != null) {
                school = (JSONObject) school.clone();
                school.put("district", district.getString("name"));
                return school;
            }
        }
        return null;
    }

    String img(String name) {
        return base + "/img/" + name;
    }

    String levelImageUrl(int levelId) {
        JSONObject level = level(levelId);
        return level == null ? "" : img(level.getString("image"));
    }

    int price(String group, int levelId) {
        JSONObject groupCourses = byId(list(seed, "groupCourses"), "group", group);
        return groupCourses == null ? 0 : groupCourses.getJSONObject("prices").getIntValue(String.valueOf(levelId));
    }

    String gradeGroup(int gradeId) {
        JSONObject grade = grade(gradeId);
        return grade == null ? "" : grade.getString("group");
    }

    static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- lessons

    static long lessonEnd(JSONObject lesson) {
        return lesson.getLongValue("startTime") + lesson.getIntValue("duration") * 60000L;
    }

    static int lessonStatus(JSONObject lesson) {
        long now = System.currentTimeMillis();
        if (lesson.getString("cancelReason") != null) {
            return 4;
        } else if (now < lesson.getLongValue("startTime")) {
            return 1;
        } else if (now < lessonEnd(lesson)) {
            return 2;
        }
        return 3;
    }

    int lessonCost(JSONObject lesson) {
        JSONObject teacher = teacher(lesson.getIntValue("teacherId"));
        return price(gradeGroup(lesson.getIntValue("gradeId")), teacher.getIntValue("levelId"))
                * lesson.getIntValue("duration") / 60;
    }

    String lessonCourseName(JSONObject lesson) {
        return course(lesson.getIntValue("courseId")).getString("name");
    }

    String lessonGradeName(JSONObject lesson) {
        return grade(lesson.getIntValue("gradeId")).getString("name");
    }

    JSONObject lessonJson(JSONObject lesson) {
        int status = lessonStatus(lesson);
        JSONObject json = new JSONObject(true);
        json.put("id", lesson.getIntValue("id"));
        json.put("name", lessonCourseName(lesson));
        json.put("courseName", lessonCourseName(lesson));
        json.put("gradeName", lessonGradeName(lesson));
        json.put("startTime", lesson.getLongValue("startTime"));
        json.put("duration", lesson.getIntValue("duration"));
        json.put("statusId", status);
        json.put("statusName", LESSON_STATUS[status]);
        json.put("type", lesson.getString("type"));
        json.put("teacherCommentSet", status == 3 && lesson.getString("teacherComment") != null);
        json.put("teacherName", teacher(lesson.getIntValue("teacherId")).getString("name"));
        return json;
    }

    JSONObject lessonDetailJson(JSONObject account, JSONObject lesson) {
        int status = lessonStatus(lesson);
        JSONObject school = school(lesson.getIntValue("schoolId"));
        JSONObject json = lessonJson(lesson);
        json.put("location", school.getString("schoolName") + " " + school.getString("schoolLocation"));
        json.put("cancelReason", status == 4 ? lesson.getString("cancelReason") : "");
        json.put("userRating", lesson.getIntValue("userRating"));
        json.put("userComment", lesson.getString("userComment") == null ? "" : lesson.getString("userComment"));
        json.put("teacherComment", status == 3 && lesson.getString("teacherComment") != null
                ? lesson.getString("teacherComment") : "");
        json.put("teacher", teacherBrief(teacher(lesson.getIntValue("teacherId"))));
        json.put("canAppeal", status == 3 && appealOf(account, lesson.getIntValue("id")) == null);
        return json;
    }

    JSONObject appealOf(JSONObject account, int lessonId) {
        return byId(list(account, "appeals"), "lessonId", lessonId);
    }

    // ---- teachers

    String teacherType(JSONObject teacher) {
        StringBuilder type = new StringBuilder();
        for (JSONObject teach : list(teacher, "teaches")) {
            type.append(type.length() > 0 ? "／" : "").append(teach.getString("group"))
                    .append(course(teach.getIntValue("courseId")).getString("name"));
        }
        return type.toString();
    }

    JSONObject teacherBrief(JSONObject teacher) {
        JSONObject json = new JSONObject(true);
        json.put("id", teacher.getIntValue("id"));
        json.put("name", teacher.getString("name"));
        json.put("phone", teacher.getString("phone"));
        json.put("gender", teacher.getString("gender"));
        json.put("avatar", img("teacher" + teacher.getIntValue("id") + ".png"));
        json.put("type", teacherType(teacher));
        return json;
    }

    /** Seed comments plus the ratings parents gave this teacher's lessons, newest first. */
    List<JSONObject> comments(JSONObject teacher) {
        List<JSONObject> comments = new ArrayList<JSONObject>(list(teacher, "comments"));
        for (JSONObject account : list(seed, "accounts")) {
            for (JSONObject lesson : list(account, "lessons")) {
                if (lesson.getIntValue("teacherId") == teacher.getIntValue("id")
                        && lesson.getIntValue("userRating") > 0) {
                    JSONObject comment = new JSONObject();
                    comment.put("name", account.getJSONObject("student").getString("name").substring(0, 1) + "同学家长");
                    comment.put("rating", lesson.getIntValue("userRating"));
                    comment.put("detail", lesson.getString("userComment") == null ? "" : lesson.getString("userComment"));
                    comment.put("time", lesson.getLongValue("feedbackTime"));
                    comments.add(comment);
                }
            }
        }
        comments.sort((a, b) -> Long.compare(b.getLongValue("time"), a.getLongValue("time")));
        return comments;
    }

    double averageRating(JSONObject teacher) {
        List<JSONObject> comments = comments(teacher);
        if (comments.isEmpty()) {
            return 4;
        }
        double sum = 0;
        for (JSONObject comment : comments) {
            sum += comment.getIntValue("rating");
        }
        return sum / comments.size();
    }

    JSONObject latestArrangement(JSONObject account, int teacherId) {
        JSONObject latest = null;
        for (JSONObject arrangement : arrangements) {
            if (arrangement.getIntValue("userId") == account.getIntValue("userId")
                    && arrangement.getIntValue("teacherId") == teacherId) {
                latest = arrangement;
            }
        }
        return latest;
    }

    static String arrangementStatusName(int status) {
        switch (status) {
            case ARR_DISPATCHING: return "派单中";
            case ARR_CONTACTING: return "联系中";
            case ARR_CHOOSING_SUCCESS: return "优选成功";
            case ARR_PICKING_FAILED: return "匹配失败";
            default: return "已取消";
        }
    }

    /** The full teacher profile; the arrangement (may be null) sets courseInfo and teacherMoney. */
    JSONObject teacherJson(JSONObject teacher, JSONObject account, JSONObject arrangement) {
        int levelId = teacher.getIntValue("levelId");
        JSONObject json = teacherBrief(teacher);
        json.put("levelImageUrl", levelImageUrl(levelId));
        json.put("teachAge", teacher.getString("teachAge"));
        JSONObject level = new JSONObject(true);
        level.put("id", levelId);
        level.put("name", level(levelId).getString("name"));
        json.put("teacherLevel", level);
        JSONArray courses = new JSONArray();
        int minPrice = Integer.MAX_VALUE;
        for (JSONObject teach : list(teacher, "teaches")) {
            JSONObject course = new JSONObject(true);
            course.put("gradeGroup", teach.getString("group"));
            course.put("course", course(teach.getIntValue("courseId")).getString("name"));
            course.put("price", price(teach.getString("group"), levelId));
            minPrice = Math.min(minPrice, course.getIntValue("price"));
            courses.add(course);
        }
        json.put("courses", courses);
        JSONArray times = new JSONArray();
        for (Object item : teacher.getJSONArray("availableTime")) {
            JSONArray pair = (JSONArray) item;
            JSONObject time = new JSONObject(true);
            time.put("dayOfWeek", pair.getIntValue(0));
            time.put("type", pair.getString(1));
            times.add(time);
        }
        json.put("availableTime", times);
        json.put("teachingCases", teacher.getJSONArray("teachingCases"));
        json.put("tag", teacher.getJSONArray("tags"));
        JSONArray comments = new JSONArray();
        for (JSONObject comment : comments(teacher)) {
            JSONObject out = new JSONObject(true);
            out.put("name", comment.getString("name"));
            out.put("rating", comment.getIntValue("rating"));
            out.put("detail", urlEncode(comment.getString("detail")));
            out.put("commentDate", format(comment.getLongValue("time"), "yyyy-MM-dd"));
            comments.add(out);
        }
        json.put("comments", comments);
        if (arrangement != null && arrangement.getIntValue("gradeId") > 0) {
            json.put("courseInfo", grade(arrangement.getIntValue("gradeId")).getString("name")
                    + course(arrangement.getIntValue("courseId")).getString("name"));
            json.put("teacherMoney", price(gradeGroup(arrangement.getIntValue("gradeId")), levelId));
        } else {
            json.put("courseInfo", teacherType(teacher));
            json.put("teacherMoney", minPrice);
        }
        JSONObject latest = account == null ? null : latestArrangement(account, teacher.getIntValue("id"));
        if (latest != null) {
            JSONObject status = new JSONObject(true);
            status.put("id", latest.getIntValue("status"));
            status.put("name", arrangementStatusName(latest.getIntValue("status")));
            JSONObject out = new JSONObject(true);
            out.put("id", latest.getIntValue("id"));
            out.put("status", status);
            json.put("arrangement", out);
        }
        return json;
    }

    // ---- matching

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    boolean fitsTime(JSONObject teacher, String timeRangeIds) {
        for (String id : timeRangeIds.split(",")) {
            JSONObject range = id.trim().isEmpty() ? null : timeRange(Integer.parseInt(id.trim()));
            if (range == null || range.getIntValue("id") == -2) {
                return true;
            }
            for (Object item : teacher.getJSONArray("availableTime")) {
                JSONArray pair = (JSONArray) item;
                if (range.getJSONArray("days").contains(pair.getIntValue(0))
                        && range.getJSONArray("types").contains(pair.getString(1))) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean fitsArea(JSONObject teacher, Map<String, String> conditions) {
        String districtId = conditions.get("districtId");
        if (districtId != null && !districtId.isEmpty()) {
            JSONObject school = school(Integer.parseInt(districtId));
            return school != null && teacher.getJSONArray("districts").contains(school.getString("district"));
        }
        String latitude = conditions.get("latitude"), longitude = conditions.get("longitude");
        if (latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
            return distanceKm(teacher.getDoubleValue("latitude"), teacher.getDoubleValue("longitude"),
                    Double.parseDouble(latitude), Double.parseDouble(longitude)) <= 10;
        }
        return true;
    }

    /** The teachers fitting every given condition. */
    List<JSONObject> candidates(Map<String, String> conditions) {
        String group = gradeGroup(Integer.parseInt(conditions.get("gradeId")));
        int courseId = Integer.parseInt(conditions.get("courseId"));
        String level = conditions.get("levelId");
        String gender = conditions.get("gender");
        String timeRangeIds = conditions.get("timeRangeId");
        List<JSONObject> candidates = new ArrayList<JSONObject>();
        for (JSONObject teacher : list(seed, "teachers")) {
            boolean teaches = false;
            for (JSONObject teach : list(teacher, "teaches")) {
                teaches |= teach.getString("group").equals(group) && teach.getIntValue("courseId") == courseId;
            }
            if (teaches
                    && (level == null || level.isEmpty() || "-1".equals(level)
                        || teacher.getIntValue("levelId") == Integer.parseInt(level))
                    && (gender == null || gender.isEmpty() || gender.equals(teacher.getString("gender")))
                    && (timeRangeIds == null || fitsTime(teacher, timeRangeIds))
                    && fitsArea(teacher, conditions)) {
                candidates.add(teacher);
            }
        }
        return candidates;
    }

    /** The best-rated teacher fitting every given condition, or null. */
    JSONObject match(Map<String, String> conditions) {
        JSONObject best = null;
        for (JSONObject teacher : candidates(conditions)) {
            if (best == null || averageRating(teacher) > averageRating(best)) {
                best = teacher;
            }
        }
        return best;
    }

    /** Decides the searches whose matching time has come; returns them. */
    @SuppressWarnings("unchecked")
    List<JSONObject> resolvePending() {
        List<JSONObject> decided = new ArrayList<JSONObject>();
        for (JSONObject arrangement : arrangements) {
            if (arrangement.getIntValue("status") == ARR_DISPATCHING
                    && System.currentTimeMillis() >= arrangement.getLongValue("resolveAt")) {
                decided.add(arrangement);
                JSONObject teacher = match((Map<String, String>) arrangement.get("conditions"));
                if (teacher == null) {
                    arrangement.put("status", ARR_PICKING_FAILED);
                } else {
                    arrangement.put("status", ARR_CHOOSING_SUCCESS);
                    arrangement.put("teacherId", teacher.getIntValue("id"));
                    arrangement.put("confidence", (int) Math.round(averageRating(teacher) * 20));
                }
            }
        }
        return decided;
    }

    static boolean isActive(JSONObject arrangement) {
        int status = arrangement.getIntValue("status");
        return status == ARR_DISPATCHING || status == ARR_CONTACTING || status == ARR_CHOOSING_SUCCESS;
    }

    // ---- parent account

    JSONObject childJson(JSONObject account) {
        JSONObject student = account.getJSONObject("student");
        JSONObject json = new JSONObject(true);
        json.put("id", student.getIntValue("id"));
        json.put("name", student.getString("name"));
        json.put("gender", student.getString("gender"));
        json.put("avatar", img(student.getString("avatarName") != null ? student.getString("avatarName")
                : "student" + student.getIntValue("id") + ".png"));
        json.put("homeAddress", student.getString("homeAddress"));
        JSONObject grade = new JSONObject(true);
        JSONObject seedGrade = grade(student.getIntValue("gradeId"));
        grade.put("id", seedGrade.getIntValue("id"));
        grade.put("name", seedGrade.getString("name"));
        grade.put("description", seedGrade.getString("name"));
        json.put("grade", grade);
        return json;
    }

    /** The account log, newest first: recharges, lesson fees and appeal refunds (a refund waits, outside it). */
    List<JSONObject> accountLog(JSONObject account) {
        List<JSONObject> log = new ArrayList<JSONObject>();
        int index = 0;
        for (JSONObject recharge : list(account, "recharges")) {
            log.add(logEntry(1000 + index++, "充值", null, recharge.getIntValue("amount"), recharge.getLongValue("time")));
        }
        for (JSONObject lesson : list(account, "lessons")) {
            if (lessonStatus(lesson) == 3) {
                log.add(logEntry(100000 + lesson.getIntValue("id"), "lesson", lesson, -lessonCost(lesson), lessonEnd(lesson)));
            }
        }
        for (JSONObject appeal : list(account, "appeals")) {
            if (appeal.getBooleanValue("refund")) {
                JSONObject lesson = lesson(account, appeal.getIntValue("lessonId"));
                log.add(logEntry(300000 + appeal.getIntValue("id"), "申诉退费", lesson, lessonCost(lesson),
                        appeal.getLongValue("createdTime") + DAY));
            }
        }
        log.sort((a, b) -> Long.compare(b.getLongValue("time"), a.getLongValue("time")));
        return log;
    }

    private JSONObject logEntry(int id, String type, JSONObject lesson, int amount, long time) {
        JSONObject entry = new JSONObject(true);
        entry.put("id", id);
        entry.put("type", type);
        entry.put("gradeName", lesson == null ? "" : lessonGradeName(lesson));
        entry.put("courseName", lesson == null ? "" : lessonCourseName(lesson));
        entry.put("teacherName", lesson == null ? "" : teacher(lesson.getIntValue("teacherId")).getString("name"));
        entry.put("createAt", format(time, "yyyy-MM-dd HH:mm"));
        entry.put("price", Math.abs(amount));
        entry.put("amount", amount);
        entry.put("time", time);
        return entry;
    }

    int walletAmount(JSONObject account) {
        int sum = 0;
        for (JSONObject entry : accountLog(account)) {
            sum += entry.getIntValue("amount");
        }
        return sum;
    }

    /** Lessons not yet finished whose fee is held back from the available amount. */
    List<JSONObject> reservedLessons(JSONObject account) {
        List<JSONObject> reserved = new ArrayList<JSONObject>();
        for (JSONObject lesson : list(account, "lessons")) {
            int status = lessonStatus(lesson);
            if (status == 1 || status == 2) {
                reserved.add(lesson);
            }
        }
        return reserved;
    }

    /** The balance less the pending refunds and the reserved lessons. */
    int validAmount(JSONObject account) {
        int amount = walletAmount(account);
        for (JSONObject refund : list(account, "refunds")) {
            amount -= refund.getIntValue("amount");
        }
        for (JSONObject lesson : reservedLessons(account)) {
            amount -= lessonCost(lesson);
        }
        return Math.max(amount, 0);
    }
}
