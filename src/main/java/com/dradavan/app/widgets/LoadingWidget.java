package com.dradavan.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a spinner while content loads, or an error text with a retry button when it failed.
 * Children given in a layout are the content: they are hidden while loading or on error and
 * shown again by showContent. With no such children the widget hides itself instead, so it can
 * also lie over the content as a sibling.
 */
public class LoadingWidget extends FrameLayout implements View.OnClickListener {
    public interface OnRetryListener {
        void onRetry();
    }

    private final ProgressBar progress;
    private final LinearLayout errorPanel;
    private OnRetryListener retryListener;

    public LoadingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorPanel = new LinearLayout(context);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView errorText = new TextView(context);
        errorText.setText("Could not load this item. Check your connection and try again.");
        errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Button retryButton = new Button(context);
        retryButton.setText("Retry");
        retryButton.setOnClickListener(this);
        errorPanel.addView(retryButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The spinner starts visible and the error panel hidden, so a new widget shows as loading.
        errorPanel.setVisibility(GONE);
        addView(errorPanel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The layout's own children are added after the constructor has run, so they are hidden
     * here, as the widget starts out loading.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        show(true, false);
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    public void showLoading() {
        show(true, false);
    }

    public void showContent() {
        show(false, false);
    }

    public void showError() {
        show(false, true);
    }

    private void show(boolean loading, boolean error) {
        progress.setVisibility(loading ? VISIBLE : GONE);
        errorPanel.setVisibility(error ? VISIBLE : GONE);

        boolean content = !loading && !error;
        boolean hasContent = false;
        // Every child other than the spinner and the error panel counts as content, whatever its
        // position.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child == progress || child == errorPanel)
                continue;
            hasContent = true;
            child.setVisibility(content ? VISIBLE : GONE);
        }

        // With content children, the widget stays visible and only switches them. Without any, the
        // content state hides the whole widget so whatever lies under it shows.
        setVisibility(content && !hasContent ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, Retry does nothing and the error stays.
        if (retryListener != null)
            retryListener.onRetry();
    }
}
