/*
 * Starts SMainActivity as a launcher would, then checks that the main WebView's last loaded URL is
 * SSEMConst.getUrl(), that the page bridge exists, and that the activity's image view has a
 * parent. The printed line reports these results to whoever runs this test by hand.
 */
package com.sylanor.ssem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.sylanor.ssem.comm.SSEMConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as a launcher tap starts it. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends AppHarness {

    @Test
    public void startLoadsMainPageWithBridge() {
        start();
        String url = shadowOf(mainWebView()).getLastLoadedUrl();
        System.out.println("SMainActivity started; main WebView loaded " + url
                + "; ssemJS registered: " + (bridge() != null));
        assertEquals(SSEMConst.getUrl(), url);
        assertNotNull(bridge());
        assertNotNull(activity.getImageView().getParent());
    }
}
