/*
 * Runs a login or billing page inside the dialog and reports its outcome. showBillingWebView
 * builds the view, then either loads mUrl directly or first POSTs to mUrl through
 * getBillingWebUrlTask and loads the URL found in the JSON reply. AdWebViewClient hands a URL that
 * matches the redirect prefix to handleRedirectUrl, which picks onComplete, onCancel or
 * onWelvarenException and then closes the dialog. Load errors, the 200-second load timer and
 * failed billing requests send FAIL_LOGIN_WHAT messages to mHandler. The clients, the back key and
 * the close button all finish through dismiss, which releases the WebView, the progress bar and
 * the dialog.
 */
package com.welvaren.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a full-screen dialog with a WebView for a login or billing page. A URL starting with
 * mWelvaren.getRedirectUrl() ends the flow and passes its parameters to mListener.
 */
class WelvarenWebView {
	private final Welvaren mWelvaren;
	private String mUrl;
	private Dialog mDialog = null;
	private WebView mWebView;
    private Activity mContext;
    
    private Handler mHandler = null;
    private WelvarenDialogListener mListener;
    private WelvarenBindAccountListener mBindAccountListener = null;
    
    private String titleString = "";
    /**
     * Set by onReceivedError; while true, the back key no longer steps back through the page
     * history.
     */
    private boolean isLoadWebViewFail = false;
    private ProgressBar mProgressBar = null;
    /**
     * The what value for each failure this class sends to mHandler; obj carries the text to show,
     * or arg1 is 401 when the token was rejected.
     */
    private final int FAIL_LOGIN_WHAT = 4;

    public WelvarenWebView(Welvaren welvaren, Activity context, String url, Handler handler, WelvarenDialogListener listener, WelvarenBindAccountListener bindListener) {
        this.mWelvaren = welvaren;
        this.mHandler = handler;
        this.mUrl = url;
        this.mListener = listener;
        this.mContext = context;
        // When no bind listener is given the field stays null, and the close button then skips
        // onCancel.
        if (bindListener != null) {
        	this.mBindAccountListener = bindListener;
        }
    }

    /**
     * mProgressBar and mDialog are nulled, so a second call only stops and clears the WebView
     * again. Dismissing the dialog fires the dismiss listener set in showBillingWebView.
     */
    protected void dismiss() {
    	if(mWebView != null) {    		
    		mWebView.stopLoading();  
    		mWebView.removeAllViews();
    		mWebView.clearCache(false);  
    	}
    	
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
			mProgressBar = null;
		}
    	
