/*
 * Hosts the web payment page in a WebView and hands its result to PayTMPaymentResponse. onCreate
 * builds the page address from the "Payment" extra, and loadPaymentPage configures the view:
 * JavaScript on, an "android" bridge object, loads with certificate errors cancelled, and every
 * link kept inside the view. The page reports back through ResponseReturn, which accepts a message
 * only while the tracked current page is HTTPS on the payment host, and forwards it as "mssg" with
 * the reference as "OrderID".
 */
package in.mpo.mpopaytm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import in.mpo.mpokiosk.R;

public class PayTMPaymentView extends Activity {
    String paymentRef, paymentUrl;
    WebView webView;
    /**
     * volatile because the WebViewClient writes it on the UI thread while ResponseReturn reads it
     * on the JavaScript bridge thread.
     */
    private volatile String currentPageUrl;

    private boolean isPaymentPage(String url) {
        if (url == null || paymentUrl == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        String paymentHost = Uri.parse(paymentUrl).getHost();
        // E.g. an https page on the payment host, in any letter case, matches; http on the same
        // host, another host, or any null does not.
        return "https".equalsIgnoreCase(page.getScheme()) && paymentHost != null && paymentHost.equalsIgnoreCase(page.getHost());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPaymentPage(String pPaymentUrl) {
        webView.setWebViewClient(new WebViewClient() {
            ProgressDialog pd;
            // A page is loading: between onPageStarted and onPageFinished
            boolean loading;

            @Override
            public void onLoadResource(WebView view, String url) {
                // One dialog per page load: it is created on the first resource while the page
                // loads (not for what a loaded page fetches later), then dismissed and cleared in
                // onPageFinished, even when the user cancelled it, so the next load makes a new one.
                if (pd == null && loading) {
                    pd = new ProgressDialog(PayTMPaymentView.this);
                    pd.show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentPageUrl = url;
                loading = true;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentPageUrl = url;
                loading = false;
                try {
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Never load the payment page over a connection with an invalid certificate
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads in this same view, so currentPageUrl keeps tracking the page
                // that may call the bridge; returning true marks the load as handled.
                view.loadUrl(url);
                return true;
            }
        });

        // Each payment starts with no cached files and no back history from an earlier one.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Page script reaches PaymentJsBridge as window.android; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(new PaymentJsBridge(), "android");
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(pPaymentUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_view);
        Bundle bundle = getIntent().getExtras();
        paymentRef = bundle.getString("Payment");
        paymentUrl = "https://payments.example/Portal/Services/CommonPayment/frmPaymentLogin.aspx?app_no=" + paymentRef;
        webView = (WebView) findViewById(R.id.mywebview);
        loadPaymentPage(paymentUrl);
    }

    public class PaymentJsBridge {
        @JavascriptInterface
        public void ResponseReturn(String response) {
            // Null messages, and messages sent while another page is showing, are ignored; the
            // receipt screen then splits the text on "|".
            if (response != null && isPaymentPage(currentPageUrl)) {
                Intent receipt = new Intent(PayTMPaymentView.this, PayTMPaymentResponse.class);
                receipt.putExtra("mssg", response);
                receipt.putExtra("OrderID", paymentRef);
                startActivity(receipt);
            }
        }
    }
}
