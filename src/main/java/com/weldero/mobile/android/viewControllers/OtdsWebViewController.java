/*
 * Drives a WebView sign-in against an OTDS login page and finishes the hosting activity with
 * RESULT_OK or RESULT_CANCELED. refreshView builds the sign-in URL and replays a saved two-factor
 * cookie before loading the page. It also installs a WebViewClient whose callbacks inject
 * JavaScript, swap the buttons and watch for completion. For login type "otds", success is read
 * from an OTDSTicket cookie once a load error is reported. For "oauth2", a redirect to the app's
 * URL scheme is intercepted, the page's username is read and the activity is asked to confirm;
 * processLogin then exchanges the authorization code for a token with a POST.
 */
package com.weldero.mobile.android.viewControllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.appControllers.OAuthTokenRequestController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.OtdsSsoTicketController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

/**
 * The session controller and login URL model come from AWContainerApp, so this class reads and
 * writes state shared with the rest of the app.
 */
public class OtdsWebViewController extends ViewController
{
    private static final String TAG = OtdsWebViewController.class.getSimpleName();
    private SessionController mSessionController;
    private OAuthTokenRequestController mOtdsLoginController;
    private OtdsController mOtdsController;
    private OtdsWebViewActivity mActivity;
    private OtdsLoginUrlModel mOtdsLoginUrlData;
    /**
     * Set by refreshView; handleOtdsResponse reads cookies for this URL, so it must be assigned
     * before any error callback can reach that method.
     */
    private String mOtdsSignInUrl;
    /**
     * Username read from the page during the oauth2 redirect; it is written to the session only
     * after the token request succeeds, and only when non-empty.
     */
    private String tempUserName;
    /**
     * Redirect URL captured in shouldOverrideUrlLoading and consumed by processLogin; it stays
     * null until such a redirect is intercepted.
     */
    private String urlStringforOAuth;

    /**
     * The fields are assigned before bindToView because bindToView immediately calls
     * addEventListeners and refreshView, which use mActivity, the session controller and the URL
     * data.
     */
    public OtdsWebViewController(OtdsWebViewActivity activity, ViewGroup view)
    {
        mOtdsLoginController = new OAuthTokenRequestController();
        mOtdsController = new OtdsController();
        mSessionController = AWContainerApp.mSessionController;
        mOtdsLoginUrlData = AWContainerApp.mOtdsLoginUrlData;

        mActivity = activity;
        bindToView(view);
    }

