/*
 * Shows the student's recent lessons as a list followed by one extra row whose button opens
 * CourseActivity. The lesson array is pushed in through updateRecentLessons, which may run before
 * or after the view exists. The adapter reads mRecentLessons on every call, so data set earlier
 * appears once the list is built, and later updates refresh it through notifyDataSetChanged.
 * Tapping a lesson row either opens CourseDetailActivity for that lesson or asks to call its
 * teacher, depending on the lesson's action, and a view holder fills each lesson row.
 */
package com.ixlatra.o2o.student;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.entity.Teacher;
import com.ixlatra.o2o.student.course.CourseActivity;
import com.ixlatra.o2o.student.course.CourseDetailActivity;

public class HomeCourseListFragment extends HomeFragment {

    private View mRootView;
    private BaseAdapter mCourseListAdapter;
    private ListView mCourseListView;
    private LayoutInflater mInflater;

    /**
     * Starts empty; list rows 0 to length-1 mirror this array.
     */
    private RecentLesson[] mRecentLessons;

    public HomeCourseListFragment() {
        super();
        mRecentLessons = new RecentLesson[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // Kept because the adapter inflates rows later, outside this method.
        mInflater = inflater;

        // Must run after mRootView is assigned, since it looks up the ListView inside it.
        setRootView();

        return mRootView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_course_list, container, false);
    }

    private void setRootView() {
        mCourseListView = (ListView) mRootView.findViewById(R.id.course_list);

        mCourseListAdapter = createCourseListAdapter();
        mCourseListView.setAdapter(mCourseListAdapter);

        mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The last row holds only the button and has no lesson, so clicks at index length
                // or beyond are ignored here.
                if (index < mRecentLessons.length) {
                    RecentLesson recentLesson = mRecentLessons[index];
                    // action 1 opens the course detail, anything else calls the teacher
                    if (recentLesson.getAction() == RecentLesson.ACTION_TO_COURSE_DETAIL) {
                        showCourseDetailActivity(recentLesson.getLesson().getId());
                    } else {
                        callTeacher(recentLesson.getTeacher());
                    }
                }
            }
        });
    }

    private void showCourseDetailActivity(int lessonId) {
        Intent intent = new Intent(getActivity(), CourseDetailActivity.class);
        // The lesson id travels under the extra key entryId.
        intent.putExtra("entryId", lessonId);

        startActivity(intent);
    }

    private void callTeacher(Teacher teacher) {
        // An empty or null phone number ends in a toast instead of the dialog.
        promptCallConfirmDialog(teacher.getPhone());
    }

    @SuppressLint("InflateParams")
    private BaseAdapter createCourseListAdapter() {
        return new BaseAdapter() {

            @Override
            public int getCount() {
                // One extra row past the lessons: with 2 lessons the count is 3, rows 0 and 1 show
                // lessons and row 2 shows the calendar button.
                return mRecentLessons.length + 1;
            }

            @Override
            public Object getItem(int index) {
                if (index < mRecentLessons.length) {
                    return mRecentLessons[index];
                } else {
                    // The button row has no data item.
                    return null;
                }
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int index, View convertView, ViewGroup viewGroup) {

                View itemView = null;

                if (index < mRecentLessons.length) {

                    CourseEntryViewHolder holder;

                    // Only tagged views are reused; the button row is never tagged, so a recycled
                    // button row is never mistaken for a lesson row.
                    if (convertView == null || convertView.getTag() == null) {
                        // Inflated without a parent, so the item layout's root layout params are
                        // not resolved against the ListView.
                        convertView = mInflater.inflate(R.layout.list_item_course_entry, null);
                        holder = new CourseEntryViewHolder(
                                (TextView) convertView.findViewById(R.id.teacher_name),
                                (TextView) convertView.findViewById(R.id.teacher_course),
                                (TextView) convertView.findViewById(R.id.course_info),
                                (ImageView) convertView.findViewById(R.id.teacher_head),
                                (ImageView) convertView.findViewById(R.id.phone_flag));

                        convertView.setTag(holder);
                    } else {
                        holder = (CourseEntryViewHolder) convertView.getTag();
                    }

                    RecentLesson recentLesson = mRecentLessons[index];

                    holder.setRecentLesson(recentLesson);

                    itemView = convertView;
                } else {
                    // The button row is inflated anew on every call and never recycled.
                    itemView = mInflater.inflate(R.layout.list_item_query_course_calendar, null);
                    Button queryCourseCalendarButton = (Button) itemView
                            .findViewById(R.id.query_course_calendar);
                    queryCourseCalendarButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), CourseActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                return itemView;
            }

        };
    }

    /**
     * Replaces the array and redraws the list once the adapter exists; before that, the new array
     * is read when the adapter is created.
     */
    public void updateRecentLessons(RecentLesson[] recentLessons) {
        mRecentLessons = recentLessons;
        if (mCourseListAdapter != null) {
            mCourseListAdapter.notifyDataSetChanged();
        }
    }

    public boolean hasLessons() {
        // Counts only lesson rows, not the extra button row; a null array counts as none.
        return (mRecentLessons != null && mRecentLessons.length > 0);
    }

    /**
     * Caches the five views of a lesson row so that a reused row skips findViewById.
     */
    static class CourseEntryViewHolder {
        private TextView mTeacherNameView;
        private TextView mCourseNameView;
        private TextView mCourseInfoView;
        private ImageView mAvatarView;
        private ImageView mPhoneFlagView;

        public CourseEntryViewHolder(TextView teacherNameView, TextView courseNameView,
                TextView courseInfoView, ImageView avatarView, ImageView phoneFlagView) {
            mTeacherNameView = teacherNameView;
            mCourseNameView = courseNameView;
            mCourseInfoView = courseInfoView;
            mAvatarView = avatarView;
            mPhoneFlagView = phoneFlagView;
        }

        public void setRecentLesson(RecentLesson recentLesson) {
            mTeacherNameView.setText(recentLesson.getTeacher().getName());
            // The second text view shows the teacher's type.
            mCourseNameView.setText(recentLesson.getTeacher().getTeacherType());
            mCourseInfoView.setText(recentLesson.getLesson().getDescription());

            loadTeacherAvatar(mAvatarView, recentLesson.getTeacher().getAvatarUrl());
            // action 2 means the teacher can be called
            if (recentLesson.getAction() == RecentLesson.ACTION_CALL_TEACHER) {
                mPhoneFlagView.setVisibility(View.VISIBLE);
            } else {
                mPhoneFlagView.setVisibility(View.GONE);
            }
        }

        private void loadTeacherAvatar(ImageView avatarView, String avatarUrl) {
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            // default_head is shown while the avatar loads and when the request fails.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarView,
                    R.drawable.default_head, R.drawable.default_head);
            imageLoader.get(avatarUrl, listener);
        }

    }
}
