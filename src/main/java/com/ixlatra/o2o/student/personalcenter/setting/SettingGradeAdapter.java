/*
 * Supplies the rows of the grade picker from the grade array held by BasicInformation, which is
 * read once in the constructor. Each row shows the grade's name and, depending on its position,
 * either a group divider or a bottom line. A check icon appears on the row whose name equals the
 * grade name passed in. Rows are recycled, and a ViewHolder kept in each view's tag avoids
 * repeated view lookups.
 */
package com.ixlatra.o2o.student.personalcenter.setting;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.entity.Grade;
import com.ixlatra.o2o.student.BasicInformation;
import com.ixlatra.o2o.student.R;

import java.util.HashMap;

public class SettingGradeAdapter extends BaseAdapter {

    /**
     * Taken from BasicInformation once; getCount and getItem both index into this same array.
     */
    private Grade[] grades;
    private HashMap<Integer, Integer> bitmaps;
    /**
     * The current grade's name. A null or empty value leaves every row unchecked.
     */
    private String gradeName;

    public SettingGradeAdapter(String gradeName) {
        grades = BasicInformation.getInstance().getGrades();
        this.gradeName = gradeName;
    }

    @Override
    public int getCount() {
        return grades.length;
    }

    @Override
    public Object getItem(int position) {
        return grades[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Inflation and view lookups happen only for a new row; a recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(AppController.getInstance(),
                    R.layout.option_grade_list_item, null);
            viewHolder.gradeText = (TextView) convertView.findViewById(R.id.grade);
            // 选中年级勾
            viewHolder.choseIconView = (ImageView) convertView.findViewById(R.id.chose_icon);
            // 每行底部分割线
            viewHolder.bottomLineView = convertView.findViewById(R.id.bottom_line);
            // 分组之间的横向分割线
            viewHolder.h_line = convertView.findViewById(R.id.h_line);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Grade grade = grades[position];
        //第5、8项处显示分组横线，隐藏底部分割线
        if (position == 5 || position == 8) {
            // Both branches set both views because a recycled row keeps whatever visibility was
            // set for the position it showed last.
            viewHolder.h_line.setVisibility(View.VISIBLE);
            viewHolder.bottomLineView.setVisibility(View.GONE);
        } else {
            viewHolder.h_line.setVisibility(View.GONE);
            viewHolder.bottomLineView.setVisibility(View.VISIBLE);
        }

        viewHolder.gradeText.setText(String.format("%s", grade.getName()));

        // Example: with gradeName equal to this grade's name, the icon shows only on this row;
        // with an empty gradeName, every row hides it.
        if (!TextUtils.isEmpty(gradeName)) {
            if (gradeName.equals(grade.getName())) {
                viewHolder.choseIconView.
                        setVisibility(View.VISIBLE);
            } else {
                viewHolder.choseIconView.
                        setVisibility(View.GONE);
            }
        } else {
            viewHolder.choseIconView.
                    setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches a row's child views so getView does no findViewById calls on recycled rows.
     */
    static class ViewHolder {
        TextView gradeText;
        ImageView choseIconView;
        View bottomLineView;
        View h_line;
    }
}
