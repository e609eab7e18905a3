package com.prisavo.wae;

import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.jsobject.EventListener;
import com.prisavo.wae.jsobject.EventTransition;
import com.prisavo.wae.jsobject.RawKey;
import com.prisavo.wae.pak.WaePackage;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WaeWebView extends  WebView {

	
	/**
	 * Status values that broadcastStatus passes to the registered IStatusInfoBroadcast.
	 */
	static public enum WebViewStatus{
		PageStarted,
		ProgressChanged,
		PageFinished,
	}
	
	/**
	 * init overwrites this with WaeSettings.defaultBackgroundColor during construction, so
	 * afterwards it holds the colour actually applied.
	 */
	public  int backgroundColor=0;
	public  String preloadJS=null;
	/**
	 * Created in beforeInit and exposed to page scripts as "waeparams"; destroy releases it and
	 * sets it to null.
	 */
	public  Parameters waeparams;
	public WaeActivity activity;
	/**
	 * Created in beforeInit, given mHandler in init, and exposed to scripts as "iwae"; null after
	 * destroy, which is why destroy checks it before touching objectPool.
	 */
	public   WaeJsObjectHelper  jsObjectHelper;
	/**
	 * Built either lazily by addWeaWebView2MonitoredList or afresh by setCanbeMonitored(true);
	 * destroy clears it and sets it to null.
	 */
	public  Set<WaeWebView>  beMonitoredList=null;
	private boolean canbeMonitored=true;
	public boolean isForeground=true;
	public int erroCode=HttpURLConnection.HTTP_OK;
	public String errorUrl=null;
	String savedUrl;
	/**
	 * Static, so one map is shared by every instance in the process.
	 */
	public static HashMap<String,WaeWebView> aliases=new HashMap<String,WaeWebView>();
	/**
	 * Holds the views registered through addAtouchView, so that measureAtouchView can rescale them
	 * later; destroy empties it.
	 */
	private Set<View> atouchViews=new HashSet<View>(5);
	public	 static boolean useFixScale=true; 
	float fixScale;
	{
		// -1 marks the fixed scale as not yet captured; addAtouchView_old stores the first
		// getScale() it sees here when useFixScale is on.
		fixScale=-1;
	} 
	/**
	 * Set from ++maxViewID, so the first constructed view gets 1, the second 2, and so on;
	 * hashCode and equals rely on it.
	 */
	private int   viewID;
	private static int maxViewID=0;
	public  static int totalViewsNum=1;
	public	boolean focusWhenInit=false;
	public  WaeWebChromeClient	waeWebChromeClient=null;
	public	WaeWebViewClient	waeWebViewClient=null;
	/**
	 * Created in init on the constructing thread; it is shared with jsObjectHelper and handed to
	 * WaePackage so update callbacks run on that thread.
	 */
	private Handler mHandler=null;

	/**
	 * Passing true always replaces the list with a new empty set, dropping any views already
	 * registered; passing false leaves the existing list as it is.
	 */
	public void setCanbeMonitored(boolean can){
		canbeMonitored=can;
		if(can)beMonitoredList=new HashSet<WaeWebView>(5);
	}
	
	public boolean isCanbeMonitored(){
		return canbeMonitored;
	}
	
	/**
	 * Returns false when an equal view, meaning one with the same viewID, is already in the set.
	 */
	public boolean addWeaWebView2MonitoredList(WaeWebView webview){
		if(null==beMonitoredList)beMonitoredList=new HashSet<WaeWebView>(5);
		return beMonitoredList.add(webview);
	}
	
	/**
	 * A single static instance that init applies to every view, filling the parent in both
	 * directions.
	 */
	private final static LinearLayout.LayoutParams defaultLayout = new LinearLayout.LayoutParams
			  (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);


		public WaeWebView(WaeActivity context) {
			// beforeInit must run before init: init gives mHandler to jsObjectHelper and registers
			// both bridge objects, which would otherwise still be null.
			super(context);
			beforeInit(context);
			instrumentation = new Instrumentation();
			init(); 
		}
	  
   /* Scales the view's layout by this WebView's current scale before attaching it. */
	public void addAtouchView(View v,ViewGroup.LayoutParams lp) {
		// The tag keeps the unscaled AbsoluteLayout geometry, so that measureAtouchView can
		// recompute from the originals instead of scaling an already scaled value.
		final	JSONObject tag=new JSONObject();
		// These are the view transform scales, whereas measureAtouchView uses getScale(); the two
		// can differ.
		float	scaleX=getScaleX();
		float   scaleY=getScaleY();
		if(lp instanceof AbsoluteLayout.LayoutParams){
			final	AbsoluteLayout.LayoutParams  abLayoutParams =(AbsoluteLayout.LayoutParams)lp;
			{
				try {
					tag.put("height", abLayoutParams.height );
					tag.put("width", abLayoutParams.width );
					tag.put("x", abLayoutParams.x );
					tag.put("y", abLayoutParams.y );
					v.setTag(tag);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.d("wae", "addAtouchView 1 debug videoplayer abLayoutParams x,y "+abLayoutParams.x +":"+abLayoutParams.y
				+" "+abLayoutParams.width+"x"+abLayoutParams.height);
  
			// Only positive values are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and zero
			// pass through unchanged. For example, width 200 at scaleX 1.5 becomes 300, while x 0
			// stays 0. The caller's params object is changed in place.
			if(abLayoutParams.height>0)abLayoutParams.height=(int)(abLayoutParams.height *scaleY); 
			if(abLayoutParams.width>0)abLayoutParams.width=(int)(abLayoutParams.width *scaleX);
			if(abLayoutParams.x>0)abLayoutParams.x=(int)(abLayoutParams.x *scaleX);  
			if(abLayoutParams.y>0)abLayoutParams.y=(int)(abLayoutParams.y *scaleY);
			Log.d("wae", "addAtouchView 2 debug videoplayer abLayoutParams x,y "+abLayoutParams.x +":"+abLayoutParams.y
					+" "+abLayoutParams.width+"x"+abLayoutParams.height);
			lp=abLayoutParams;
			
		}
		else if(lp instanceof RelativeLayout.LayoutParams){ 
			// RelativeLayout params are left alone, and the padding is scaled instead; left
			// padding 10 at scaleX 2 becomes 20. Any other params type is attached without
			// scaling.
			int lpadding=v.getPaddingLeft();
			v.setPadding((int) (lpadding*scaleX), (int) (v.getPaddingTop()*scaleY),
					(int) (v.getPaddingRight()*scaleX), (int) (v.getPaddingBottom()*scaleY));
	    }
		  
	   v.setLayoutParams(lp);
	   atouchViews.add(v);
	}
	
	/**
	 * Same flow as addAtouchView, but it applies one uniform factor to both axes: the page scale,
	 * or, when useFixScale is on, the scale captured on the first call and reused on every later
	 * call.
	 */
	public void addAtouchView_old(View v,ViewGroup.LayoutParams lp) {
		final	JSONObject tag=new JSONObject();
		float	oldscale=1.0f;
		if(useFixScale){
			if(fixScale<0 ){
				fixScale=getScale();
			}
			oldscale=fixScale;  
		}
		else oldscale=getScale();
		Log.d("wae", "addAtouchView debug videoplayer for "+oldscale +" fixScale is "+fixScale+"view's scale: "+v.getScaleX() +"x"+v.getScaleY());  
		    Log.d("wae", "addAtouchView debug videoplayer for "+oldscale +" this.scale: "+getScaleX() +" x "+getScaleY());
			Log.d("wae", "addAtouchView debug videoplayer for widthxheight "+getWidth()+" x "+getHeight()+"");
		if(lp instanceof AbsoluteLayout.LayoutParams){
				final	AbsoluteLayout.LayoutParams  abLayoutParams =(AbsoluteLayout.LayoutParams)lp;
				{
					try {
						tag.put("height", abLayoutParams.height );
						tag.put("width", abLayoutParams.width );
						tag.put("x", abLayoutParams.x );
						tag.put("y", abLayoutParams.y );
						v.setTag(tag);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.d("wae", "addAtouchView 1 debug videoplayer abLayoutParams x,y "+abLayoutParams.x +":"+abLayoutParams.y
					+" "+abLayoutParams.width+"x"+abLayoutParams.height);
	  
				if(abLayoutParams.height>0)abLayoutParams.height=(int)(abLayoutParams.height *oldscale); 
				if(abLayoutParams.width>0)abLayoutParams.width=(int)(abLayoutParams.width *oldscale);
				if(abLayoutParams.x>0)abLayoutParams.x=(int)(abLayoutParams.x *oldscale);  
				if(abLayoutParams.y>0)abLayoutParams.y=(int)(abLayoutParams.y *oldscale);
				Log.d("wae", "addAtouchView 2 debug videoplayer abLayoutParams x,y "+abLayoutParams.x +":"+abLayoutParams.y
						+" "+abLayoutParams.width+"x"+abLayoutParams.height);
				lp=abLayoutParams;
				
		   }
			else if(lp instanceof RelativeLayout.LayoutParams){ 
				int lpadding=v.getPaddingLeft();
				v.setPadding((int) (lpadding*oldscale), (int) (v.getPaddingTop()*oldscale),
						(int) (v.getPaddingRight()*oldscale), (int) (v.getPaddingBottom()*oldscale));
		    }
		  
		   v.setLayoutParams(lp);
		   atouchViews.add(v);
	}
	
	/**
	 * Reapplies the current page scale to each tagged view from its stored originals, so repeated
	 * calls never compound. A tag of width 320 at scale 2.0 always gives 640. Views without a tag
	 * are skipped. The casts expect a JSONObject tag holding Integer values and AbsoluteLayout
	 * params.
	 */
	public  void measureAtouchView(){
		  for(View v:atouchViews){
			  log("measureAtouchView... from debug for videoplayer:  atouchViews "+v); 
			  Object tagObject=v.getTag();
			  log("measureAtouchView... from  tag "+tagObject); 
			  if(tagObject!=null){
				  JSONObject tag=(JSONObject) tagObject;
				  try {
					  int width=(Integer) tag.get("width");
					  int height=(Integer) tag.get("height");
					  int x=(Integer) tag.get("x");
					  int y=(Integer) tag.get("y");
					  
					  AbsoluteLayout.LayoutParams  abLayoutParams=(AbsoluteLayout.LayoutParams) v.getLayoutParams();
					  float oldscale=getScale();
					  log(" debug for videoplayer:  scale "+oldscale);
					  if(height>0)abLayoutParams.height=(int)(height *oldscale); 
					  if(width>0)abLayoutParams.width=(int)(width *oldscale);
					  if(x>0)abLayoutParams.x=(int)(x *oldscale);  
					  if(y>0)abLayoutParams.y=(int)(y *oldscale);
					  Log.d("wae", "measureAtouchView 2 debug videoplayer layoutParams x,y "+abLayoutParams.x +":"+abLayoutParams.y);
					  
					  v.setLayoutParams(abLayoutParams);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			  }
		  }
	  }
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * Runs before init in the constructor; each call takes the next view ID from the shared static
	 * counter.
	 */
	private void	beforeInit(WaeActivity context){
			jsObjectHelper   = new   WaeJsObjectHelper(this);
			waeparams  = new  Parameters(this); 
			viewID=++maxViewID;
			activity=context;
	}
	 
	public int getViewID(){
		return viewID;
	}
	
	/**
	 * Sequence number for foreground package loads; update callbacks compare it with the index
	 * they were stamped with.
	 */
	int load_url_count=0;
	protected void init(){
		setVerticalScrollBarEnabled(false);  
		setHorizontalScrollBarEnabled(false);
		// focusWhenInit is read here inside the constructor, so only a value it holds at that
		// point has any effect.
		if(focusWhenInit)requestFocusFromTouch();
    	final   WebSettings settings = getSettings();
    	if(WaeSettings.s().supportVideoElements){
    		// The hardware layer and autoplay without a user gesture are enabled only when video
    		// elements are supported.
    		setLayerType(View.LAYER_TYPE_HARDWARE, null);
    		settings.setMediaPlaybackRequiresUserGesture(false);
    	}
    	settings.setAllowUniversalAccessFromFileURLs(false);   	
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    	settings.setJavaScriptEnabled(true);
    	settings.setNeedInitialFocus(true);
    	settings.setBuiltInZoomControls(false);
    	settings.setUseWideViewPort(true); // this set the viewport tag make the site zoomable
    	settings.setLoadWithOverviewMode(true);
    	settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); 
    	settings.setSavePassword(true);
    	settings.setSaveFormData(true);
    	settings.setGeolocationEnabled(true);
    	settings.setDatabaseEnabled(true);
    	settings.setDomStorageEnabled(true);
    	settings.setSupportMultipleWindows(true);
    	{
    		// A null agent keeps the WebView default user-agent string.
    		String userAgent =  WaeSettings.s().getWebViewUserAgent();
    		
    		if (null != userAgent) {
    			settings.setUserAgentString(userAgent);
    		}
    	}
    	
        {
    		// Geolocation, database and app-cache storage all sit under the prefix returned by
    		// getTVAHOME.
    		String prefix=WaeSettings.s().getTVAHOME(this.getContext());
    		settings.setGeolocationDatabasePath(prefix+"/geo");
    		settings.setDatabasePath(prefix+"/db");
    		settings.setAppCachePath(prefix+"/app");
    		settings.setAllowFileAccess(true);
        	settings.setAppCacheEnabled(true); 
        	settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setAppCacheMaxSize(WaeSettings.s().maxCacheSize);
    	} 
    	settings.setDefaultTextEncodingName("UTF-8");
    	 
    	 setBackgroundColor(backgroundColor = WaeSettings.defaultBackgroundColor);
    	 setScrollBarStyle(WaeWebView.SCROLLBARS_OUTSIDE_OVERLAY); 
    	 // The client instances are kept in fields so that goBack and destroy can reach
    	 // waeWebChromeClient.
    	 setWebViewClient(
    			 waeWebViewClient=new  WaeWebViewClient());
    	 setWebChromeClient(
    			 waeWebChromeClient=new	WaeWebChromeClient(this));
    	 
    	 CookieManager.getInstance().setAcceptCookie(true); 
    	 
    	 setLayoutParams(defaultLayout);
    	 	
    		EventTransition.openDefaultJsKeyTransition();
    	
    	 // Downloads are not fetched by the view; they are offered to other apps through an
    	 // ACTION_VIEW intent that carries the reported MIME type.
    	 setDownloadListener(new DownloadListener() {
		        @Override
		        public void onDownloadStart(String url, String userAgent,
		                                    String contentDisposition, String mimetype,
		                                    long contentLength) {
		            startIntentByMime(url, mimetype);
		        }
		    });
    	 
    	 // new Handler() binds to the Looper of the thread running init, normally the UI thread
    	 // that constructs views.
    	 if(null==mHandler)mHandler=new Handler();
    	
    	 jsObjectHelper.mHandler=mHandler;
         addJavascriptInterface(jsObjectHelper, "iwae");
         addJavascriptInterface(waeparams, "waeparams");
         
         if(focusWhenInit)requestFocus();
    }


	/**
	 * With useNewEvalFeature on and API 19 or later, this posts evaluateJavascript to the UI
	 * thread and discards the result. runOnUiThread runs at once when the caller is already on the
	 * UI thread, and otherwise queues the call. Otherwise the script is URI-encoded and wrapped in
	 * eval(decodeURIComponent(...)), so that quotes and newlines survive inside a javascript: URL.
	 * Nothing runs once activity is null or the view is disabled, which destroy arranges.
	 */
	public	void	execScriptBlockSync(final String code){
		if(WaeSettings.useNewEvalFeature &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
			if(null==activity)return;
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {					
					if( WaeWebView.this.isEnabled())
						evaluateJavascript(code,null);
				}
			});
		}else{
			String jscode="eval(decodeURIComponent(\""+WaeSettings.encodeURIComponent(code)+"\"));";
			loadUrlOnUIThread("javascript:"+jscode);  
		}  
	}
	
	public	String	last_jscode="";
	public	void	execScriptLineAsync(final String jscode){
		last_jscode=jscode;
		// setTimeout with 1 ms defers the script until after the page's current JavaScript task.
		// It is also recorded in last_jscode.
		final String tmpjs="setTimeout(function(){"+jscode+"},1);";
		
		if(WaeSettings.useNewEvalFeature  ){
			if(null==activity)return;
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if( WaeWebView.this.isEnabled())
						evaluateJavascript(tmpjs,null);
				}
			});
		}else{
			// This fallback puts the script into the javascript: URL as it is, without the encode
			// and eval wrapping that execScriptBlockSync uses.
			loadUrlOnUIThread("javascript:"+tmpjs);  
		}   
	}
	
	/**
	 * Callbacks with empty default bodies, so subclasses override only what they need. onStart
	 * fires when a background package update begins, and onCompletion fires from
	 * updateOverRunnable.
	 */
	public	static	class  OnUpdateListener{
		public	void	onStart(WaeWebView  view){}
		public	void	onCompletion(WaeWebView  view){}
		public	void	onError(WaeWebView  view){}
	}
	/**
	 * Static, so a single listener receives events from every view.
	 */
	static	OnUpdateListener  onUpdateListener=null;
	public	static	void	setOnUpdateListener(OnUpdateListener  listener){
		onUpdateListener=listener;
	}

	public	String	convertTvaUrlToStandardUrl(final String tvaurl){

		if( this.activity	== null ){
			Log.e("wae","convertTvaUrlToStandardUrl , activity is null");
			return  WaePackage.errorUrlString;
		}

		String 		uri=tvaurl;
		String 		pagePath="index.html";

		int		idx=uri.indexOf('#');
		boolean forceUpdateForeground=false;

		if(idx>0){
			uri=uri.substring(0, idx);
			pagePath=tvaurl.substring(idx+1);
			if(pagePath!=null && pagePath.startsWith("#")){
				pagePath=pagePath.substring(1);
				forceUpdateForeground=true;
			}

		}

		if(WaeSettings.s().loadmode== WaeSettings.LOADMODE.NO_BLOCKING){
			uri=uri.replace("tva://", "http://").replace("tvas://","https://");
			WaePackage pak=new WaePackage(activity, uri,tvaurl);
			String current_package_path=pak.getCurrentPath();
			if(current_package_path!=null && !current_package_path.isEmpty()){
				return "file://"+current_package_path+"/"+pagePath;
			} else {
				String loaderUrl=WaeSettings.s().tvaLoaderUrl;
				if( loaderUrl == null)
					return WaeSettings.s().tvaPathErrorUrl;
				try {
					loaderUrl=loaderUrl+"?u="+URLEncoder.encode(uri, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return	WaeSettings.s().tvaPathErrorUrl;
				}
				return loaderUrl; 
			}

		}

		// FORCE_SYNC and FAST override any "##" marker; other modes keep whatever the fragment
		// chose.
		if(WaeSettings.s().loadmode== WaeSettings.LOADMODE.FORCE_SYNC)forceUpdateForeground=true;
		else if(WaeSettings.s().loadmode== WaeSettings.LOADMODE.FAST)forceUpdateForeground=false;

		uri=uri.replace("tva://", "http://").replace("tvas://", "https://");
		this.activity.web_load_count=0;
		WaePackage	pak=new WaePackage(this.activity, uri,tvaurl);

		String packagePath = pak.getCurrentPath();
		String 		localurl="";
		if( packagePath != null && packagePath.length() > 0 ){
			localurl = "file://" + pak.getCurrentPath()+"/"+pagePath;
		}

		// With no local package, the error runnable runs first and tvaPathErrorUrl becomes the
		// result if one is set; otherwise localurl stays empty.
		if( localurl ==null || localurl.length() == 0 ){

			if( WaeSettings.s().tvaPathErrorRunnable != null ){
				WaeSettings.s().tvaPathErrorRunnable.run();
			}
			if( WaeSettings.s().tvaPathErrorUrl != null ){
				localurl = WaeSettings.s().tvaPathErrorUrl;
			}

		} 

		WaeActivity.log("localurl： "+localurl);

		// Foreground path: used when no package is installed yet, or when a foreground update is
		// forced.
		if( pak.getCurrentPath().equals("") || forceUpdateForeground){ 

			WaeActivity.log("convertTvaUrlToStandardUrl getCurrentPath :"+pak.getCurrentPath()+":"+" or forceForegroundUpdate is : "+forceUpdateForeground);
			// A download for this package is already running. This view is recorded in the static
			// waitView and "" is returned, so loadUrl loads nothing for now; the running update's
			// callback later loads the page into waitView.
			if( WaePackage.isDownloading( uri) ){
				WaeActivity.log("convertTvaUrlToStandardUrl: "+uri+" isDownloading! load errorurl: " +WaePackage.errorUrlString);
				waitView=this;
				return ""; 
			}

			// Stamps this load with a new sequence number. If two calls produce 1 and then 2, the
			// first callback sees 1 != 2 and returns, so only the newest load reaches the screen.
			pak.set_load_url_idx(++load_url_count);
			final	String  fpath=pagePath;
			// When the update ends: if there is still no package, the error URL is loaded;
			// otherwise the file URL is loaded into waitView or into this view. History is cleared
			// after one second, and a further background update starts if the package reports
			// isUpdateByLocal.
			pak.updateWithProgress(activity, mHandler, new Runnable(){
				public void run() {
					WaeActivity.log("Wae callback is called, load_url_idx is "+pak.get_load_url_idx() +" current is "  + load_url_count );
					if(pak.get_load_url_idx() != load_url_count){
						log("Wae callback is called, load_url_idx is not same!");
						return;
					}
					if(pak.getCurrentPath().equals(""))
						loadUrl(WaePackage.errorUrlString);
					else {
						final String url="file://"+pak.getCurrentPath()+"/"+fpath;

						WaeActivity.log("load url in callback is "+url+" in "+activity);

						if( waitView!=null ){
							waitView.loadUrl(url);
							// After the delay waitView is reset, so a later download check can
							// register a new waiting view.
							waitView.postDelayed(new Runnable(){
								public void run() {
									if(waitView==null)return;
									waitView.clearHistory();
									waitView=null;
								}
							}, 1000);
						}	else {
							loadUrl(url);
							// Clearing history after one second removes earlier entries, such as
							// the placeholder page loaded from the returned URL, from the back
							// stack.
							postDelayed(new Runnable(){
								public void run() {
									if(WaeWebView.this==null)return;
									WaeWebView.this.clearHistory();
								}
							}, 1000);
						}
					}
						if(pak.isUpdateByLocal){
							WaeActivity.log("found update by local, so do update again ... ");
							lastTvaUrl=tvaurl;
							if(onUpdateListener!=null)onUpdateListener.onStart(WaeWebView.this);
							pak.updateOnBg(mHandler,updateOverRunnable);
						}
					}
			});

			// Both outcomes return errorUrlString; that page stays visible until the callback
			// above loads the real one.
			if(  pak.getCurrentPath().equals(""))
			{
				WaeActivity.log("load url WaePackage.errorUrlString"+  WaePackage.errorUrlString );
				return WaePackage.errorUrlString;
			}
			else{
				WaeActivity.log("load url 222 WaePackage.errorUrlString"+  WaePackage.errorUrlString );
				return WaePackage.errorUrlString;
			}
		}
		else {
			// Background path: the installed local page is returned at once while the package
			// refreshes. With progress hidden, updateOnBg finishes through updateOverRunnable;
			// otherwise the progress callback only logs.
			WaeActivity.log("before updateOnBg... ");
			lastTvaUrl=tvaurl;

			if(onUpdateListener!=null)onUpdateListener.onStart(this);

			if(WaeSettings.s().hideTvaUpdateProgress){
				pak.updateOnBg(mHandler,updateOverRunnable);
			} else{
				pak.updateWithProgress(activity, mHandler, new Runnable(){
					public void run() {
						WaeActivity.log("updateWithProgress over!");
					}
				});
			}
			postDelayed(new Runnable(){
				public void run() {
					if(WaeWebView.this==null)return;
					WaeWebView.this.clearHistory();
				}
			}, 1000);

			return localurl;
		}
	}
	
	/**
	 * Set before each background update, so that updateOverRunnable can report which tva address
	 * was refreshed.
	 */
	public String lastTvaUrl=null;
	public Runnable updateOverRunnable=new Runnable(){
		public void run(){
			if(onUpdateListener!=null)onUpdateListener.onCompletion(WaeWebView.this);
			// The URL is encoded here and decoded in the page, so quotes in it cannot end the
			// JavaScript string literal early.
			final String jscode="wae.onUpdate( decodeURIComponent(\""+WaeSettings.encodeURIComponent(lastTvaUrl)+"\") );";
			execScriptLineAsync(jscode);
		}
	};

	/**
	 * Static, so at most one view at a time waits for an in-progress download, across all
	 * instances.
	 */
	private static WaeWebView waitView=null;

	@Override
	public void loadUrl(String url,Map<String,String> extraHeaders){
		WaeActivity.log("loadUrl: "+url);
		String checkurl=url.toLowerCase();
		// The scheme check is case-insensitive. The converted address passes through this method
		// again, so a file or http result reaches super.loadUrl. A null or empty result loads
		// nothing.
		if(checkurl.indexOf("tva://")==0 || checkurl.indexOf("tvas://")==0){
			String realUrl=convertTvaUrlToStandardUrl(url);
			if(realUrl!=null && !"".equals(realUrl)){
				loadUrl(realUrl,extraHeaders);
			}
		}
		else super.loadUrl(url,extraHeaders);
	}

	@Override
	public void loadUrl(String url) {
		String checkurl=url.toLowerCase();
		// Same routing as the overload with headers; an empty result, as when a download is
		// already running, leaves the current page in place.
		if(checkurl.indexOf("tva://")==0 || checkurl.indexOf("tvas://")==0){
			String realUrl=convertTvaUrlToStandardUrl(url);
			WaeActivity.log("load realUrl: "+realUrl);

			if(realUrl!=null && realUrl.length()>0){
				loadUrl(realUrl);
			}
		}
		else super.loadUrl(url);
	}

	/**
	 * Does nothing when activity is null or the view is disabled, both of which hold after
	 * destroy.
	 */
	public	void	loadUrlOnUIThread(final String url){
		if(null==activity)return;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				if( WaeWebView.this.isEnabled())
					loadUrl(url);
			}
		});
	}

	public  void	startIntentByMime(String url,String mimeType){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimeType);
		try {
			// A missing handler app is only logged; the caller gets no error.
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// No applications can handle it.
			log("Couldn't find activity to view mimetype: " + mimeType);
		}
	}

	public  void	startIntentByAction(String url,String action){
		Intent intent = new Intent(action);
		intent.setData(Uri.parse(url));
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// No applications can handle it.
			log("Couldn't find activity for action: " + action);
		}
	}

	public	void	requestFocusByForce(){
		// Makes the view focusable in both modes first, so that requestFocus is not refused
		// because of focusability settings.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	
	/// for status info broadcast
	public	 interface   IStatusInfoBroadcast{
		 /**
		  * Receives every status reported through broadcastStatus.
		  */
		 void send(WebViewStatus status,String url);
	}
	
	public void initWebViewStatusBroadcast(IStatusInfoBroadcast broastcast){
		minfoBroadcast=broastcast;
	}
	
	private IStatusInfoBroadcast  minfoBroadcast=null;
	/**
	 * initWebViewStatusBroadcast must be called first; with no receiver registered, this call
	 * throws a NullPointerException.
	 */
	void broadcastStatus(WebViewStatus status,String url){
		minfoBroadcast.send(status, url);
	}
	
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec); 
        int height = MeasureSpec.getSize(heightMeasureSpec); 
        
		log("onMeasure: "+width+"x"+height);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	boolean  	canExecAgain=false;

	private long  	preResponseKeyDownTime=0; 
	private int 		preKeyCode=-1; 
	public  long  	mDoubleKeyEventSpacingInterval=800;
	private long 		preKeyDownTime=0;
	/**
	 * Filled by hookJsKey. Keys in this map are consumed in dispatchKeyEvent, after rawKeyMap and
	 * curKeyJsMap have been checked.
	 */
	public HashMap<Integer, String> keyJSMap = new HashMap<Integer, String>( );
	/**
	 * -1 selects the default numeric keyboard in onCreateInputConnection; any other value becomes
	 * the editor's input type.
	 */
	public	int	custume_inputtype=-1;
	public  java.lang.Runnable	onImeClosedListener=null;
   
	/**
	 * Created in the constructor; the key-injection threads recreate it if it is null.
	 */
	Instrumentation instrumentation ;
	
	/**
	 * Checked first in dispatchKeyEvent: a listed key calls onkeydown on key down, and its events
	 * go no further.
	 */
	public HashMap<Integer,RawKey> rawKeyMap =new  HashMap<Integer,RawKey>(); 
	public	HashMap<Integer, String> curKeyJsMap= new HashMap<Integer, String>(); 
	
	
	/**
	 * Instrumentation key injection may not be called on the main thread, so each key is sent from
	 * a new background thread; failures are only printed.
	 */
	private void	 sendKeyCode(final int keyCode){
		new Thread() {
			@Override
			public void run() {
				try {
					if(instrumentation==null)
						instrumentation = new Instrumentation();
					instrumentation.sendKeyDownUpSync(keyCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start(); 
	}
	
	/**
	 * Sends, in order, modifier down, key down, key up and modifier up, imitating a key pressed
	 * while the combination key is held.
	 */
	public void		sendCombinationKey( final int key,  
			final int  combinationKeyCode ){
		new Thread() {
			@Override
			public void run() {
				try {
					if(instrumentation==null)
						instrumentation = new Instrumentation();
					KeyEvent comboDown = new KeyEvent(KeyEvent.ACTION_DOWN, combinationKeyCode );
					KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, key );
					KeyEvent keyUp =new KeyEvent(KeyEvent.ACTION_UP, key);
					KeyEvent comboUp = new KeyEvent(KeyEvent.ACTION_UP, combinationKeyCode );
					instrumentation.sendKeySync(comboDown);
					instrumentation.sendKeySync(keyDown);
					instrumentation.sendKeySync(keyUp);
					instrumentation.sendKeySync(comboUp);
					
				} catch (Exception e) {
					e.printStackTrace(); 
				}
			}
		}.start(); 
	}
	
	public void	log(String s){
		// Output is controlled by the same flag that governs console messages in
		// WaeWebChromeClient.
		if( !WaeWebChromeClient.isOutputConsoleMessage )return ;
		Log.d("WaeWebView", s); 
	}

	/**
	 * A JavaScript function expression taking (c, v). It builds a keydown KeyboardEvent, replaces
	 * its keyCode with v through defineProperty, and dispatches the event on document. Appending
	 * "('a',65)" calls it with key a and code 65.
	 */
	public static String sendKeyJSCode="(function(c,v){ console.log(\"get key: \" + v); var e=document.createEvent(\"KeyboardEvent\"); e.initKeyboardEvent('keydown',true,true,document.defaultView,c,0,'',0); delete e.keyCode; Object.defineProperty(e,'keyCode',{'value': v}); document.dispatchEvent(e); })";
	
	@Override
	public void destroy(){
		log(this+"will destory "); 
		atouchViews.clear(); 
		// Iterates over a copy of the pool, so the loop is unaffected if destory changes the pool
		// while it runs.
		if(jsObjectHelper!=null && jsObjectHelper.objectPool!=null){
			HashMap<Integer, WaeAbstractJsObject>  opool= jsObjectHelper.objectPool;
			if(opool.size()>0){
				Collection<WaeAbstractJsObject> vcollect=opool.values();
				Collection<WaeAbstractJsObject>	tmplist=new ArrayList<WaeAbstractJsObject>(vcollect.size());
				tmplist.addAll(vcollect);
				for(WaeAbstractJsObject waeobj:tmplist){
					waeobj.destory();
				}
				tmplist.clear();
			}
			opool.clear();
		}
		if(waeparams!=null){
			waeparams.destory();
			waeparams=null;
		}
		if(jsObjectHelper!=null){
			jsObjectHelper.destory();
			jsObjectHelper=null;
		}
		// Disabling the view makes any runnables already posted by execScript* or
		// loadUrlOnUIThread return without acting.
		setEnabled(false);
		destroyDrawingCache();
		// freeMemory runs only when called on the thread whose id is 1.
		if(Thread.currentThread().getId()==1)
			freeMemory();
		if(beMonitoredList!=null)
		{beMonitoredList.clear();
		beMonitoredList=null;
		}
		if(waeWebChromeClient!=null){
			waeWebChromeClient.destroy();
			waeWebChromeClient=null;
		}
		super.destroy();
		// Cleared last; later calls that need activity then return early, and
		// convertTvaUrlToStandardUrl returns the error URL.
		activity=null;
	}

	@Override
	public InputConnection   onCreateInputConnection(EditorInfo outAttrs) {
		Log.d("SoftInput", "SoftInput onCreateInputConnection:   "+custume_inputtype );
		// A custom input type wins, and imeOptions are left untouched. Otherwise the numeric class
		// is forced and IME_ACTION_NEXT is ORed into the existing options.
		if(custume_inputtype !=-1){
			outAttrs.inputType=custume_inputtype ;
			 return super.onCreateInputConnection(outAttrs);
		}
		Log.d("SoftInput", "SoftInput onCreateInputConnection:   "+outAttrs.imeOptions );
		outAttrs.imeOptions |=EditorInfo.IME_ACTION_NEXT;
		outAttrs.inputType=EditorInfo.TYPE_CLASS_NUMBER ;//only number;
		Log.d("SoftInput", "SoftInput onCreateInputConnection: 2 :  "+outAttrs.imeOptions );
		return super.onCreateInputConnection(outAttrs);  
	}
	
	public void	hookJsKey(){
		// Maps the D-pad keys to the W, A, S and D key codes and the centre and Enter keys to F,
		// as synthetic page keydowns.
		keyJSMap.put(KeyEvent.KEYCODE_DPAD_LEFT, sendKeyJSCode+"('a',65)");//left
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, sendKeyJSCode+"('d',68)");//right
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_UP, sendKeyJSCode+"('w',87)");//up  	
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_DOWN, sendKeyJSCode+"('s',83)");//down
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_CENTER, sendKeyJSCode+"('f',70)");//enter
        keyJSMap.put(KeyEvent.KEYCODE_ENTER, sendKeyJSCode+"('f',70)");//enter
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=super.onKeyDown(keyCode, event);
		// When the WebView does not consume a key, Escape is retried as Back with the original
		// event; other keys and an unconsumed Back return false.
		if(!result){
			if(keyCode!=KeyEvent.KEYCODE_BACK){
				log("webview onkeydown return false!");
				if( keyCode==KeyEvent.KEYCODE_ESCAPE ){
					log("retry escape as back!" );
					result=	super.onKeyDown(KeyEvent.KEYCODE_BACK, event);
				}
			}
		}
		return result;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// Handled only while a listener is set. On Escape or Back key down with an active input
		// method, the listener runs; the event still goes on to super in every case.
		if(onImeClosedListener!=null){
			if(keyCode==KeyEvent.KEYCODE_ESCAPE  || keyCode== KeyEvent.KEYCODE_BACK){
				InputMethodManager m = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

				Log.d("waewebview", "SoftInput onKeyPreIme 1 "+keyCode +" : "+m.isActive());
				
				if (m.isActive()){
					Log.d("waewebview", "SoftInput onKeyPreIme 2 "+keyCode );
					if(event.getAction()==KeyEvent.ACTION_DOWN)
					onImeClosedListener.run();
				}
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		final int keyCode=event.getKeyCode();
		final int 	action=event.getAction();
		log("webview dispatchKeyEvent");

		// Lookup order: rawKeyMap, curKeyJsMap, keyJSMap, EventTransition remapping, back-mode
		// rules, then default dispatch. A mapped key is consumed on both down and up, but it acts
		// only on down.
		if(rawKeyMap.containsKey(keyCode)){ 
			if(action==KeyEvent.ACTION_DOWN)	rawKeyMap.get(keyCode).onkeydown(keyCode);
			return  true;
		}
		else if(curKeyJsMap.containsKey(keyCode)){
			if(action==KeyEvent.ACTION_DOWN){
				String jscode=curKeyJsMap.get(keyCode);
				// A null or empty script means the key is sent as an event through EventListener
				// instead of a script being run.
				if(jscode==null  ||jscode.equals("") ){
					EventListener.sendKeyEvent(keyCode);
				}
				else execScriptBlockSync(jscode);
			}
			return true;
		}
		else if (  keyJSMap.containsKey(keyCode)   ){
			if(action==KeyEvent.ACTION_DOWN){
				String jscode=keyJSMap.get(keyCode);
				if(jscode==null  ||jscode.equals("") ){
					Log.d("waewebview", "webview dispatchKeyEvent keydown: "+keyCode+" will send KeyEvent to WebPage "+this);
					EventListener.sendKeyEvent(keyCode);
				}else {
					Log.d("waewebview", "webview dispatchKeyEvent keydown: "+keyCode+" will exec jscode "+jscode);
					execScriptBlockSync(jscode);
				}
			}
			return true;
			
		}else if(!EventTransition.keysTransition.isEmpty()){
			// Remaps the key to another code and injects it asynchronously, along with the
			// combination key when mCombinationKey is not 0.
			Integer  processId=EventTransition.keysTransition.get(keyCode);
			if(processId!=null){
				if(action==KeyEvent.ACTION_DOWN){
					if(EventTransition.mCombinationKey==0)
					sendKeyCode(processId);
					else   sendCombinationKey(processId,EventTransition.mCombinationKey);
				}
				return  true;
			}
		}
		
		if(WaeSettings.BACK_MODE==WaeSettings.TVA_BACK_MODE.ESCASBACK){
				// ESCASBACK: Escape is always consumed, and a Back key is injected on key down.
				if(keyCode==KeyEvent.KEYCODE_ESCAPE){
						log("webview dispatchKeyEvent try fix escape to back keycode "+keyCode);
						if(action==KeyEvent.ACTION_DOWN)
							sendKeyCode(KeyEvent.KEYCODE_BACK);
						return true;
				}
		}
		else if(WaeSettings.BACK_MODE==WaeSettings.TVA_BACK_MODE.BACKESCFORCEGOBACK){
				// BACKESCFORCEGOBACK consumes only a key down that has history to go back to; a
				// key up, or a down with no history, goes to default dispatch.
				if(keyCode==KeyEvent.KEYCODE_ESCAPE || keyCode==KeyEvent.KEYCODE_BACK){
						log("webview dispatchKeyEvent force back , "+keyCode);
							if(action==KeyEvent.ACTION_DOWN && canGoBack()) {
								goBack();
								return true;
							}
				}
		}


			boolean result=	super.dispatchKeyEvent(event);
			log("webview dispatchKeyEvent use default , return  "+ result);
			return result;
	
	}
	
	/**
	 * URL prefix that the next goBack aims for; it is cleared once a matching history entry is
	 * found.
	 */
	private String mOneBackStepUrl;
	
	public void setOneBackStepUrl(String oneBackStepUrl) {
		this.mOneBackStepUrl = oneBackStepUrl;
	}
	
	public boolean canWaeWebViewGoBack() {
		log("check can GoBack");
		// A pending prefix counts as able to go back without looking at history. Otherwise the
		// answer is true only when the current index is above 0 and the current URL differs from
		// the first entry's URL. History [A,B] at B gives true.
		if (mOneBackStepUrl != null) {
			return true;
		}
		WebBackForwardList backForward = copyBackForwardList();
		int currentIndex = backForward.getCurrentIndex();
		if (currentIndex > 0) {
			if (getUrl().equals(backForward.getItemAtIndex(0).getUrl())){
				return false;
			}else{
				return true;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public boolean   canGoBack(){
		// Beyond the platform check, a one-entry history whose URL equals the current URL,
		// compared ignoring case, reports false.
		if( !super.canGoBack() ){
			log("check can Go Back is false !!" );
			return false;
		}
		WebBackForwardList  history=copyBackForwardList();
		int historyCount=	history.getSize();
		log("can go back is false , history count is : "+ historyCount);
		if(historyCount == 0){
			return false;
		}
		else if( historyCount == 1 ){
			if( getUrl().compareToIgnoreCase( history.getItemAtIndex(0).getUrl() )==0){
				return false;
			}
		}
		
		return true;
	}

	
	@Override
	public void	  goBack(){
		log("do goBack, check waeWebChromeClient.mCustomView : "+waeWebChromeClient.mCustomView);
		// An open custom view is closed through onHideCustomView, and that consumes the back step
		// without navigating.
		if(waeWebChromeClient.mCustomView!=null){
			log("wae found video view: "+waeWebChromeClient.mCustomView);
			waeWebChromeClient.onHideCustomView();
			return;
		}
		
		WebBackForwardList  history=copyBackForwardList();
		int 		 historyCount=	history.getSize();
		if(mOneBackStepUrl==null){
			
			// Moves to the entry just before the first history entry whose URL equals the current
			// URL. History [A,B,B] at index 2 matches at 1, so steps = 1-2-1 = -2 and A is shown,
			// skipping the duplicate. If no entry matches, nothing happens.
			for(int start =0; start< historyCount; start ++){
				if( getUrl().equals(history.getItemAtIndex(start).getUrl())){
					int steps=start-  history.getCurrentIndex()-1;
					Log.w("wae_test", "goBack steps : " +steps);
					goBackOrForward(steps );
					break;
				}
			} 
				return;
		}
			
		// falls back to a single step when no history entry matches mOneBackStepUrl
		try{
			// Scans backward from the previous entry, and steps tracks the distance. With prefix
			// "A" and history [A,B,C] at index 2, B does not match, then A matches at steps -2;
			// that move is made and the prefix is cleared. After the single-step fallback the
			// prefix stays set, so the next goBack searches again.
			int startIndex = history.getCurrentIndex() - 1;
			int steps = -1;
			for (int i = startIndex; i >= 0; i--) {
				String url = history.getItemAtIndex(i).getUrl();
				if (url.startsWith(mOneBackStepUrl)) {
					goBackOrForward(steps);
					mOneBackStepUrl = null;
					break;
				}
				steps--;
			}
		} finally {
			if (mOneBackStepUrl != null) {
				goBackOrForward(-1);
			}
		}
	
	}
	
	@Override
	public int hashCode() {
		// Equality and hashing depend only on viewID, so the two stay consistent and HashSets such
		// as beMonitoredList keep one entry per view ID.
		final int prime = 31;
		int result = 1;
		result = prime * result + viewID;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WaeWebView other = (WaeWebView) obj;
		if (viewID != other.viewID)
			return false;
		return true;
	}

}
