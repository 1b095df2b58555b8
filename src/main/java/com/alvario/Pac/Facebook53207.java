package com.alvario.Pac;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity that shows a web page in a WebView.
 */
public class Facebook53207 extends AndromoActivity
{
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	int configId = -1; //Configuration ID
	private int requestCode = -1;

	WebView webView = null; //The WebView that is going to contain the web page we load

	private boolean openExternally = false; //A flag indicating if any links should be opened in a 
																			//new external application (a web browser for example)
	MenuItem refreshItem = null; //The menu item that allows users to refresh
														 //the web page displayed in the webview
	private boolean loading = false; //Keeps track of whether the web page is loading

	private boolean geolocationEnabled = false; //Whether geolocation should be enabled
	private boolean zoomEnabled = true; //Whether to enable zooming

	private GeolocationPermissions.Callback pendingGeoCallback = null; //A callback we hang on to until
																	//we obtain location permission from the user
	private String pendingGeoOrigin = null; //WebView must provide a string identifying the origin of the
																		 //location request, i.e. the URL for which permission is given
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * A WebViewClient that tracks page loading and decides
	 * how requested URLs are handled.
	 */
	private final class PageViewClient extends WebViewClient
	{
		//Keeps track of the last loaded URL
		String lastUrl = "";
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap icon)
		{
			Facebook53207.this.loading = true;
			Facebook53207.this.showProgress();
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			Facebook53207.this.loading = false;
			
			if (Facebook53207.this.refreshItem != null)
			{
				// Removing the action view swaps the progress indicator back to the plain refresh
				// item.
				MenuItemCompat.setActionView(Facebook53207.this.refreshItem, (View) null);
			}
			
			//Persist any cookie changes
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			//Should return "true" if the app handles the URL and "false" if
			//the WebView should load it the normal way
			boolean overridden = false;

    	// A null or empty URL skips scheme routing and goes straight to the general handling
    	// below.
    	if (url != null && !url.equals(""))
    	{
    	Uri uri = Uri.parse(url);
    	String scheme = null;
    	
    	//If the URI is not null...
    	if (uri != null)
    	{
      	scheme = uri.getScheme();
    	}
    	
    	//If this is a URL the app handles itself...
    	if (UrlHandler.isSupported(url) && UrlHandler.handle(Facebook53207.this, url))
    	{
    		overridden = true;
    	}
    	else if (scheme != null)
    	{
    		//Handle dialing phones
    		if (scheme.equals("tel"))
    		{
    			try
					{
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						lastUrl = url;
					}
					catch (Exception e)
					{
						Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
					}
					
    			// Returning true even when no dialer exists keeps the WebView from trying to load
    			// a tel: URL itself.
    			overridden = true;
    		}
    		else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
    		{
    			try 
    			{
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(intent);
    				lastUrl=url;
    			}
    			catch (Exception e)
    			{
    				//Could not handle intent, so let the WebView try
    				view.loadUrl(url);
    				lastUrl=url;
    			}
    			
    			// mailto, geo and market URLs fall back to the WebView when no app accepts them,
    			// and always count as handled.
    			overridden = true;
    		}
    		else if (scheme.equals("vnd.youtube"))
    		{
    			try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						lastUrl=url;
					}
					catch (Exception e)
					{
						//Could not handle intent, so let the WebView try
						view.loadUrl(url);
						lastUrl=url;
					}
    				
				overridden = true;
    		}
    	}
    	}
    	
