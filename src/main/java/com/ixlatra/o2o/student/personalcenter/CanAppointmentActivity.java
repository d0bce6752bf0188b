/*
 * Shows the student's available balance plus lists of refund-apply and arrange-lesson entries,
 * loaded by one network request. onCreate sets up the views, shows a loading dialog and calls
 * getData, which builds the request once and commits it again on each retry. On success, fastjson
 * parses the response into CanAppointmentBean, any error tip is removed and the views are filled;
 * the cached local balance is also compared with the new one. A null response, missing data or a
 * request error instead shows a NetworkTipFragment with a reload button in the container. The
 * request is cancelled in onDestroy.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.NetworkTipFragment;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.O2ODialogManager;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CanAppointmentActivity extends ActionBarActivityUMengAnalytics {

	private View containerView;
	private TextView priceView;
	private ListView listView;

	/**
	 * Created the first time it is needed and then added and removed again as needed; the
	 * visibility of containerView records whether it is currently added.
	 */
	private NetworkTipFragment tip;

	private O2OJsonRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_can_appointment);
		new O2OActionBar(this).setTitle(R.string.personal_can_appointment);
		initView();
		O2ODialogManager.show(this);
		getData();

	}

	private void getData() {
		// The request object is built once and kept, so a reload tap commits the same request
		// again.
		if (request == null) {
			request = StudentJsonRequestManager.getInstance().createCanAppointmentRequest(
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject json) {
							if (isFinishing()) {
								return;
							}
							O2ODialogManager.dismiss();
							if (json == null) {
								showNetworkTip();
							} else {
								CanAppointmentBean bean = JSON.parseObject(json.toString(), CanAppointmentBean.class);
								if (bean == null || bean.getData() == null) {
									showNetworkTip();
								} else {
									// A visible container means the tip fragment was added, so it
									// is hidden and removed before the results are shown.
									if (containerView.getVisibility() == View.VISIBLE) {
										containerView.setVisibility(View.GONE);
										getSupportFragmentManager().beginTransaction().remove(tip).commitAllowingStateLoss();
									}
									updateView(bean);

									int availableMoneySaved = PersonalLocalData.getInstance().getAvailableMoney();

									int availableMoneyNow = bean.getData().getValidAccount();
									// 本地保存的可用金额与最新值不一致时，标记本地数据需要更新
									if (availableMoneySaved != availableMoneyNow) {
										PersonalLocalData.getInstance().setUpdateState(false);
									}
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (isFinishing()) {
								return;
							}
							O2ODialogManager.dismiss();
							showNetworkTip();
						}
					});
		}

		request.commit();
	}

	private void showNetworkTip() {
		// Visibility serves as the "tip added" flag, so repeated failures do not add the fragment
		// twice.
		if (containerView.getVisibility() == View.GONE) {
			containerView.setVisibility(View.VISIBLE);
			if (tip == null) {
				tip = new NetworkTipFragment();
				tip.setReloadButton("", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						O2ODialogManager.show(CanAppointmentActivity.this);
						getData();
					}
				});
			}
			getSupportFragmentManager().beginTransaction().add(R.id.container, tip).commitAllowingStateLoss();
		}
	}

	private void initView() {
		containerView = findViewById(R.id.container);
		// Starts hidden so that the first failure passes the GONE check in showNetworkTip.
		containerView.setVisibility(View.GONE);

		priceView = (TextView) findViewById(R.id.price);
		listView = (ListView) findViewById(R.id.list_id);
	}

	private void updateView(CanAppointmentBean bean) {
		priceView.setText(String.valueOf(bean.getData().getValidAccount()));
		List<Object> data = new ArrayList<Object>();
		// The list mixes title objects and entries, with a title before each non-empty group; for
		// example, 2 refund applies and no lessons give [title, apply1, apply2].
		List<CanAppointmentBean.Data.RefundApply> refundApplies = bean.getData().getRefundApplyDetail();
		if (refundApplies != null && !refundApplies.isEmpty()) {
			// ViewTitle is an inner class of an inner class, so an outer bean and a Data instance
			// are created only to construct it.
			CanAppointmentBean.Data.ViewTitle apply = new CanAppointmentBean().new Data().new ViewTitle();
			apply.setName("提现申请中");
			data.add(apply);
			data.addAll(refundApplies);
		}

		List<CanAppointmentBean.Data.ArrangeLesson> arrangeLessons = bean.getData().getArrangeLessonDetail();
		if (arrangeLessons != null && !arrangeLessons.isEmpty()) {
			CanAppointmentBean.Data.ViewTitle arrange = new CanAppointmentBean().new Data().new ViewTitle();
			arrange.setName("预约上课");
			data.add(arrange);
			data.addAll(arrangeLessons);
		}
		if (!data.isEmpty()) {
			View headView = View.inflate(this, R.layout.can_appointment_list_head, null);
			// The header is added only when there is at least one row to show.
			listView.addHeaderView(headView);
		}
		listView.setAdapter(new CanAppointmentListAdapter(data));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (request != null) {
			// Stops a pending request when the activity is destroyed; the isFinishing checks in
			// the callbacks cover responses that arrive while it is finishing.
			request.cancel();
		}
	}

}
