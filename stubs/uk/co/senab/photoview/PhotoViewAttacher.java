// Stand-in for PhotoView's PhotoViewAttacher (not served by the registries here): it reports taps on
// an ImageView, as a fraction of the image shown, to the OnPhotoTapListener; it does no zooming.
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {
    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    /**
     * Unlike PhotoView, which switches the view to the MATRIX scale type to zoom, this stub leaves
     * the scale type alone, so taps are mapped through the matrix of the view's own scale type.
     */
    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void onTap(float x, float y) {
        if (photoTapListener == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        RectF shown = null;
        if (drawable != null) {
            shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageView.getImageMatrix().mapRect(shown);
            shown.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        }
        if (shown != null && !shown.isEmpty() && shown.contains(x, y)) {
            photoTapListener.onPhotoTap(imageView, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
        } else {
            photoTapListener.onOutsidePhotoTap();
        }
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    // The image's place is read at each tap, so there is nothing to recompute here.
    public void update() {
    }

    public void cleanup() {
        imageView.setOnTouchListener(null);
        photoTapListener = null;
    }
}
