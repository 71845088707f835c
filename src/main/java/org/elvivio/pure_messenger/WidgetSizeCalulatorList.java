/*
 * Decides how many messages a list widget shows in portrait and in landscape from the widget's
 * minimum size and the exact display resolution. The constructor does all the work: it stores the
 * given size, starts from the caller's message counts, converts the size into cells (100 per
 * height cell, 80 per width cell) and raises a count only for a fixed set of resolution and
 * cell-count pairs. The getters just return the stored results.
 */
package org.elvivio.pure_messenger;

import android.content.Context;
import android.util.Log;

public class WidgetSizeCalulatorList {
	private static final String TAG = "WidgetSizeCalulatorClassic";
	private static final boolean LOGD = true;
	
	int widgetHeight = 0;
	int widgetWidth = 0;
	
	private int nbMessagesPortrait = 2;
	private int nbMessagesLand = 2;
	
	public WidgetSizeCalulatorList(Context ctx, int widgetHeightMinTmp, int widgetWidthMinTmp, int displayOrientation, int displayWidth, int displayHeight, int nbMessagesPortraitInit, int nbMessagesLandInit) {
		this(ctx, widgetHeightMinTmp, widgetWidthMinTmp, displayOrientation, displayWidth, displayHeight, nbMessagesPortraitInit, nbMessagesLandInit, false);
	}
	
	public WidgetSizeCalulatorList(Context ctx, int widgetHeightMinTmp, int widgetWidthMinTmp, int displayOrientation, int displayWidth, int displayHeight, int nbMessagesPortraitInit, int nbMessagesLandInit, boolean forceSmall) {
		// width and height
		widgetWidth = widgetWidthMinTmp;
		widgetHeight = widgetHeightMinTmp;
		
		// setting default value
		nbMessagesPortrait = nbMessagesPortraitInit;
		nbMessagesLand = nbMessagesLandInit;

		// Integer division: a widget 420 high is 4 cells, one 399 high is 3.
		int nbCellHeight = widgetHeightMinTmp/100;
		int nbCellWidth = widgetWidthMinTmp/80;
		
		// working for portrait
		if (displayOrientation % 2 == 0) {
			// A 240x320 display matches an empty branch and keeps the initial counts.
			int w = displayWidth; int h = displayHeight;
			
			// QVGA4x2
			if ((w == 240) && (h == 320)) {
			
			// normal 4x4
			} else if ((w == 480) && (h == 800)) {
				if (nbCellHeight == 4) {
					// On the resolutions that read forceSmall it lowers the count by two, 8 to 6
					// or 10 to 8.
					if (!forceSmall) {
						nbMessagesPortrait = 8;
					} else {
						nbMessagesPortrait = 6;
					}
				}
			} else if ((w == 480) && (h == 854)) {
				if (nbCellHeight == 4) {
					nbMessagesPortrait = 8;
				}
				
			// 600x1024
			} else if ((displayWidth == 600) && (displayHeight == 1024)) {
				// 5x5
				if (nbCellWidth == 5) {
					if (!forceSmall) {
						nbMessagesPortrait = 10;
					} else {
						nbMessagesPortrait = 8;
					}
				}
			} else if ((displayWidth == 540) && (displayHeight == 960)) {
				if (nbCellHeight == 4) {
					nbMessagesPortrait = 8;
				}
				
			// 800x1280
			} else if ((w == 800) && (h == 1280)) {
				// hpp
				if (nbCellHeight == 4) {
					if (!forceSmall) {
						nbMessagesPortrait = 8;
					} else {
						nbMessagesPortrait = 6;
					}
					
				// 5x5
				} else if (nbCellHeight == 5) {
					if (!forceSmall) {
						nbMessagesPortrait = 10;
					} else {
						nbMessagesPortrait = 8;
					}
				}
				
			// unknown
			} else {
				// hpp
				if (nbCellHeight == 4) {
					// Any other portrait resolution gets 6 for a four-cell-high widget; landscape
					// has no such fallback and keeps the initial count.
					nbMessagesPortrait = 6;
				}
			}
		} else {
			// QVGA4x2
			int w = displayHeight; int h = displayWidth;
			if ((w == 320) && (h == 240)) {
			
			} else if ((w == 800) && (h == 480)) {
				if (nbCellHeight == 4) {
					nbMessagesLand = 8;
				}
			} else if ((w == 854) && (h == 480)) {
				if (nbCellHeight == 4) {
					nbMessagesLand = 8;
				}
				
			// 1024x600
			} else if ((w == 1024) && (h == 600)) {
				if (nbCellWidth == 5) {
					if (!forceSmall) {
						nbMessagesLand = 10;
					} else {
						nbMessagesLand = 8;
					}
				}
			}
		}
		
		if (LOGD) Log.d(TAG, "nbMessagesPortrait = " + nbMessagesPortrait);
	}

	//-----------------------
	// getters
	public int getWidth() {
		return widgetWidth;
	}
	
	public int getHeight() {
		return widgetHeight;
	}
	
	public int getNbMessagesPortrait() {
		return nbMessagesPortrait;
	}
	
	public int getNbMessagesLand() {
		return nbMessagesLand;
	}
}
