package com.valritro.yooo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.valritro.yooo.R;

/**
 * Loading dialog whose content is the fragment_loading layout.
 */
public class LoadingDialog extends DialogFragment {
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    private String message;
    private String title;

    public LoadingDialog() {
        // Required empty public constructor
    }


    /**
     * @param message
     * @return A new instance of fragment LoadingDialog.
     */
    public static LoadingDialog newInstance(String message) {
        // The message goes through arguments so it survives recreation. Only the message is
        // stored, so title stays null.
        LoadingDialog fragment = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        LinearInterpolator lin = new LinearInterpolator();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString(MESSAGE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so its root layout params are not applied. A
        // given message replaces the layout's default text.
        View view = View.inflate(getActivity(), R.layout.fragment_loading, null);
        if (message != null) {
            ((TextView) view.findViewById(R.id.tv_message)).setText(message);
        }
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
          .setCancelable(true).create();
        // The back key may close the dialog, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        //设置无边框样式
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return dialog;
    }

}
