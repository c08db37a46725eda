package com.calvario.hps.pdf.reader;

import android.content.Context;

import java.util.List;

/**
 * Android MobileSurfaceView class for the reader. Forwards its operations to the
 * native layer through the surface pointer.
 */
public class AndroidReaderMobileSurfaceView extends AndroidMobileSurfaceView
{		
	/**
	 * Default ReaderMobileSurfaceView constructor.  
	 */
	public AndroidReaderMobileSurfaceView(Context context)
	{
		super(context);
	}
	
	/**
	 * ReaderMobileSurfaceView constructor.  Passes its arguments on to the
	 * AndroidMobileSurfaceView constructor.
	 * 
	 * @param cb 
	 * 		HPS callback class
	 * @param rid 
	 * 		resource identifier for this view
	 * @param cml_sptr 
	 * 		Pointer to a previously saved native surface
	 * 
	 */
	public AndroidReaderMobileSurfaceView(Context context, Callback cb, int rid, long cml_sptr)
	{
		super(context, cb, rid, cml_sptr);
	}
	
	/**
	 * Enumeration for viewer animation mode
	 */
	public enum AnimationMode
	{
		/**
		 * Sent to native code by ordinal (Captures=0, ProfileViews=1, None=2), so keep this order.
		 */
		Captures,
		ProfileViews,
		None
	}
	/**
	 * Enumeration for viewer camera state
	 */
	public enum CameraState
	{
		/**
		 * Sent by ordinal, so Left=0 through Free=7. Adding a view anywhere but the end renumbers
		 * the rest.
		 */
		Left,
		Right,
		Front,
		Back,
		Top,
		Bottom,
		Iso,
		Free
	}
	/**
	 * Enumeration for cutting plane axes
	 */
	public enum CuttingPlaneAxis
	{
		/**
		 * Sent by ordinal: X=0, Y=1, Z=2.
		 */
		X,
		Y,
		Z
	}
	/**
	 * Enumeration for cutting plane state
	 */
	public enum CuttingPlaneState
	{
		/**
		 * Sent by ordinal: Inactive=0, PositiveFacing=1, NegativeFacing=2.
		 */
		Inactive,
		PositiveFacing,
		NegativeFacing
	}
	
	/**
	 * This enum reaches native code as its ordinal through SettingsFlagsII, so the order of its
	 * constants is part of that contract.
	 */
	enum RenderMode
	{
		/**
		 * Reordering or inserting constants shifts every later ordinal sent to native code.
		 */
		NotShaded,
		NotShadedWithLines,
		Shaded,
		ShadedWithLines,
		Tessellated,
		HiddenLine,
		Wireframe
	}
	
	/**
	 * Enumeration for general settings  
	 */
	public enum GeneralSettings
	{
		/** Set/Unset anti-aliasing */
		AntiAliasingEnabled,
		/** Set/Unset perspective */
		IsPerspective
	}
		
	/**
	 * Enumeration for visual effects  
	 */
	public enum VisualEffects
	{
		/** Set/Unset simple shadow */
		SimpleShadow,
		/** Set/Unset reflection */
		Reflection,
		/** Set/Unset shadow maps */
		ShadowMaps,
		/** Set/Unset silhouette edges */
		SilhouetteEdges,
		/** Set/Unset bloom */
		Bloom
	}
	
	/**
	 * Java-side settings, converted to SettingsFlagsII before they cross to native code.
	 */
	public static class SettingsFlags
	{
		public int generalFlags = 0;
		/**
		 * New settings default to ShadedWithLines rather than ordinal 0, which is NotShaded.
		 */
		public RenderMode renderMode = RenderMode.ShadedWithLines;
		public int visualEffectsFlags = 0;
	}
	
	/**
	 * Enumeration for cadfile tessellation level
	 */
	public enum TessellationLevel
	{
		/**
		 * Sent by ordinal, ExtraLow=0 through ExtraHigh=4, so the order runs from coarsest to
		 * finest.
		 */
		ExtraLow,
		Low,
		Medium,
		High,
		ExtraHigh
	}
	
	/**
	 *  Enumeration for cadfile import mode 
	 */
	public enum ImportMode
	{
		/** Import as tessellation only */
		TessellationOnly,
		/** Import with B-Reps only */
		BRepOnly,
		/** Import both B-Reps and tessellation */
		BrepAndTessellation
	}

	/**
	 * Settings in the form passed to native code (render mode as its ordinal).
	 */
	public static class SettingsFlagsII
	{
		public int generalFlags = 0;
		public int visualEffectsFlags = 0;
		public int renderMode;
		
		/**
		 * Copies both flag words unchanged and converts the render mode to its ordinal. A null
		 * argument throws NullPointerException.
		 */
		public SettingsFlagsII(SettingsFlags sf)
		{
			generalFlags = sf.generalFlags;
			renderMode = sf.renderMode.ordinal();
			visualEffectsFlags = sf.visualEffectsFlags;
		}
		
