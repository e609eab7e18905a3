/*
 * Shows a notice as a scrolling text overlay. The constructor inflates the layout and loads the
 * animations. show or popDialog attach the view and lay out the text, and 3000 ms later
 * startscroll hands off to SimpleTextAnima, which reposts itself every 25 ms to move the text.
 * Positions 0 and 2 use the second layout and scroll on the y axis against the display height;
 * other positions use the first layout and scroll on the x axis against the width. stopscroll
 * cancels the pending start and the tick loop, then detaches the view half a second later.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.prisavo.wae.WaeActivity;
import com.talmefen.ott.v2017.R;

public class DlgMarqueeNew {
	public boolean label = false;
	private static final String TAG = "TalmefenNotification";
	private TextView mMarqueeText;
	private TextView mMarqueeText2;
	TranslateAnimation animation;
	public int count = 0;
	public int interval = 0;
	private Context appCon;
	private NoticeItemInfo mInfo;
	private Animation slideRightIn;
	private Animation slideLeftOut;
	private Animation slideRightOut;
	private Animation slideLeftIn;
	LinearLayout mLinearLayout;
	LinearLayout mLinearLayout2;
	private View popView;
	CallBack mCallBack;
	/**
	 * Pixel width of the padded text as showInner measured it; startscroll does not update it when
	 * it appends more spaces.
	 */
	int totalTextWidth;
	private WindowManager wm;
	private WindowManager.LayoutParams wmParams;
	/**
	 * Read once in the constructor, so a later change in display size is not seen.
	 */
	int displayWidth,  displayHeight;
	/**
	 * Built without a looper argument, so it runs on the looper of the thread that constructs this
	 * object; every queued show, start, tick and stop goes through it.
	 */
	private Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 100){
					mMarqueeText.setAlpha(1f);
					Log.d("TAG" , "handleMessage");
				}
			}
	};
	/**
	 * Trailing padding, so the text leaves a blank gap behind it before the loop wraps.
	 */
	String spaceString = "                                                                                    ";
	SimpleTextAnima textAnima = new SimpleTextAnima();
	/**
	 * Kept so stopscroll can cancel a start that is still waiting out its delay.
	 */
	private Runnable startScroll;

	/**
	 * Attaches nothing; showInner replaces the window type set here before any addView.
	 */
	public DlgMarqueeNew(Context cxt) {

		appCon = cxt;
		wm = (WindowManager) appCon.getSystemService(Context.WINDOW_SERVICE);
		displayWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();

		popView = LayoutInflater.from(appCon).inflate(R.layout.pop_notice2,
				null);
		slideRightIn = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_in);
		slideLeftOut = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_out);
		slideRightOut = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_out);
		slideLeftIn = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_in);

		mLinearLayout = (LinearLayout) popView.findViewById(R.id.lint);
		mLinearLayout2 = (LinearLayout) popView.findViewById(R.id.lint2);
		mMarqueeText = (TextView) popView.findViewById(R.id.mytview);
		mMarqueeText2 = (TextView) popView.findViewById(R.id.mytview2);
		mLinearLayout.setVisibility(View.GONE);
		mLinearLayout2.setVisibility(View.GONE);
		mMarqueeText.setVisibility(View.INVISIBLE);
		mMarqueeText2.setVisibility(View.INVISIBLE);
		wmParams = new WindowManager.LayoutParams();

		if(NotificationService.fontFace != null){
			mMarqueeText.setTypeface(NotificationService.fontFace);
			mMarqueeText2.setTypeface(NotificationService.fontFace);
		}
		
		wmParams.format = PixelFormat.RGBA_8888;// 设置背景会透明
		wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
		Log.d("Notify" , "type use TYPE_APPLICATION_OVERLAY");
		// The overlay takes no touches and no focus, so input keeps going to whatever lies beneath
		// it.
		wmParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_NOT_TOUCHABLE
				| LayoutParams.FLAG_NOT_FOCUSABLE;
	}

	public boolean isVisible() {
		if (popView == null) {
			return false;
		}
		return popView.getVisibility() == View.VISIBLE;
	}

	public void OnFinished(CallBack callBack) {
		mCallBack = callBack;
	}

	public interface CallBack {
		void finish();
	}

	public boolean show(final NoticeItemInfo info) {
		Log.v(TAG , "Showing >>>>>>>>" + info.toString());
		// On the main thread the work runs at once; from any other thread it is queued, so true is
		// returned before anything is shown and even if attaching later fails.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			showInner(info);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showInner(info);
				}
			});
		}

		return true;
	}

	public void hide() {
		// Posts even when already on the main thread, so the stop runs after anything queued
		// before it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideInner();
			}
		});

	}

	public boolean popDialog(final NoticeItemInfo info, final long duration) {
		Log.v(TAG , "Showing>>>>" + info.toString());
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			popDlgInner(info, duration);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					popDlgInner(info, duration);
				}
			});
		}
		return true;
	}

	private void popDlgInner(final NoticeItemInfo info, long duration) {

		showInner(info);
		// The stop is timed from the show, and scrolling begins only 3000 ms after it; a duration
		// of 2000 therefore cancels the start and the text never scrolls.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopscroll();
			}
		}, duration);
	}

	void hideInner() {
		stopscroll();
	};

	private void showInner(final NoticeItemInfo info) {

		popView.setVisibility(View.VISIBLE);
		if (appCon instanceof WaeActivity) {
			Log.d(TAG , "showInner with activity: " + appCon);
			wmParams.type = 1000;
			((WaeActivity)appCon).getRootView().addView(popView);
		} else {
			boolean add_res = true;
			Log.d(TAG , "showInner with services TYPE_SYSTEM_ALERT : " + appCon);
			wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			// TYPE_SYSTEM_ALERT is tried first; if addView throws, the add is retried once as
			// TYPE_APPLICATION_OVERLAY, and a second failure is only logged while the rest of the
			// method still sets up the view.
			try {
				wm.addView(popView, wmParams);
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(TAG , "found addView Error when TYPE_SYSTEM_ALERT , skip show dialog this time. error msg: "+e.getLocalizedMessage());
				add_res = false;
			}
			
			if(!add_res){
				Log.d(TAG , "showInner with services TYPE_APPLICATION_OVERLAY : " + appCon);
				wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
				try {
					try {
						wm.removeView(popView);
					} catch (Exception e) {
						// the failed add left nothing to remove
					}
					wm.addView(popView, wmParams);

				} catch (Exception e) {
					e.printStackTrace();
					Log.w(TAG , "found addView Error when TYPE_APPLICATION_OVERLAY, skip show dialog this time. error msg: "+e.getLocalizedMessage());
				}
			}

		}

		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.requestFocus();
		popView.requestFocusFromTouch();

		this.mInfo = info;

		// The alpha byte of this color is zero, so the layout background is transparent.
		mLinearLayout.setBackgroundColor(0xffffff);
		mLinearLayout.startAnimation(slideRightIn);
		mLinearLayout2.setBackgroundColor(0xffffff);

		// Position 0 starts the second layout with the left-in animation and 2 with the right-in
		// one; any other value shows the first layout.
		if(mInfo.position ==0)
		{
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout2.startAnimation(slideLeftIn);
		}
		else if(mInfo.position == 2){
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout2.startAnimation(slideRightIn);
		}
		else
		{
			mLinearLayout.setVisibility(View.VISIBLE);
		}

		String extinfo = mInfo.title;
		String content;
		// Title and content are joined with no separator; a null or empty title leaves the content
		// alone.
		if(extinfo == null || extinfo.length() == 0){
			content = mInfo.content;
		}else{
			content = mInfo.title + mInfo.content;
		}
		String content2;
		// Text shorter than the padding gets two copies of it and longer text gets one, so a short
		// notice still trails a wide gap.
		if(content.length() < spaceString.length()){
			content2 = content + spaceString+spaceString;
		}else{
			content2 = content + spaceString;
		}
		Log.d(TAG , "setTextColor mInfo.text_color: " + mInfo.text_color);
		mMarqueeText.setText("");
		// A negative scroll shifts the text right: with displayWidth 1920 the offset is -1870, so
		// the text starts 1870 px from the view's left edge.
		mMarqueeText.scrollTo(50-displayWidth, 0);
		mMarqueeText.setTextColor(mInfo.text_color);
		mMarqueeText.setText(content2);
		
		mMarqueeText2.setText("");
		mMarqueeText2.scrollTo(50-displayHeight, 0);
		mMarqueeText2.setTextColor(mInfo.text_color);
		mMarqueeText2.setText(content2);
		
		Paint p = new Paint();
		p.setTextSize(mMarqueeText.getTextSize());
		// Measured with a fresh Paint that carries only the view's text size, over the padded
		// text.
		totalTextWidth = (int) p.measureText(mMarqueeText.getText().toString());
		LinearLayout parent = (LinearLayout) mMarqueeText.getParent();
		LinearLayout parent2 = (LinearLayout) mLinearLayout.getParent();
		// Sets the side and the visible layout again: 0 is left and vertically centred, 1 top, 2
		// right, and any other value bottom.
		if (mInfo.position == 0) {
			parent2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout.setVisibility(View.GONE);
		} else if (mInfo.position == 1) {
			parent2.setGravity(Gravity.TOP);
			mLinearLayout2.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.VISIBLE);
		} else if (mInfo.position == 2) {
			parent2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout.setVisibility(View.GONE);
		} else {
			parent2.setGravity(Gravity.BOTTOM);
			mLinearLayout.setVisibility(View.VISIBLE);
			mLinearLayout2.setVisibility(View.GONE);
		}

		// The text stays still for 3000 ms before scrolling; the runnable is kept in startScroll
		// so a stop can cancel it.
		handler.postDelayed(startScroll = new Runnable() {
			@Override
			public void run() {
				startscroll();
			}
		}, 3000);// 设置延时时间
	}
	
	public boolean isPlaying(){
		// True from the first tick until stopscroll clears it.
		return textAnima.isPlaying;
	}
	public void startscroll(){
		// When the measured text is narrower than the display, more spaces are appended to
		// whichever view will scroll.
		if(totalTextWidth < displayWidth){
			if(mInfo.position == 0 || mInfo.position == 2){
				String contennt = mMarqueeText2.getText().toString()+ "                                                                                                                       ";
				mMarqueeText2.setText(contennt);
			}else{
				String contennt = mMarqueeText.getText().toString()+ "                                                                                                                       ";
				mMarqueeText.setText(contennt);
			}

		}
		mMarqueeText.setBackgroundColor(mInfo.bj_color);
		// bj_alpha is treated as a fraction of 255: 0.5 gives 127 after the int cast.
		mMarqueeText.getBackground().setAlpha((int) (mInfo.bj_alpha*255));
		mMarqueeText2.setBackgroundColor(mInfo.bj_color);
		mMarqueeText2.getBackground().setAlpha((int) (mInfo.bj_alpha*255));
		textAnima.start();
	}

	public void stopscroll() {
		
		// Removing the callbacks ends the tick loop, or stops it before it starts. The view itself
		// is taken down 500 ms later.
		handler.removeCallbacks(startScroll);
		handler.removeCallbacks(textAnima);
		textAnima.isPlaying = false;
		// Only the horizontal text is hidden here; the vertical one disappears along with popView.
		mMarqueeText.setVisibility(View.INVISIBLE);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NotificationService.log("stopscroll .... " );
				// A second stop after removal finds popView GONE and returns without
				// removing again.
				if(popView.getVisibility() == View.GONE){
					return;
				}
				mLinearLayout.setVisibility(View.GONE);
				popView.setVisibility(View.GONE);
				try {
					if (appCon instanceof WaeActivity) {
						((WaeActivity) appCon).getRootView().removeView(popView);
					} else {
						if (wm != null) {
							wm.removeView(popView);
						}
					}
				} catch (Exception e) {
					// removal failures are ignored
				}

			}
		}, 500);

	}
	/**
	 * Scroll ticker run on the handler: start sets the origin and textWidth from totalTextWidth
	 * and posts the first tick, and each run moves the text and reposts itself after scrollDelay
	 * ms until its callbacks are removed.
	 */
	class SimpleTextAnima implements Runnable {
		public int scrollStep = 3;
		public int currentScrollPos = 0;
		public int scrollDelay = 25;
		public int textWidth = 600;
	    long lastTime = 0;
		public boolean isPlaying = false;

		public void run() {
			isPlaying = true;
			if(mInfo.position == 0 || mInfo.position == 2){
				// The vertical path moves a fixed scrollStep per tick and wraps to 50 -
				// displayHeight once past textWidth - displayHeight + 500; with textWidth 3000 and
				// height 1080 that is past 2420.
				mMarqueeText2.scrollTo(0, currentScrollPos);
				currentScrollPos +=scrollStep;
				if (currentScrollPos > textWidth-displayHeight + 500) {
					currentScrollPos = 50- displayHeight;
				}
			}else{
				mMarqueeText.scrollTo(currentScrollPos, 0);

				// The step scales with the real time since the last tick, clamped to 25..50 ms: 40
				// ms gives 3*40/25 = 4 px, and anything over 50 ms gives 6 px. The first tick,
				// with lastTime 0, takes the 6 px cap.
				long timeDelay = (System.currentTimeMillis() - lastTime);
				if(timeDelay > scrollDelay *2){
					timeDelay = scrollDelay*2;
				}else if(timeDelay < scrollDelay){
					timeDelay = scrollDelay;
				}
				lastTime = System.currentTimeMillis();

				int scroll = (int) ((scrollStep*timeDelay/scrollDelay));
				currentScrollPos += scroll;
				// With textWidth 3000 and displayWidth 1920 the text wraps back to -1870 after
				// passing 1580.
				if (currentScrollPos > textWidth-displayWidth + 500) {
					currentScrollPos = 50-displayWidth;
				}
			}
			handler.postDelayed(this, scrollDelay);
		}

		public void start() {
			// Both branches reset the position to 50 px short of the display's far edge, so each
			// start begins from the same point rather than where an earlier run stopped.
			if(mInfo.position == 0 || mInfo.position == 2){
				textWidth = totalTextWidth;
				currentScrollPos = 50 - displayHeight;
				mMarqueeText2.scrollTo(currentScrollPos, 0);
				mMarqueeText2.setVisibility(View.VISIBLE);
				handler.post(this);
			}else{
				textWidth = totalTextWidth;
				currentScrollPos = 50 - displayWidth;
				mMarqueeText.scrollTo(currentScrollPos, 0);
				mMarqueeText.setVisibility(View.VISIBLE);
				handler.post(this);
			}
		}
	};
}