    	if (!overridden)
    	{
    		if (openExternally)
    		{
    			try
          {
      			//Open non-asset links in an external app
      			if (!URLUtil.isAssetUrl(url))
      			{
  		  			try
  		  			{
  		  				UrlHandler.openUrl(view.getContext(), url);
  		  				lastUrl=url;
                overridden = true;
  		  			}
  		  			catch (ActivityNotFoundException anfe)
  		  			{
  	  					//No default app for this URL, so let the WebView try
  							view.loadUrl(url);
  							lastUrl=url;
                overridden = true;
  		  			}
      			}
      			else //It is an asset URL, so let the WebView load it
      			{
    	  			view.loadUrl(url);
      			  lastUrl=url;
              overridden = true;
      			}
            
    			}
          catch (Exception e)
          {
						//Let the WebView load it
						view.loadUrl(url);
						lastUrl=url;
            
            overridden = true;
          }
        }
    		else //Load everything in the WebView
    		{
    			//"file:///android_asset/webkit/" is left to the WebView's default handling
    			if (!url.equals("file:///android_asset/webkit/"))
    			{
    				//If the URL is about:blank, then we reload the last URL
    				if (!url.equals("about:blank"))
    				{
    					view.loadUrl(url);
    					lastUrl=url;
    				}
    				else
    				{
    					// lastUrl changes only for URLs this client routes, so about:blank reloads
    					// the last routed URL, which may differ from the page on screen.
    					view.loadUrl(lastUrl);
    				}
            
            overridden = true;
    			}
    		}
      }
    	
