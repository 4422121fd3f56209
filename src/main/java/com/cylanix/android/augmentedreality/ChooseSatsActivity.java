/*
 * Shows the app's main menu as a web page in a WebView, and routes the links the user taps in it
 * to the augmented-reality view for a satellite group, a search, the settings screen or the about
 * page. onCreate builds the menu URL from the screen size and the launching intent, then loads it
 * behind a spinner. The WebViewClient checks the first finished page's title and falls back to a
 * bundled offline menu if the title does not match. onResume and onPause start and stop location
 * listening; the coordinates and location name are kept in fields that onSelectGroup passes on and
 * that page script reads through JSHelper.
 */
package com.cylanix.android.augmentedreality;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;

public class ChooseSatsActivity extends Activity implements LocationListener
{
	/**
	 * Spinner currently on screen, or null. Every dismissing path clears the field before
	 * dismissing, so a second dismiss finds null and does nothing.
	 */
	protected ProgressDialog	_ProgressDialog = null;
	private LocationManager		_LocationManager = null;
	/**
	 * Set once a fine fix is accepted; while true, coarse updates no longer overwrite the
	 * coordinates. StartLocListen resets it.
	 */
	private boolean				_gotFineLoc = false;
	/**
	 * Provider names chosen in StartLocListen and matched against each update's provider; null
	 * means that kind of provider is not in use.
	 */
	private String				_coarseLocationProviderName = null;
	private String				_fineLocationProviderName = null;
	/**
	 * Built once in onCreate, then edited in place by appending or removing query parts ("&q=",
	 * "&sug=", "&more=y").
	 */
	private String				_mainMenuURL = null;
	private String				_locationName = null;
	/**
	 * Bumped on every name change and wrapped below 1000, so page script can poll it to notice a
	 * change.
	 */
	private int					_locationNameID = 0;
	/**
	 * Latitude and longitude come from a Location or the manual settings; manual mode forces
	 * altitude to 0. All three stay 0 until a location is first set.
	 */
	private double				_locationLat = 0, _locationLon = 0, _locationAlt = 0;
	/**
	 * True until the first page of a fresh load finishes. While true, any navigation counts as a
	 * redirect and the next finished page has its title checked.
	 */
	private boolean				_initialLoad = true;
	/**
	 * True while the offline menu is shown or a menu switch is pending. It makes ReloadMenu load
	 * _mainMenuURL anew instead of reloading the page, and lets onSelectGroup start without a
	 * known location.
	 */
	private boolean				_offlineMode = false;
	private int			_widthPixels = 0;
	private int			_heightPixels = 0;
	
	private static final int MENU_RELOAD	= (Menu.FIRST + 0);
	private static final int MENU_ABOUT		= (Menu.FIRST + 1);
	private static final int MENU_SETTINGS	= (Menu.FIRST + 2);
	/**
	 * The first loaded page must carry exactly this title; anything else, including a null title,
	 * is treated as an invalid page.
	 */
	public static final String MENU_TITLE = "Satellite AR Main Menu";

	/** Return code to exit the entire application */
	public static final int USER_EXIT = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChooseSatsActivity.log("ChooseSatsAct OnCreate()");

		// If no WebView database is available, the error dialog is shown and onCreate returns
		// before any view or location manager is set up; StartLocListen and StopLocListen then
		// skip location work because _LocationManager stays null.
		WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
		if (webViewDB == null) {
			ShowWebViewError();
			return;
		}

        setContentView(R.layout.main);

        // The screen size in pixels is handed to the app so the menu URL can ask for a page sized
        // to this display.
        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(metrics);
        _widthPixels = metrics.widthPixels;
        _heightPixels = metrics.heightPixels;

