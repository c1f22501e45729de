package com.valritro.yooo.photoView;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.valritro.yooo.R;
import com.valritro.yooo.fragment.BaseFragment;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.NetUtils;
import com.valritro.yooo.utils.T;

/**
 * Shows one zoomable image. Tapping anywhere closes the host activity.
 */
public class PhotoViewFragment extends BaseFragment {

    private static final String KEY_IMAGE_URI = "image_uri";
    private Uri mUri;
    private View mView;
    SubsamplingScaleImageView mImageView;
    ProgressBar mProgressBar;

    /**
     * The Uri goes into the arguments so it survives the system re-creating the fragment.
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
        if (getArguments() != null) {
            mUri = getArguments().getParcelable(KEY_IMAGE_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_photo_view, container, false);

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        initViews();

        return mView;
    }

    @Override
    public void initViews() {

        mImageView = (SubsamplingScaleImageView) mView.findViewById(R.id.imageView);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        // The image view consumes its own taps, so it needs its own close listener besides the
        // root one.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Loads only while connected. Offline, a toast shows and nothing is displayed, even for a
        // local Uri.
        if (NetUtils.isConnected()) {
            mProgressBar.setVisibility(View.VISIBLE);

            // Bound to this fragment, so the request follows its lifecycle and is cleared when the
            // fragment is destroyed.
            Glide.with(this)
                    .load(mUri)
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            mProgressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                            L.d(e.getMessage());
                            // Returning false leaves the failure to Glide's default handling.
                            return false;
                        }


                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            mProgressBar.setVisibility(View.GONE);
                            // Returning false still delivers the bitmap to the target below.
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The decoded bitmap is handed over whole, not as a file or Uri
                                // source.
                                ImageSource imageSource = ImageSource.bitmap(bitmap);
                                mImageView.setImage(imageSource);
                        }
                    });
        } else {
            T.show("网络异常，请检查网络");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
