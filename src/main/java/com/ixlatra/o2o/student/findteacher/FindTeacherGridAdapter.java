/*
 * Binds an array of GradeCourse entries to grid cells. Each cell is a single TextView that shows
 * the course name with an icon above the text, picked by that name from a fixed map. Cells are
 * reused through a ViewHolder kept in the view tag.
 */
package com.ixlatra.o2o.student.findteacher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.entity.Course;
import com.ixlatra.o2o.common.entity.GradeCourse;
import com.ixlatra.o2o.student.R;

import java.util.HashMap;

public class FindTeacherGridAdapter extends BaseAdapter {
    
    /**
     * The array index serves both as the item position and as its id.
     */
    private GradeCourse[] courses;
    private HashMap<String, Integer> icons;
    
    public FindTeacherGridAdapter(GradeCourse[] courses) {
        this.courses = courses;
        initIcons();
    }
    
    /**
     * Icons are keyed by the exact string from Course.getName(). A course with any other name is
     * shown without an icon.
     */
    private void initIcons() {
        icons = new HashMap<>();
        icons.put("语文", R.drawable.course_chinese);
        icons.put("数学", R.drawable.course_math);
        icons.put("英语", R.drawable.course_english);
        icons.put("历史", R.drawable.course_history);
        icons.put("政治", R.drawable.course_politics);
        icons.put("地理", R.drawable.course_geograph);
        icons.put("物理", R.drawable.course_physical);
        icons.put("化学", R.drawable.course_chemistry);
        icons.put("生物", R.drawable.course_biology);
    }

    @Override
    public int getCount() {
        return courses.length;
    }

    @Override
    public Object getItem(int position) {
        return courses[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates only when no recycled cell is offered; the holder in the tag then spares later
        // findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(AppController.getInstance(), 
                    R.layout.find_teacher_grid_item, null);
            holder.courseText = (TextView) convertView.findViewById(R.id.course);
            
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Only the Course part of each GradeCourse is shown; its grade does not appear in the
        // cell.
        Course course = courses[position].getCourse();
        holder.courseText.setText(course.getName());
        
        // Only the top drawable is set. 0 clears the other three sides, and the top one for an
        // unknown course.
        holder.courseText.setCompoundDrawablesWithIntrinsicBounds(0, 
                icons.containsKey(course.getName()) ? icons.get(course.getName()) : 0, 0, 0);
        
        return convertView;
    }

    static class ViewHolder {
        TextView courseText;
    }
}
