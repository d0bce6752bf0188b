/*
 * Holds the app-wide reference lists (grades, courses, level templates, grade/course pairings,
 * districts with their locations, time ranges and a teacher count), parsed from one JSON object,
 * and keeps that JSON in SharedPreferences so it survives restarts. initialize loads the saved
 * copy once a Context is known. updateBasicInformation parses a fresh object and, if a Context was
 * set, overwrites the saved copy. Both feed parseBasicInformation, which replaces a list only when
 * its key is present, so missing sections keep their earlier values. Lookups by id scan arrays
 * linearly and return null when nothing matches, while the pairing lookups use two maps, one keyed
 * by grade id and one by course id.
 */
package com.ixlatra.o2o.student;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.Course;
import com.ixlatra.o2o.common.entity.CourseLocation;
import com.ixlatra.o2o.common.entity.District;
import com.ixlatra.o2o.common.entity.Grade;
import com.ixlatra.o2o.common.entity.GradeCourse;
import com.ixlatra.o2o.common.entity.GradeCourseLevel;
import com.ixlatra.o2o.common.entity.TimeRange;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicInformation {

    /**
     * Preferences file and key under which the text of the last successfully parsed JSON is kept.
     */
    private static final String SP_NAME = "basicInforamtion";
    private static final String SP_KEY_BASIC_INFO = "basicInfoJson";

    /**
     * Created eagerly at class load; every caller shares this one instance.
     */
    private static BasicInformation sInstance = new BasicInformation();
    /**
     * Set by initialize; until then updateBasicInformation still parses but cannot persist.
     */
    private Context mContext;

    /**
     * True once any parse has completed without throwing; nothing sets it back to false.
     */
    private boolean mHasData;
    private Grade[] mGrades;
    private Course[] mCourses;
    private GradeCourseLevel[] mGradeCourseLevels;
    /**
     * Grade id to all of its pairings, in JSON order.
     */
    private HashMap<Integer, GradeCourse[]> mGradeCourses;
    /**
     * Course id to all of its pairings, in JSON order; each pairing object appears in both maps.
     */
    private HashMap<Integer, GradeCourse[]> mCourseGrades;
    private District[] mDistricts;
    private TimeRange[] mTimeRanges;
    private int mTeacherCount;

    @SuppressLint("UseSparseArrays")
    private BasicInformation() {
        mHasData = false;
        mGrades = new Grade[0];
        mCourses = new Course[0];
        mGradeCourseLevels = new GradeCourseLevel[0];
        mGradeCourses = new HashMap<Integer, GradeCourse[]>();
        mCourseGrades = new HashMap<Integer, GradeCourse[]>();
        mDistricts = new District[0];
        mTimeRanges = new TimeRange[0];
        mTeacherCount = 0;
    }

    public static BasicInformation getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        mContext = context;
        // An absent or empty saved string leaves the empty defaults in place and mHasData false.
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String basicInfoJson = sp.getString(SP_KEY_BASIC_INFO, "");
        if (!TextUtils.isEmpty(basicInfoJson)) {
            try {
                JSONObject basicInfoObject = new JSONObject(basicInfoJson);
                parseBasicInformation(basicInfoObject);
                mHasData = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that two updates do not interleave their writes to the shared fields.
     */
    public synchronized void updateBasicInformation(JSONObject basicInfoObject) {
        if (basicInfoObject != null) {
            try {
                parseBasicInformation(basicInfoObject);
                mHasData = true;
                // Reached only after a successful parse, so JSON that fails to parse never
                // replaces the saved copy.
                if (mContext != null) {
                    SharedPreferences sp = mContext.getSharedPreferences(SP_NAME,
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(SP_KEY_BASIC_INFO, basicInfoObject.toString());
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private void parseBasicInformation(JSONObject basicInfoObject) throws JSONException {
        if (basicInfoObject.has("teacherCount")) {
            // getInt throws JSONException for a value it cannot turn into an int, which aborts the
            // rest of the parse.
            mTeacherCount = basicInfoObject.getInt("teacherCount");
        }
        if (basicInfoObject.has("options")) {
            JSONObject optionsObject = basicInfoObject.optJSONObject("options");
            int index;
            if (optionsObject.has("grades")) {
                JSONArray gradeArray = optionsObject.getJSONArray("grades");
                mGrades = new Grade[gradeArray.length()];
                for (index = 0; index < mGrades.length; index++) {
                    JSONObject gradeObject = gradeArray.getJSONObject(index);
                    Grade grade = createGrade(gradeObject);
                    mGrades[index] = grade;
                }
            }
            if (optionsObject.has("courses")) {
                JSONArray courseArray = optionsObject.getJSONArray("courses");
                mCourses = new Course[courseArray.length()];
                for (index = 0; index < mCourses.length; index++) {
                    JSONObject courseObject = courseArray.getJSONObject(index);
                    Course course = createCourse(courseObject);
                    mCourses[index] = course;
                }
            }
            if (optionsObject.has("levelTemplates")) {
                JSONArray levelTemplateArray = optionsObject.getJSONArray("levelTemplates");
                mGradeCourseLevels = new GradeCourseLevel[levelTemplateArray.length()];
                for (index = 0; index < mGradeCourseLevels.length; index++) {
                    JSONObject levelTemplateObject = levelTemplateArray.getJSONObject(index);
                    GradeCourseLevel levelTemplate = createGradeCourseLevelTemplate(levelTemplateObject);
                    mGradeCourseLevels[index] = levelTemplate;
                }
            }
            if (optionsObject.has("gradeCourses")) {
                // Both maps are emptied before the loop and filled only after it, so an exception
                // inside the loop leaves them empty rather than half-built.
                mGradeCourses.clear();
                mCourseGrades.clear();
                JSONArray gradeCourseArray = optionsObject.getJSONArray("gradeCourses");
                HashMap<Integer, ArrayList<GradeCourse>> gradeCourses = new HashMap<Integer, ArrayList<GradeCourse>>();
                HashMap<Integer, ArrayList<GradeCourse>> courseGrades = new HashMap<Integer, ArrayList<GradeCourse>>();
                // Example: pairings (grade 1, course 5), (grade 1, course 6), (grade 2, course 5)
                // give the grade map {1: [1/5, 1/6], 2: [2/5]} and the course map {5: [1/5, 2/5],
                // 6: [1/6]}.
                for (index = 0; index < gradeCourseArray.length(); index++) {
                    JSONObject gradeCourseObject = gradeCourseArray.getJSONObject(index);
                    GradeCourse gradeCourse = createGradeCourse(gradeCourseObject);

                    // Relies on the pairing's grade and course ids matching entries in mGrades and
                    // mCourses, since getGrade and getCourse return null otherwise.
                    int gradeId = gradeCourse.getGrade().getId();
                    int courseId = gradeCourse.getCourse().getId();

                    if (!gradeCourses.containsKey(gradeId)) {
                        gradeCourses.put(gradeId, new ArrayList<GradeCourse>());
                    }
                    if (!courseGrades.containsKey(courseId)) {
                        courseGrades.put(courseId, new ArrayList<GradeCourse>());
                    }

                    gradeCourses.get(gradeId).add(gradeCourse);
                    courseGrades.get(courseId).add(gradeCourse);
                }
                // The lists become arrays per key; HashMap iteration order does not matter here
                // because each array keeps JSON order.
                for (Integer gradeId : gradeCourses.keySet()) {
                    GradeCourse[] coursesOfGrade = new GradeCourse[gradeCourses.get(gradeId)
                            .size()];
                    mGradeCourses.put(gradeId, gradeCourses.get(gradeId).toArray(coursesOfGrade));
                }
                for (Integer courseId : courseGrades.keySet()) {
                    GradeCourse[] courseGradeArray = new GradeCourse[courseGrades.get(courseId)
                            .size()];
                    mCourseGrades
                            .put(courseId, courseGrades.get(courseId).toArray(courseGradeArray));
                }
            }
            if (optionsObject.has("districts")) {
                JSONArray districtArray = optionsObject.getJSONArray("districts");
                mDistricts = new District[districtArray.length()];
                for (index = 0; index < mDistricts.length; index++) {
                    JSONObject districtObject = districtArray.getJSONObject(index);
                    District district = createDistrict(districtObject);
                    mDistricts[index] = district;
                }
            }
            if (optionsObject.has("timeRanges")) {
                JSONArray timeRangeArray = optionsObject.getJSONArray("timeRanges");
                mTimeRanges = new TimeRange[timeRangeArray.length()];
                for (index = 0; index < mTimeRanges.length; index++) {
                    JSONObject timeRangeObject = timeRangeArray.getJSONObject(index);
                    TimeRange timeRange = createTimeRange(timeRangeObject);
                    mTimeRanges[index] = timeRange;
                }
            }
        }
    }

    public boolean hasData() {
        return mHasData;
    }

    /**
     * These getters return the stored arrays themselves; a later parse assigns new arrays rather
     * than changing these.
     */
    public Grade[] getGrades() {
        return mGrades;
    }

    public Course[] getCourses() {
        return mCourses;
    }

    public District[] getDistricts() {
        return mDistricts;
    }

    public TimeRange[] getTimeRanges() {
        return mTimeRanges;
    }

    public int getTeacherCount() {
        return mTeacherCount;
    }

    public Grade getGrade(int id) {
        for (Grade grade : mGrades) {
            if (grade.getId() == id) {
                return grade;
            }
        }
        return null;
    }

    public Course getCourse(int id) {
        for (Course course : mCourses) {
            if (course.getId() == id) {
                return course;
            }
        }
        return null;
    }

    /**
     * Unknown grade ids give an empty array, never null.
     */
    public GradeCourse[] getGradeCourses(int gradeId) {
        if (mGradeCourses.containsKey(gradeId)) {
            return mGradeCourses.get(gradeId);
        } else {
            return new GradeCourse[0];
        }
    }

    public GradeCourse[] getCourseGrades(int courseId) {
        if (mCourseGrades.containsKey(courseId)) {
            return mCourseGrades.get(courseId);
        } else {
            return new GradeCourse[0];
        }
    }

    public GradeCourseLevel getGradeCourseLevel(int id) {
        for (GradeCourseLevel courseLevel : mGradeCourseLevels) {
            if (courseLevel.getId() == id) {
                return courseLevel;
            }
        }
        return null;
    }

    /**
     * For each course, in mCourses order, takes the first pairing listed for it, so each course
     * with at least one grade appears once. Example: courses [5, 7] with course map {5: [1/5,
     * 2/5]} give [1/5]; course 7 has no pairing and is skipped.
     */
    public GradeCourse[] getCoursesOfAllGrades() {
        ArrayList<GradeCourse> listGradeCourse = new ArrayList<GradeCourse>(mCourses.length);
        for (Course course : mCourses) {
            if (mCourseGrades.containsKey(course.getId())) {
                GradeCourse[] gradeCourses = mCourseGrades.get(course.getId());
                if (gradeCourses != null && gradeCourses.length > 0) {
                    listGradeCourse.add(gradeCourses[0]);
                }
            }
        }
        GradeCourse[] courses = new GradeCourse[listGradeCourse.size()];
        return listGradeCourse.toArray(courses);
    }

    /**
     * Returns the levels of the first pairing in the grade's list whose course id matches, or an
     * empty array if none matches.
     */
    public GradeCourseLevel[] getGradeCourseLevels(int gradeId, int courseId) {
        GradeCourse[] gradeCourses = getGradeCourses(gradeId);
        for (GradeCourse gradeCourse : gradeCourses) {
            if (gradeCourse.getCourse().getId() == courseId) {
                return gradeCourse.getLevels();
            }
        }
        return new GradeCourseLevel[0];
    }

    public TimeRange getTimeRange(int timeRangeId) {
        for (TimeRange timeRange : mTimeRanges) {
            if (timeRange.getId() == timeRangeId) {
                return timeRange;
            }
        }
        return null;
    }

    private Course createCourse(JSONObject jsonCourse) throws JSONException {
        // optInt yields 0 when id is absent or not numeric.
        int id = jsonCourse.optInt("id");
        String name = CommonUtils.getJSONString(jsonCourse, "name");

        return new Course(id, name);
    }

    private Grade createGrade(JSONObject jsonGrade) throws JSONException {
        int id = jsonGrade.optInt("id");
        String name = CommonUtils.getJSONString(jsonGrade, "name");
        String group = CommonUtils.getJSONString(jsonGrade, "group");
        return new Grade(id, name, group);
    }

    private GradeCourse createGradeCourse(JSONObject jsonGradeCourse) throws JSONException {
        int courseId = jsonGradeCourse.optInt("courseId");
        int gradeId = jsonGradeCourse.optInt("gradeId");
        GradeCourseLevel[] levels;
        if (jsonGradeCourse.has("levels")) {
            JSONArray levelsArray = jsonGradeCourse.getJSONArray("levels");
            levels = new GradeCourseLevel[levelsArray.length()];
            for (int index = 0; index < levels.length; index++) {
                JSONObject levelObject = levelsArray.getJSONObject(index);
                GradeCourseLevel level = createGradeCourseLevel(levelObject);
                levels[index] = level;
            }
        } else {
            levels = new GradeCourseLevel[0];
        }

        Grade grade = getGrade(gradeId);
        Course course = getCourse(courseId);
        return new GradeCourse(grade, course, levels);
    }

    private GradeCourseLevel createGradeCourseLevelTemplate(JSONObject jsonGradeCourseLevel)
            throws JSONException {
        int id = jsonGradeCourseLevel.optInt("id");
        // name is required: getString throws when it is missing, aborting the whole parse, while
        // description and levelImageUrl fall back to empty strings.
        String name = jsonGradeCourseLevel.getString("name");
        String description = getJSONString(jsonGradeCourseLevel, "description");
        String levelImageUrl = getJSONString(jsonGradeCourseLevel, "levelImageUrl");

        // Templates carry no price; the last argument stays empty and is filled per pairing by
        // createGradeCourseLevel.
        return new GradeCourseLevel(id, name, description, levelImageUrl, "");
    }

    private GradeCourseLevel createGradeCourseLevel(JSONObject jsonGradeCourseLevel)
            throws JSONException {
        int id = jsonGradeCourseLevel.optInt("id");
        String priceDescription = getJSONString(jsonGradeCourseLevel, "priceDescription");

        // Copies name, description and image from the template with the same id and adds this
        // pairing's own price; the id must match a parsed template, because getGradeCourseLevel
        // returns null otherwise.
        GradeCourseLevel levelTemplate = getGradeCourseLevel(id);
        return new GradeCourseLevel(id, levelTemplate.getName(),
                levelTemplate.getDescription(), levelTemplate.getLevelImageUrl(),
                priceDescription);
    }

    private District createDistrict(JSONObject jsonDistrict) throws JSONException {

        // name is required; a district without children gets an empty location array.
        String name = jsonDistrict.getString("name");

        CourseLocation[] locations;

        if (jsonDistrict.has("children")) {
            JSONArray locationArray = jsonDistrict.getJSONArray("children");
            locations = new CourseLocation[locationArray.length()];
            for (int index = 0; index < locations.length; index++) {
                JSONObject locationObject = locationArray.getJSONObject(index);
                CourseLocation location = createCourseLocation(locationObject);
                locations[index] = location;
            }
        } else {
            locations = new CourseLocation[0];
        }

        return new District(name, locations);
    }

    private CourseLocation createCourseLocation(JSONObject jsonCourseLocation) throws JSONException {
        int id = jsonCourseLocation.optInt("id");
        // Both school fields are required, and their absence throws and aborts the parse.
        String schoolName = jsonCourseLocation.getString("schoolName");
        String schoolLocation = jsonCourseLocation.getString("schoolLocation");

        return new CourseLocation(id, schoolName, schoolLocation);
    }

    private TimeRange createTimeRange(JSONObject jsonTimeRange) throws JSONException {
        int id = jsonTimeRange.optInt("id");
        // description is required.
        String description = jsonTimeRange.getString("description");

        return new TimeRange(id, description);
    }

    private String getJSONString(JSONObject object, String key) throws JSONException {
        // An absent key maps to an empty string instead of throwing.
        return (object.has(key) ? object.getString(key) : "");
    }
}
