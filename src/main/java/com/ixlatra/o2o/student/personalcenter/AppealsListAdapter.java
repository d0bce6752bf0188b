/*
 * Adapts an array of appeal records to a list and adds one extra last row holding a button that
 * phones customer service. Record rows keep their text views in an InnerViewHolder tagged on the
 * row view, and a recycled row is reused only if it was built for the same position. The last row
 * is inflated fresh every time. The holder fills its fields from the record's detail and result
 * parts and skips either part when it is null. The hosting Context must be a
 * PersonalAppealActivity for the call button to work.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixlatra.o2o.student.R;

public class AppealsListAdapter extends BaseAdapter {
	
	/**
	 * Must not be null, because getCount reads its length; resetDataSource replaces the reference,
	 * and the array is not copied.
	 */
	private InfoAppealsSet[] mDataArray;
	private LayoutInflater  mInflater;
	private Context mContext;
	
	public AppealsListAdapter(Context context, LayoutInflater inflater, 
			InfoAppealsSet[] dataArray) {
		mDataArray = dataArray;
		mInflater = inflater;
		mContext = context;
	}
	
	
	public void resetDataSource(InfoAppealsSet[] dataArray) {
		mDataArray = dataArray;
	}
	
	@Override
	public int getCount() {
		// For example, 3 appeals give 4 rows: positions 0 to 2 are records and 3 is the phone row;
		// an empty array still gives the single phone row.
		return mDataArray.length+1;  // 还用于显示电话客服按钮
	}

	@Override
	public Object getItem(int position) {
		// Valid only for record positions; the last, phone-row position is past the end of the
		// array.
		return mDataArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(final int index, View convertView, ViewGroup viewGroup) {
		 
		 // Any position outside the array, which in practice is the last one, gets the phone row.
		 if((index>=0) && (index<mDataArray.length)) {
			boolean needReInflate = isNeedReInflate(index, convertView);		 
			InnerViewHolder holder;
			if(needReInflate) {
				 convertView = mInflater.inflate(R.layout.list_item_personal_appeal, null);
				 
	    		TextView gradeTV = (TextView) convertView.findViewById(R.id.teach_grade);
	    		TextView courseTV = (TextView) convertView.findViewById(R.id.teach_course);
	    		TextView teacherNameTV = (TextView) convertView.findViewById(R.id.appeal_teachername_info);
	        	TextView teachDateTV = (TextView) convertView.findViewById(R.id.teach_time_date);
	        	TextView teachTimeTV = (TextView) convertView.findViewById(R.id.teach_time_start);
	        	TextView teachDurationTV = (TextView) convertView.findViewById(R.id.teach_time_duration);
	    		TextView addressTV = (TextView) convertView.findViewById(R.id.appeal_address_info);
	    		TextView coursePriceTV = (TextView) convertView.findViewById(R.id.appeal_price_info);
	    		TextView appealIDTV = (TextView) convertView.findViewById(R.id.appeal_order_number);
	    		TextView appealDateTV = (TextView) convertView.findViewById(R.id.appeal_submit_date);
	    		TextView appealTimeTV = (TextView) convertView.findViewById(R.id.appeal_submit_time);
	    		TextView appealStateTV = (TextView) convertView.findViewById(R.id.appeal_info_state);
	    		TextView appealResultTV = (TextView) convertView.findViewById(R.id.appeal_info_result);
	    		
	    		// The holder records the position it was built for; isNeedReInflate compares
	    		// against it when the view is recycled.
	    		holder = new InnerViewHolder(index, mContext, gradeTV, courseTV,
	    				teacherNameTV, teachDateTV, teachTimeTV, teachDurationTV,
	    				addressTV, coursePriceTV, appealIDTV, appealTimeTV, 
	    				appealDateTV, appealStateTV, appealResultTV);
	    		
				convertView.setTag(holder);
			} else {
				holder = (InnerViewHolder)convertView.getTag();
			}
	    		
			// Runs for reused holders too, because the data at this position may have changed
			// after resetDataSource.
			holder.setContentInfo(mContext, mDataArray[index]);
		 } else {
			 // The phone row gets no tag, so if it is later recycled into a record position,
			 // isNeedReInflate sees a null tag and inflates a new row.
			 convertView = mInflater.inflate(R.layout.list_item_personal_appeal_phone, 
					 null);
			 Button contactBtn = (Button)convertView.findViewById(R.id.connect_service_btn);
			 contactBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The click hands a fixed number to the host; the cast means mContext must be
					// a PersonalAppealActivity, or the click throws ClassCastException.
					String phoneNumber = "5550123456";
					((PersonalAppealActivity)mContext).onDialPhone(phoneNumber);
					
				}
			});
		 }
		 return convertView;
	 }
	
	/**
	 * A view is reused only if it carries a holder for this exact index; for example, a row built
	 * for position 2 and recycled for position 5 is inflated again, so in effect views are cached
	 * per position.
	 */
	private boolean isNeedReInflate(int index, View convertView) {
		boolean needReInflate = false;
		
		if(null == convertView) {
			needReInflate = true;
		} else if(null == convertView.getTag()) {
			needReInflate = true;
		} else {
			InnerViewHolder holder = (InnerViewHolder)convertView.getTag();
			if(holder.getIndex() != index) {
				needReInflate = true;
			}
		}
		return needReInflate;
	}
	
	
	 static class InnerViewHolder {
		/**
		 * The position this holder's views were built for, read by isNeedReInflate.
		 */
		private int mIndex;
		
		private Context mContext; 
		
		private TextView mGradeTV;
		private TextView mCourseTV;
		private TextView mTeacherNameTV;
		private TextView mTeachTimeTV;
		private TextView mTeachDateTV;
		private TextView mTeachDurationTV;
		private TextView mAddressTV;
		private TextView mCoursePriceTV;
		private TextView mAppealIDTV;
		private TextView mAppealDateTV;
		private TextView mAppealTimeTV;
		private TextView mAppealStateTV;
		private TextView mAppealResultTV;
		
		public InnerViewHolder(int index, Context context, 
				TextView gradeTV,
			 TextView courseTV,
			 TextView teacherNameTV,
			 TextView teachDateTV,
			 TextView teachTimeTV,
			 TextView teachDurationTV,
			 TextView addressTV,
			 TextView coursePriceTV,
			 TextView appealIDTV,
			 TextView appealTimeTV,
			 TextView appealDateTV,
			 TextView appealStateTV,
			 TextView appealResultTV) {
			mIndex = index;
			mContext = context;
			
			mGradeTV = gradeTV;
			mCourseTV = courseTV;
			mTeacherNameTV = teacherNameTV;
	    	mTeachTimeTV = teachTimeTV;
	    	mTeachDateTV = teachDateTV;
	    	mTeachDurationTV = teachDurationTV;
    		mAddressTV = addressTV;
    		mCoursePriceTV = coursePriceTV;
    		mAppealIDTV = appealIDTV;
    		mAppealDateTV = appealDateTV;
    		mAppealTimeTV = appealTimeTV;
    		mAppealStateTV = appealStateTV;
    		mAppealResultTV = appealResultTV;
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public void setContentInfo(Context context, InfoAppealsSet data) {
			 try {
				 InfoAppealDetail detail =  data.getAppealDetail();
				if(null!=detail) {
	        		PersonalActivity.setTextViewContent(mGradeTV, detail.getGrade());
	        		PersonalActivity.setTextViewContent(mCourseTV, detail.getCourse());
	        		PersonalActivity.setTextViewContent(mTeacherNameTV, detail.getTeacherName());
	        		PersonalActivity.setTextViewContent(mTeachDateTV, detail.getStartDate());
	        		PersonalActivity.setTextViewContent(mTeachTimeTV, detail.getStartTime());
	        		PersonalActivity.setTextViewContent(mTeachDurationTV, detail.getDuration());
	        		PersonalActivity.setTextViewContent(mAddressTV, detail.getAddress());
	        		// Shows the price as an integer followed by the yuan sign, for example 120
	        		// becomes "120元"; it is set directly rather than through setTextViewContent.
	        		String priceStr = String.format("%d元",  detail.getPrice());
	        		mCoursePriceTV.setText(priceStr);
	        	 }
				
				 InfoAppealResult result = data.getAppealResult();
				 if(null!=result) {
	        		PersonalActivity.setTextViewContent(mAppealIDTV, result.getAppealCode());
	        		PersonalActivity.setTextViewContent(mAppealDateTV, result.getDate());
	        		PersonalActivity.setTextViewContent(mAppealTimeTV, result.getTime());
	        		PersonalActivity.setTextViewContent(mAppealStateTV, result.getAppealState());
	        		String appealResult = result.getAppealResult();
	        		// Adds full-width parentheses only to a real value; for example, a result of
	        		// "退款" is shown as "（退款）", while null, an empty string or the literal text
	        		// "null" is passed on unchanged.
	        		if( (null!=appealResult) && 
	        			!appealResult.isEmpty() && !appealResult.equals("null") ) {
	        			appealResult = "（" + appealResult;
	        			appealResult += "）" ;
	        		}
	        		PersonalActivity.setTextViewContent(mAppealResultTV, appealResult);
	        	 }
	      
			} catch (Exception e) {
				e.printStackTrace();
			}
			
						
		}
	}
}
