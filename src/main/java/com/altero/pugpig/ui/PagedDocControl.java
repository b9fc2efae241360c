package com.altero.pugpig.ui;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Shows a page in a WebView. A tapped web link goes to the delegate, which may take it (true)
 * or let the page open it; a URL of any other scheme but file is an app command for the delegate.
 */
public class PagedDocControl extends FrameLayout {

	public interface Delegate {
		boolean documentDidClickLink(PagedDocControl doc, URL url);

		void documentDidExecuteCommand(PagedDocControl doc, URL command);
	}

	protected final WebView webView;
	private Delegate delegate;

	public PagedDocControl(Context context) {
		super(context);
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				URL target = URLUtils.URLWithString(url);
				if (delegate == null || target == null || target.getProtocol().equals("file")) {
					return false;
				}
				if (target.getProtocol().equals("http") || target.getProtocol().equals("https")) {
					return delegate.documentDidClickLink(PagedDocControl.this, target);
				}
				delegate.documentDidExecuteCommand(PagedDocControl.this, target);
				return true;
			}
		});
		addView(webView);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
}
