/*
 * Parses a teacher's full profile from a JSON object, on top of the simpler profile's fields, into
 * nested value types for availability, teaching cases, comments, tags, level and the current
 * arrangement. Absent arrays become empty arrays and an absent arrangement becomes id 0, so
 * callers can loop and check without null tests. A JSONException, however, stops the constructor
 * at that point and leaves the later fields unset. The query methods then decide whether a course
 * can be applied for and whether a day and time segment is free, and build labelled rows for
 * display.
 */
package com.ixlatra.o2o.student;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.entity.IdNamePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherProfile extends TeacherSimpleProfile {

    private AvailableTime[] mAvailableTimes;
    private IdNamePair mTeacherLevel;
    private Arrangement mArrangement;
    private Comment[] mComments;
    private String mType;
    private String[] mTags;
    private String[] mTeachingCases;

    /**
     * Arrangement between this teacher and the user; id 0 stands for none.
     */
    public static class Arrangement {
        private int mId;
        private IdNamePair mStatus;

        public Arrangement(int id, IdNamePair status) {
            mId = id;
            mStatus = status;
        }

        /**
         * "id" is required, and if it is absent the id stays 0 and the status stays null; "status"
         * is optional.
         */
        public Arrangement(JSONObject jsonObject) {
            try {
                mId = jsonObject.getInt("id");
                mStatus = new IdNamePair(jsonObject.optJSONObject("status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getId() {
            return mId;
        }

        public IdNamePair getStatus() {
            return mStatus;
        }
    }

    public static class Comment {
        private String mName;
        private int mRating;
        private String mDetail;
        private String mCommentDate;

        public Comment(String name, int rating, String detail, String commentDate) {
            mName = name;
            mRating = rating;
            mDetail = detail;
            mCommentDate = commentDate;
        }

        /**
         * The rating defaults to 0 when missing, and the detail is URL-decoded before it is
         * stored.
         */
        public Comment(JSONObject jsonData) throws JSONException{
            mName = CommonUtils.getJSONString(jsonData, "name");
            mRating = jsonData.optInt("rating");
            mDetail = CommonUtils.URLDecode(CommonUtils.getJSONString(jsonData, "detail"));
            mCommentDate = CommonUtils.getJSONString(jsonData, "commentDate");
        }

        public String getName() {
            return mName;
        }

        public int getRating() {
            return mRating;
        }

        public String getDetail() {
            return mDetail;
        }

        public String getCommentDate() {
            return mCommentDate;
        }
    }

    public static class AvailableTime {

        public static final String TYPE_MORNING = "morning";
        public static final String TYPE_AFTERNOON = "afternoon";
        public static final String TYPE_EVENING = "evening";

        private int mDayOfWeek;
        private String mType;

        public AvailableTime(int dayOfWeek, String type) {
            mDayOfWeek = dayOfWeek;
            mType = type;
        }

        /**
         * A missing dayOfWeek reads as 0 and a missing type as an empty string, so such an entry
         * matches none of the TYPE_ constants.
         */
        public AvailableTime(JSONObject jsonData) throws JSONException {
            mDayOfWeek = jsonData.optInt("dayOfWeek");
            mType = jsonData.optString("type");
        }

        public int getDayOfWeek() {
            return mDayOfWeek;
        }

        public String getType() {
            return mType;
        }
    }

    public static class BasicInfoItem {
        private String mName;
        private String mValue;

        public BasicInfoItem(String name, String value){
            mName = name;
            mValue = value;
        }

        public String getName(){ return mName; }

        public String getValue(){ return mValue; }
    }

    public TeacherProfile(JSONObject jsonData) {
        super(jsonData);

        try {
            JSONArray jsonAvailableTime = jsonData.optJSONArray("availableTime");
            if (jsonAvailableTime != null) {
                mAvailableTimes = new AvailableTime[jsonAvailableTime.length()];
                for (int i = 0; i < mAvailableTimes.length; ++i) {
                    // getJSONObject throws for a non-object element, which abandons the rest of
                    // construction.
                    mAvailableTimes[i] = new AvailableTime(
                            jsonAvailableTime.getJSONObject(i));
                }
            } else {
                mAvailableTimes = new AvailableTime[0];
            }

            JSONArray jsonTeachingCases = jsonData.optJSONArray("teachingCases");
            if (jsonTeachingCases != null) {
                mTeachingCases = new String[jsonTeachingCases.length()];
                for (int i = 0; i < mTeachingCases.length; ++i) {
                    mTeachingCases[i] = jsonTeachingCases.getString(i);
                }
            } else {
                mTeachingCases = new String[0];
            }

            JSONArray jsonComments = jsonData.optJSONArray("comments");
            if (jsonComments != null) {
                mComments = new Comment[jsonComments.length()];
                for (int i = 0; i < mComments.length; ++i) {
                    mComments[i] = new Comment(jsonComments.getJSONObject(i));
                }
            } else {
                mComments = new Comment[0];
            }

            mType = CommonUtils.getJSONString(jsonData, "type");

            // Tags are read from the key "tag".
            JSONArray jsonTags = jsonData.optJSONArray("tag");
            if (jsonTags != null) {
                mTags = new String[jsonTags.length()];
                for (int i = 0; i < mTags.length; ++i) {
                    mTags[i] = jsonTags.getString(i);
                }
            } else {
                mTags = new String[0];
            }

            mTeacherLevel = new IdNamePair(jsonData.optJSONObject("teacherLevel"));

            JSONObject arrangementObject = jsonData.optJSONObject("arrangement");
            if (arrangementObject != null) {
                mArrangement = new Arrangement(arrangementObject);
            } else {
                // The placeholder has id 0, so canApplyCourse skips the status check and never
                // reads its null status.
                mArrangement = new Arrangement(0, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getType() {
        return mType;
    }

    public String[] getTags() {
        return mTags;
    }

    public String[] getTeachingCases() {
        return mTeachingCases;
    }

    public Comment[] getComments() {
        return mComments;
    }

    public IdNamePair getTeacherLevel() {
        return mTeacherLevel;
    }

    public String getTeacherLevelName() {
        return mTeacherLevel == null ? "" : mTeacherLevel.getName();
    }

    public Arrangement getArrangement() {
        return mArrangement;
    }

    /**
     * True unless an arrangement exists (id not 0) and its status is CHOOSING_SUCCESS or
     * CONTACTING; any other status allows applying.
     */
    public boolean canApplyCourse() {
        boolean canApply = true;
        if (mArrangement != null && mArrangement.getId() != 0) {
            int statusId = mArrangement.getStatus().getId();
            if (statusId == ArrangementStatus.CHOOSING_SUCCESS.getId()
                    || statusId == ArrangementStatus.CONTACTING.getId()) {
                canApply = false;
            }
        }
        return canApply;
    }

    /**
     * Linear scan that stops at the first entry matching both day and type; returns false when
     * there are no available times.
     */
    public boolean hasAvailableTime(int dayOfWeek, String type) {
        boolean result = false;
        for (AvailableTime time : mAvailableTimes) {
            if (time.getDayOfWeek() == dayOfWeek && time.getType().equals(type)) {
                result = true;
                break;
            }
        }

        return result;
    }

    // segmentOfTime: 1 = morning, 2 = afternoon, anything else = evening
    public boolean hasAvailableTime(int dayOfWeek, int segmentOfTime) {
        // Example: segment 2 maps to "afternoon", while both 0 and 3 map to "evening".
        String type = null;
        if (segmentOfTime == 1) {
            type = AvailableTime.TYPE_MORNING;
        } else if (segmentOfTime == 2) {
            type = AvailableTime.TYPE_AFTERNOON;

        } else {
            type = AvailableTime.TYPE_EVENING;
        }
        return this.hasAvailableTime(dayOfWeek, type);
    }

    /**
     * Four fixed rows in order: course name, teaching age, level name and the joined tags, each
     * label paired with its getter's value.
     */
    public BasicInfoItem[] getBasicInfoItems(){
        BasicInfoItem[] items = new BasicInfoItem[4];
        items[0] = new BasicInfoItem("科目", getCourseFullName());
        items[1] = new BasicInfoItem("教龄", getTeachAge());
        items[2] = new BasicInfoItem("等级", getTeacherLevelName());
        items[3] = new BasicInfoItem("标签",getTagJoinString());
        return items;
    }

    /**
     * Joins tags with the full-width comma, so [a, b, c] gives "a，b，c" and no tags give an empty
     * string.
     */
    private String getTagJoinString(){
        StringBuilder joinString = new StringBuilder();
        if(mTags.length > 0){
            joinString.append(mTags[0]);
            for(int i = 1; i < mTags.length; i++){
                joinString.append('，');
                joinString.append(mTags[i]);
            }
        }

        return joinString.toString();
    }
}
