/*
 * Supplies a fixed three-row list, built once in the constructor, whose rows each carry an id and
 * a label. It shows a check icon on the row whose id equals selectedId. selectedId starts as the
 * empty string, which matches the first row's id, so that row is checked until setData stores
 * another id.
 */
package com.ixlatra.o2o.student.findteacher;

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

/**
 * Fixed three-option list; selectedId holds the chosen sex id.
 */
public class OptionSexListAdapter extends BaseAdapter {
	private List<Sex> sexes;
	private String selectedId = "";

	public OptionSexListAdapter() {
		initData();
	}
	/**
	 * 性别选项数据
	 */
	private void initData() {
		sexes = new ArrayList<Sex>();

		Sex sex = new Sex();
		sex.id = "";
		sex.name = "不限";
		sexes.add(sex);

		sex = new Sex();
		sex.id = "male";
		sex.name = "男";
		sexes.add(sex);

		sex = new Sex();
		sex.id = "female";
		sex.name = "女";
		sexes.add(sex);

	}

	@Override
	public int getCount() {

		return sexes.size();
	}

	@Override
	public Object getItem(int position) {
		return sexes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(AppController.getInstance(),
					R.layout.option_sex_list_item, null);
			holder.sexText = (TextView) convertView.findViewById(R.id.sex);
			holder.choseIconView = (ImageView) convertView
					.findViewById(R.id.chose_icon);
			holder.bottomLineView =  convertView
			        .findViewById(R.id.bottom_line);

			convertView.setTag(holder);
			// Runs only when a row view is inflated: the view made for position 2, the last of
			// three, gets its divider hidden.
			if (position == sexes.size() - 1) {
				holder.bottomLineView.setVisibility(View.INVISIBLE);
            }
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Sex sex = sexes.get(position);

		// equals is called on selectedId, which setData never replaces with null, so this call
		// cannot throw.
		if (selectedId.equals(sex.id)) {
			holder.choseIconView.setVisibility(View.VISIBLE);
		} else {
			holder.choseIconView.setVisibility(View.GONE);
		}
		holder.sexText.setText(sex.name);

		return convertView;
	}

	public void setData(String selectedId) {
		// An empty or null argument is ignored and the current choice stays; nothing is redrawn
		// here.
		if (!TextUtils.isEmpty(selectedId)) {
			this.selectedId = selectedId;
		}
	}

	static class ViewHolder {
		TextView sexText;
		ImageView choseIconView;
		View bottomLineView;
	}
	
	/**
	 * id is the value compared with selectedId; name is the text shown.
	 */
	static class Sex{
		public String id;
		public String name;
	}
}
