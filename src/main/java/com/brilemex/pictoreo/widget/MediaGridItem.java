/*
 * Draws one media thumbnail as a view whose height follows the media's aspect ratio at the width
 * it is given, and reports taps as the item's index. Measuring stores the drawing rectangle, and
 * that rectangle's size is passed to the image loader. Callers pair loadMedia and releaseMedia to
 * start an asynchronous thumbnail request and later recycle the bitmap. The shared visible and
 * loaded flags decide whether a finished load is kept and whether another request may start.
 */
package com.brilemex.pictoreo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.model.Medias;
import com.brilemex.pictoreo.proto.Network;

public class MediaGridItem extends View {
    private static final String TAG = "MediaGridItem";
    private final Rect mRect = new Rect(0, 0, 0, 0);
    private Bitmap mImage = null;
    private int mMediaIndex = -1;
    private final Network.Media mMedia;
    private final String mImageUrl;
    private boolean mIsMediaVisible = false;
    private boolean mIsMediaLoaded = false;
    private Medias.PhotoLoaderListener mPhotoLoadListener = new Medias.PhotoLoaderListener() {
        @Override
        public void onPhotoLoaded(String photoUrl, Bitmap photo) {
            // A load that finishes after releaseMedia is dropped, so a released item never shows a
            // bitmap again.
            if (mIsMediaVisible) {
                mImage = photo;
                Logger.d(TAG, "Loaded media " + mMedia.getId());
                invalidate();
            }
        }

        @Override
        public void onError() {
            Logger.e(TAG, "Error loading thumbnail for media id " + mMedia.getId());
            // The item is hidden and both flags are cleared, so a later loadMedia call can request
            // the thumbnail again.
            setVisibility(GONE);
            mIsMediaVisible = false;
            mIsMediaLoaded = false;
        }
    };

    private OnItemClickedListener mOnItemClickedListener;


    public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
        mOnItemClickedListener = onItemClickedListener;
    }

    public void setMediaIndex(int index) {
        mMediaIndex = index;
    }

    public Network.Media getMedia() {
        return mMedia;
    }

    public MediaGridItem(Context context) {
        this(context, null);
    }

    public MediaGridItem(Context context, Network.Media media) {
        super(context);
        mMedia = media;
        mImageUrl = Medias.getMediaUrl(mMedia, Medias.MediaUrlType.Thumbnail);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until setMediaIndex gives a non-negative index, because the
                // index starts at -1.
                if (mMediaIndex >= 0 && mOnItemClickedListener != null) {
                    mOnItemClickedListener.onItemClicked(mMediaIndex);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // releaseMedia recycles the bitmap, so a recycled one is skipped rather than drawn.
        if (mImage != null && !mImage.isRecycled()) {
            canvas.drawBitmap(mImage, null, mRect, null);
        }
    }

    private boolean mIsMeasured = false;

    public boolean isMeasured() {
        return mIsMeasured;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // In this branch mRect keeps its last bounds and mIsMeasured stays false.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // No width constraint: report the media's natural size
            setMeasuredDimension(mMedia.getWidth(), mMedia.getHeight());
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Example: an 800x600 media at width 400 gives 600*400/800 = 300 pixels of height.
            int h = (int) ((float) (mMedia.getHeight() * w) / mMedia.getWidth());
            mRect.set(0, 0, w, h);
            setMeasuredDimension(w, h);
            mIsMeasured = true;
        }
        Logger.d(TAG, "Media " + mMedia.getId() + " size " + mRect.width() + "," + mRect.height());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A request starts only when the rectangle has a positive width, so the loader gets a real
        // target size.
        if (mRect.width() > 0 && mIsMediaVisible && !mIsMediaLoaded) {
            mIsMediaLoaded = true;
            Medias.loadImageAsync(mImageUrl, mRect.width(), mRect.height(), mPhotoLoadListener, false);
        }
    }

    public void releaseMedia() {
        if (mIsMediaVisible) {
            Logger.d(TAG, "Releasing media " + mMedia.getId());
            if (mImage != null) {
                // Recycling frees the pixel memory at once instead of waiting for garbage
                // collection.
                mImage.recycle();
                mImage = null;
            }
            mIsMediaVisible = false;
            mIsMediaLoaded = false;
        }
    }

    public void loadMedia() {
        if (!mIsMediaVisible) {
            mIsMediaVisible = true;
            // The loaded flag is set before the asynchronous result arrives, so onSizeChanged will
            // not start a second request.
            mIsMediaLoaded = true;
            Medias.loadImageAsync(mImageUrl, mRect.width(), mRect.height(), mPhotoLoadListener, false);
        }
    }

    public interface OnItemClickedListener {
        void onItemClicked(int index);
    }
}
