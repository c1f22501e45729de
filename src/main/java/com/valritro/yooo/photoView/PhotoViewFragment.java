/*
 * Shows one image from a URI in a zoomable, tiled view, and a tap anywhere finishes the host
 * activity. The URI travels in the fragment's arguments: onCreate reads it, and onCreateView
 * inflates the layout and then calls initViews. initViews wires the taps and, when online,
 * downloads the file with Glide and hands the local copy to the view. A progress bar is shown
 * during the download and hidden on both success and failure.
 */
package com.valritro.yooo.photoView;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.valritro.yooo.R;
import com.valritro.yooo.fragment.BaseFragment;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.NetUtils;
import com.valritro.yooo.utils.T;

import java.io.File;

public class PhotoViewFragment extends BaseFragment {

    private static final String KEY_IMAGE_URI = "image_uri";
    private Uri mUri;
    private View mView;
    SubsamplingScaleImageView mImageView;
    ProgressBar mProgressBar;

    /**
     * The URI is stored in the arguments bundle rather than only in a field, so it is still
     * present when the system recreates the fragment through the empty constructor.
     */
    public static PhotoViewFragment newInstance(Uri uri) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_IMAGE_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUri stays null if the fragment was created without arguments.
        if (getArguments() != null) {
            mUri = getArguments().getParcelable(KEY_IMAGE_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_photo_view, container, false);

        // Both the root view and the image view finish the activity, so a tap on the image or on
        // the space around it closes the viewer.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Must run after inflation, because initViews looks its views up in mView.
        initViews();

        return mView;
    }

    @Override
    public void initViews() {

        mImageView = (SubsamplingScaleImageView) mView.findViewById(R.id.imageView);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // When offline nothing is requested and the image view gets no source; only a toast tells
        // the user.
        if (NetUtils.isConnected()) {
            mProgressBar.setVisibility(View.VISIBLE);

            // Bound to this fragment, so the request follows its lifecycle and is cleared when the
            // fragment is destroyed.
            // Only the source file is fetched (kept in the disk cache); the view decodes it in tiles
            // at the zoom shown, never as one full-size bitmap.
            Glide.with(this)
                    .load(mUri)
                    .downloadOnly(new SimpleTarget<File>() {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure only the spinner is hidden and the error is logged; the
                            // image view keeps no image.
                            mProgressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                            L.d(e.getMessage());
                        }

                        @Override
                        public void onResourceReady(File file, GlideAnimation<? super File> glideAnimation) {
                                mProgressBar.setVisibility(View.GONE);
                                // The downloaded cache file is passed as a file URI, so the view
                                // reads it from disk instead of receiving a decoded bitmap.
                                ImageSource imageSource = ImageSource.uri(Uri.fromFile(file));
                                mImageView.setImage(imageSource);
                        }
                    });
        } else {
            T.show("网络异常，请检查网络");
        }
    }

    /**
     * Adds nothing beyond the base class's behaviour.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
