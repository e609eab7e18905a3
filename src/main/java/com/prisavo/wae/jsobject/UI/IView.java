/*
 * Base for script-driven native views layered over the main web view: a subclass builds iview in
 * _create, and init then attaches it to the activity root, hidden, and reports "Created". Script
 * calls arrive off the UI thread, so nearly every method posts its work through runOnUiThread and
 * checks iview there. Positions use a 1920-wide coordinate space and are scaled to the visible
 * window width, either at once by move or later by the shared batch queue that moveAllTask
 * flushes. Views can be regrouped into numbered FrameLayout layers kept in a static map, and focus
 * and key handling are shared through last_focused, the activity's topView and HoldKeyView.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class IView extends WaeAbstractJsObject {

	/**
	 * Last geometry set by move after scaling; these are the values the Move message reports.
	 */
	protected int nx, ny, nw, nh;
	/**
	 * Layer containers keyed by layer number; the map is static, so every IView with the same
	 * number shares one FrameLayout, and setLayerNum replaces an entry whose context is not the
	 * current activity.
	 */
	static public HashMap<Integer,FrameLayout> layers = new HashMap<Integer,FrameLayout>();

	protected View iview = null;
	/**
	 * Layer this view was last placed in by setLayerNum; while it is null the layer methods do
	 * nothing.
	 */
	FrameLayout ilayer = null;

	//======================================
	// batch move support.
	//
	static public boolean force_1080p = true;

	/**
	 * Views waiting for the next moveAllTask run; a view queued twice before the flush appears
	 * twice, and both entries apply its latest batchMove values.
	 */
	static public ArrayList<IView> batchMoveList = new  ArrayList<>();
	/**
	 * Unscaled 1920-space geometry from the latest batchMove call, read by moveAllTask; each is -1
	 * until first set.
	 */
	public int batchMoveX = -1,batchMoveY = -1, batchMoveW = -1, batchMoveH = -1;

	//remember last focused view to restore focus when a layer is shown
	static public View last_focused = null;

	/**
	 * Flushes the batch queue in one UI pass. The ratio is the visible frame width minus xpadding
	 * on both sides, over 1920: a 1280-wide frame with no padding gives 0.667, so x=960 becomes
	 * 640. Width and height are scaled as well.
	 */
	Runnable moveAllTask = new Runnable(){
		@Override
		public void run() {
			if( batchMoveList.size() == 0 ) return;
			Rect rect = new Rect();
			view.activity.getRootView().getWindowVisibleDisplayFrame(rect);
			int a = (rect.width() - view.activity.xpadding * 2);
			float r =  a * 1.0f / 1920;

			for( int i = 0 ; i < batchMoveList.size() ; i++){
				final IView c = batchMoveList.get(i);
				if (c.iview == null) continue; // removed since it was queued

				// rescale!!
				int tx = (int)(c.batchMoveX * r);
				int ty = (int)(c.batchMoveY * r);
				int tw = (int)(c.batchMoveW * r);
				int th = (int)(c.batchMoveH * r);
				
				Log.d("IView", "move window batchMove : " + tx + ":" + ty );
				
				// A view without layout params is skipped, and it still leaves the queue when the
				// list is cleared.
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) c.iview.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.leftMargin = tx;
					layoutParams.topMargin = ty;
					layoutParams.height = th;
					layoutParams.width = tw;
					c.iview.setLayoutParams(layoutParams);
				}
			}
			// Clearing after the loop empties the static queue for every instance at once.
			batchMoveList.clear();
		}
	};

	/**
	 * HoldKeyView value displaced by hold(true); hold(false) and hide put it back.
	 */
	View previousHoldKeyView = null;

	@Override
	protected void init() {
		// When _create posts its work with runOnUiThread from a background thread, this runnable
		// is queued behind it and sees iview already set; if iview is still null, nothing is
		// attached and no Created message goes out.
		_create();
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) return;

				// Placeholder 100x100 size; move or batchMove sets the real geometry later.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100);
				// Detaching first is required, because addView throws for a child that already has
				// a parent.
				ViewParent parent = iview.getParent();
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(iview);
				}
				view.activity.getRootView().addView(iview, layoutParams);
				// The view starts hidden; show must be called to make it visible.
				iview.setVisibility(View.GONE);
				MessageManager.sendMessage(view,objectId,"Created");
			}
		});
	}

	/**
	 * Moves iview into the layer for idx and reports AddToLayer with that number. On first use it
	 * creates the layer as a hidden, full-size child of the root. The view is hidden again after
	 * the move, and iview must already exist.
	 */
	public void setLayerNum(final int idx){
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d("layer","setLayerNum: " + idx);
				ilayer= layers.get(idx);
				// a layer of an earlier activity is not reused
				if(ilayer == null || ilayer.getContext() != view.activity) {
					ilayer = new FrameLayout(view.activity);
					view.activity.getRootView().addView(ilayer);
					// Params are read back after addView because the root generated them; the cast
					// relies on the root supplying FrameLayout params.
					FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)ilayer.getLayoutParams();
					layoutParams1.leftMargin = 0;
					layoutParams1.topMargin = 0;
					layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
					ilayer.setLayoutParams(layoutParams1);
					ilayer.setVisibility(View.GONE);
					layers.put(idx,ilayer);
				}
				//remove from original parent.
				ViewParent parent = iview.getParent();
				if(parent!=null && parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(iview);
				}
				//try to add to new parent.
				Log.d("layer","setLayerNum, ilayer " + ilayer );

				// The view keeps the geometry it had in its previous parent.
				ViewGroup.LayoutParams layoutParams = iview.getLayoutParams();
				ilayer.addView(iview,layoutParams);
				iview.setVisibility(View.GONE);
				MessageManager.sendMessage(view,objectId,"AddToLayer",idx);
			}
		});
	}

	/**
	 * Re-adds the layer to the root, makes it full size and visible, and brings it to the front.
	 * If focused is true, focus goes to last_focused when that view is in this layer, and to the
	 * layer itself otherwise.
	 */
	public void showLayer(final boolean focused){
		if(ilayer == null ) return;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("iview", "layer:showLayer!!");
				// Removing and then adding moves the layer to the end of the root's child list, so
				// it draws above earlier children.
				view.activity.getRootView().removeView(ilayer);
				view.activity.getRootView().addView(ilayer);
				FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)ilayer.getLayoutParams();
				layoutParams1.leftMargin = 0;
				layoutParams1.topMargin = 0;
				layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
				ilayer.setLayoutParams(layoutParams1);
				ilayer.setVisibility(View.VISIBLE);
				ilayer.bringToFront();
				view.bringChildToFront(ilayer);

				// When no focus is requested or nothing is remembered, the layer is only redrawn.
				if(!focused || last_focused == null ){
					ilayer.invalidate();
					return;
				}

				// Only direct children are searched, so a remembered view nested deeper falls
				// through to focusing the layer.
				for (int i = 0; i < ilayer.getChildCount(); i++) {
					final View v = ilayer.getChildAt(i);
					if (v == last_focused) {
						v.requestFocus();
						ilayer.invalidate();
						return;
					}
				}
				ilayer.requestFocus();
				ilayer.invalidate();
			}
		});
	}

	/**
	 * Same as showLayer but without re-adding the layer, resetting its params or invalidating; the
	 * same focus rule applies.
	 */
	public void showLayer1(final boolean focused){
		if(ilayer == null ) return;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("iview", "layer:showLayer1!!");
				ilayer.setVisibility(View.VISIBLE);
				ilayer.bringToFront();
				view.bringChildToFront(ilayer);
				if(!focused ) return;
				if(last_focused == null) return;
				for (int i = 0; i < ilayer.getChildCount(); i++) {
					final View v = ilayer.getChildAt(i);
					if (v == last_focused) {
						v.requestFocus();
						return;
					}
				}
				ilayer.requestFocus();
			}
		});
	}

	/**
	 * Answers from the layer's visibility alone; focus is not examined.
	 */
	public boolean hasFocusedOnLayer(){
		if(ilayer == null) return false;
		return ilayer.getVisibility() == View.VISIBLE;
	}
	public boolean isLayerVisible(){
		if(ilayer == null) return false;
		return ilayer.getVisibility() == View.VISIBLE;
	}
	/**
	 * Hides the layer. When the activity's topView sits directly in this layer, it also clears
	 * topView and returns focus to the main web view with requestFocusFromTouch.
	 */
	public void hideLayer(){
		if(ilayer == null ) return;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("iview","layer:hideLayer");
				ilayer.setVisibility(View.GONE);
				if(view.activity.topView == null) return;
				Log.d("iview","layer:hideLayer topView: " + view.activity.topView);
				Log.d("iview","layer:hideLayer topView.getParent: " + view.activity.topView.getParent() + " : " + ilayer );
				if(view.activity.topView.getParent() != ilayer) return;
				view.activity.topView = null;
				view.requestFocusFromTouch();
			}
		});
	}

	/**
	 * hide queues its UI work, hold(false) restores the previous key holder at once, and _remove
	 * queues the detach, so on the UI thread the hide steps run before removal.
	 */
	@Override
	public void destory() {
		hide();
		hold(false);
		_remove();
		super.destory();
	}

	@JavascriptInterface
	public void setDimAmount(final float da){
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() { view.activity.getWindow().setDimAmount(da);}
		});
	}

	@JavascriptInterface
	public void move(final int x, final int y, final int w, final int h) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) return;

				Rect rect = new Rect();
				view.activity.getRootView().getWindowVisibleDisplayFrame(rect);
				int a = (rect.width() - view.activity.xpadding  * 2 );

				// The values start raw, so they stay unscaled when force_1080p is off.
				nx = x;
				ny = y;
				nw = w;
				nh = h;

				if (force_1080p) {
					float r = a * 1.0f / 1920;
					Log.d("UI_IView", " window metrics : " +  rect.width() + "x" + rect.height() + " ratio: " + r );
					nx = (int)(x * r);
					ny = (int)(y * r);
					if( r < 0.95 ){
						// A pivot of 0,0 keeps the scaled view anchored at its margin corner.
						iview.setPivotX(0);
						iview.setPivotY(0);
						iview.setScaleX(r);
						iview.setScaleY(r);
					}else if( r > 1.05 ){
						nw = (int)(w * r);
						nh = (int)(h * r);
					}
				}

				Log.d("IView", "move window orig : " + w + "x" + h + ":" + x + ":" + y + "  move window to : " + nw + "x" + nh + ":" + nx + ":" + ny);
				// The Move message is sent even when the view is about to be hidden.
				MessageManager.sendMessage(view, objectId, "Move", nx, ny, nw, nh);
				// A width of zero or less, or a negative height, hides the view instead of
				// resizing it; the test uses the raw w and h.
				if (w > 0 && h >= 0) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iview.getLayoutParams();
					if (layoutParams == null) {
						layoutParams = new FrameLayout.LayoutParams(nw, nh);
					}
					layoutParams.gravity = Gravity.LEFT;
					layoutParams.leftMargin = nx;
					layoutParams.topMargin = ny;
					layoutParams.height = nh;
					layoutParams.width = nw;
					iview.setLayoutParams(layoutParams);
				} else {
					iview.setVisibility(View.GONE);
				}
			}
		});
	}

	@JavascriptInterface
	public void moveabs(final int x, final int y, final int w, final int h) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) return;

				int mx = x;
				int my = y;
				int mw = w;
				int mh = h;

				Log.d("IView", "move window orig : " + w + "x" + h + ":" + x + ":" + y + "  move window to : " + mw + "x" + mh + ":" + mx + ":" + my);
				MessageManager.sendMessage(view, objectId, "MoveAbs", mx, my, mw, mh);
				if (w > 0 && h >= 0) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iview.getLayoutParams();
					if (layoutParams == null) {
						layoutParams = new FrameLayout.LayoutParams(w, h);
					}
					layoutParams.gravity = Gravity.LEFT;
					layoutParams.leftMargin = mx;
					layoutParams.topMargin = my;
					layoutParams.height = mh;
					layoutParams.width = mw;
					iview.setLayoutParams(layoutParams);
				} else {
					iview.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Queues this view for moveAllTask and restarts a 300 ms timer, so a burst of calls less than
	 * 300 ms apart is applied in one pass after the last call. It runs on the caller's thread,
	 * while moveAllTask reads the list on uiHandler's thread.
	 */
	public void batchMove(int x, int y, int w, int h){
		batchMoveX = x;
		batchMoveY = y;
		batchMoveW = w;
		batchMoveH = h;

		batchMoveList.add(this);
		view.activity.uiHandler.removeCallbacks(moveAllTask);
		view.activity.uiHandler.postDelayed(moveAllTask,300);
	}

	@JavascriptInterface
	public void focus(final boolean doFocus) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}
				if ( doFocus ) {
					last_focused = iview;
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
				} else {
					if( last_focused == iview )
						last_focused =null;
					iview.clearFocus();
					view.requestFocus();
					view.activity.topView = view;
					MessageManager.sendMessage(view, objectId, "Blur");
				}
			}
		});
	}

	@JavascriptInterface
	public void show(final boolean withFoucs) {

		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null || view == null || view.activity == null) {
					Log.w("IView", "The View isn't exist,you can't show it!");
					return;
				} else {
					Log.d("IView", "The View is showing : " + iview);
					iview.setVisibility(View.VISIBLE);
					if (withFoucs) {
						last_focused = iview;
						iview.setFocusable(true);
						iview.setFocusableInTouchMode(true);
						iview.requestFocus();
						view.activity.topView = iview;
						MessageManager.sendMessage(view, objectId, "Focus");
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void show() {

		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null || view == null || view.activity == null) {
					Log.w("IView", "The View isn't exist,you can't show it!");
					return;
				} else {
					Log.d("IView", "The View is showing : " + iview);
					iview.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * hold(true) makes iview the activity's HoldKeyView and saves the previous holder; a repeat
	 * call returns early, so the saved holder is not overwritten. hold(false) restores the saved
	 * holder only while iview still holds, so a later holder is not displaced.
	 */
	public void hold(boolean st) {
		if (st) {
			if (view.activity.HoldKeyView == iview) return;
			previousHoldKeyView = view.activity.HoldKeyView;
			view.activity.HoldKeyView = iview;
		} else {
			if (view.activity.HoldKeyView != iview) return;
			view.activity.HoldKeyView = previousHoldKeyView;
		}
	}

	@JavascriptInterface
	public void hide() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The  View isn't exist,you can't hide it!");
					return;
				} else {
					if (view.activity.topView == iview) view.activity.topView = view;
					if (view.activity.HoldKeyView == iview)
						view.activity.HoldKeyView = previousHoldKeyView;
					if( iview.isFocused() && view.activity.topView!=null){
						view.activity.topView.requestFocus();
					}
					iview.setVisibility(View.GONE);
					Log.d("IView", "The View is hidden : " + iview);
				}
			}
		});
	}

	@JavascriptInterface
	public boolean isVisible() {
		return iview.getVisibility() == View.VISIBLE;
	}

	@JavascriptInterface
	public void setFocusable(final boolean st) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				iview.setFocusable(st);
				iview.setFocusableInTouchMode(st);
			}
		});
	}

	abstract public void _create();

	/**
	 * Detaches iview from its parent, clears its focus and drawing cache, and nulls iview so that
	 * queued runnables which check it return early. It then releases the key hold and forces focus
	 * back to the main web view.
	 */
	public void _remove() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("IView", "remove ui view " + iview);
				if (iview == null) {
					Log.w("wae", "The  View isn't exist,you can't remove it!");
					return;
				} else {
					ViewParent parent = iview.getParent();
					if (parent != null && parent instanceof ViewGroup) {
						((ViewGroup) parent).removeView(iview);
					}
					if (iview != null) {
						iview.clearFocus();
						iview.destroyDrawingCache();
					}
					iview = null;
					hold(false);
					view.requestFocusByForce();
				}
			}
		});
	}

	@JavascriptInterface
	public void setBackgroundColor(final int color) {
		if(iview==null) return;
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() { iview.setBackgroundColor(color);}
		});
	}

	@JavascriptInterface
	public void setBackgroundColor(final int alpha, final int color) {
		int c = color & 0x00ffffff;
		int a = alpha & 0x000000ff;
		setBackgroundColor((a<<24)+c);
	}

	@JavascriptInterface
	public void setPadding(final int left, final int top, final int right, final int bottom) {
		if(iview==null) return;
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() { iview.setPadding(left,top,right,bottom);}
		});
	}

	@JavascriptInterface
	public boolean isFocused(){
		return iview.isFocused();
	}

	@JavascriptInterface
	public boolean hasFocus(){
		Log.d("IVIEW", "hasFocus do : "+ iview + " : " + iview.hasFocus() + " : " + iview.findFocus() );
		// True when the view itself has focus or any of its descendants holds it.
		return iview.isFocused() || iview.hasFocus();
	}

	/**
	 * Raises iview to the top of its parent's drawing order, then relays it out and redraws it;
	 * iview is checked again on the UI thread because _remove may have nulled it in between.
	 */
	public void bringToFront(){
		if(iview==null) return;
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(iview == null ) return;
				iview.bringToFront();
				iview.requestLayout();
				iview.invalidate();
			}
		});
	}

	/**
	 * Logs the window's currently focused view, for debugging.
	 */
	public void _debug_find_focus(){
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d("IView", " findFocus in file: :" + view.activity.getWindow().getDecorView().findFocus().toString());
			}
		});
	}
}
