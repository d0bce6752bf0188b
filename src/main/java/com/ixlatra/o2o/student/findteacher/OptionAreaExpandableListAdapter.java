/*
 * Feeds an ExpandableListView with districts as groups and each district's CourseLocation entries
 * as children. Each child row shows "schoolName schoolLocation". One selected child, stored as a
 * group and child index pair, gets a visible check icon. A null district, or a null children
 * array, yields zero children. Both kinds of row are inflated anew on every call, so recycled
 * views are never reused.
 */
package com.ixlatra.o2o.student.findteacher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.entity.CourseLocation;
import com.ixlatra.o2o.common.entity.District;
import com.ixlatra.o2o.student.R;

import java.util.List;

public class OptionAreaExpandableListAdapter extends BaseExpandableListAdapter {
    
    private List<District> districts;//保存的数据对象
    /**
     * -1 matches no position, so no check icon shows until setChildSelect is called.
     */
    private int groupSelect = -1;
    private int childSelect = -1;
    public OptionAreaExpandableListAdapter(List<District> districts) {
        this.districts = districts;
    }
    
    /**
     * Does not refresh the list itself; the caller must call notifyDataSetChanged afterwards.
     */
    public void setChildSelect(int groupIndex, int childIndex) {
        groupSelect = groupIndex;
        childSelect = childIndex;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        District d = districts.get(groupPosition);
        if (d != null && d.getChildren() != null){
            // Elements are cast to CourseLocation in getChildView, so the children array must hold
            // that type.
            return d.getChildren()[childPosition];
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, 
            boolean isLastChild, View convertView, ViewGroup parent) {
        // A fresh inflate means the separator visibility set below never carries over to another
        // row.
        View view = View.inflate(AppController.getInstance(), 
                R.layout.option_area_child_list_item, null);
        TextView childView = (TextView) view.findViewById(R.id.child_area);
        View choseIcon = view.findViewById(R.id.chose_icon);
        View bottomView = view.findViewById(R.id.bottom_line);
        CourseLocation data = (CourseLocation) getChild(groupPosition, childPosition);
        // With a null child, the text and icon keep their layout defaults.
        if (data != null){
            childView.setText(data.getSchoolName() + " " + data.getSchoolLocation());
            if (groupSelect == groupPosition && childSelect == childPosition){
                choseIcon.setVisibility(View.VISIBLE);
            }else {
                choseIcon.setVisibility(View.INVISIBLE);
            }
        }
        //最后一个子项隐藏底部分隔线
        if (childPosition == getChildrenCount(groupPosition) - 1){
            bottomView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        District d = districts.get(groupPosition);
        if (d != null && d.getChildren() != null){
            return d.getChildren().length;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return districts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return districts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = View.inflate(AppController.getInstance(), 
                R.layout.option_area_list_item, null);
        TextView areaView = (TextView) view.findViewById(R.id.area);
        District data = (District) getGroup(groupPosition);
        if (data != null){
            areaView.setText(data.getName());
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are plain group and child positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
