/*
 * Shows the sex options in a list and reports a tap to the host activity, which must implement
 * OnArticleSelectedListener. The current choice arrives as paramSex through the arguments and is
 * handed to the list adapter when the view is built. A tap replaces it with the tapped option's id
 * before the host gets a Bundle with that id and name.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.R;

/**
 * Sex picker: "不限", "男" or "女", reported as {sex, id, name}.
 */
public class OptionSexFragment extends FragmentV4UMengAnalytics {
	private OnArticleSelectedListener mListener;
	private ListView listView;
	private String paramSex;

	/**
	 * paramSex is kept in the arguments too, for the no-arg form that the system uses when it
	 * re-creates the fragment.
	 */
	public OptionSexFragment(String paramSex) {
		this.paramSex = paramSex;
		Bundle args = new Bundle();
		args.putString("paramSex", paramSex);
		setArguments(args);
	}

	/**
	 * Needed when the system re-creates the fragment; paramSex then comes back from the arguments
	 * in onCreate.
	 */
	public OptionSexFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails early with a message naming the host when the host lacks the listener, since
		// onCreateView and the row taps both call it.
		try {
			mListener = (OnArticleSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			paramSex = getArguments().getString("paramSex");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// mListener is set in onAttach, which runs before onCreateView, so the title can be set
		// here.
		mListener
				.setTitle(getResources().getString(R.string.title_activity_option_sex));

		return inflater.inflate(R.layout.fragment_option_sex,
				container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getView() != null) {
			initView();
		}
	}

	private void initView() {
		listView = (ListView) getView().findViewById(R.id.list_id);
		OptionSexListAdapter adapter = new OptionSexListAdapter();
		adapter.setData(paramSex);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				OptionSexListAdapter adapter = (OptionSexListAdapter) listView.getAdapter();
				OptionSexListAdapter.Sex sex = (OptionSexListAdapter.Sex) adapter.getItem(position);
				// Moves the adapter's current id to the tapped row and redraws the list before
				// reporting the choice.
				adapter.setData(sex.id);
				adapter.notifyDataSetChanged();

				Bundle args = new Bundle();
				args.putString("sex", "");
				args.putString("id", sex.id);
				args.putString("name", sex.name);

				mListener.onArticleSelected(args);
			}
		});
	}

}
