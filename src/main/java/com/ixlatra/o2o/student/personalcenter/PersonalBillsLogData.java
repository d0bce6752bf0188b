/*
 * Holds a single shared, in-memory store of the bill records loaded so far, together with the
 * paging state used to request more. Each page's JSON is parsed into InfoBillsDetail entries and
 * deduplicated by id. A page shorter than the page size, or a total already reached, marks the
 * list as complete. The page index advances only while more data remains. resetBillsInfo returns
 * the store to its starting state with a page size of 20.
 */
package com.ixlatra.o2o.student.personalcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalBillsLogData {

	private final static PersonalBillsLogData sInstance = new PersonalBillsLogData();

    /**
     * Calling reset here gives the list, the id map and the page size of 20 their values as soon
     * as the instance is built.
     */
    private PersonalBillsLogData() {
        resetBillsInfo();
    }

    public static PersonalBillsLogData getInstance() {
        return sInstance;
    }

    private ArrayList<InfoBillsDetail> mBillsArray;
    /**
     * Used as a set of seen ids: key and value are both the bill id, and only the key is checked.
     */
    private Map<Integer, Integer> mBillsIDMap = new HashMap<Integer, Integer>();         // _id
    private boolean mIsBillsInfoUpdate = false;

    private int mTotalCount = 0;            // 订单记录总条数
    private int mCurpage = 0;               // 当前页号，从0开始
    private int mCurPageReturnCount = 0;    // 记录当前页的记录数
    private int mPageSize;
    private boolean mHasMoreData = true;    // 是否有更多数据可供获取

    /**
     * Merges one page and recomputes hasMoreData. For example, with page size 20, total 45 and 40
     * records stored, a full page of 20 keeps it true, and a later page of 5 sets it false.
     */
    public void addBillsInfo(JSONObject data) {

        if (data == null) {
            // With no data, the flag is recomputed from the previous page's count and the stored
            // total, so nothing is added.
            if (mCurPageReturnCount < mPageSize) {
                mHasMoreData = false;
            } else if (mTotalCount == mBillsArray.size()) {
                mHasMoreData = false;
            } else {
                mHasMoreData = true;
            }

            return;
        }

        try {

            mCurPageReturnCount = 0;
            if (data.has("total")) {
                mTotalCount = data.optInt("total");
            }

            JSONArray bills_obj = data.optJSONArray("results");
            if (bills_obj != null) {
                int size = bills_obj.length();
                for(int i = 0; i < size; i++){
                    InfoBillsDetail bill = new InfoBillsDetail(bills_obj.getJSONObject(i));
                    if (!mBillsIDMap.containsKey(bill.getId())) {
                        mBillsIDMap.put(bill.getId(), bill.getId());
                        mBillsArray.add(bill);
                    }
                    // Duplicates are skipped but still counted, so a full page of repeated ids
                    // still counts as a full page.
                    mCurPageReturnCount++;
                }
                mIsBillsInfoUpdate = true;
            }

        }catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // This also runs after a JSONException, so the flag reflects only the items parsed
            // before the error.
            if (mCurPageReturnCount < mPageSize) {
                mHasMoreData = false;
            } else if (mTotalCount == mBillsArray.size()) {
                mHasMoreData = false;
            } else {
                mHasMoreData = true;
            }
        }

    }

    /**
     * Leaves mTotalCount and mCurPageReturnCount unchanged. The next page with data resets the
     * count, and overwrites the total only when "total" is present.
     */
    public void resetBillsInfo() {
        if (mBillsArray != null) {
            mBillsArray.clear();
        }

        if (mBillsIDMap != null) {
            mBillsIDMap.clear();
        }

        // 重新构建记录存储信息
        mBillsArray = new ArrayList<InfoBillsDetail>();
        mBillsIDMap = new HashMap<Integer, Integer>();
        mIsBillsInfoUpdate = false;
        mHasMoreData = true;
        mCurpage = 0;
        mPageSize = 20;
    }

    public InfoBillsDetail[] getBillsInfo() {
        // Returns a copy in an array of exact size. Callers hold a snapshot that later adds do not
        // change.
        InfoBillsDetail[] bills = new InfoBillsDetail[mBillsArray.size()];
        return mBillsArray.toArray(bills);
    }

    public boolean isBillsInfoUpdate() {
        return mIsBillsInfoUpdate;
    }

    public boolean hasMoreData() {
        return mHasMoreData;
    }


    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getCurpage() {
        return mCurpage;
    }

    public void setCurpage(int curpage) {
        mCurpage = curpage;
    }


    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }

    public int getCurBillsCount() {
        return mBillsArray.size();
    }

    public void addCurPageIndex() {
        // Once hasMoreData is false, the index stops moving, so the last page is not skipped past.
        if (mHasMoreData) {
            mCurpage++;
        }
    }


}
