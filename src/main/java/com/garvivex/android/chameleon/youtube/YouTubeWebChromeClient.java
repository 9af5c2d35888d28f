/*
 * A chrome client with no overrides, so WebView's default chrome behaviour applies.
 */
package com.garvivex.android.chameleon.youtube;

import android.webkit.WebChromeClient;

public class YouTubeWebChromeClient extends WebChromeClient {
}
