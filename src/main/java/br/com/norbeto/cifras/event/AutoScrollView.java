/*
 * A scroll view that scrolls itself downward in 2-pixel steps on a Handler timer until the bottom
 * of its content is reached, then tells an optional listener. autoScrollStart queues a Runnable
 * that reposts itself, autoScrollStop removes it, and scrollrate sets the delay in milliseconds
 * between steps.
 */
package br.com.norbeto.cifras.event;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class AutoScrollView extends ScrollView {

	private ScrollView scrollView;
	private boolean isScrolling;
	private Handler timerHandler;
	private Runnable timerRunnable;
	private int scrollrate;
	private OnAutoScrollEndListener mOnAutoScrollEndListener;

    
    /**
     * Shared setup for all constructors.
     */
    private void init() {
        scrollView = this;
        isScrolling = false;
        timerHandler = new Handler();
        scrollrate = 20;
  
    }

    /**
     * @see android.widget.ScrollView
     */
    public AutoScrollView(final Context context) {
    	super(context);
        init();
    }

    /**
     * @param context
     * @param attrs
     * @see android.widget.ScrollView
     */
    public AutoScrollView(final Context context, final AttributeSet attrs) {
    	super(context, attrs);
        init();
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     * @see android.widget.ScrollView
     */
    public AutoScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
    	super(context, attrs, defStyle);
        init();
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     * @param defStyleRes
     * @see android.widget.ScrollView
     */
    public AutoScrollView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {

    	super(context, attrs, defStyle, defStyleRes);
        init();
    }
    
    /**
     * Delay in milliseconds between 2-pixel steps, 20 by default; each step reads it, so a change
     * affects a scroll already running, and zero or less ends that scroll on its next step.
     */
    public void setAutoScrollRate(final int scrollrate){
    	
    	this.scrollrate = scrollrate;
    	
    }
    
    /**
     * True only after the first step has run, and until a step finds no room left or a
     * non-positive rate.
     */
    public boolean checkScrolling() {
		
    	return isScrolling;
    	
	}
    
    /**
     * Stops any pending chain first so that only one Runnable reposts itself at a time. Each step
     * measures the space left below the viewport: a last child's bottom of 3000, a height of 1000
     * and a scrollY of 1500 leave 500 pixels, so it reposts and scrolls 2 more; at 0 it stops and
     * calls the listener. The view needs a child, since getChildAt(getChildCount() - 1) is read on
     * every step.
     */
    public void autoScrollStart() {
    	autoScrollStop();
    	timerRunnable = new Runnable() {
    		@Override
    		public void run() {
    			
    			if ((scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() - (scrollView.getHeight() + scrollView.getScrollY())) > 0
    					&& scrollrate > 0) {
    				// Reposting before scrolling keeps the chain going; each step runs on the
    				// thread whose Looper the Handler took in init.
    				timerHandler.postDelayed(this, scrollrate);
    				scrollView.smoothScrollBy(0, 2);
    				isScrolling = true;
    			} else {
    				
    				isScrolling = false;
    				
    				if (mOnAutoScrollEndListener != null){
    					
    					mOnAutoScrollEndListener.onAutoScrollEnd();
    					
    				}
    			}
    		}
    	};
    	
    	timerHandler.postDelayed(timerRunnable, scrollrate);
    }

    /**
     * Removes the pending step without calling the end listener.
     */
    public void autoScrollStop() {
    	if(timerHandler != null) timerHandler.removeCallbacks(timerRunnable);
    }
    
    public void setOnAutoScrollEndListener(OnAutoScrollEndListener listener){
    	
    	mOnAutoScrollEndListener = listener;
    	
    }
    
    public interface OnAutoScrollEndListener{
    	
    	public void onAutoScrollEnd();
    	
    }
    
}
