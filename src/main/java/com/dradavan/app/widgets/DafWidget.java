package com.dradavan.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradavan.app.helper.BitmapCache;
import com.dradavan.app.loaders.BitmapLoadTask;
import com.dradavan.app.loaders.ImagePrefetchTask;

/**
 * Shows the image of one side of a daf page, scrolled vertically, with a spinner while it loads.
 * Images come through the bitmap cache, and once a page is shown its neighbours are prefetched.
 */
public class DafWidget extends FrameLayout {
    private final BitmapCache cache;
    private final ImageView imageView;
    private final ScrollView scrollView;
    private final ProgressBar progress;
    private final TextView errorText;

    private String prefix, seq;
    private BitmapLoadTask task;

    public DafWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        cache = BitmapCache.getInstance(context);

        scrollView = new ScrollView(context);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scrollView.addView(imageView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorText = new TextView(context);
        errorText.setText("Could not load this page.");
        errorText.setVisibility(GONE);
        addView(errorText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Starts loading the side seq (e.g. "2a") of a page of the tractate prefix; a load still
     * running for the previous side is cancelled.
     */
    public void setPage(String prefix, String seq) {
        this.prefix = prefix;
        this.seq = seq;

        // Passing false lets a load that is already running go on. The identity check in
        // onBitmapLoaded is what keeps its result off the screen.
        if (task != null)
            task.cancel(false);

        // The previous image is cleared and the scroll reset before the spinner shows, so the old
        // side is not left in view and the new one opens at its top.
        imageView.setImageDrawable(null);
        scrollView.scrollTo(0, 0);
        errorText.setVisibility(GONE);
        progress.setVisibility(VISIBLE);

        task = new BitmapLoadTask(this, cache);
        // The shared pool runs loads side by side instead of queueing them behind every other
        // AsyncTask on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prefix, seq);
    }

    /**
     * Called by BitmapLoadTask on the main thread; a task for another side than the one now
     * wanted is ignored. A null bitmap shows the error text.
     */
    public void onBitmapLoaded(BitmapLoadTask task, Bitmap bitmap) {
        // Only the latest task's result counts, and only while prefix and seq are still the ones
        // it was started for. Anything else is dropped without touching the views.
        if (task != this.task || !task.matches(prefix, seq))
            return;

        // Cleared so the next setPage has no finished task to cancel.
        this.task = null;
        progress.setVisibility(GONE);

        // A failed load shows the error and starts no prefetch.
        if (bitmap == null) {
            errorText.setVisibility(VISIBLE);
            return;
        }

        imageView.setImageBitmap(bitmap);
        // The shown side is cached by now, so the prefetch only fetches its neighbours.
        new ImagePrefetchTask(cache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prefix, seq);
    }
}
