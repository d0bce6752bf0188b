/*
 * Checks that the option cache turns a server options object into lookups by grade, course,
 * district and time range, and that it keeps the last full options it was given. After a later,
 * incomplete update, initialize is expected to bring back that full set. It also checks the answer
 * envelope, where only status 1 counts as success. Both cache tests take the same instance from
 * getInstance and feed it the OPTIONS string.
 */
package com.ixlatra.o2o.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.GradeCourse;
import com.ixlatra.o2o.common.entity.GradeCourseLevel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The option cache the find-teacher screens rest on, and the server's answer envelope. */
@RunWith(RobolectricTestRunner.class)
public class BasicInformationTest {
    /**
     * Keys are unquoted and strings use single quotes, which org.json's JSONObject accepts. Only
     * grade 7 with course 2 has a level. Grade 1 has two courses. No grade has course 4. The time
     * range ids are -2 and 1.
     */
    private static final String OPTIONS = "{teacherCount: 5, options: {"
            + "grades: [{id: 1, name: '一年级', group: '小学'}, {id: 7, name: '初一', group: '初中'}],"
            + "courses: [{id: 2, name: '数学'}, {id: 3, name: '英语'}, {id: 4, name: '物理'}],"
            + "levelTemplates: [{id: 9, name: '金牌', description: '十年教龄'}],"
            + "gradeCourses: [{gradeId: 7, courseId: 2, levels: [{id: 9, priceDescription: '200元/小时'}]},"
            + " {gradeId: 1, courseId: 2, levels: []}, {gradeId: 1, courseId: 3, levels: []}],"
            + "districts: [{name: '海淀', children: [{id: 11, schoolName: '一中', schoolLocation: '中关村'}]}],"
            + "timeRanges: [{id: -2, description: '不限'}, {id: 1, description: '周末上午'}]}}";

    @Test
    public void parsesOptionsAndLooksThemUpByGradeAndCourse() throws Exception {
        BasicInformation info = BasicInformation.getInstance();
        info.updateBasicInformation(new JSONObject(OPTIONS));
        assertTrue(info.hasData());
        assertEquals(5, info.getTeacherCount());

        // The level is expected to take its name from template 9 and its price from the
        // grade-course entry. Neither source gives an image, so the image url comes back as an
        // empty string.
        GradeCourseLevel[] levels = info.getGradeCourseLevels(7, 2);
        assertEquals(1, levels.length);
        assertEquals("金牌", levels[0].getName());
        assertEquals("200元/小时", levels[0].getPriceDescription());
        assertEquals("", levels[0].getLevelImageUrl());
        // Grade 7 lists only course 2, so the pair 7/3 gives an empty array rather than null.
        assertEquals(0, info.getGradeCourseLevels(7, 3).length);

        // One entry is expected for each distinct course, in list order. Course 2 is first met
        // under grade 7 and course 3 under grade 1, which gives two entries.
        GradeCourse[] firstOfEachCourse = info.getCoursesOfAllGrades();
        assertEquals(2, firstOfEachCourse.length);
        assertEquals(7, firstOfEachCourse[0].getGrade().getId());
        assertEquals(3, firstOfEachCourse[1].getCourse().getId());
        assertEquals(2, info.getGradeCourses(1).length);
        assertEquals(0, info.getCourseGrades(4).length);
        // No time range has id 5, so the lookup gives null.
        assertNull(info.getTimeRange(5));
        assertEquals("一中", info.getDistricts()[0].getChildren()[0].getSchoolName());
    }

    @Test
    public void keepsTheLastGoodOptionsAndRestoresThemAtTheNextStart() throws Exception {
        BasicInformation info = BasicInformation.getInstance();
        info.initialize(RuntimeEnvironment.getApplication());
        info.updateBasicInformation(new JSONObject(OPTIONS));
        // This update holds only a time range list. It shows in memory through teacherCount 6, but
        // re-initializing is expected to restore the earlier full options: count 5 and both time
        // ranges.
        info.updateBasicInformation(new JSONObject("{teacherCount: 6, options: {timeRanges: [{id: 3}]}}"));
        assertEquals(6, info.getTeacherCount());

        info.initialize(RuntimeEnvironment.getApplication());
        assertEquals(5, info.getTeacherCount());
        assertEquals(2, info.getTimeRanges().length);
        assertEquals("周末上午", info.getTimeRange(1).getDescription());
    }

    @Test
    public void onlyStatusOneIsSuccess() throws Exception {
        // A status other than 1 is not success, but the message is still readable.
        O2OJsonResponse refused = new O2OJsonResponse(new JSONObject("{status: 0, message: '密码错误'}"));
        assertTrue(!refused.isSuccessful());
        assertEquals("密码错误", refused.getMessage());
        O2OJsonResponse ok = new O2OJsonResponse(new JSONObject("{status: 1, data: {teacherCount: 3}}"));
        assertTrue(ok.isSuccessful());
        assertEquals(3, ok.getData().getInt("teacherCount"));
    }
}