    	if(mDialog != null) {  
            mDialog.dismiss();
            mDialog = null;
    	}
    }
    
    /**
     * Only shows a dialog that showBillingWebView has already built and dismiss has not released.
     */
    protected void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }
    
    /**
     * flag "fbLogin" loads mUrl as given; any other flag fetches the page URL first. title fills
     * the header, and bindFrom decides what a dismiss reports. Inflating views, showing the dialog
     * and starting the AsyncTask all need the UI thread.
     */
    public void showBillingWebView(String flag, String title, final String bindFrom) {
    	View view = mContext.getLayoutInflater().inflate(ResourceUtil.getLayoutId(mContext, "tw_recharge_webview"), null);
    	mWebView = view.findViewById(ResourceUtil.getId(mContext, "recharge_webview"));
        
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setNeedInitialFocus(false);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);

		mWebView.setWebViewClient(new AdWebViewClient());
		mWebView.setDownloadListener(new adDownLoadListener());
		mWebView.setWebChromeClient(new MyWebChromeClient());

		ImageButton close = view.findViewById(ResourceUtil.getId(mContext, "webview_close"));
		TextView titleTV = view.findViewById(ResourceUtil.getId(mContext, "recharge_wv_title"));
		titleTV.setText(title);
		mProgressBar = view.findViewById(ResourceUtil.getId(mContext, "t_webview_loadbar"));
		// The close button reports a cancel only to the bind listener; mListener hears about it
		// through the dismiss listener.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBindAccountListener != null) {
					mBindAccountListener.onCancel();
				}
				dismiss();
			}

		});
		
		mDialog = new DialogHelper(mContext, ResourceUtil.getStyleId(mContext, "t_dialog_fullscreen"), view);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 设置dialog属性
		mDialog.setCancelable(false);
		// The back key steps back through the WebView history. After a load error it is not
		// consumed, and because the dialog is not cancelable the dialog stays open.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && !isLoadWebViewFail) {
					isLoadWebViewFail = false;
					mWebView.goBack();
					return true;
				}
				return false;
			}
		});

		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A non-empty bindFrom reports nothing on dismiss. Otherwise onCancel fires,
				// unless handleRedirectUrl has already nulled mListener.
				if (bindFrom != null && !"".equals(bindFrom)) {
	                if (bindFrom.equals("bind_facebook_account_quick_login")) {
	                }  
				} else if (mListener != null) {
					mListener.onCancel();
				}
			}

		});
		mDialog.show();
		// onPageStarted starts its timer only while the bar is hidden, so a page that starts while
		// the bar is still shown here has no timer.
		mProgressBar.setVisibility(View.VISIBLE);

		if ("fbLogin".equals(flag)) {
			System.out.println(mUrl);
			mWebView.loadUrl(mUrl);
		} else {
			// The task POSTs to mUrl and, on a code "0" reply, loads the "content" URL into
			// mWebView.
			new getBillingWebUrlTask().execute(mUrl);

		}
	}
	
    /**
	 * 判断asset中是否存在该文件
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	private static boolean hasGameLoginBg(Context context, String fileName) {
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			if(is != null) {
				is.close();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static Drawable getImageFromAssetsFile(Context context, String fileName) {  
        Drawable bd = null;
        Bitmap image = null;  
        AssetManager am = context.getResources().getAssets();  
        try  
        {  
            InputStream is = am.open(fileName);  
            image = BitmapFactory.decodeStream(is);  
            is.close();  
        }
        catch (IOException e)  
        {  
            e.printStackTrace();  
        }  
        if (image != null) {  
            byte[] chunk = image.getNinePatchChunk();  
            if (NinePatch.isNinePatchChunk(chunk)) {  
                bd = new NinePatchDrawable(image, chunk, new Rect(), null);  
            } else {  
                bd = new BitmapDrawable(context.getResources(), image);  
            }  
        }
        
        return bd;
    }
    
    /**
     * Adds 0.5 before truncating so the result rounds: 3 dp at density 1.5 is 4.5, plus 0.5 gives
     * 5 px.
     */
    public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }
	
    
    private WebView newWebView(Context context) {
		WebView webView =  new WebView(context);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mWelvaren.paintedColorEgg();
				return false;
			}
		});
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setNeedInitialFocus(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		
		webView.setWebViewClient(new AdWebViewClient());
		webView.setDownloadListener(new adDownLoadListener());
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
		
		return webView;
    }
    
	// 先请求一次该地址，出错时通知超时，然后在webView中加载
	private void executeUrl(WebView view, String urlString) {
		
		try {	
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.connect();
			int response = -1;
			// 定义 HTTP 请求所需的对象
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlString);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			if (null != httpResponse) {
				// 获得 HTTP 响应码
				response = httpResponse.getStatusLine().getStatusCode();						
				if (response == HttpURLConnection.HTTP_OK) {
					// 获得 HTTP 响应内容
					HttpEntity httpEntity = httpResponse.getEntity();
					if (null != httpEntity) {
						InputStream inputStream = httpEntity.getContent();		
						convertToString(inputStream);
					}
				}
			}
		
		} catch (Exception e) {				
			Message msg = new Message();
			msg.what = FAIL_LOGIN_WHAT;
			msg.obj = "網絡請求超時!";
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
		}

		view.loadUrl(urlString);
		
	}
	
	// 请求该地址，返回200时不算超时；出错时显示失败页面并通知
	private boolean checkNetTimeOut(WebView view, String urlString) {
		
		// Returns false only for HTTP 200. A non-200 status or null response returns true with no
		// failure page or message. Only an exception shows the inline failure page and sends
		// FAIL_LOGIN_WHAT.
		boolean timeout = true;
		String failurePage = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/><style>html,body,a,img{margin:0;padding:0}</style><body>數據加載失敗，請稍後再試...</body></html>";
		
		try {	
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.connect();
			int response = -1;
			// 定义 HTTP 请求所需的对象
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlString);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			if (null != httpResponse) {
				// 获得 HTTP 响应码
				response = httpResponse.getStatusLine().getStatusCode();						
				if (response == HttpURLConnection.HTTP_OK) {
					timeout = false;
				}else {
					return timeout;
				}
			} else {
				return timeout;						
			}			
		} catch (Exception e) {				
			view.loadDataWithBaseURL("about:blank", failurePage,
					"text/html", "utf-8", null);
			Message msg = new Message();
			msg.what = FAIL_LOGIN_WHAT;
			msg.obj = "網絡請求超時!";
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
		}
				
		return timeout;		
	}
	
	/**
	 * Reads with the platform default charset and ends every line, the last one too, with "\n", so
	 * "\r\n" line breaks come back as "\n".
	 */
	public String convertToString(InputStream inputStream) {
		StringBuffer string = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));				
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				string.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return string.toString();
	}
    
    /**
     * Utility.parseUrl turns the redirect URL's parameters into a Bundle. No "error" and no
     * "error_code" means success; "access_denied" means the user declined; anything else becomes a
     * WelvarenException. For example, error "invalid_request" with no error_code is reported with
     * code 1000.
     */
    private void handleRedirectUrl(WebView view, String url) {
    	
    	DebugUtil.debug("ssjjSdkLog", "handleRedirectUrlffffff:" + url);
    	Bundle values = Utility.parseUrl(url);
    		
    	DebugUtil.debug("ssjjSdkLog", "onComplete ,values:" + values.toString());
    	String error = values.getString("error");
    	String error_code = values.getString("error_code");
    	DebugUtil.debug("ssjjSdkLog", "onComplete ,error:" + error + " error_code:" + error_code);

    	if (error == null && error_code == null) {
    		mListener.onComplete(values);
    	} else if ("access_denied".equals(error)) {
    		// 用户或授权服务器拒绝授予数据访问权限
    		mListener.onCancel();
    	} else {
    		if (error_code == null) {
    			error_code = "1000";
    		}
    		mListener.onWelvarenException(new WelvarenException(error, Integer.parseInt(error_code)));
        }
    	// Because mListener is now null, the dismiss that follows does not report onCancel on top
    	// of this result.
    	mListener = null;
    }

    private class AdWebViewClient extends WebViewClient {
    	
    	/**
    	 * Marks that shouldOverrideUrlLoading has already handled the redirect, so onPageFinished
    	 * for the same URL does not call handleRedirectUrl a second time.
    	 */
    	private boolean urlLoaded = false;
    	/**
    	 * Load timer for the current page; onPageFinished cancels it and run cancels it after it
    	 * fires.
    	 */
    	private Timer mTimer;
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		DebugUtil.debug("ssjjSdkLog","Redirect URL: " + url);
    		// Other URLs are loaded into the same WebView. Returning true in both cases stops the
    		// WebView from handling the navigation itself.
    		if (url.startsWith(mWelvaren.getRedirectUrl())) {
    			urlLoaded = true;
    			handleRedirectUrl(view, url);
    			dismiss();
    		} else {
    			view.loadUrl(url);
    		}
    		return true;
    	}
    	
    	/**
    	 * Replaces the page with an inline failure notice and clears the history, so the back key
    	 * cannot return to the page that failed. The error description goes to mHandler as the
    	 * message text.
    	 */
    	public void onReceivedError(WebView view, int errorCode, String description,
    			String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    		
    		String failurePage = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/><style>html,body,a,img{margin:0;padding:0}</style><body>數據加載失敗，請稍後再試...</body></html>";
    		if(mWebView != null) {    			
    			mWebView.loadDataWithBaseURL("about:blank", failurePage, "text/html", "utf-8", null);
    			mWebView.clearHistory();
    		}

    		Message msg = new Message();
			msg.what = FAIL_LOGIN_WHAT;
			msg.obj = description;
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
			isLoadWebViewFail = true;
			
		}
    	
    	@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			DebugUtil.debug("ssjjSdkLog", " test here onPageStarted:" + url);
			
			super.onPageStarted(view, url, favicon);
			// Each new page that finds the bar hidden starts a one-shot timer of 200000 ms, that
			// is 200 seconds.
			if (mProgressBar != null && mProgressBar.getVisibility() == View.GONE) {
				mProgressBar.setVisibility(View.VISIBLE);
				
				// 加载超过200s时提示网络异常并关闭
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// 加载网页超时
						// This is the timer's one task: cancelling lets its thread end.
						mTimer.cancel();
						// A null dialog means dismiss has already run, so no message is sent and
						// nothing is closed.
						if (mDialog != null) {
							Message msg = new Message();
							msg.what = FAIL_LOGIN_WHAT;
							msg.obj = "網絡異常";
							if (mHandler != null) {
								mHandler.sendMessage(msg);
							}
							// The WebView, the bar and the dialog belong to the UI thread.
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismiss();
								}
							});
						}

					}
				}, 200000);
			}
		};
    	
		@Override
		public void onPageFinished(WebView view, String url) {
			DebugUtil.debug("ssjjSdkLog", "test here onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			if (mProgressBar != null) {
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
			// The page has loaded, even where progress 100 has already hidden the bar.
			if(mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
	
			// This catches a redirect URL that reaches onPageFinished without passing through
			// shouldOverrideUrlLoading, such as a URL given straight to loadUrl.
			if (url.startsWith(mWelvaren.getRedirectUrl())) {
				if (!urlLoaded) {
					handleRedirectUrl(view, url);
					dismiss();

				}
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of continuing.
			handler.cancel();
		}
    }
    
    
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			System.out.println("当前进度为：" + newProgress);
		
			// Progress runs from 0 to 100. Each update shows the bar, and 100 hides it again
			// before onPageFinished does.
			if(newProgress>=0 && mProgressBar!=null)
			{
				if(mProgressBar.getVisibility() == View.GONE)
					mProgressBar.setVisibility(View.VISIBLE);
					
				mProgressBar.setProgress(newProgress);
				mProgressBar.postInvalidate();
			}
			if(newProgress==100 && mProgressBar!=null)
			{
				mProgressBar.setVisibility(View.GONE);
			}

		}

	}
	
	/**
	 * A download link is handed to whichever app handles ACTION_VIEW for that URI; nothing is
	 * saved here.
	 */
	private class adDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
        	
			Uri uri = Uri.parse(url);  
    	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
    	    mContext.startActivity(intent);
		}	
	}
	
	
	private class getBillingWebUrlTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String rlt = null;
			try {
				// Posts to the URL with no parameters and returns the reply body as a string,
				// which onPostExecute reads as JSON.
				rlt = Utility.openUrl(mContext.getApplicationContext(), urls[0], "POST", null, null);
			} catch (WelvarenException e) {
				// A 401 maps to the sentinel "invalid_token". Other failures return null, which
				// onPostExecute reports as a failed request.
				if (e.getStatusCode() == 401) {
					rlt = "invalid_token";
				}
			}
			return rlt;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DebugUtil.debug("ssjjSdkLog", "get billingweburl result: " + result);
			// null stands for every failure except 401, and an empty body is treated the same way.
			if (result == null || "".equals(result)) {
				reportFailure("網絡請求超時!");
			} else if(result.equals("invalid_token")) {
				System.out.println("mycard获取充值地址：token 401");
				// Closes the dialog and clears local data, then sends FAIL_LOGIN_WHAT with arg1
				// 401 and no obj.
				dismiss();
				Welvaren.getInstance().cleanLocalData(mContext);
				
				Message msg = new Message();
				msg.what = FAIL_LOGIN_WHAT;
				msg.arg1 = 401;
				if (mHandler != null) {
					mHandler.sendMessage(msg);
				}
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
			} else{
				try {
					JSONObject rltobj = new JSONObject(result);
					// A missing "code" or "content" key throws JSONException, which is reported like
					// a page that failed to load. A non-zero code shows "content" as a toast.
					if ("0".equals(rltobj.getString("code"))) {
						System.out.println(rltobj.getString("content"));
						if(mWebView != null && rltobj.getString("content") != null && !"".equals(rltobj.getString("content"))) {							
							mWebView.loadUrl(rltobj.getString("content"));
						}
					} else {
						Toast.makeText(mContext, rltobj.getString("content"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					reportFailure("數據加載失敗，請稍後再試...");
				}
			}
		}

		/** Sends FAIL_LOGIN_WHAT with the text, then closes the dialog that has no page to show. */
		private void reportFailure(String text) {
			Message msg = new Message();
			msg.what = FAIL_LOGIN_WHAT;
			msg.obj = text;
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
			// Runs after the message, so the message still goes out even though dismiss fires the
			// dismiss listener.
			dismiss();
		}

	}
}
