/*
 * Application-wide helpers shared by the app's screens. Version info is read once from the package
 * manager and cached, and the URL builders and error reports use it. Report asks SettingsActivity,
 * using the "AGI_AR_prefs" preferences, the version code and a tag, whether to send. If so, it
 * builds a plain-text report and posts it on a background task. A successful post is then recorded
 * back through SettingsActivity. The class also keeps a time offset that callers set and read, and
 * shows a privacy dialog that stores the user's agreement.
 */
package com.cylanix.android.augmentedreality;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AugmentedRealityApp extends Application {
	public static final String BaseURL = "http://satellite-data.example/MobileApps/";
	public static final String MarketLinkWeb = "https://market.android.com/details?id=com.cylanix.android.augmentedreality";
	public static final String MarketLinkDirect = "market://details?id=com.cylanix.android.augmentedreality";
	/**
	 * Zero means not loaded yet; getVersionCode treats any value below 1 as unloaded.
	 */
	private int _versionCode = 0;
	private String _versionName = "";
	/**
	 * Offset in milliseconds, only stored here; it is not applied anywhere in this class.
	 */
	private long _timeOffset = 0;
	
	public int getVersionCode()
	{
		// Version info is read from the package manager once and cached
		if (_versionCode < 1)
		{
			// If the lookup throws, the fields stay 0 and "", so the next call tries again.
			try
			{
				PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				_versionCode = pkgInfo.versionCode;
				_versionName = pkgInfo.versionName;
			}
			catch (Exception ex)
			{
			}
		}
		return _versionCode;
	}
	
	public String getVersionName()
	{
		// Called only for its side effect of filling _versionName.
		getVersionCode();
		return _versionName;
	}
	
	public String getAboutURL()
	{
		String ret = AugmentedRealityApp.BaseURL + "about.htm";
		try
		{
			// If encoding throws, the URL is returned without the query string.
			ret += "?version=" + URLEncoder.encode(this.getVersionName(), "utf-8");
		}
		catch(Exception ex)
		{
		}
		return ret;
	}
	
	
	public String getMainMenuURL(int w, int h)
	{
		String ret = "";
		
		try
		{
			// For example, version "1.2", code 5 and a 480x800 screen give BaseURL +
			// "MainMenu.aspx?v=1.2&i=5&w=480&h=800".
			ret =  AugmentedRealityApp.BaseURL + "MainMenu.aspx?" +
				"v=" + URLEncoder.encode(this.getVersionName(), "utf-8") +
				"&i=" + this.getVersionCode() +
				"&w=" + w +
				"&h=" + h;
		}
		catch(Exception ex)
		{
			// The fallback omits the version code and sends v=0.
			ret =  AugmentedRealityApp.BaseURL + "MainMenu.aspx?" +
				"v=0" +
				"&w=" + w +
				"&h=" + h;
		}
		return ret;
	}
	
	public void ShowPrivacyNote(Activity parent)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent);
        dialogBuilder.setTitle("Privacy notice");
        dialogBuilder.setMessage("What satellites are above you?  It depends on your location.  To improve privacy (if you are in a sensitive location) click \"settings\" to select a nearby city instead of sending your actual GPS location across the net.");
        dialogBuilder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Agreement is saved only when OK is pressed.
                	SharedPreferences settings = getSharedPreferences("AGI_AR_prefs", MODE_PRIVATE);
        			SharedPreferences.Editor edit = settings.edit();
        			edit.putBoolean("privacyAgree", true);
        			edit.commit();
                }
            });
        dialogBuilder.show();
	}
	
	public long getTimeOffset(){
		return _timeOffset;
	}
	public void setTimeOffset(long mSec)
	{
		_timeOffset = mSec;
	}

	public void Report(Context ctx, String tag, String additionalInfo, String msg, Exception ex)
	{
		 SharedPreferences settings = getSharedPreferences("AGI_AR_prefs", MODE_PRIVATE);
		 // SettingsActivity decides from the saved prefs, version code and tag whether this error
		 // is sent.
		 if(SettingsActivity.ShouldReportError(settings, getVersionCode(), tag))
		 {
			 String rpt = BuildReport(tag, additionalInfo, ex);
			 SendReport(rpt, tag);
		 }
		 // The toast is shown whether or not a report was sent.
		 if(msg != null && msg.length() > 0)
		 {
			 Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
			 toast.show();
		 }
	}
	private String BuildReport(String tag, String additionalInfo, Exception ex)
	{
		String ret = "";
		try
		{
			ret = "Satellite AR v" + this.getVersionName() + " Error Report\n" +
				"    Ver: " + this.getVersionCode() + "\n" +
				"    Tag: " + tag + "\n" +
				"   Mfgr: " + Build.MANUFACTURER + "\n" +
				"  Build: " + Build.MODEL + "\n" +
				"  Brand: " + Build.BRAND + "\n" +
				" Device: " + Build.DEVICE + "\n" +
				"Product: " + Build.PRODUCT + "\n" +
				"Display: " + Build.DISPLAY + "\n" +
				"Release: " + Build.VERSION.RELEASE + "\n" +
				"    API: " + Build.VERSION.SDK_INT;
			if (ex != null)
			{
				ret += "\n**** Exception: " + ex.toString();
				String msg = ex.getMessage();
				if (msg != null && msg.length() > 0)
				{
					ret += "\n  getMessage(): " + msg;
				}
				for ( StackTraceElement ste : ex.getStackTrace())
				{
					ret += "\n\t" + ste.toString();
				}
			}
			if (additionalInfo != null && additionalInfo.length() > 0)
			{
				ret += "\n---- Additional info ----\n" + additionalInfo;
			}
		}
		catch (Exception e)
		{
			// If building throws partway, the partial text is kept and the error appended.
			ret += "\nReporting Error: " + e.toString();
		}
		// Every report ends with this marker, even after a build error.
		ret += "\n-End of transmission-\n";		
		return ret;
	}
	/**
	 * The parameters are the URL, the report body and the tag, in that order.
	 */
	private class SendReportTask extends AsyncTask<String, String, String> {
		private String _tag = "unknown";
		private boolean _success = false;
		@Override
		protected String doInBackground(String... params) {
			String ret;
			try{
				this._tag = params[2];
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpClient webClient = new DefaultHttpClient();
				HttpPost post = new HttpPost(params[0]);
				StringEntity postEntity = new StringEntity(params[1]);
				post.setEntity(postEntity);
				try {
					ret = webClient.execute(post, responseHandler);
				} finally {
					// The connection manager is shut down whether or not execute throws.
					webClient.getConnectionManager().shutdown();
				}
				// Reached only when execute returns normally; BasicResponseHandler throws for
				// status codes of 300 and above.
				this._success = true;
			}
			catch(Exception ex)
			{
				// On failure the exception text becomes the result and is toasted in
				// onPostExecute.
				ret = ex.toString();
			}
			return ret;
		}
		@Override
		protected void onPostExecute(String msg)
		{
			super.onPostExecute(msg);
			try{
				if (this._success)
				{
					// Only a successful post is recorded, so a failed send is not marked as
					// reported.
					ReportedError(this._tag);
				}
			}
			catch(Exception ex){}
			try{
				// On success this shows the server's response body; on failure it shows the
				// exception text.
				if(msg != null && msg.length() > 0)
				{
					Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			catch(Exception ex){}
		}
	}
	private void SendReport(String report, String tag)
	{
		SendReportTask task = new SendReportTask();
		// The argument order must match what doInBackground reads: URL, report, tag.
		task.execute(AugmentedRealityApp.BaseURL + "Report.ashx", report, tag);
	}
	private void ReportedError(String tag)
	{
		SharedPreferences settings = getSharedPreferences("AGI_AR_prefs", MODE_PRIVATE);
		// Uses the same prefs, version code and tag as the check in Report.
		SettingsActivity.ReportedError(settings, this.getVersionCode(), tag);
	}
}