        _LocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // From Android 6 on, location and camera are granted at run time. The permission dialog
        // pauses this activity and the grant resumes it, where onResume looks for a location again,
        // so no result handler is needed.
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
        		Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA };
        // One request covers all three permissions, and the break makes requestPermissions run at
        // most once. Below API 23, short-circuit evaluation means checkSelfPermission is never
        // called.
        for (String permission : permissions) {
        	if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        		requestPermissions(permissions, 0);
        		break;
        	}
        }

        boolean isSearch = false;
		_mainMenuURL = ((AugmentedRealityApp)getApplication()).getMainMenuURL(_widthPixels, _heightPixels);

        Intent intent = getIntent();
        try {
	        // The search text is form-encoded before it is appended, e.g. "iss zarya" becomes
	        // "&q=iss+zarya".
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				_mainMenuURL += "&q=" + URLEncoder.encode(query,"UTF-8");
				isSearch = true;
	        } else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
	        	// View intent carrying an error or a suggested satellite
	        	Uri dataUri = intent.getData();
	        	// When an error is passed in, the dialog's OK finishes the activity, but the menu
	        	// below it is still loaded.
	        	String error = dataUri.getQueryParameter("error");
	        	if (error != null) {
	        		new AlertDialog.Builder(this)
		    			.setTitle("Error")
		    			.setMessage(error)
		    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
		    					finish();
		    				}
		    			})
		    			.show();
	        	} else {
	        		String sat = dataUri.getQueryParameter("sat"); // eg. IKONOS
	        		_mainMenuURL += "&sug=" + URLEncoder.encode(sat,"UTF-8");
	        		isSearch = true;
	        	}
	        } else {
	        	// If bringing up top menu, maybe bring up the bigger top menu
	        	if (intent.getBooleanExtra("bigMenu", false)) {
	        		_mainMenuURL += "&more=y";
	        	}
	        }
        } catch (Exception e) {
			Toast.makeText(this, "Error encoding search query", Toast.LENGTH_SHORT).show();
        }

		WebView webView = (WebView)findViewById(R.id.mainWebView);
		webView.setWebViewClient(_webViewClient);
		webView.setBackgroundColor(Color.BLACK);
		webView.getSettings().setJavaScriptEnabled(true);
        // Page script sees JSHelper as the object SatAR. On newer platform levels, only the
        // methods marked @JavascriptInterface are reachable from script.
        webView.addJavascriptInterface(new JSHelper(), "SatAR");
        webView.setInitialScale(100);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(_mainMenuURL);
        log("Load main menu");

        // Until the user has agreed to the privacy note, no spinner is created, so _ProgressDialog
        // stays null and DismissProgress has nothing to dismiss.
        SharedPreferences prefs = getSharedPreferences("AGI_AR_prefs", MODE_PRIVATE);
        boolean privacyAgreed = SettingsActivity.GetPrivacyAgreed(prefs);
        if (!privacyAgreed) {
            ChooseSatsActivity.log("privacy note");
            ((AugmentedRealityApp)getApplication()).ShowPrivacyNote(this);
        } else {
        	ChooseSatsActivity.log("Show progress dialog");
        	ProgressDialog dlg = new ProgressDialog(this);
        	dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	// The message only differs for the search and suggestion intents, which set isSearch.
        	dlg.setMessage(isSearch ? "Searching categories..." : "Loading Satellite AR menu...");
        	dlg.setCancelable(true);
        	dlg.setIndeterminate(true);
    		dlg.setOnCancelListener(_onProgressCancel);
        	dlg.show();
        	_ProgressDialog = dlg;
        }
	}

    /** Handle the user pressing the back button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the big menu is showing, back switches to the small menu and is consumed. Otherwise
        // the default handling runs, which normally closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = getIntent();
        	if (intent.getBooleanExtra("bigMenu", false)) {
        		// Switch back to the smaller menu
        		_offlineMode = true;
        		_mainMenuURL = _mainMenuURL.replace("&more=y","");
        		// The extra is changed on this activity's own intent, so a second back press falls
        		// through to the default handling.
        		intent.putExtra("bigMenu", false);
        		ReloadMenu();
        		return true;
        	}
    	}
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Every log call in this class goes through here. The body is empty, so they produce no
	 * output.
	 */
	public static void log(String str) {
	}

	public void ReloadMenu() {
		ChooseSatsActivity.log("ReloadMenu");
		WebView webView = (WebView)findViewById(R.id.mainWebView);
		// An online reload keeps _initialLoad false, so the page title is not checked again. An
		// offline reload resets the first-load state so the title check and redirect handling
		// apply to the fresh load.
		if (!_offlineMode) {
			webView.reload();
		} else {
			_offlineMode = false;
			_initialLoad = true;
			// A spinner is only created if none is showing, so two spinners are never stacked.
			if ( _ProgressDialog == null ) {
	        	ProgressDialog dlg = new ProgressDialog(this);
	        	dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	dlg.setMessage("Loading Satellite AR menu...");
	        	dlg.setCancelable(true);
	        	dlg.setIndeterminate(true);
	    		dlg.setOnCancelListener(_onProgressCancel);
	        	dlg.show();
	        	_ProgressDialog = dlg;
	        }
        	webView.loadUrl(_mainMenuURL);
		}
	}

	/**
	 * Shown for menu links this class cannot route. The direct store link is tried first, then the
	 * web link; a toast appears only if both fail to start.
	 */
	public void UnknownLink(String link) {
		ChooseSatsActivity.log("Unknown link: " + link);
		new AlertDialog.Builder(this)
			.setTitle("Unknown link")
			.setMessage("You may need a newer version of this app.")
			.setPositiveButton("Visit Market", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(AugmentedRealityApp.MarketLinkDirect)));
					} catch(Exception e) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(AugmentedRealityApp.MarketLinkWeb)));
						} catch(Exception e2) {
							Toast.makeText(ChooseSatsActivity.this, "Error loading Android Market.", Toast.LENGTH_LONG).show();
						}
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	/**
	 * Called for any navigation that happens before the first page finishes, such as a network
	 * login page taking over the request.
	 */
	public void MenuRedirected(String link) {
		ChooseSatsActivity.log("Menu redirected: " + link);
		new AlertDialog.Builder(this)
			.setTitle("Menu redirected")
			.setMessage("This could mean you need to log in as a WiFi guest, or there has been a network error.")
			.setPositiveButton("Open browser...", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(((AugmentedRealityApp)getApplication()).getAboutURL())));
					} catch(Exception e) {
						Toast.makeText(ChooseSatsActivity.this, "Error loading web browser.", Toast.LENGTH_LONG).show();
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	protected final WebViewClient _webViewClient = new WebViewClient() {
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		ChooseSatsActivity.log("onReceivedError " + description);
    		// A load error hides the spinner and shows a toast; the page's visibility is left
    		// unchanged.
    		DismissProgress();
    		Toast.makeText(ChooseSatsActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
        }
        
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		ChooseSatsActivity.log("onPageFinished " + url);
        	// After the first page, every finished load, including the offline menu and the
        	// "Invalid page" text, just reveals the view and hides the spinner.
        	if(! _initialLoad) {
        		ChooseSatsActivity.log("Reveal view (secondary)");
        		view.setVisibility(View.VISIBLE);
				DismissProgress();
        	} else {
        		// The flag is cleared before the title check, so the loads started in the invalid
        		// branch below are handled as secondary loads.
        		_initialLoad = false;
        		String pageTitle = view.getTitle();
        		// A page with any other title, for example a network login page, is replaced by
        		// the offline menu.
        		if (pageTitle == null || pageTitle.compareTo(MENU_TITLE) != 0) {
        			ChooseSatsActivity.log("Invalid page title: " + ((pageTitle == null) ? "null" : pageTitle));
        			// This plain-text page is only a placeholder until the offline menu, posted to
        			// the UI thread, replaces it.
        			view.loadData("Invalid page: " + pageTitle, "text/plain", "utf-8");
					ShowOfflineMenu();
        		} else {
        			ChooseSatsActivity.log("Reveal view (initial)");
					view.setVisibility(View.VISIBLE);
					DismissProgress();
        		}
        	}
    	}

    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		ChooseSatsActivity.log("URL load: " + url);
    		// Routing order: redirect during first load, then "?g=" group links, then "?s"
    		// searches, then "?a=" actions, else unknown. The method returns true in every case,
    		// so the WebView never follows a link by itself.
    		int idx = url.indexOf("?g=");
    		if (_initialLoad) {
    			MenuRedirected(url);
    		} else if (idx >= 0) {
    			// Clicked on a group
    			String group = url.substring(idx + 3);
    			idx = group.indexOf('&');
    			if(idx >= 0) {
    				group = group.substring(0,idx);
    			}
    			idx = group.indexOf('#');
    			if(idx >= 0) {
    				group = group.substring(0,idx);
    			}
    			onSelectGroup(group);
    		} else {
    			// See if it's a search
    			idx = url.indexOf("?s");
    			if (idx >= 0) {
    				try {
    					// Query type is the char after ?s
        				char queryType = url.charAt(idx+2);
        				// Each '+' is turned into a space before parsing, so a query encoded with
        				// '+' for spaces comes back with spaces.
        				Uri dataUri = Uri.parse(url.replace('+', ' '));
        				String query = dataUri.getQueryParameter("s"+queryType);
        				onSelectGroup("search&s"+queryType+"="+URLEncoder.encode(query,"utf-8"));
    				} catch (Exception e) {
    					Toast.makeText(ChooseSatsActivity.this, "Error decoding URI", Toast.LENGTH_SHORT).show();
    					ChooseSatsActivity.log(e.toString());
    				}
    			} else {
    				// The action name is cut at '&' and '#' the same way as a group, then compared
    				// exactly against the known names.
    				idx = url.indexOf("?a=");
    				if (idx >= 0) {
						String action = url.substring(idx + 3);
						idx = action.indexOf('&');
						if(idx >= 0) {
							action = action.substring(0,idx);
						}
						idx = action.indexOf('#');
						if(idx >= 0) {
							action = action.substring(0,idx);
						}
						if(action.compareTo("prefs") == 0) {
							startActivity(new Intent().setClassName(ChooseSatsActivity.this, "com.cylanix.android.augmentedreality.SettingsActivity"));
						} else if(action.compareTo("about") == 0) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(((AugmentedRealityApp)getApplication()).getAboutURL())));
						} else if(action.compareTo("privacy") == 0) {
							((AugmentedRealityApp)getApplication()).ShowPrivacyNote(ChooseSatsActivity.this);
						} else if(action.compareTo("reload") == 0) {
							ReloadMenu();
						} else if(action.compareTo("search") == 0) {
							onSearchRequested();
						} else if(action.compareTo("big") == 0) {
							// Bring up the bigger menu
							_offlineMode = true;
			        		_mainMenuURL += "&more=y";
			        		getIntent().putExtra("bigMenu", true);
			        		ReloadMenu();
						} else {
							UnknownLink(url);
						}
	    			} else {
	    				UnknownLink(url);
	    			}
	    		}
    		}
    		return true;
    	}
    };
    
	/**
	 * Read-only bridge for page script. Its methods return the fields current at the time of the
	 * call.
	 */
	public class JSHelper {
		/** Get the user's current location name.
		 * @return Name of current location, if any, or null if not known.
		 */
		@JavascriptInterface
		public String GetLocationName() {
			return _locationName;
		}
		
		/** Get a locationNameID that increments whenever the location name changes.
		 * @return LocationNameID, that increments with each location name change.
		 */
		@JavascriptInterface
		public int GetLocationNameID() {
			return _locationNameID;
		}
	}
    
    /**
     * Cancelling the spinner reveals the WebView at once. If the page showing is not yet the menu,
     * for example because it is still loading, the offline menu is shown instead.
     */
    private DialogInterface.OnCancelListener _onProgressCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			ChooseSatsActivity.log("ProgressDialog onCancelListener()");
			WebView webView = (WebView)findViewById(R.id.mainWebView);
			webView.setVisibility(View.VISIBLE);
			String pageTitle = webView.getTitle();
    		if (pageTitle == null || pageTitle.compareTo(MENU_TITLE) != 0) {
    			webView.loadData("Invalid page: " + pageTitle, "text/plain", "utf-8");
				ShowOfflineMenu();
    		}
        }
    };

	/**
	 * runOnUiThread runs the body at once on the UI thread, or posts it there from another thread.
	 * The field is cleared before dismiss, so a second call does nothing.
	 */
	public void DismissProgress()
	{
		ChooseSatsActivity.log("DismissProgress outer");
		runOnUiThread(new Runnable() {
				public void run() {
					ChooseSatsActivity.log("DismissProgress inner");
			    	ProgressDialog dlg = _ProgressDialog;
		        	if (dlg != null) {
		        		_ProgressDialog = null;
		        		dlg.dismiss();
		        	}
				}
			});	
	}
	
	/**
	 * The raw resource is read in chunks of up to 2000 bytes, and each chunk is decoded with the
	 * default charset. The asset base URL lets relative links in the offline menu resolve to the
	 * app's assets. Offline mode is set first, so group selection works without a location.
	 */
	public void ShowOfflineMenu()
	{
		ChooseSatsActivity.log("ShowOfflineMenu outer");
		runOnUiThread(new Runnable() {
			public void run() {
				ChooseSatsActivity.log("ShowOfflineMenu inner");
				WebView webView = (WebView)findViewById(R.id.mainWebView);
				try {
					_offlineMode = true;
					InputStream is = getResources().openRawResource(R.raw.offlinemenu);
					String contents = "";
					byte[] buffer = new byte[2000];
					int len;
					// The loop stops when read returns -1 at end of stream, or 0.
					while((len = is.read(buffer)) > 0) {
						contents += new String(buffer,0,len);
					}
					is.close();

					webView.loadDataWithBaseURL("file:///android_asset/", contents, "text/html", "utf-8", null);
				} catch (Exception e) {
					ChooseSatsActivity.log("Error loading offline menu: " + e.toString());
					webView.loadData(e.toString(), "text/plain", "utf-8");
				}
			}
		});	
	}

	/**
	 * Reports the failure through the app, then shows a dialog whose OK finishes the activity.
	 */
	public void ShowWebViewError() {
		// WebView database is unavailable, so report it and fail

		((AugmentedRealityApp)getApplication()).Report(this, "WebViewDBNull", null, null, null);

		new AlertDialog.Builder(this)
			.setTitle("Satellite AR: Error")
			.setMessage("Sorry, this app cannot start.  "+
					"Try un-installing and re-installing the app.\n\n"+
					"If that doesn't work, email the developer via Android Market.\n\n"+
					"This is the result of Android issue 10789 (WebView crashes) and is fixed in "+
					"2.3.3 and later versions of Android.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.show();
	}

    @Override
    protected void onPause() {
    	ChooseSatsActivity.log("ChooseSatsAct onPause()");
		// Listening stops on every pause and restarts in onResume. The spinner is dismissed here
		// because it belongs to this activity's window.
		StopLocListen();
    	ProgressDialog dlg = _ProgressDialog;
    	if ( dlg != null ) {
    		_ProgressDialog = null;
    		dlg.dismiss();
    	}
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	ChooseSatsActivity.log("ChooseSatsAct onResume()");
    	// Restarting on each resume rereads the location setting, so changes made in settings or
    	// in system location settings take effect on return.
    	StartLocListen();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// A child screen returning USER_EXIT closes this screen too, so an exit chosen deeper in
    	// the app reaches this screen as well.
    	if(resultCode == USER_EXIT) {
    		finish();
    	}
    }

    public void onSelectGroup(String group) {
		// Online with no location name, the user is sent to the system location settings; the
		// location is reread in onResume on return. In offline mode the AR screen starts even with
		// a null name, using the last coordinates, which are 0,0 if none was ever set.
		if (_locationName == null && !_offlineMode) {
			new AlertDialog.Builder(this)
				.setTitle("Unknown location")
				.setMessage("Please enable one or both of the following system settings:\n\n"+
			"\u00b7 Use wireless locations\n"+
			"\u00b7 Use GPS satellites"
					)
				.setPositiveButton("System settings...", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
		} else {
			log("Start AR for lat " + _locationLat + " lon " + _locationLon + " group: " + group);
			startActivityForResult(new Intent()
					.setClassName(this, "com.cylanix.android.augmentedreality.AugmentedRealityActivity")
					.putExtra(AugmentedRealityActivity.SAT_CAT_NAME, group)
					.putExtra(AugmentedRealityActivity.LOC_NAME_NAME, _locationName)
					.putExtra(AugmentedRealityActivity.LOC_LAT_NAME, _locationLat)
					.putExtra(AugmentedRealityActivity.LOC_LON_NAME, _locationLon)
					.putExtra(AugmentedRealityActivity.LOC_ALT_NAME, _locationAlt),
					0);
		}
	}
	
	
	public void StartLocListen()
	{
		if (_LocationManager == null) return;

    	SharedPreferences settings = getSharedPreferences("AGI_AR_prefs", MODE_PRIVATE);
	    String locProviders = SettingsActivity.GetLocationSetting(settings);
		_coarseLocationProviderName = null;
		_fineLocationProviderName = null;
		_gotFineLoc = false;

	    // The old name is cleared first, so a failed provider lookup leaves no stale name behind,
	    // and the ID is bumped.
	    UpdateLocationName(null);
		// Setting values seen here are "manual", "coarse" and, by default, fine plus coarse.
		if ( locProviders.compareTo("manual") == 0 ) {
			_locationLat = SettingsActivity.GetManualLatSetting(settings);
			_locationLon = SettingsActivity.GetManualLonSetting(settings);
			_locationAlt =  0;
			log("Setting manual location.");
			String cityName = SettingsActivity.GetManualCitySetting(settings);
	        UpdateLocationName(cityName);
		} else {
			// Choose providers
			Criteria criteria = new Criteria();
			criteria.setCostAllowed(false);
			if ( locProviders.compareTo("coarse") == 0 ) {
				_fineLocationProviderName = null;
			} else {
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				// With true as the second argument, getBestProvider only returns enabled
				// providers, and the result may be null.
				_fineLocationProviderName = _LocationManager.getBestProvider(criteria, true);
			}
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			_coarseLocationProviderName = _LocationManager.getBestProvider(criteria, true);

			// Use last known location
			Location fineLoc = _fineLocationProviderName == null ? null :
				_LocationManager.getLastKnownLocation(_fineLocationProviderName);
			Location coarseLoc = _coarseLocationProviderName == null ? null :
				_LocationManager.getLastKnownLocation(_coarseLocationProviderName);
			// 1000*60*10 ms is ten minutes. A fine fix older than that is skipped for the coarse
			// fix, which is used at any age.
			long oldestTime = System.currentTimeMillis() - 1000*60*10; // oldest is 10 mins old
			if (fineLoc != null && fineLoc.getTime() > oldestTime ) {
				_gotFineLoc = true;
				SetAutoLocation(fineLoc,true);
			} else {
				if (coarseLoc != null) {
					SetAutoLocation(coarseLoc,false);
				}
			}

			// Start listening for location changes
			boolean requested = false;
			if(_fineLocationProviderName != null && _fineLocationProviderName.length() > 0) {
				log("Request fineLoc updates from " + _fineLocationProviderName);
				// Updates come at most once per 1000 ms and for moves of at least 0.333 m.
				_LocationManager.requestLocationUpdates(_fineLocationProviderName, 1000, 0.333f, this);
				requested = true;
			}
			// The coarse provider is only registered when it differs from the fine one, so one
			// provider is not registered twice.
			if(_coarseLocationProviderName != null && _coarseLocationProviderName.length() > 0 &&
				(_fineLocationProviderName == null ||
					_coarseLocationProviderName.compareTo(_fineLocationProviderName) != 0)) {
				log("Request coarseLoc updates from " + _coarseLocationProviderName);
				_LocationManager.requestLocationUpdates(_coarseLocationProviderName, 1000, 0.333f, this);
			} else if (!requested) {
				Toast.makeText(this,
						"Please turn on GPS and/or wireless locations under preferences, " +
						"'Locations & Security'.",
						Toast.LENGTH_LONG).show();
			}
		}
		log("StartedLoc " + ((_locationName == null) ? "null" : _locationName));
	}
	
	public void StopLocListen() {
		log("StopLocListen()");
		if (_LocationManager != null) {
			// removeUpdates drops every registration of this listener, fine and coarse alike.
			_LocationManager.removeUpdates(this);
		}
		_coarseLocationProviderName = null;
		_fineLocationProviderName = null;
	}

	public void UpdateLocationName(String name) {
		log("UpdateLocationName " + ((name == null) ? "null" : name));
		_locationName = name;
        // The ID wraps from 999 back to 0.
        _locationNameID = (_locationNameID + 1) % 1000;
	}

	private void SetAutoLocation(Location l, boolean fine) {
		_locationLat = l.getLatitude();
		_locationLon = l.getLongitude();
		_locationAlt = l.getAltitude();
		UpdateLocationName(fine ? "Automatic (GPS)" : "Automatic (coarse)");
	}

	@Override
	public void onLocationChanged(Location l) {
		ChooseSatsActivity.log("onLocationChanged "+l.getProvider());
		// Updates from the fine provider always win. Updates from the coarse provider only apply
		// until the first fine fix, so GPS coordinates are not replaced by rougher ones.
		if (_fineLocationProviderName != null &&
				_fineLocationProviderName.compareTo(l.getProvider()) == 0) {
			// Got fine.
			_gotFineLoc = true;
			SetAutoLocation(l,true);
		} else if (! _gotFineLoc &&
				_coarseLocationProviderName != null &&
				_coarseLocationProviderName.compareTo(l.getProvider()) == 0) {
			// Got coarse, and haven't got fine
			SetAutoLocation(l,false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		ChooseSatsActivity.log("onProviderDisabled "+provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		ChooseSatsActivity.log("onProviderEnabled "+provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status changes are only logged; provider choice is not revisited until the next
		// StartLocListen.
		if (status == LocationProvider.OUT_OF_SERVICE) {
			ChooseSatsActivity.log("onStatusChanged OUT_OF_SERVICE "+provider);
		} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			ChooseSatsActivity.log("onStatusChanged TEMPORARILY_UNAVAILABLE "+provider);
		} else if (status == LocationProvider.AVAILABLE) {
			ChooseSatsActivity.log("onStatusChanged AVAILABLE "+provider);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(1,MENU_RELOAD,Menu.NONE, "Reload menu")
        	.setIcon(R.drawable.ic_menu_refresh);
        menu.add(1,MENU_ABOUT,Menu.NONE, "About")
        	.setIcon(android.R.drawable.ic_menu_help);
        menu.add(1,MENU_SETTINGS,Menu.NONE, "Settings")
        	.setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, since the method returns true even for IDs not
        // listed.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case MENU_RELOAD:
        	ReloadMenu();
            break;
        case MENU_ABOUT:
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(((AugmentedRealityApp)getApplication()).getAboutURL())));
            break;
        case MENU_SETTINGS:
        	startActivity(new Intent().setClassName(this, "com.cylanix.android.augmentedreality.SettingsActivity"));
            break;
        }
        return true;
    }
}
