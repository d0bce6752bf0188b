/*
 * Shows an area picker: an expandable list whose first group is a synthetic "附近" entry, followed
 * by the districts from BasicInformation. Tapping that first group looks up a location through
 * FindTeacherUtils.getLocation and reports its latitude and longitude. Tapping a school row marks
 * it as selected and reports its id and name. Every report goes to the host through
 * OnArticleSelectedListener, with "area" set to "location" for the nearby entry and to "" for a
 * school.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.ixlatra.o2o.common.entity.CourseLocation;
import com.ixlatra.o2o.common.entity.District;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.BasicInformation;
import com.ixlatra.o2o.student.R;

import java.util.ArrayList;
import java.util.List;

public class OptionAreaFragment extends FragmentV4UMengAnalytics {

    private ExpandableListView listView;
    private OnArticleSelectedListener mListener;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; otherwise attaching fails with a
            // ClassCastException.
            mListener = (OnArticleSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnArticleSelectedListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Runs each time the view is created, so the title is set again when this picker returns
        // from the back stack.
        mListener.setTitle(this.getResources().getString(
                R.string.title_activity_option_area));
        return inflater.inflate(R.layout.fragment_option_area, container,
                false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null){
            initView();
        }
    }
    
    private void initView(){
        listView = (ExpandableListView) getView().findViewById(R.id.list_id);
        listView.setGroupIndicator(null);
        District[] districts = BasicInformation.getInstance().getDistricts();
        // A null children array gives this group zero children, so it only reacts through
        // onGroupClick.
        District nearby = new District("附近", null);
        List<District> list = new ArrayList<District>();
        list.add(nearby);//用于定位附近
        // getDistricts must return a non-null array here, because its length is read directly.
        for (int i = 0; i < districts.length; i++) {
            list.add(districts[i]);
        }
        if (list != null && list.size() != 0){
            listView.setAdapter(new OptionAreaExpandableListAdapter(list));
        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // The nearby entry is recognised both by its position 0 and by its name.
                if (groupPosition == 0){
                    OptionAreaExpandableListAdapter adapter = (OptionAreaExpandableListAdapter) listView
                            .getExpandableListAdapter();
                    District data = (District) adapter.getGroup(groupPosition);
                    if (data != null && "附近".equals(data.getName())){
                        Location location = FindTeacherUtils.getLocation(getActivity());
                        // If no location is available, a toast is shown and nothing is reported.
                        if(location == null) {
                            Toast.makeText(getActivity(), "获取附近位置失败！", 
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("area", "location");
                            // Coordinates travel as strings: for example, a latitude of 31.23
                            // becomes "31.23".
                            bundle.putString("latitude", 
                                    String.valueOf(location.getLatitude()));
                            bundle.putString("longitude", 
                                    String.valueOf(location.getLongitude()));
                            bundle.putString("name", "附近");
                            mListener.onArticleSelected(bundle);
                        }
                    }
                }
                // Returning false keeps the default expand and collapse behaviour.
                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, 
                    int groupPosition, int childPosition, long id) {
                
                OptionAreaExpandableListAdapter adapter = (OptionAreaExpandableListAdapter) listView
                        .getExpandableListAdapter();
                // The selection is stored before notifyDataSetChanged, so the redraw moves the
                // check icon.
                adapter.setChildSelect(groupPosition, childPosition);
                
                Bundle bundle = new Bundle();
                CourseLocation courseLocation = (CourseLocation) adapter.getChild(groupPosition,
                        childPosition);
                // If the child is null, an empty bundle with no "area" key is still reported.
                if (courseLocation != null){
                    bundle.putString("area", "");
                    bundle.putString("id", String.valueOf(courseLocation.getId()));
                    bundle.putString("name", 
                            courseLocation.getSchoolName() + " " + courseLocation.getSchoolLocation());
                }
                adapter.notifyDataSetChanged();
                mListener.onArticleSelected(bundle);
                // Returning false leaves default click handling in place.
                return false;
            }
        });
    }
}