    	return overridden;
		}
	}
	
	/**
	 * Chrome client for handling database quota and location permission asking
	 *
	 */
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// The quota granted is twice the page's estimate, e.g. an estimate of 5 MB yields a 10
			// MB quota, leaving room before the next overflow.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			//If geolocation is enabled
			if (Facebook53207.this.geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Facebook53207.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// The callback and origin are held until the permission result arrives or the
					// rationale dialog is declined or cancelled; each path invokes the same stored
					// pair.
					Facebook53207.this.pendingGeoCallback = callback;
					Facebook53207.this.pendingGeoOrigin = origin;
					
					//Check if we should show a message too...
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook53207.this, Manifest.permission.ACCESS_FINE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
			    {
			      @Override
			      public final void onClick(DialogInterface dialog, int buttonIndex)
			      {
			        switch (buttonIndex)
			        {
			          case DialogInterface.BUTTON_NEGATIVE: //User declined this request
			          	 //Let the WebView know that the request was denied
                  Facebook53207.this.pendingGeoCallback.invoke(Facebook53207.this.pendingGeoOrigin, false, false);
			            break;
			            
			          case DialogInterface.BUTTON_POSITIVE: //User accepted, so ask for the permission
							    ActivityCompat.requestPermissions(Facebook53207.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			            break;
			        }
			      }
			    };
			    
			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			    {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
              //Let the WebView know that the request was denied
              Facebook53207.this.pendingGeoCallback.invoke(Facebook53207.this.pendingGeoOrigin, false, false);
						}
			    };
			    
			    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook53207.this).setMessage(message)
			        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
			    builder.create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Facebook53207.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
				else
				{
					// The last argument false means WebView does not retain the decision, so the
					// page's next location request asks again.
					callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}
			
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		  // Code 1 matches the request code passed to requestPermissions in ChromeClient, so
		  // location results are routed here.
		  case 1:
		    //Invoke the pending callback
		  	if (pendingGeoCallback != null && pendingGeoOrigin != null)
		  	{
		  	  // An empty grantResults array, as when the request is interrupted, counts as denied;
		  	  // only a granted first result allows location.
		  	  boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		  	  pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
		  	  // Both pending fields are cleared once answered, so a later code 1 result with
		  	  // nothing pending falls through to the default handling.
		  	  pendingGeoCallback = null;
		  	  pendingGeoOrigin = null;
		  	  break;
		  	}
		  	//No pending callback, so fall through to the default handling

		  default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	/**
	 * Shows a pseudo-progress indicator using an actionbar
	 */
	protected final void showProgress()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
		
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = true;

		//If the user pressed the back button and we have WebView history to go back to, go to it
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    {
    	webView.goBack();
    }
    else
    {
    	consumed = super.onKeyDown(keyCode, event);
    }		
    
    return consumed;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    MenuInflater inflater = getMenuInflater();
  		inflater.inflate(R.menu.webview_options_menu, menu);
  		// refreshItem stays null until the menu is created, which is why showProgress and
  		// onPageFinished check it first.
  		this.refreshItem = menu.findItem(R.id.refresh);
    
  	//If the web page is loading, apply the animation
  	if (this.loading)
  	{
  		this.showProgress();
  	}
  		
  		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The following interfaces must be implemented for this
	 * sub-class.
	 */
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
			
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    // Handle item selection
    switch (item.getItemId())
    {		
    	case R.id.refresh:
  			//Reload the WebView content
  			if (this.webView != null)
  			{
  				this.webView.reload();
  			}
  			
  			return true;
        
	      default:
	        return super.onOptionsItemSelected(item);
    }
	}
	
	/**
	 * Looks up a public no-argument WebView method by name; if it is missing or fails, nothing
	 * happens and the lifecycle call continues.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (this.webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		//Pause the web view and stop cookie syncing
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		//Resume the web view and restart cookie syncing
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//If the config ID was not set by child sub-classes...
		if (this.configId == -1)
		{
			this.configId = ActivityConfig.getConfigId(this);
		}
		
		setToolbarTitle(R.string.Facebook53207_activity_title);

    //Synchronize cookies
  	CookieSyncManager.createInstance(Facebook53207.this);
    
    this.webView = (WebView)findViewById(R.id.webView1);
    
    //Set the WebChrome client to handle geolocation permission
  	//requests for example
  	this.webView.setWebChromeClient(new ChromeClient());

    // Geolocation is enabled in WebView settings only when the flag is set; otherwise location
    // prompts are denied in ChromeClient.
    if (this.geolocationEnabled)
    {
    	this.webView.getSettings().setGeolocationEnabled(true);
    }

    this.webView.setWebViewClient(new PageViewClient());
    //Enable Javascript since it's likely that some features from arbitrary pages that can be loaded will depend on it....
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    //Allows touches on elements that have callbacks to be acted on
		this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    //Allows web page code to store information (uses HTML5 DOM API Storage)
    this.webView.getSettings().setDomStorageEnabled(true);
    
    // Plugin state is set only above ECLAIR_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    {
    	//Allow plugins to be loaded and displayed or played
    	this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
  	// zoomEnabled drives all zoom and viewport settings together; on-screen zoom buttons stay
  	// hidden while pinch zoom follows the flag.
  	this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
  	this.webView.getSettings().setDisplayZoomControls(false);
  	this.webView.getSettings().setSupportZoom(this.zoomEnabled);
  	this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
  	this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
  	
  	webView.setDownloadListener(new DownloadListener()
  	{
  		@Override
  		public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
  		{
  			// Downloads go to an app that accepts the URL and its MIME type; if none exists, the
  			// URL is opened through UrlHandler.
  			Intent i = new Intent(Intent.ACTION_VIEW);
  			i.setDataAndType(Uri.parse(url), mimetype);
  			
  			try
  			{
  				startActivity(i);
  			}
  			catch (ActivityNotFoundException e)
  			{
  				UrlHandler.openUrl(webView.getContext(), url);
  			}
  		}
  	});
  	
  	//Get the navigation page, if specified
  	String navigationPage = "";
  	Intent startingIntent = getIntent();
  	
  	if (startingIntent != null)
  	{
  		navigationPage = startingIntent.getStringExtra("com.alvario.Pac.NAVIGATION_PAGE");
  	}

  	//If a navigation page was provided...
  	if ((navigationPage != null) && (!navigationPage.equals("")))
  	{
  		//Then prepend "file:///android_asset/Facebook53207" to it and load the content
  		String urlToLoad = "file:///android_asset/Facebook53207" + navigationPage;
  		webView.loadUrl(urlToLoad);
  	}
  	else if (savedInstanceState != null)
  	{
  		//Restore saved state...
  		webView.restoreState(savedInstanceState);
  	}
  	else
  	{
  		//Otherwise, load the default page
      webView.loadUrl(getString(R.string.Facebook53207_webview_content));    
    }
  	
  	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		//Save the WebView's stored contents to be restored later
		webView.saveState(outState);
	}
}
