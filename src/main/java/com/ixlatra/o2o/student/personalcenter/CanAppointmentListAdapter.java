/*
 * Feeds a ListView from one shared list that mixes three kinds of rows: section titles, withdrawal
 * records and scheduled lesson records, each stored as a plain Object. getItemViewType picks the
 * kind of each element with instanceof. getViewTypeCount declares three kinds, so the list
 * recycles a row view only for rows of the same kind. getView inflates a layout and a matching
 * holder the first time, or reuses the holder kept in the view's tag. The list is stored without
 * copying, so after the caller changes it, notifyDataSetChanged must be called.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.student.R;

import java.util.List;

public class CanAppointmentListAdapter extends BaseAdapter {

    /**
     * Caches the child views of a withdrawal row so that rebinding a recycled row skips the
     * findViewById lookups.
     */
    static class WithdrawViewHolder {
        TextView withdrawText;
        TextView timeText;
        TextView priceText;
        View bottomLineView;
    }

    /**
     * Caches the child views of a scheduled-lesson row for reuse when the row is recycled.
     */
    static class AppointmentViewHolder {
        TextView gradeCourseText;
        TextView teacherNameText;
        TextView timeText;
        TextView priceText;
        View bottomLineView;
    }

    /**
     * Caches the single text view of a section-title row.
     */
    static class TitleViewHolder {
        TextView text;
    }

    /**
     * Each element must be a ViewTitle, RefundApply or ArrangeLesson bean, because getItemViewType
     * and the casts in getView rely on those types.
     */
    private List<Object> data;

    public CanAppointmentListAdapter(List<Object> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows its slot rather than its item when the
        // list changes.
        return position;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no recycled row, so a layout is inflated for the row's
        // kind and its new holder is stored as the tag; otherwise the tag already holds a holder
        // of the same kind.
        if (convertView == null) {

            switch (getItemViewType(position)) {

                case 0:
                    CanAppointmentBean.Data.RefundApply refundApply = (CanAppointmentBean.Data.RefundApply)getItem(position);
                    WithdrawViewHolder withdrawViewHolder = new  WithdrawViewHolder();
                    // Inflated with the application context and no parent, so the layout
                    // parameters on the XML root are not applied.
                    convertView = View.inflate(AppController.getInstance(), R.layout.personal_list_item_withdraw, null);
                    withdrawViewHolder.withdrawText = (TextView)convertView.findViewById((R.id.withdraw_text));
                    withdrawViewHolder.timeText = (TextView)convertView.findViewById(R.id.time_text);
                    withdrawViewHolder.priceText = (TextView)convertView.findViewById(R.id.price_text);
                    withdrawViewHolder.bottomLineView = convertView.findViewById(R.id.bottom_line);

                    if (refundApply != null) {
                        withdrawViewHolder.withdrawText.setText("提现");
                        withdrawViewHolder.timeText.setText(refundApply.getCreateAt());
                        // The price is formatted with %d, so getPrice must return an integral
                        // value; a price of 50 shows as "￥50".
                        withdrawViewHolder.priceText.setText(String.format("￥%d", refundApply.getPrice()));
                    }

                    // The last row hides its divider but keeps its space (INVISIBLE, not GONE).
                    // The else branch is needed too, because a recycled view that was once the
                    // last row may later show a middle row.
                    if(position == (data.size() - 1)) {
                        withdrawViewHolder.bottomLineView.setVisibility(View.INVISIBLE);
                    } else {
                        withdrawViewHolder.bottomLineView.setVisibility(View.VISIBLE);
                    }

                    convertView.setTag(withdrawViewHolder);

                    break;
                case 1:
                    CanAppointmentBean.Data.ArrangeLesson arrangeLesson = (CanAppointmentBean.Data.ArrangeLesson)getItem(position);
                    AppointmentViewHolder appointmentViewHolder = new  AppointmentViewHolder();
                    convertView = View.inflate(AppController.getInstance(), R.layout.personal_list_item_schedulecourse, null);
                    appointmentViewHolder.gradeCourseText = (TextView)convertView.findViewById(R.id.grade_course_text);
                    appointmentViewHolder.teacherNameText = (TextView)convertView.findViewById(R.id.teacher_name_text);
                    appointmentViewHolder.timeText = (TextView)convertView.findViewById(R.id.time_text);
                    appointmentViewHolder.priceText = (TextView)convertView.findViewById(R.id.price_text);
                    appointmentViewHolder.bottomLineView = convertView.findViewById(R.id.bottom_line);

                    if (arrangeLesson != null) {
                        // The leading "" makes this string concatenation, so grade and course are
                        // joined with no separator; "G3" and "Math" give "G3Math".
                        appointmentViewHolder.gradeCourseText.setText("" + arrangeLesson.getGradeName() + arrangeLesson.getCourseName());
                        // The teacher name is shown with a fixed suffix appended.
                        appointmentViewHolder.teacherNameText.setText(arrangeLesson.getTeacherName() + "老师");

                        appointmentViewHolder.timeText.setText(arrangeLesson.getCreateAt());
                        appointmentViewHolder.priceText.setText(String.format("￥%d", arrangeLesson.getCost()));
                    }

                    if(position == (data.size() - 1)) {
                        appointmentViewHolder.bottomLineView.setVisibility(View.INVISIBLE);
                    } else {
                        appointmentViewHolder.bottomLineView.setVisibility(View.VISIBLE);
                    }

                    convertView.setTag(appointmentViewHolder);

                    break;
                case 2:
                    CanAppointmentBean.Data.ViewTitle viewTitle = (CanAppointmentBean.Data.ViewTitle)getItem(position);
                    TitleViewHolder titleViewHolder = new  TitleViewHolder();
                    convertView = View.inflate(AppController.getInstance(), R.layout.can_appointment_list_item_title, null);
                    titleViewHolder.text = (TextView)convertView.findViewById(R.id.text_id);

                    if (viewTitle != null) {
                        titleViewHolder.text.setText(viewTitle.getName());
                    }

                    convertView.setTag(titleViewHolder);

                    break;

            }

        } else {

            // The tag casts below are valid because ListView only passes back a view that was
            // built for the same item view type.
            switch (getItemViewType(position)) {

                case 0:
                    WithdrawViewHolder withdrawViewHolder = (WithdrawViewHolder)convertView.getTag();
                    // Divider visibility is worked out again on every bind, because the recycled
                    // view may have sat at a different position before.
                    if(position == (data.size() - 1)) {
                        withdrawViewHolder.bottomLineView.setVisibility(View.INVISIBLE);
                    } else {
                        withdrawViewHolder.bottomLineView.setVisibility(View.VISIBLE);
                    }
                    CanAppointmentBean.Data.RefundApply refundApply = (CanAppointmentBean.Data.RefundApply)getItem(position);
                    if (refundApply != null) {
                        withdrawViewHolder.withdrawText.setText("提现");
                        withdrawViewHolder.timeText.setText(refundApply.getCreateAt());
                        withdrawViewHolder.priceText.setText(String.format("￥%d", refundApply.getPrice()));
                    }
                    break;
                case 1:
                    AppointmentViewHolder appointmentViewHolder = (AppointmentViewHolder)convertView.getTag();
                    if(position == (data.size() - 1)) {
                        appointmentViewHolder.bottomLineView.setVisibility(View.INVISIBLE);
                    } else {
                        appointmentViewHolder.bottomLineView.setVisibility(View.VISIBLE);
                    }
                    CanAppointmentBean.Data.ArrangeLesson arrangeLesson = (CanAppointmentBean.Data.ArrangeLesson)getItem(position);
                    if (arrangeLesson != null) {
                        appointmentViewHolder.gradeCourseText.setText("" + arrangeLesson.getGradeName() + arrangeLesson.getCourseName());
                        appointmentViewHolder.teacherNameText.setText(arrangeLesson.getTeacherName() + "老师");
                        appointmentViewHolder.timeText.setText(arrangeLesson.getCreateAt());
                        appointmentViewHolder.priceText.setText(String.format("￥%d", arrangeLesson.getCost()));
                    }
                    break;
                case 2:
                    TitleViewHolder titleViewHolder = (TitleViewHolder)convertView.getTag();
                    CanAppointmentBean.Data.ViewTitle viewTitle = (CanAppointmentBean.Data.ViewTitle)getItem(position);
                    if (viewTitle != null) {
                        titleViewHolder.text.setText(viewTitle.getName());
                    }
                    break;

            }

        }

        return convertView;

    }



    /**
     * Must equal the number of distinct values returned by getItemViewType (0, 1 and 2), since
     * ListView keeps one recycling pool per type.
     */
    @Override
    public int getViewTypeCount() {

        return 3;

    }

    @Override
    public int getItemViewType(int position) {

        // Stays -1 when the element is none of the three bean types.
        int type = -1;
        Object object = data.get(position);
        // For example, a RefundApply element gives type 0, which getView binds with the withdrawal
        // layout.
        if (object instanceof CanAppointmentBean.Data.ViewTitle) {
            type = 2;
        } else if (object instanceof CanAppointmentBean.Data.RefundApply) {
            type = 0;
        } else if (object instanceof CanAppointmentBean.Data.ArrangeLesson) {
            type = 1;
        }

        return type;

    }


}
