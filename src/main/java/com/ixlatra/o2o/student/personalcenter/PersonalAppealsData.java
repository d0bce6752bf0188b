/*
 * Process-wide singleton cache of lesson appeals parsed from a JSON response. updateAppealsInfo
 * always resets first, then fills mAppeals from the lessonAppealList array, wrapping each element
 * in InfoAppealsSet. It sets the updated flag only after every element has been parsed. Readers
 * use getAppealsInfo and isAppealsInfoUpdate.
 */
package com.ixlatra.o2o.student.personalcenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalAppealsData {

    private static final PersonalAppealsData sInstance = new PersonalAppealsData();

    public static PersonalAppealsData getInstance() {
        return sInstance;
    }

    private PersonalAppealsData(){
    }

    /**
     * Starts as an empty array and is only ever replaced by new arrays, so callers can iterate it
     * without a null check.
     */
    private InfoAppealsSet[] mAppeals = new InfoAppealsSet[0];
    private boolean mIsAppealsInfoUpdate = false;

    public void updateAppealsInfo(JSONObject data) {
        resetAppealsInfo();
        // Null data or a missing lessonAppealList leaves the reset state: an empty array with the
        // flag false.
        if (data != null) {
            try {
                    JSONArray appeals_obj = data.optJSONArray("lessonAppealList");
                    if (appeals_obj != null) {
                        int size = appeals_obj.length();
                        mAppeals = new InfoAppealsSet[size];
                        for (int i = 0; i < size; i++) {
                            JSONObject appeal = appeals_obj.getJSONObject(i);
                            mAppeals[i] = new InfoAppealsSet(appeal);
                        }
                        mIsAppealsInfoUpdate = true;
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void resetAppealsInfo() {
        mAppeals = new InfoAppealsSet[0];
        mIsAppealsInfoUpdate = false;
    }

    public InfoAppealsSet[] getAppealsInfo() {
        return mAppeals;
    }

    public boolean isAppealsInfoUpdate() {
        return mIsAppealsInfoUpdate;
    }
}
