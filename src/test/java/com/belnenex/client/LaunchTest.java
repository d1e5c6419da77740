package com.belnenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchConfiguresTheWebView() throws Exception {
        Page page = new Page();
        assertEquals(100, page.webView.getSettings().getTextZoom());
        assertTrue(shadowOf(page.webView).getJavascriptInterface("BelneNexExternalLinks") instanceof BelneNexExternalLinkBridge);
        JSONObject reply = page.resolve("log", new JSONObject().put("level", "warn").put("message", "hello"));
        assertTrue(reply.getBoolean("ok"));
    }
}
