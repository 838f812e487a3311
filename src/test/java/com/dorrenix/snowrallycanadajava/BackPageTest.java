package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.tap;

import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class BackPageTest {
	/** The prompt scrolls up, and once wholly above the top it starts again from the bottom. */
	@Test
	public void thePromptScrollsUpAndWraps() {
		GenericPage page = AppRun.start().get().page;
		tap(page, "lnkBack");
		AppRun.until(() -> page.getScene("scenePrompt") != null);
		SceneSprite prompt = (SceneSprite) page.getScene("scenePrompt");
		int start = prompt.y;
		AppRun.until(() -> prompt.y < start);
		// put at the top edge on the loop's own thread, which moves it
		boolean[] atTop = new boolean[1];
		Application.callSerially(() -> {
			prompt.y = -prompt.height;
			atTop[0] = true;
		}, null);
		AppRun.until(() -> atTop[0] && prompt.y > page.height / 2);
	}
}
