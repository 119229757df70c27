/*
 * WebView subclass that makes the page see itself as always visible and focused, and that declines
 * detach and destroy while the notification service reports playing or buffering. Every visibility
 * and focus override passes VISIBLE or true to the superclass whatever it received, and the
 * getters return those constants. forceDestroy sets a flag after which destroy and detach always
 * go through.
 */
package com.quaderia.tuneflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * <p>Hosts the playback WebView in a view that always reports itself as visible and focused.</p>
 */
public class KeepAliveWebView extends WebView {
    /**
     * Set only by forceDestroy; once true, playback state no longer blocks destroy or detach.
     */
    private boolean destroyRequested = false;

    public KeepAliveWebView(Context context) {
        super(context);
    }

    public KeepAliveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeepAliveWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pushes visible and focused state straight into the superclass handlers; each call has its
     * own try, so one failure does not skip the others.
     */
    public void reportVisibleToChromium() {
        try { super.onWindowVisibilityChanged(View.VISIBLE); } catch (Throwable ignored) {}
        try { super.onVisibilityChanged(this, View.VISIBLE); } catch (Throwable ignored) {}
        try { super.onWindowFocusChanged(true); } catch (Throwable ignored) {}
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(View.VISIBLE);
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        super.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, View.VISIBLE);
    }

    @Override
    public void dispatchVisibilityChanged(View changedView, int visibility) {
        super.dispatchVisibilityChanged(changedView, View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(true);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(true);
    }

    @Override
    public int getWindowVisibility() {
        return View.VISIBLE;
    }

    @Override
    public boolean hasWindowFocus() {
        return true;
    }

    @Override
    public boolean isShown() {
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // While playing or buffering the superclass detach handler is not called at all, so the
        // view keeps its attached state.
        if (destroyRequested) { super.onDetachedFromWindow(); return; }
        // keep WebView attached while playing
        if (MediaNotificationService.isPlaying || MediaNotificationService.isBuffering) {
            return;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void destroy() {
        // While playing or buffering a normal destroy call does nothing; forceDestroy is the way
        // to destroy it then.
        if (destroyRequested) { super.destroy(); return; }
        // don't destroy WebView while playing
        if (MediaNotificationService.isPlaying || MediaNotificationService.isBuffering) {
            return;
        }
        super.destroy();
    }

    public void forceDestroy() {
        destroyRequested = true;
        // The flag is set before the call, so later destroy or detach calls pass through even if
        // this one fails.
        try { super.destroy(); } catch (Throwable ignored) {}
    }
}
