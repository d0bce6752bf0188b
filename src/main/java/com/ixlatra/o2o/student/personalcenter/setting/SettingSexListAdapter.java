/*
 * Supplies the two fixed gender rows to a ListView, each with an id and a display name. A check
 * icon appears on the row whose display name equals the sex string given at construction. Rows
 * reuse their views through a ViewHolder stored as the view's tag.
 */
package com.ixlatra.o2o.student.personalcenter.setting;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.student.R;

import java.util.ArrayList;
import java.util.List;

public class SettingSexListAdapter extends BaseAdapter {
	/**
	 * Fixed order, male at position 0 and female at 1; the fragment maps a clicked position back
	 * to an entry through getItem.
	 */
	private List<Sex> sexs;

	private String area = "";
	/**
	 * Matched against each entry's display name, not its id; null or empty leaves every row
	 * unchecked.
	 */
	private String sex;// 选中的性别

	public SettingSexListAdapter() {
		this.initData();
	}

	public SettingSexListAdapter(String sex) {
		this.initData();
		this.sex = sex;
	}

	// 加载所有性别数据
	private void initData() {
		sexs = new ArrayList<Sex>();
		Sex el = new Sex();
		el.id = "male";
		el.name = "男";
		sexs.add(el);
		el = new Sex();
		el.id = "female";
		el.name = "女";
		sexs.add(el);
	}

	@Override
	public int getCount() {
		return sexs.size();
	}

	@Override
	public Object getItem(int position) {
		return sexs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id because the list never changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated with the application context and no parent. The holder goes into
		// the tag so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(AppController.getInstance(),
					R.layout.option_sex_list_item, null);
			holder.sexText = (TextView) convertView.findViewById(R.id.sex);
			holder.choseIconView = (ImageView) convertView
					.findViewById(R.id.chose_icon);
			holder.bottomLineView = convertView.findViewById(R.id.bottom_line);
			convertView.setTag(holder);
			// 最后一条隐藏底部线条
			if (position == sexs.size() - 1) {
				holder.bottomLineView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Sex sexEl = sexs.get(position);
		// For example, sex "女" shows the icon only on the row at position 1.
		if (sex != null && !TextUtils.isEmpty(sex)) {
			if (sex.equals(sexEl.name)) {
				holder.choseIconView.setVisibility(View.VISIBLE);
			} else {
				holder.choseIconView.setVisibility(View.GONE);
			}
		} else {
			holder.choseIconView.setVisibility(View.GONE);
		}

		holder.sexText.setText(sexEl.name);
		return convertView;
	}

	public void setData(String data) {
		if (!TextUtils.isEmpty(data)) {
			this.area = data;
		}
	}

	// 性别数据实体
	static class Sex {
		/**
		 * id is the value sent to the server and compared with the cached gender; name is what the
		 * row shows and what sex is matched against.
		 */
		public String id;
		public String name;
	}

	static class ViewHolder {
		TextView sexText;
		View bottomLineView;
		ImageView choseIconView;
	}
}