		/**
		 * The render mode stays 0 here, which reads as NotShaded when taken as a RenderMode
		 * ordinal.
		 */
		public SettingsFlagsII(){}
	}
	
	/**
	 * The flags are passed in the converted SettingsFlagsII form, with the render mode as an
	 * ordinal.
	 */
	private static native boolean loadFileSOSIS(long sptr, String filename, SettingsFlagsII settings, List<String> viewNames, Integer defaultViewIndex, List<String> errors);
    /**
     * Load a File
     * @param filename Filename to load.
     * @param settings Settings to load.
     * @param viewNames View names in the file
     * @param defaultViewIndex Index of the default view
     * @param errors Errors reported while loading
     * @return the result reported by the native loader
     */
	public boolean loadFile(String filename, SettingsFlags settings, List<String> viewNames, Integer defaultViewIndex, List<String> errors)
	{
		// A new SettingsFlagsII is built on every call, so later changes to the caller's
		// SettingsFlags do not reach the native side. A null settings throws NullPointerException
		// before the native call.
		return AndroidReaderMobileSurfaceView.loadFileSOSIS(this.mSurfacePointer, filename, new SettingsFlagsII(settings), viewNames, defaultViewIndex, errors);
	}

	private static native void updateSettingsO(long sptr, SettingsFlagsII settings);

	/**
	 * Update the settings
	 * @param settings Settings to apply.
	 */
	public void updateSettings(SettingsFlags settings)
	{
		AndroidReaderMobileSurfaceView.updateSettingsO(mSurfacePointer, new SettingsFlagsII(settings));
	}
	
	private static native void performInitialUpdateV(long sptr);
	
	/**
	 * Do the initial model transitions.
	 */
	public void performInitialUpdate()
	{
		AndroidReaderMobileSurfaceView.performInitialUpdateV(mSurfacePointer);
	}

	private static native void captureScreenshotIIS(long sptr, int width, int height, String filename);
	/**
	 * Capture a screenshot and save to file.
	 * @param width width of screenshot in pixels
	 * @param height height of screenshot in pixels
	 * @param filename filename
	 */
	public void captureScreenshot(int width, int height, String filename)
	{
		AndroidReaderMobileSurfaceView.captureScreenshotIIS(mSurfacePointer, width, height, filename);
	}

	private static native void abortSessionV(long sptr);
	/**
	 * Cancel the model loading session
	 */
	public void abortSession()
	{
		AndroidReaderMobileSurfaceView.abortSessionV(mSurfacePointer);
	}

	private static native boolean setAnimationModeI(long sptr, int mode);
	/**
	 * Set the animation mode.
	 * @param mode Mode
	 * @return true if successful
	 */
	public boolean setAnimationMode(AnimationMode mode)
	{
		// A null mode throws NullPointerException here rather than in native code.
		return AndroidReaderMobileSurfaceView.setAnimationModeI(mSurfacePointer, mode.ordinal());
	}
	
	private static native boolean setCameraStateI(long sptr, int state);

	/**
	 * Set the CAD camera to the specified state.
	 * @param state State
	 * @return true if successful
	 */
	public boolean setCameraState(CameraState state)
	{
		return AndroidReaderMobileSurfaceView.setCameraStateI(mSurfacePointer, state.ordinal());
	}
	
	private static native void setCameraPerspectiveZ(long sptr, boolean state);
	/**
	 * Set the camera perspective state.
	 * @param state True is perspective, false is orthographic
	 */
	public void setCameraPerspective(boolean state)
	{
		AndroidReaderMobileSurfaceView.setCameraPerspectiveZ(mSurfacePointer, state);
	}
	
	private static native void setCuttingPlaneStateII(long sptr, int axis, int state);
	/**
	 * Set the cutting plane state for the specified axis.
	 * @param axis Axis
	 * @param state State
	 */
	public void setCuttingPlaneState(CuttingPlaneAxis axis, CuttingPlaneState state)
	{
		// Axis and state both go across as ordinals. Swapping the two arguments would still
		// compile.
		AndroidReaderMobileSurfaceView.setCuttingPlaneStateII(mSurfacePointer, axis.ordinal(), state.ordinal());
	}
	
	private static native void setCuttingSectionEnabledZ(long sptr, boolean enabled);

	/**
	 * Show/Hide cutting plane section 
	 * @param enabled true to show, false to hide
	 */
	public void setCuttingSectionEnabled(boolean enabled)
	{
		AndroidReaderMobileSurfaceView.setCuttingSectionEnabledZ(mSurfacePointer, enabled);
	}

