/*
 * Slides two cover sprites apart or together during page changes. With no next page queued, they
 * move apart until 310 virtual units separate them and then snap to fixed positions. With a page
 * queued, they close to within 110, and then the page updates, loads the queued template from
 * /gui/ and clears the request.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.GenericPage;

public class Page extends GenericPage {
	public Page(GenericApp _app) {
		super(_app);
	}
	
	public void pageCoverAnimate(float elapsedTime) {
		if (sptCover1 == null || sptCover2 == null) {
			return;
		}
				
		int h1 = sptCover1.y;
		int h2 = sptCover2.y;
		int dh = h2 - h1;
		if (nextPageName == null) {// page will go up
			int h = Desktop.virtualToDesktop(310);
			if (dh < h) {// animating
				// Speed scales with the remaining gap. With 100 left and elapsedTime 0.02,
				// (100+30)*0.02 gives 2.6, truncated to 2; the floor of 2 keeps small steps from
				// stalling.
				int sp = (int) ((h - dh + 30) * elapsedTime);
				if (sp < 2) {
					sp = 2;
				}
				
				sptCover1.y -= sp;
				sptCover2.y += sp;
			} else {// animation finished
				sptCover1.y = Desktop.virtualToDesktop(-110);
				sptCover2.y = Desktop.virtualToDesktop(220);
			}
		} else {// page will go down
			int h = Desktop.virtualToDesktop(110);
			if (dh > h) {// animating
				int sp = (int) ((dh - h + 60) * elapsedTime);
				if (sp < 2) {
					sp = 2;
				}
				
				sptCover1.y += sp;
				sptCover2.y -= sp;
				
				// Clamps an overshoot so the sprites end exactly h apart.
				if (sptCover2.y - sptCover1.y < h) {
					sptCover1.y = 0;
					sptCover2.y = h;
				}
			} else {// animation finished
				update();
				loadTemplate("/gui/", nextPageName);
				nextPageName = null;
			}
		}
	}
}
