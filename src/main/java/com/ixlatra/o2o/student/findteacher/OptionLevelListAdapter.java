/*
 * Renders level rows for OptionLevelFragment, each with a name, price text, description, remote
 * icon and a check icon shown for the one selected id. The row whose id is -1 gets a fixed label
 * and hides price and description, while other rows show all three. selectedId starts at -1, so
 * that row shows as checked until setData stores another id. Callers must call
 * notifyDataSetChanged afterwards for the change to show.
 */
package com.ixlatra.o2o.student.findteacher;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.entity.GradeCourseLevel;
import com.ixlatra.o2o.student.R;

import java.util.List;

/**
 * Single-choice list of levels; selectedId holds the chosen level id.
 */
public class OptionLevelListAdapter extends BaseAdapter {
	private List<GradeCourseLevel> levels;
	private int selectedId = -1;
	private ImageLoader imageLoader;
	/**
	 * One request queue, built by the first adapter and shared by the later ones, so that its
	 * dispatcher threads are started once.
	 */
	private static RequestQueue queue;
	public OptionLevelListAdapter(List<GradeCourseLevel> levels) {
		this.levels = levels;
		if (queue == null) {
			queue = Volley.newRequestQueue(AppController.getInstance());
		}

		// The cache keeps nothing: getBitmap always returns null and putBitmap drops the bitmap,
		// so every icon bind goes through the shared queue.
		imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {

			@Override
			public void putBitmap(String key, Bitmap bitmap) {

			}

			@Override
			public Bitmap getBitmap(String key) {
				return null;
			}
		});
	}

	@Override
	public int getCount() {
		return this.levels.size();
	}

	@Override
	public Object getItem(int position) {
		return levels.get(position);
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
					R.layout.option_level_list_item, null);
			holder.levelIcon = (NetworkImageView) convertView
					.findViewById(R.id.level_icon);
			holder.levelText = (TextView) convertView.findViewById(R.id.level);
			holder.priceText = (TextView) convertView.findViewById(R.id.price);
			holder.descriptionText = (TextView) convertView
					.findViewById(R.id.description);
			holder.choseIconView = (ImageView) convertView
					.findViewById(R.id.chose_icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GradeCourseLevel level = levels.get(position);
		if (level != null) {
			// Visibility is set in both branches because a recycled row may come from the other
			// kind of row.
			if (level.getId() == -1) {
				holder.levelText.setText("不限");
				holder.priceText.setVisibility(View.GONE);
				holder.descriptionText.setVisibility(View.GONE);
			}else {

				holder.levelText.setText(level.getName());
				holder.priceText.setText(level.getPriceDescription());
				holder.descriptionText.setText(level.getDescription());
				holder.priceText.setVisibility(View.VISIBLE);
				holder.descriptionText.setVisibility(View.VISIBLE);
			}
			// Compares ids, not positions, so the check follows the level; only rows whose id
			// equals selectedId show it.
			if (selectedId == level.getId()) {
				holder.choseIconView.setVisibility(View.VISIBLE);
			} else {
				holder.choseIconView.setVisibility(View.GONE);
			}
			
			holder.levelIcon.setImageUrl(level.getLevelImageUrl(), imageLoader);
		}
		return convertView;
	}

	/**
	 * Stores the id only; the list is not redrawn here.
	 */
	public void setData(int selectedId) {
		this.selectedId = selectedId;
	}

	static class ViewHolder {
		NetworkImageView levelIcon;
		TextView levelText;
		TextView priceText;
		TextView descriptionText;
		ImageView choseIconView;
	}
}
