package com.synora.media;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the video is shown in. It measures itself to the chosen ratio: 3 fills the parent,
 * 4 is 16:9 and 5 is 4:3, fitted inside the space it is given.
 */
public final class AspectRenderView extends SurfaceView {
    private int aspectRatio = 3;

    public AspectRenderView(Context context) {
        super(context);
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (aspectRatio == 4 || aspectRatio == 5) {
            float ratio = aspectRatio == 4 ? 16f / 9f : 4f / 3f;
            if (width > height * ratio) {
                width = Math.round(height * ratio);
            } else {
                height = Math.round(width / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
