/*
 * Shows the child's profile fields from PersonalLocalData and lets the user change the avatar.
 * When local data reports an update, onCreateView fills the text views and wires the rows. A field
 * row opens PersonalSettingInfoActivity with the current values and the child id. The head row
 * slides up a panel with cancel, gallery and camera buttons. A picked or captured image comes back
 * through onActivityResult and is decoded, shown in the head view and sent base64-encoded in an
 * update request; a successful reply refreshes local data and the labels. Row listeners are
 * removed while the panel is open, swipeDown restores them, and onDestroy cancels the last
 * request.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.avos.avoscloud.LogUtil;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.utils.ImageUtil;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.RoundImageView;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentAppController;
import com.ixlatra.o2o.student.StudentJsonRequestManager;
import com.ixlatra.o2o.student.personalcenter.setting.PersonalSettingInfoActivity;
import com.ixlatra.o2o.student.personalcenter.setting.StudentInfoParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

public class PersonalSettingFragment extends FragmentV4UMengAnalytics {

	/**
	 * Inflated in onCreateView; every view lookup in this fragment goes through it.
	 */
	private View mRootView;

	// 头像存储的路径和文件名
	private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";

	/* 请求码 */
	private static final int CODE_GALLERY_REQUEST = 0xa0;
	/**
	 * The gallery and camera codes choose the branch in onActivityResult; any other code falls
	 * through to default.
	 */
	private static final int CODE_CAMERA_REQUEST = 0xa1;
	private static final int CODE_RESULT_REQUEST = 0xa2;

	// 裁剪大小
	private static int output_X = 480;
	private static int output_Y = 480;

	/**
	 * Cached by displayStudentInfo, even when empty, and passed as extras when a row opens the
	 * edit activity.
	 */
	private String child_name;
	private String child_grade;
	private String child_address;

	private TextView phone_num_view;
	private TextView child_name_view;
	private TextView child_gender_view;
	private TextView child_grade_view;
	private TextView child_address_view;

	private RoundImageView my_pic_head;

	private String child_gender;

	/**
	 * Only the most recent request is held, because each call to request overwrites it, so
	 * onDestroy cancels just that one.
	 */
	private O2OJsonRequest o2oJsonRequest;

	private View nameView;
	private View genderView;
	private View gradeView;
	private View addressView;
	private View headRowView; // 编辑头像
	/**
	 * edit_head_view is the overlay that swipeDown hides; edit_head_sub_view is the panel inside
	 * it that slides up and down.
	 */
	private View edit_head_view;

	private View edit_head_sub_view;

	private View buttonCancel;

	private View buttonLocal;

	private View buttonCamera;


	/*
	 * * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/*
	 * * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_personal_setting, container, false);
		// All views and listeners are bound here, but only while PersonalLocalData reports an
		// update; otherwise the rows keep no listeners and the view fields stay null.
		upDateDisplayContent();
		return mRootView;
	}

	/*
	 * * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getView();
	}

	/**
	 * 布局点击事件监听管理
	 * 
	 * @param view
	 */
	public void setOnClickListener(View view) {
		// The head row opens the avatar panel; any other view is treated as a field row whose id
		// tells the editor which field to change.
		if (R.id.list_item_layout_head_211 == view.getId()) {
			// 编辑头像弹框呈现事件监听
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// While the panel is open, every row and the head row lose their listeners, so
					// a tap can neither open the editor nor restart the panel; swipeDown puts them
					// back.
					nameView.setOnClickListener(null);
					genderView.setOnClickListener(null);
					gradeView.setOnClickListener(null);
					addressView.setOnClickListener(null);
					edit_head_view.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_up);
					edit_head_sub_view.startAnimation(anim);
					headRowView.setOnClickListener(null);

				}
			});
		} else {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PersonalSettingInfoActivity.class);
					// Values come from the last displayStudentInfo call; the tapped row's layout
					// id picks the field to edit.
					intent.putExtra(PersonalSettingInfoActivity.EXTRA_LAYOUT_ID, v.getId());
					intent.putExtra(PersonalSettingInfoActivity.EXTRA_ADDRESS, child_address);
					intent.putExtra(PersonalSettingInfoActivity.EXTRA_GRADE, child_grade);
					intent.putExtra(PersonalSettingInfoActivity.EXTRA_SEX, child_gender);
					intent.putExtra(PersonalSettingInfoActivity.EXTRA_NAME, child_name);
					ChildInfo childInfo = PersonalLocalData.getInstance().getChildInfo();
					// Without a child record, 0 is sent as the child id.
					if (childInfo != null) {
						intent.putExtra(PersonalSettingInfoActivity.EXTRA_CHILD_ID, childInfo.getChildId());
					} else {
						intent.putExtra(PersonalSettingInfoActivity.EXTRA_CHILD_ID, 0);
					}
					getActivity().startActivity(intent);
				}
			});

		}

	}

	/**
	 * 初始化界面元素及相关属性值
	 */
	private void upDateDisplayContent() {
		if (PersonalLocalData.getInstance().isUpdate()) {
			String pic_head_str = PersonalLocalData.getInstance().getStudentPicUrl();
			RoundImageView head_image = (RoundImageView) mRootView.findViewById(R.id.my_pic_head);
			if (head_image != null && !TextUtils.isEmpty(pic_head_str)) {
				ImageLoader imageLoader = AppController.getInstance().getImageLoader();
				// Volley shows the default head drawable while the URL loads and if loading fails.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(head_image, R.drawable.center_my_head,
						R.drawable.center_my_head);
				imageLoader.get(pic_head_str, listener);
			}
			String child_display_name = PersonalLocalData.getInstance().getChildName();
			if (TextUtils.isEmpty(child_display_name)) {
				child_display_name = "匿名";
			}
			String phone_num = PersonalLocalData.getInstance().getPhone();
			phone_num_view = (TextView) mRootView.findViewById(R.id.text_phone);
			if (!TextUtils.isEmpty(child_display_name) || !TextUtils.isEmpty(phone_num)) {
				phone_num_view.setText(phone_num);
			}
			// The text fields are filled before the rows are looked up and wired.
			displayStudentInfo();
			nameView = mRootView.findViewById(R.id.list_item_layout_211);
			genderView = mRootView.findViewById(R.id.list_item_layout_221);
			gradeView = mRootView.findViewById(R.id.list_item_layout_231);
			addressView = mRootView.findViewById(R.id.list_item_layout_241);
			headRowView = mRootView.findViewById(R.id.list_item_layout_head_211);

			edit_head_view = mRootView.findViewById(R.id.edit_head_view);
			edit_head_sub_view = mRootView.findViewById(R.id.edit_head_sub_view);

			my_pic_head = (RoundImageView) mRootView.findViewById(R.id.my_pic_head);

			setOnClickListener(nameView);
			setOnClickListener(genderView);
			setOnClickListener(gradeView);
			setOnClickListener(addressView);
			setOnClickListener(headRowView);

			buttonCancel = mRootView.findViewById(R.id.buttonCancel);
			buttonLocal = mRootView.findViewById(R.id.buttonLocal);
			buttonCamera = mRootView.findViewById(R.id.buttonCamera);

			buttonCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The overlay is hidden only when the slide-down animation ends, so the
					// animation stays visible; swipeDown then also restores the row listeners.
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_down);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							swipeDown();
						}
					});
					edit_head_sub_view.startAnimation(anim);

				}
			});

			buttonLocal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chooseHeadImageFromGallery();
				}
			});

			buttonCamera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chooseHeadImageFromCameraCapture();
				}
			});
		}
	}
	
	/**
	 * 展示学生信息
	 */
	private void displayStudentInfo() {
		// Each label is written only when its value is non-empty, so an empty value leaves the
		// label's previous text showing.
		child_name = PersonalLocalData.getInstance().getChildName();
		child_name_view = (TextView) mRootView.findViewById(R.id.text_name);
		if (child_name_view != null && !TextUtils.isEmpty(child_name)) {
			child_name_view.setText(child_name);
		}

		child_gender = PersonalLocalData.getInstance().getChildGender();
		child_gender_view = (TextView) mRootView.findViewById(R.id.text_sexual);
		if (child_gender_view != null && !TextUtils.isEmpty(child_gender)) {
			child_gender_view.setText(child_gender);
		}

		child_grade = PersonalLocalData.getInstance().getChildGrade();
		child_grade_view = (TextView) mRootView.findViewById(R.id.text_grade);
		if (child_grade_view != null && !TextUtils.isEmpty(child_grade)) {
			child_grade_view.setText(child_grade);

		}
		child_address = PersonalLocalData.getInstance().getChildAddress();
		child_address_view = (TextView) mRootView.findViewById(R.id.text_address);
		if (child_address_view != null && !TextUtils.isEmpty(child_address)) {
			child_address_view.setText(child_address);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*
	 * * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads local data on every resume, e.g. on return from the edit activity, so the
		// labels match what PersonalLocalData holds at that moment.
		displayStudentInfo();
	}

	/**
	 * 回调结果
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		getActivity();
		// A cancel from either the gallery or the camera just closes the panel and returns before
		// the super call.
		if (resultCode == Activity.RESULT_CANCELED) {
			swipeDown();
			return;
		}
		switch (requestCode) {
		case CODE_GALLERY_REQUEST:
			// The picked image arrives as a content URI in the result intent.
			Uri newUri = intent.getData();
			createPhoto(newUri);
			swipeDown();
			break;
		case CODE_CAMERA_REQUEST:
			if (hasSdcard()) {
				// The camera wrote its photo to this fixed file, which was set as EXTRA_OUTPUT in
				// chooseHeadImageFromCameraCapture. Both places must use the same path.
				File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
				cropRawPhoto(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(StudentAppController.getInstance(), "没有SDCard!", Toast.LENGTH_LONG).show();
			}
			// The panel closes whether or not storage was available.
			swipeDown();
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * 从相册中获取头像
	 */
	private void chooseHeadImageFromGallery() {
		Intent intentFromGallery = new Intent();
		// 设置文件类型
		intentFromGallery.setType("image/*");
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
	}

	/**
	 * 从相机拍照中获取头像
	 */
	private void chooseHeadImageFromCameraCapture() {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// 判断存储卡是否可用，存储照片文件
		if (hasSdcard()) {
			// Without mounted storage no output file is set, and the camera branch of
			// onActivityResult then only shows a toast.
			File file = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		}
		startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
	}

	private void createPhoto(Uri uri) {
		// The resolved path decides the decode route in setImageToHeadView; a null path falls back
		// to the content resolver.
		String filepath = CommonUtils.getRealFilePath(StudentAppController.getInstance(), uri);
		Bitmap bitmap = setImageToHeadView(filepath, uri);
		// The upload happens only when decoding produced a bitmap.
		if (bitmap != null) {
			request(bitmap);
		}
	}

	public void cropRawPhoto(Uri uri) {

		// The camera file is decoded from the URI's path and then turned 90 degrees.
		Bitmap bitmap = setImageToHeadView(uri);
		if (bitmap != null) {
			request(bitmap);
		}
	}

	/**
	 * 从Uri读取图片
	 * 
	 * @param uri
	 */
	public static Bitmap loadBitmap(Uri uri) {
		Bitmap b = null;
		try {
			// Returns null when the URI cannot be opened or read; the error is only printed.
			b = MediaStore.Images.Media.getBitmap(StudentAppController.getInstance().getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	public static Bitmap getLocalBitmap(String url) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The decoder rounds this down to the nearest power of two, 8, so a 4000x3000 file decodes
		// to about 500x375.
		options.inSampleSize = 10; // 获取更小的图片
		options.inJustDecodeBounds = false;
		options.inInputShareable = true;// 。当系统内存不够时候图片自动被回收
		options.inPurgeable = true;// 同时设置才会有效
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(url, options);
	}

	/**
	 * 设置头像
	 * 
	 * @param filepath
	 * @param uri
	 */
	private Bitmap setImageToHeadView(String filepath, Uri uri) {
		Bitmap photo = null;
		// Files of 50000 bytes or more are decoded downsampled from the path. Smaller ones, e.g.
		// 40 KB, and those without a file path are read at full size through the content resolver.
		if (filepath != null && new File(filepath).length() >= 50000) {
			photo = getLocalBitmap(filepath);
		} else {
			try {
				photo = MediaStore.Images.Media.getBitmap(StudentAppController.getInstance().getContentResolver(),
						uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (photo != null) {
			// The head view shows the new image before the server replies.
			my_pic_head.setImageBitmap(photo);
		}
		return photo;
	}

	/**
	 * 调整旋转角度90度
	 * 
	 * @param uri
	 * @return
	 */
	private Bitmap setImageToHeadView(Uri uri) {
		// The URI is built from a File, so getPath gives the filesystem path to decode.
		Bitmap rawbitmap = getLocalBitmap(uri.getPath());

		// The rotation is always 90 degrees, whatever orientation the photo was taken in.
		Bitmap photo = ImageUtil.getRotateBitmap(rawbitmap, 90);
		if (photo != null) {
			my_pic_head.setImageBitmap(photo);
		}
		return photo;
	}

	/**
	 * 判断是否拥有SD卡
	 * 
	 * @return
	 */
	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// MEDIA_MOUNTED means external storage can be read and written.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 收起
	 */
	private void swipeDown() {
		// Rebinding through setOnClickListener gives each row its listener back by id, reversing
		// what the head-row click removed.
		setOnClickListener(nameView);
		setOnClickListener(genderView);
		setOnClickListener(gradeView);
		setOnClickListener(addressView);
		setOnClickListener(headRowView);
		edit_head_view.setVisibility(View.GONE);
	}

	/**
	 * 修改个人资料的请求
	 */
	public void request(final Bitmap headBitmap) {
		 
		PersonalLocalData.getInstance().getChildInfo();
		StudentInfoParam studentInfoParam = new StudentInfoParam();
		// The avatar goes as a base64 string of the bitmap, along with the child id from local
		// data.
		studentInfoParam.setStudentAvatar(CommonUtils.bitmapToBase64(headBitmap));
		studentInfoParam.setId(PersonalLocalData.getInstance().getChildInfo().getChildId());
		// The new head is stored locally before the server answers, so local data holds it even if
		// the request fails.
		PersonalLocalData.getInstance().setStudentHeadBitmap(headBitmap);
		o2oJsonRequest = StudentJsonRequestManager.getInstance().createSettingPersonalInfo(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The reply can arrive after the fragment is detached or its activity is
				// finishing; touching views then would fail.
				if(getActivity() == null || getActivity().isFinishing() || !isAdded()){
					return;
				}
				O2OJsonResponse res = new O2OJsonResponse(json);
				if (res.isSuccessful()) {
					// The student object from the reply replaces the local child info, and the
					// labels are redrawn from it.
					PersonalLocalData.getInstance().upDateChildInfo(res.getData().optJSONObject("student"));
					displayStudentInfo();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors are only logged; the head view keeps the new image.
				LogUtil.log.i(error.getMessage());
			}
		}, studentInfoParam);
		o2oJsonRequest.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the pending request keeps its callbacks from running after the fragment is
		// gone.
		if(o2oJsonRequest != null){
			o2oJsonRequest.cancel();
		}
	}
}
