/*
 * A WebView that forwards each scroll-position change, after the superclass has handled it, to at
 * most one listener as the new horizontal and vertical offsets; setOnScrollListener replaces that
 * listener and clean removes it.
 */
package tv.melsadex.webviewhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

  private OnScrollListener mOnScrollListener;

  /**
   * Each constructor passes the application context to the superclass instead of the context it
   * was given.
   */
  public ObservableWebView(Context context) {
    super(context.getApplicationContext());
  }

  public ObservableWebView(Context context, AttributeSet attrs) {
    super(context.getApplicationContext(), attrs);
  }

  public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context.getApplicationContext(), attrs, defStyleAttr);
  }

  @Override
  protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
    super.onScrollChanged(newX, newY, oldX, oldY);

    if (mOnScrollListener != null) {
      mOnScrollListener.onScroll(newX, newY);
    }
  }

  public void setOnScrollListener(OnScrollListener mOnScrollListener) {
    this.mOnScrollListener = mOnScrollListener;
  }

  public void clean() {
    this.mOnScrollListener = null;
  }

  public interface OnScrollListener {
    void onScroll(int newX, int newY);
  }
}
