/*
 * Shows the live camera preview behind the overlay, driven by the surface holder's callbacks.
 * surfaceCreated opens the camera and binds it to the surface, surfaceChanged picks the supported
 * preview size nearest the surface and starts the preview, and surfaceDestroyed releases the
 * camera. _CameraOnline turns true only after a successful start and is cleared by releaseCamera;
 * focus changes use it to pause or resume both the preview and the activity's listeners. On
 * failure the code gathers the camera parameters and preview sizes as text and hands them to the
 * application's reporter.
 */
package com.cylanix.android.augmentedreality.ui;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cylanix.android.augmentedreality.AugmentedRealityActivity;
import com.cylanix.android.augmentedreality.AugmentedRealityApp;

import java.util.Iterator;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private AugmentedRealityActivity _Context = null;
	private boolean _CameraOnline = false;
	private Camera _Camera = null;
	
	
	public CameraSurfaceView(AugmentedRealityActivity context)
	{
		super(context);
		_Context = context;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Older platform versions require this surface type for a surface that receives a camera
		// preview.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Focus changes do nothing until surfaceChanged has started the preview, and again after
		// releaseCamera clears the flag, so a released camera is not touched here.
		if (_CameraOnline)
		{
			if (hasWindowFocus)
			{
				_Context.EnableListeners(true);
				
				String additionalInfo = "focus gained\n";
				
				try
				{
					_Camera.startPreview();
				}
				catch (Exception ex)
				{
					// The diagnostics are guarded separately because the camera may already be
					// unusable; whatever text was built before that inner failure is still
					// reported.
					try
					{
						Camera.Parameters params = _Camera.getParameters();
						additionalInfo += " Camera params:\n\t" + params.flatten().replace(";", "\n\t");
						List<Camera.Size> sizes = params.getSupportedPreviewSizes();
						for (Iterator<Camera.Size> i = sizes.iterator(); i.hasNext();)
						{
							Camera.Size size = i.next();
							additionalInfo += "\n  Preview size: " + size.width + " x " + size.height;
						}
					}
					catch (Exception xx)
					{}
					
					Report("cameraFocus", additionalInfo, null, ex);
				}
			}
			else
			{
				try
				{
					_Camera.stopPreview();
				}
				catch (Exception ex)
				{
					Report("cameraFocus", "lost", null, ex);
				}
				// Listeners are switched off even when stopping the preview failed.
				_Context.EnableListeners(false);
			}
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		try
		{
			// When opening fails, _Camera stays null, so the binding below is skipped and
			// surfaceChanged returns at once.
			_Camera = Camera.open();
		}
		catch (Exception e)
		{
			_Camera = null;
			Toast.makeText(_Context, "Error starting camera, make sure another app is not using the camera.", Toast.LENGTH_LONG).show();
		}
		
		
    String additionalInfo = "";
    
		try
		{
			if (_Camera != null)
			{
				_Camera.setPreviewDisplay(holder);
			}
		} 
		catch (Exception ex)
		{
			try
			{
				Camera.Parameters params = _Camera.getParameters();
				additionalInfo += " Camera params:\n\t" + params.flatten().replace(";", "\n\t");
				List<Camera.Size> sizes = params.getSupportedPreviewSizes();
				for (Iterator<Camera.Size> i = sizes.iterator(); i.hasNext();)
				{
					Camera.Size size = i.next();
					additionalInfo += "\n  Preview size: " + size.width + " x " + size.height;
				}
			}
			catch (Exception xx)
			{}
			
			Report("cameraSurfaceCreate", additionalInfo, "Error starting camera.", ex);
			
			// This leaves _Camera null, so the surfaceChanged call that follows returns without
			// starting a preview.
			releaseCamera();
			return;
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		if (_Camera == null) return;
		
		if (_CameraOnline)
			_Camera.stopPreview();
		
		// Find the preview size closest to our screen size
		int bestWidth = 0, bestHeight = 0;
		// Starts at the largest int so the first real size beats it.
		long bestSizeDiff = Integer.MAX_VALUE;
		
		// Example: a 480x800 portrait surface is compared as w=800, h=480, matching camera sizes,
		// which are listed landscape.
		if (h > w) { int t = h; h = w; w = t; } // Always compare in landscape orientation
		
    String additionalInfo = "";
    
		try
		{
			Camera.Parameters parameters = _Camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			
			if (sizes != null)
			{
				for (Iterator<Camera.Size> i = sizes.iterator(); i.hasNext();)
				{
					Camera.Size size = i.next();
					int thisSizeDiff = Math.abs(size.width - w) + Math.abs(size.height - h);
					
					// Strict less-than keeps the earliest listed size on ties. Example: for
					// 800x480, 640x480 scores 160 and 800x480 scores 0, so 800x480 is chosen.
					if (thisSizeDiff < bestSizeDiff)
					{
						bestWidth = size.width;
						bestHeight = size.height;
						bestSizeDiff = thisSizeDiff;
					}
				}
				
				// With an empty size list the best stays 0x0 and the camera keeps its current
				// preview size.
				if (bestWidth > 0 && bestHeight > 0)
				{
					parameters.setPreviewSize(bestWidth, bestHeight);
				}
			}
			
			_Camera.setParameters(parameters);
			
			_Camera.startPreview();
			// Set only after startPreview succeeds, which is what lets onWindowFocusChanged stop
			// and restart the preview.
			_CameraOnline = true;
		}
		catch (Exception ex)
		{
			try
			{
				Camera.Parameters params = _Camera.getParameters();
				additionalInfo += " Camera params:\n\t" + params.flatten().replace(";", "\n\t");
				List<Camera.Size> sizes = params.getSupportedPreviewSizes();
				for (Iterator<Camera.Size> i = sizes.iterator(); i.hasNext();)
				{
					Camera.Size size = i.next();
					int dist = Math.abs(size.width - w) + Math.abs(size.height - h);
					additionalInfo += "\n  Preview size: " + size.width + " x " + size.height + " dist " + dist;
				}
				additionalInfo += "\n     View size: " + w + " x " + h;
			}
			catch (Exception xx)
			{}
			
			// The parameters are read above before the camera is released, so they can still be
			// included in the report.
			releaseCamera();
			
			Report("cameraSurfaceChanged", additionalInfo, "Error initializing camera.", ex);
			return;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Surface will be destroyed when we return, so stop the preview.
		// Because the CameraDevice object is not a shared resource, it's very
		// important to release it when the activity is paused.
		releaseCamera();
	}
	
	private void releaseCamera()
	{
		// Cleared first so focus changes stop using the camera even if one of the release steps
		// below throws.
		_CameraOnline = false;
		
		if (_Camera != null)
		{
			// Each step is guarded on its own so a failure still lets the later steps run and
			// _Camera be set to null.
			try { _Camera.setPreviewCallback(null); } catch (Exception xx) {};
			try { _Camera.stopPreview(); } catch (Exception xx) {};
			try { _Camera.release(); } catch (Exception xx) {};
			_Camera = null;
		}
	}
	
	private void Report(String method, String params, String userMessage, Exception t)
	{
		// Relies on the application object being an AugmentedRealityApp; the activity is passed
		// along so the report can show UI.
		AugmentedRealityApp appInstance = (AugmentedRealityApp)_Context.getApplication();
		appInstance.Report(_Context, method, params, userMessage, t);
	}
}