    @Override
    protected void addEventListeners()
    {
        getCancelButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                endActivity(Activity.RESULT_CANCELED);
            }
        });

        getSettingsButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.goToSettingsPage();
            }
        });
    }

    private void deleteCookies()
    {
        CookieManager otdsCookieManager = CookieManager.getInstance();
        // Passing null means nothing is notified when the removal finishes.
        otdsCookieManager.removeAllCookies(null);
    }

    /**
     * The URL is lowercased first, so "?PwReset" also matches. On reset or result pages the cancel
     * button replaces the settings button, and the other way round elsewhere. The exception is
     * logged here rather than passed on, so onPageFinished still runs its remaining steps.
     */
    private void doPasswordResetPageActions(String url, WebView webView)
    {
        if (url.toLowerCase().contains("?pwreset") || url.toLowerCase().contains("?displayresult"))
        {
            showCancelButton(true);
            try
            {
                enableSubmitButtonOnPage(webView);
            }
            catch (IllegalArgumentException e)
            {
                DebugLog.e(TAG, e.getLocalizedMessage());
            }
        }
        else
        {
            showCancelButton(false);
        }
    }

    private void enableSubmitButtonOnPage(WebView webView)
    {
        if (webView == null)
        {
            throw new IllegalArgumentException("The webView was null");
        }

        // After a second, calls the page's resetSubmitState() if the page defines it,
        // so that the submit button becomes usable again.

        String queryOnloadInformAndroid = "javascript:(function(){";
        queryOnloadInformAndroid += "var buttonTimeout = setTimeout(function(){ \n"
                + "if('function' === typeof resetSubmitState) {\n"
                + "resetSubmitState(); \n"
                + "}}, 1000);";
        queryOnloadInformAndroid += "})()";

        // Loading a javascript: URL runs the script in the current page instead of navigating
        // away.
        webView.loadUrl(queryOnloadInformAndroid);
    }

    private void endActivity(int resultCode)
    {
        if (mActivity != null)
        {
            mActivity.setResult(resultCode);
            mActivity.finish();
        }
    }

    /**
     * Returns true after finishing the activity as cancelled, so callers can return early without
     * setting up further loading.
     */
    private boolean endActivityIfOffline()
    {
        if (!mActivity.getSessionController().testNetworkConnection(mActivity))
        {
            endActivity(Activity.RESULT_CANCELED);
            return true;
        }
        return false;
    }

    private Button getCancelButton()
    {
        return mView.findViewById(R.id.otds_login_cancel);
    }

    /* Fills the page's username field (id 'otds_username') with the stored username if the field is empty,
        and marks the field as valid when jQuery is available.
    */
    private String getSetUsernameTextBoxJavaScript()
    {
        String username = mSessionController.getUsername();
        if (username != null)
        {
            // Escape for use inside a single-quoted JavaScript string
            username = username.replace("\\", "\\\\").replace("'", "\\'");
        }
        String javaScriptCode = "var id = 'otds_username';";
        // The escaped name lands inside a single-quoted literal; for example O'Neil is written as
        // 'O\'Neil'.
        javaScriptCode += "var username = '" + username + "';";
        javaScriptCode += "if(document.getElementById(id)) { ";
        javaScriptCode += "var userField = document.getElementById(id);";
        // Only an empty field is filled, so text the user already typed survives a page reload.
        javaScriptCode += "if(userField.value == \"\") { ";
        javaScriptCode += "userField.value = username;";
        javaScriptCode += "if(typeof $ !== 'undefined') {";
        javaScriptCode += "$('#'+id).data('inputOK', true);";
        javaScriptCode += "}}}";
        return javaScriptCode;
    }

    private ImageButton getSettingsButton()
    {
        return mView.findViewById(R.id.login_settings);
    }

    /**
     * onPageFinished wraps this code in an immediate function, so focusEvent and findPos are local
     * to that call and stay reachable only through the listeners added below.
     */
    private String getVerticalCenterJavaScript()
    {
        // Scrolls the focused input into view after a second
        String queryVerticalCenter = "function focusEvent () {";
        queryVerticalCenter += "var _this = this;";
        queryVerticalCenter += "var t = setTimeout(function(){";
        queryVerticalCenter += "var obj = _this;";
        // findPos returns a one-element array, which JavaScript subtraction coerces to its number;
        // an input at offset 500 scrolls the window to 380.
        queryVerticalCenter += "window.scroll(0,findPos(obj)-120);";
        queryVerticalCenter += "}, 1000);";
        queryVerticalCenter += "}";

        // Vertical offset of an element on the page
        queryVerticalCenter += "\nfunction findPos(obj) {";
        queryVerticalCenter += "var curtop = 0;";
        queryVerticalCenter += "if (obj.offsetParent) {";
        queryVerticalCenter += "do {";
        // Adds offsetTop up the offsetParent chain to get the distance from the top of the page;
        // an element without an offsetParent makes findPos return undefined.
        queryVerticalCenter += "curtop += obj.offsetTop;";
        queryVerticalCenter += "} while (obj = obj.offsetParent);";
        queryVerticalCenter += "return [curtop];";
        queryVerticalCenter += "}}";

        // Text inputs also get autocorrect, autocomplete, autocapitalize and spellcheck turned
        // off, while password inputs below only get the focus and click listeners.
        queryVerticalCenter += "\nArray.prototype.forEach.call(document.querySelectorAll('input[type=text]'), function (input) {";
        queryVerticalCenter += "input[\"autocorrect\"] = \"off\";";
        queryVerticalCenter += "input[\"autocomplete\"] = \"off\";";
        queryVerticalCenter += "input[\"autocapitalize\"] = \"off\";";
        queryVerticalCenter += "input[\"spellcheck\"] = \"false\";";
        queryVerticalCenter += "input.addEventListener('focus', focusEvent);";
        queryVerticalCenter += "input.addEventListener('click', focusEvent);";
        queryVerticalCenter += "});";

        queryVerticalCenter += "\nArray.prototype.forEach.call(document.querySelectorAll('input[type=password]'), function (input) {";
        queryVerticalCenter += "input.addEventListener('focus', focusEvent);";
        queryVerticalCenter += "input.addEventListener('click', focusEvent);";
        queryVerticalCenter += "});";

        return queryVerticalCenter;
    }

    /**
     * On success the username read from the page is stored and the activity finishes OK. On error
     * all cookies are cleared, so the next sign-in starts without this attempt's cookies, and the
     * activity finishes cancelled.
     */
    private void handleOAuthPostResponse(HttpRequestResult request)
    {
        mOtdsLoginController.handlePostResponse(request, new OAuthTokenRequestController.OAuthTokenRequestCallback()
        {
            @Override
            public void onRequestComplete()
            {
                if(tempUserName != null && !tempUserName.isEmpty())
                {
                    mSessionController.setUsername(tempUserName);
                }
                endActivity(Activity.RESULT_OK);
            }

            @Override
            public void onErrorComplete(String errorMessage)
            {
                Log.d(TAG, errorMessage);
                deleteCookies();
                endActivity(Activity.RESULT_CANCELED);
            }
        });
    }

    /**
     * Scans the cookie entries split on ";" and, for each entry containing OTDSTicket, keeps the
     * text after the first "=". Later matches overwrite earlier ones. When no ticket is found the
     * activity stays open.
     */
    private void handleOtdsResponse()
    {
        String otdsToken = "";
        CookieManager otdsManager = CookieManager.getInstance();
        String cookie = otdsManager.getCookie(mOtdsSignInUrl);
        if (cookie != null)
        {
            for (String s : cookie.split(";"))
            {
                if (s.contains("OTDSTicket"))
                {
                    // The limit of 2 keeps any "=" inside the ticket; " OTDSTicket=ab=c" yields
                    // "ab=c".
                    String[] parts = s.split("=", 2);
                    if (parts.length > 1)
                    {
                        otdsToken = parts[1];
                    }
                }
            }
        }

        if (!otdsToken.isEmpty())
        {
            mSessionController.setOtdsTicket(otdsToken);
            endActivity(Activity.RESULT_OK);
        }
    }

    /**
     * Replays the single "name=value" entry saved by store2factorCookie onto the sign-in URL
     * before that URL is loaded.
     */
    private void insert2FactorCookie(String url)
    {
        String fullCookie = AWContainerApp.mPrefsController.getPrefString(
                "2factorCookie", null);
        if (fullCookie != null)
        {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, fullCookie);
        }
    }

    /**
     * Acts only for login type "otds". The page is hidden and stopped, then the two-factor cookie
     * is saved and the ticket cookie checked; for other login types load errors are ignored here.
     */
    private void performFailingWebViewActions(WebView webView)
    {
        if ("otds".equals(mSessionController.getLoginType()))
        {
            webView.setVisibility(View.INVISIBLE);
            webView.stopLoading();
            store2factorCookie(webView.getUrl());
            handleOtdsResponse();
        }
    }

    /**
     * Only hands the username to the activity and shows its wipe dialog; the token request itself
     * is started by processLogin.
     */
    private void performLoginCheck()
    {
        mActivity.tempUserName = tempUserName;
        mActivity.displayWipeDialog();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void refreshView()
    {
        if (endActivityIfOffline())
        {
            return;
        }

        WebView webView = mView.findViewById(R.id.webview);
        // JavaScript must be on for the injected scripts and for evaluateJavascript in the
        // redirect handler.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The buttons are tinted black while the page loads and turn white each time a page
        // finishes.
        setButtonsTint(Color.BLACK);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                setButtonsTint(Color.WHITE);
                // Both scripts are injected on every finished page, including password reset
                // pages.
                view.loadUrl("javascript:(function(){" + getSetUsernameTextBoxJavaScript() + "})()");
                view.loadUrl("javascript:(function(){" + getVerticalCenterJavaScript() + "})()");
                doPasswordResetPageActions(url, view);
                endActivityIfOffline();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                performFailingWebViewActions(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                performFailingWebViewActions(view);
                endActivityIfOffline();
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view, HttpAuthHandler handler, final String host, final String realm)
            {
                // Every HTTP authentication challenge is cancelled; no credentials are ever
                // supplied.
                handler.cancel();
            }

            // Handle server SSL certificate errors: the error is not ignored,
            // the settings button is tinted and the user is told which error occurred.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                super.onReceivedSslError(view, handler, error);

                // Tint the settings button to flag the SSL error
                if (getSettingsButton() != null)
                {
                    getSettingsButton().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                }

                // Inform the user
                AlertDialog.Builder builder = AlertDialogHelper.create(mActivity);
                builder.setTitle("")
                        .setMessage(getSslErrorName(error.getPrimaryError()));
                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr)
            {
                if (endActivityIfOffline())
                {
                    // The activity is already finishing, so returning false just lets the WebView
                    // carry on.
                    return false;
                }

                Uri uri = Uri.parse(urlStr);
                // The scheme comparison ignores case. The redirect URL is kept because
                // requestOAuthToken later reads its "code" query parameter.
                if ("oauth2".equals(mSessionController.getLoginType()) &&
                        uri.getScheme().toLowerCase().equals(mOtdsController.getUrlScheme().toLowerCase()))
                {
                    view.stopLoading();
                    store2factorCookie(view.getUrl());
                    urlStringforOAuth = urlStr;

                    // evaluateJavascript returns a JSON-encoded result, so a string arrives
                    // wrapped in quotes and a null value arrives as the word null.
                    view.evaluateJavascript("document.getElementById('otds_username').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String username)
                        {
                            userNameCallBackMethod(username);
                        }
                    });
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, urlStr);
            }

            private void userNameCallBackMethod(String username)
            {
                Log.d("HTML", username);
                // For example "\"jdoe\"" becomes jdoe and "null" becomes null; every double quote
                // is stripped, including any inside the name.
                tempUserName = "null".equals(username) ? null : username.replace("\"","");
                performLoginCheck();
            }

            private String getSslErrorName(int e)
            {
                String sslError;
                switch (e)
                {
                    case SslError.SSL_DATE_INVALID:
                        sslError = "SSL_DATE_INVALID";
                        break;
                    case SslError.SSL_EXPIRED:
                        sslError = "SSL_EXPIRED";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        sslError = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_INVALID:
                        sslError = "SSL_INVALID";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        sslError = "SSL_NOTYETVALID";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        sslError = "SSL_UNTRUSTED";
                        break;

                    default:
                        sslError = "UNKNOWN SSL ERROR";
                }
                return sslError;
            }
        });

        // "{USERNAME}" in the query string is replaced by the stored username. A loginUrl of
        // ".../login" with query "u={USERNAME}" and user jdoe gives ".../login?u=jdoe"; when
        // loginUrl already contains "?otdsauth=no-sso", the two parts are joined with "&" instead.
        String loginUrl = mOtdsLoginUrlData.getLoginUrl();
        String queryStr = mOtdsLoginUrlData.getLoginUrlQueryString();
        queryStr = queryStr.replace("{USERNAME}", mSessionController.getUsername());
        mOtdsSignInUrl = loginUrl + "?" + queryStr;

        if (loginUrl.contains("?otdsauth=no-sso"))
        {
            mOtdsSignInUrl = loginUrl + "&" + queryStr;
        }
        // The cookie is set before loadUrl so that the first request already carries it.
        insert2FactorCookie(mOtdsSignInUrl);
        webView.loadUrl(mOtdsSignInUrl);
    }

    /**
     * Ignores URLs whose scheme is not exactly the app scheme; this check is case-sensitive,
     * unlike the one in shouldOverrideUrlLoading.
     */
    private void requestOAuthToken(String urlStr)
    {
        Uri uri = Uri.parse(urlStr);
        String scheme = uri.getScheme();
        if (!scheme.equals(mOtdsController.getUrlScheme()))
        {
            return;
        }

        String authCode = uri.getQueryParameter("code");
        // Only the last occurrence of "login" is replaced, e.g. ".../otdsws/login" gives
        // ".../otdsws/oauth2/token".
        String baseUrl = OtdsSsoTicketController.getOtdsSsoTicketUrl(mOtdsLoginUrlData.getLoginUrl());
        String grantType = "authorization_code";
        String clientId = mOtdsLoginUrlData.getClientId();
        String unicodeUsername = mSessionController.getUsername();
        String redirectUri = mOtdsController.getReturnUri();
        // "%1s" formats like "%s" with a minimum width of one. Client id, username and code are
        // percent-encoded with Uri.encode; grant type and redirect URI are inserted as they are.
        String postDataTemplate = "grant_type=%1s&client_id=%2s&username=%3s&redirect_uri=%4s&code=%5s";
        String postData = String.format(postDataTemplate, grantType, Uri.encode(clientId),
                Uri.encode(unicodeUsername), redirectUri, Uri.encode(authCode));

        HttpRequestTask async = new HttpRequestTask();
        async.setCallback(new HttpRequestTask.HttpRequestCallback()
        {
            @Override
            public void OnComplete(HttpRequestResult request)
            {
                handleOAuthPostResponse(request);
            }
        });
        // The request runs asynchronously and its result arrives in OnComplete, which passes it on
        // to handleOAuthPostResponse.
        async.executeTask(baseUrl, "POST", postData, "application/x-www-form-urlencoded", "", "");
    }

    /**
     * Relies on urlStringforOAuth having been captured by an intercepted oauth2 redirect, so it
     * must be called only after that has happened.
     */
    public void processLogin()
    {
        requestOAuthToken(urlStringforOAuth);
    }

    private void setButtonsTint(int color)
    {
        getCancelButton().setTextColor(color);
        getSettingsButton().getDrawable().setTint(color);
    }

    /**
     * The cancel and settings buttons are shown one at a time; the null checks let this run when
     * either button is missing from the layout.
     */
    private void showCancelButton(boolean isShowing)
    {
        if (getCancelButton() != null)
        {
            getCancelButton().setVisibility(isShowing ? View.VISIBLE : View.GONE);
        }

        if (getSettingsButton() != null)
        {
            getSettingsButton().setVisibility(isShowing ? View.GONE : View.VISIBLE);
        }
    }

    /* Saves the OTDS two-factor auth cookie for the given URL in the preferences,
    so that insert2FactorCookie() can replay it on the next sign-in.
    */
    private void store2factorCookie(String url)
    {
        CookieManager otdsManager = CookieManager.getInstance();
        String cookie = otdsManager.getCookie(url);

        if (cookie == null)
        {
            return;
        }

        // getCookie returns its entries separated by "; ". Only entries starting with
        // OTDSAUTHCOOKIE are saved, as the whole "name=value" text, and the last one found wins.
        String[] cookieElements = cookie.split("; ");
        for (String s : cookieElements)
        {
            if (s.startsWith("OTDSAUTHCOOKIE"))
            {
                AWContainerApp.mPrefsController.setPrefString("2factorCookie", s);
            }
        }
    }
}