	private static native void setCuttingPlanesEnabledZ(long sptr, boolean enabled);
	/**
	 * Enable/disable all cutting planes 
	 * @param enabled true to enable, false to disable
	 */
	public void setCuttingPlanesEnabled(boolean enabled)
	{
		AndroidReaderMobileSurfaceView.setCuttingPlanesEnabledZ(mSurfacePointer, enabled);
	}
	
	private static native void setCuttingPlaneVisibilityZ(long sptr, boolean visibility);
	/**
	 * Set the visibility of the Cutting Plane Visuals
	 * @param visibility true to view, false to hide
	 */
	public void setCuttingPlaneVisibility(boolean visibility)
	{
		AndroidReaderMobileSurfaceView.setCuttingPlaneVisibilityZ(mSurfacePointer, visibility);
	}
	
	/**
	 * Receives events from the reader surface view
	 */
	@SuppressWarnings("unused")
	public interface ReaderEventHandler {

		/**
		 * Notification of CAD import progress.
		 * @param percent
		 * Percentage notification of CAD import progress
		 * @param pdfName
		 * PDF name loading
		 */
		public void onImportProgress(float percent, String pdfName);

		/**
		 * Notification that a transition finished
		 */
		public void onSmoothTransitionFinished();

		/**
		 * Notification that a transition started
		 */
		public void onSmoothTransitionStarted();

		/**
		 * Choose the stream to load from a PDF
		 * @param maxStreams Max streams in PDF
		 */
		public int onSelectPDFStream(int maxStreams);

		/**
		 * Notification that an exchangeable part has been selected
		 */
		public void onExchangePartSelected(String exchangeName);

		/**
		 * Notification that a capture was activated or a capture changed state
		 */
		public void onActiveCaptureChanged(int captureIdx, boolean active);

		/**
		 * Exchange properties were found for the selected exchange part
		 */
		public void onExchangePropertiesFound(double volume, double area, double centerOfGravityX, double centerOfGravityY, double centerOfGravityZ, String units, boolean isExact);

	}


	/**
	 * The handler object itself is handed to native code, which calls back through the
	 * ReaderEventHandler methods.
	 */
	private static native void setReaderEventHandlerO(long sptr, ReaderEventHandler ref);
	/**
	 * Set the event handler for getting feedback on model loading.
	 * @param ref Event Handler reference
	 */
	public void setReaderEventHandler(ReaderEventHandler ref)
	{
		AndroidReaderMobileSurfaceView.setReaderEventHandlerO(mSurfacePointer, ref);
	}

	private static native void setExchangeViewI(long sptr, int index);

	/**
	 * Change the exchangeable view
	 * @param index int
	 */
	public void setExchangeView(int index)
	{
		AndroidReaderMobileSurfaceView.setExchangeViewI(mSurfacePointer, index);
	}

	private static native void togglePartVisibilityV(long sptr);
	/**
	 * Toggle visibility of the selected part
	 */
	public void togglePartVisibility()
	{
		AndroidReaderMobileSurfaceView.togglePartVisibilityV(mSurfacePointer);
	}
	
	private static native void focusCurrentPartParentV(long sptr);
	/**
	 * Focus on the parent of the current part
	 */
	public void focusCurrentPartParent()
	{
		AndroidReaderMobileSurfaceView.focusCurrentPartParentV(mSurfacePointer);
	}
	
	private static native void isolateCurrentPartV(long sptr);
	/**
	 * Isolate the selected part
	 */
	public void isolateCurrentPart()
	{
		AndroidReaderMobileSurfaceView.isolateCurrentPartV(mSurfacePointer);
	}

	private static native void computeCurrentPartPropertiesV(long sptr);
	/**
	 * Compute the properties of the current part. Results are given via the ReaderEventHandler onExchangePropertiesFound Method.
	 */
	public void computeCurrentPartProperties()
	{
		// Returns nothing. Results arrive later through onExchangePropertiesFound.
		AndroidReaderMobileSurfaceView.computeCurrentPartPropertiesV(mSurfacePointer);
	}

	/**
	 * Get the number of streams in a PDF file
	 * @param pdfName PDF Name to inspect
	 */
	public static native int getPDFStreamCount(String pdfName);

	private static native void setImportModeI(long sptr, int mode);

	/**
	 * Set the import mode
	 */
	public void setImportMode(ImportMode mode)
	{
		// The ImportMode ordinal is sent, so TessellationOnly=0, BRepOnly=1,
		// BrepAndTessellation=2.
		AndroidReaderMobileSurfaceView.setImportModeI(mSurfacePointer, mode.ordinal());
	}
	
	private static native void setTessellationLevelI(long sptr, int level);

    /**
     * Set Tessellation Level
     * @param level Amount of tessellation for cad model.
     */
	public void setTessellationLevel(TessellationLevel level)
	{
		AndroidReaderMobileSurfaceView.setTessellationLevelI(mSurfacePointer, level.ordinal());
	}

}
