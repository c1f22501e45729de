/*
 * Dialog fragment anchored to the bottom of the screen, offering camera, photo and cancel options
 * plus an optional change-cover row. newInstance puts two strings in the arguments, and onCreate
 * reads them. onCreateView inflates the layout, looks up the four text views and then wires them.
 * The cover row is shown only if setShowCoverPrompt(true) is called before the view is created,
 * and its clicks go to the separate listener from setChangeCoverListener. onStart anchors the
 * window at the bottom at full screen width.
 */
package com.valritro.yooo.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valritro.yooo.R;

public class SelectPhotoDialog extends DialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Read only once, in initData during onCreateView; changing it after that has no effect on the
     * row already shown.
     */
    private boolean isShowCoverPrompt = false;

    private ViewGroup contentLayout;
    TextView mTvCamera;
    TextView mTvPhoto;
    TextView mTvCancel;
    TextView mTvChangeCover;
    // Dialog的回调
    private OnSelectListener selectListener;
    /**
     * Receives clicks on the cover row. Unlike the camera and photo options, this path does not
     * dismiss the dialog.
     */
    private View.OnClickListener mChangeCoverListener;

    public SelectPhotoDialog() {
        // Required empty public constructor
    }

    public static SelectPhotoDialog newInstance(String param1, String param2) {
        SelectPhotoDialog fragment = new SelectPhotoDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        // The strings are passed through the arguments bundle so they survive the fragment being
        // recreated.
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        //设置无边框样式
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //设置dialog透明背景层
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent background lasts only until onStart, which sets a white one.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置点击空白处是否取消dialog
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

  public void setShowCoverPrompt(boolean showCoverPrompt) {
    isShowCoverPrompt = showCoverPrompt;
  }

  @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentLayout = (ViewGroup) inflater.inflate(R.layout.fragment_select_photo_dialog, container, false);
        // initViews has to come first, because initData uses every text view field it assigns.
        initViews();
        initData();
        return contentLayout;
    }

    private void initViews() {
      mTvChangeCover = (TextView) contentLayout.findViewById(R.id.tv_change_cover);
      mTvPhoto = (TextView) contentLayout.findViewById(R.id.tv_photo);
      mTvCamera = (TextView) contentLayout.findViewById(R.id.tv_camera);
      mTvCancel = (TextView) contentLayout.findViewById(R.id.tv_cancel);

    }

    //设置各选项的点击监听
    public void initData() {

      // This only ever makes the row visible; when the flag is false, the row keeps whatever
      // visibility the layout gives it.
      if (isShowCoverPrompt) {
        mTvChangeCover.setVisibility(View.VISIBLE);
      }

        mTvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, tapping the camera option neither calls back nor dismisses,
                // so the dialog stays open.
                if (selectListener != null) {
                    selectListener.onCameraSelected(v);
                    dismiss();
                }
            }
        });

        mTvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the camera option: dismiss only after a callback has run.
                if (selectListener != null) {
                    selectListener.onPhotoSelected(v);
                    dismiss();
                }
            }
        });

      mTvChangeCover.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          // The click is forwarded as-is, and the dialog stays open whether or not a listener is
          // set.
          if (mChangeCoverListener != null) {
            mChangeCoverListener.onClick(view);
          }
        }
      });
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel always dismisses and notifies no listener.
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*======================对外接口====================*/
    public interface OnSelectListener {
        void onCameraSelected(View v);

        void onPhotoSelected(View v);
    }

    /**
     * Like the cover listener, this is held only in a field, so a fragment the system recreates
     * starts with no listener.
     */
    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

  public void setChangeCoverListener(View.OnClickListener changeCoverListener) {
    mChangeCoverListener = changeCoverListener;
  }

  @Override
    public void onStart() {
        super.onStart();
        // Here touches outside the dialog do cancel it.
        this.getDialog().setCanceledOnTouchOutside(true);
        //调整dialog在布局中的位置和大小
        Window window = this.getDialog().getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Fills dm with the default display size, so widthPixels gives the full screen width, for
        // example 1080 on a 1080x1920 screen.
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        wlp.gravity = Gravity.BOTTOM;
        //宽度设为屏幕宽度，高度保持不变
        window.setLayout(dm.widthPixels, window.getAttributes().height);
        // wlp is the window's own attribute object, so writing it back keeps the bottom gravity
        // together with the size set just above.
        window.setAttributes(wlp);
        // The white background replaces the transparent one set in onCreateDialog.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

}
