/*
 * Dialog fragment anchored to the bottom of the screen with three text options. newInstance puts
 * the three labels in the arguments bundle, and onCreate reads them back. onCreateView inflates
 * the layout, then finds the text views and binds text and click handlers, in that order. A click
 * passes the view to the matching method of the listener set through setOnItemClickListener and
 * then dismisses the dialog. onStart pins the window to the bottom at full screen width.
 */
package com.valritro.yooo.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valritro.yooo.R;

public class BottomSelectDialog extends DialogFragment {
    /**
     * Bundle keys used only inside this class, to carry the three labels from newInstance to
     * onCreate.
     */
    private static final String ARG_FIRST = "first";
    private static final String ARG_SECOND= "second";
    private static final String ARG_THIRD = "third";

    private String mFirst;
    private String mSecond;
    private String mThird;

    private ViewGroup contentLayout;

    /**
     * Stays null until setOnItemClickListener is called, and while it is null the first two
     * options do nothing on click. It is not kept in the arguments, so a fragment the system
     * recreates loses it.
     */
    private BottomSelectDialog.OnItemClickListener mOnItemClickListener;

    TextView mTvFirst;
    TextView mTvSecond;
    TextView mTvThird;

    public BottomSelectDialog() {
    }

    public static BottomSelectDialog newInstance(String first, String second , String third) {
        BottomSelectDialog fragment = new BottomSelectDialog();
        Bundle args = new Bundle();
        args.putString(ARG_FIRST, first);
        args.putString(ARG_SECOND  , second);
        args.putString(ARG_THIRD , third);
        // The labels go through the arguments rather than straight into fields, so they survive
        // the fragment being recreated from saved state.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the empty constructor is used directly, the labels
        // stay null and the text views show empty text.
        if (getArguments() != null) {
            mFirst = getArguments().getString(ARG_FIRST);
            mSecond = getArguments().getString(ARG_SECOND  );
            mThird = getArguments().getString(ARG_THIRD );
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //设置dialog透明背景层
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent background shows only the inflated layout while the dialog is being
        // built; onStart later replaces it with white.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置点击空白处是否取消dialog
        dialog.setCanceledOnTouchOutside(false);
        //设置无边框样式
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentLayout = (ViewGroup) inflater.inflate(R.layout.fragment_bottom_select_dialog, container, false);
        // initViews must run before initData, because initData uses the three text view fields
        // that initViews assigns.
        initViews();
        initData();
        return contentLayout;
    }

    private void initViews() {
        mTvFirst = (TextView) contentLayout.findViewById(R.id.tv_first);
        mTvSecond  = (TextView) contentLayout.findViewById(R.id.tv_second  );
        mTvThird  = (TextView) contentLayout.findViewById(R.id.tv_third );
    }

    //设置选项文字和点击监听
    public void initData() {

        mTvFirst.setText(mFirst);
        mTvSecond.setText(mSecond);
        mTvThird.setText(mThird);

        //设置点击选择时监听回调
        mTvFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only after the callback returns, and only when a
                // listener is set.
                if (mOnItemClickListener != null){
                    mOnItemClickListener.onFirstClickListener(v);
                    dismiss();
                }
            }
        });

        mTvSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null){
                    mOnItemClickListener.onSecondClickListener(v);
                    dismiss();
                }
            }
        });

        mTvThird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null){
                    mOnItemClickListener.onThirdClickListener(v);
                    dismiss();
                }
                // The third option dismisses the dialog even when no listener is set.
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.getDialog().setCanceledOnTouchOutside(false);
        //调整dialog在布局中的位置和大小
        Window window = this.getDialog().getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Fills dm with the default display size. For example, on a 1080x1920 screen widthPixels
        // is 1080, and that becomes the window width below.
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        wlp.gravity = Gravity.BOTTOM;
        // The width becomes the full screen width, and the height is read back from the current
        // attributes so it stays unchanged.
        window.setLayout(dm.widthPixels, window.getAttributes().height);
        // wlp is the window's own attribute object, so writing it back applies the bottom gravity
        // together with the new size.
        window.setAttributes(wlp);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /*======================对外接口====================*/
    public interface OnItemClickListener {
        /**
         * Each callback receives the text view that was tapped.
         */
        void onFirstClickListener(View v);
        void onSecondClickListener(View v);
        void onThirdClickListener(View v);

    }

    //设置内部的监听接口对象，供外部调用实现具体功能
    public void setOnItemClickListener(BottomSelectDialog.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
