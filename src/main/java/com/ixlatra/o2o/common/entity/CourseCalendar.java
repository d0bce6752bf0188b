package com.ixlatra.o2o.common.entity;

import java.util.Calendar;

/**
 * The period a lesson calendar shows: one week from Monday 00:00 to the next Monday 00:00.
 * Days of the week are numbered 1 (Monday) to 7 (Sunday).
 */
public class CourseCalendar {

    private static final String[] DAY_OF_WEEK_TITLES = {
            "周一", "周二", "周三", "周四", "周五", "周六", "周日"
    };

    private Calendar mStartDate;

    /**
     * The week that holds the given day.
     */
    public CourseCalendar(Calendar day) {
        mStartDate = (Calendar) day.clone();
        mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        mStartDate.set(Calendar.MINUTE, 0);
        mStartDate.set(Calendar.SECOND, 0);
        mStartDate.set(Calendar.MILLISECOND, 0);
        mStartDate.add(Calendar.DATE, 1 - getDayOfWeek(mStartDate));
    }

    public static String getDayOfWeekTitle(int dayOfWeek) {
        return DAY_OF_WEEK_TITLES[dayOfWeek - 1];
    }

    /**
     * 1 for Monday up to 7 for Sunday.
     */
    public static int getDayOfWeek(Calendar day) {
        return (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    public Calendar getStartDate() {
        return mStartDate;
    }

    /**
     * The first moment after the period.
     */
    public Calendar getEndDate() {
        Calendar endDate = (Calendar) mStartDate.clone();
        endDate.add(Calendar.DATE, 7);
        return endDate;
    }

    public void moveToNextPeriod() {
        mStartDate.add(Calendar.DATE, 7);
    }

    public void moveToPreviousPeriod() {
        mStartDate.add(Calendar.DATE, -7);
    }
}
