package app.honestly;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.net.URISyntaxException;
import java.util.HashMap;

import unnamed.Analytics;
import unnamed.AppHelper;
import com.mikepenz.iconics.IconicsDrawable;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
    /**
     * Starts as the intent extra and is overwritten in onPageFinished, so it always holds the last
     * finished page's URL for copying.
     */
    String url;

    WebView webView;
    Context context;
    /**
     * Null until onCreateOptionsMenu runs; onLoadResource checks for null before recolouring them.
     */
    MenuItem previousItem, nextItem;
    ProgressBar progressBar;
    /**
     * onCreate assigns this field directly through ButterKnife.findById, without calling a binder.
     */
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        context = this;

        // Bind views
        mToolbar = ButterKnife.findById(this, R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_close)
                .sizeDp(15).color(ContextCompat.getColor(this, R.color.color_primary)));
        progressBar = (ProgressBar) findViewById(R.id.pB1);

        // Get the url by intent
        url = getIntent().getStringExtra("url");

        // Without the extra the activity finishes, and setupWebView is not called.
        if (url == null) {

            // No url given
            finish();
        } else {

            HashMap<String, String> dimensions = new HashMap<>();
            dimensions.put("url", url);
            Analytics.trackEvent(context, "view_comment", dimensions);

            setupWebView();
        }
    }

    public void setupWebView() {

        webView = (WebView) findViewById(R.id.wv);
        WebSettings ws = webView.getSettings();
        // JavaScript and DOM storage are switched on so script-driven pages can run. The wide
        // viewport with overview mode fits the page to the screen width, and zoom works by pinch
        // with no on-screen controls.
        ws.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setPadding(0, 0, 0, 0);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // The bar is shown again only when hidden and below 100. For example, progress 30
                // shows the bar at 30, and 100 hides it.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(progress);

                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // State shared by the callbacks below. isPageIdle is false from an in-page navigation
            // until the page finishes. redirected marks a second navigation that arrived before
            // the first finished.
            boolean isPageIdle = true;
            boolean redirected = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Links in the app's own scheme are handed to any activity that views that URI,
                // not loaded in the WebView.
                if (url.startsWith("honestly://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else if (Patterns.WEB_URL.matcher(url).matches()) {

                    // Mark as redirected if the previous page is not idle yet
                    // Note: Sometimes a call invoker will get two continuous call-backs
                    // to shouldOverrideUrlLoading method. To avoid this problem, we
                    // must exclude one of them if needed.
                    if (!isPageIdle) {
                        redirected = true;
                    }

                    // The URL is loaded here explicitly, and the true returned below stops the
                    // WebView from also handling it.
                    isPageIdle = false;
                    view.loadUrl(url);
                    if (context != null) {
                        ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);
                    }
                } else {

                    // Handle intents with other URI-schemes
                    try {
                        // intent: URIs are parsed into intents. Adding BROWSABLE and clearing
                        // component and selector means only activities that accept browsable links
                        // for that data can be started, not a component named in the URI.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            startActivity(intent);
                        }
                    } catch (URISyntaxException use) {
                        use.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // Inform the user
                        AppHelper.showToast(context, getString(R.string.link_cannot_connect), Toast.LENGTH_SHORT);
                    }

                }

                // Returns true for every URL, so every link goes through one of the three branches
                // above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            // Runs for each resource a page loads. The indeterminate spinner is hidden only when
            // the page is idle and was not redirected. Otherwise the redirect flag is cleared, so
            // a later resource load can hide it.
            @Override
            public void onLoadResource(WebView view, String url) {

                // Check if page is redirected
                if (isPageIdle && !redirected) {
                    if (context != null) {
                        ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(false);
                    }
                } else {
                    // Reset the redirect flag here.
                    redirected = false;
                }

                // Set up the web view again if it's gone, otherwise update the navigation icons
                if (webView == null) {
                    // Rebuilds the WebView setup and reloads url if the field is null.
                    setupWebView();
                } else {
                    // Each arrow is drawn in the primary colour when that history step is
                    // possible, and in the unclickable colour when it is not.
                    if (previousItem != null) {
                        if (webView.canGoBack()) {
                            previousItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_left)
                                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this,
                                            R.color.color_primary)));
                        } else {
                            previousItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_left)
                                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this,
                                            R.color.color_action_unclickable_background_white)));
                        }
                    }

                    if (nextItem != null) {
                        if (webView.canGoForward()) {
                            nextItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_right)
                                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this,
                                            R.color.color_primary)));
                        } else {
                            nextItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_right)
                                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this,
                                            R.color.color_action_unclickable_background_white)));
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // The page is idle again unless it got redirected
                if (!redirected) {
                    // After a redirect the page stays marked busy until a later finish with
                    // redirected cleared.
                    isPageIdle = true;
                }

                // Remember the current url
                WebActivity.this.url = url;
            }
        });

        // First load of the extra URL; later loads go through shouldOverrideUrlLoading.
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);

        // Kept in fields so onLoadResource can recolour the arrows as history changes.
        nextItem = menu.findItem(R.id.action_next_page);
        previousItem = menu.findItem(R.id.action_pre_page);

        // Update back and forward icons
        if (webView.canGoBack()) {
            previousItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_left)
                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this, R.color.color_primary)));
        } else {
            previousItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_left)
                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this, R.color.color_action_unclickable_background_white)));
        }
        if (webView.canGoForward()) {
            nextItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_right)
                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this, R.color.color_primary)));
        } else {
            nextItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chevron_small_right)
                    .sizeDp(24).color(ContextCompat.getColor(WebActivity.this, R.color.color_action_unclickable_background_white)));
        }

        // Set up material icons
        MenuItem copyItem = menu.findItem(R.id.action_copy);
        copyItem.setIcon(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_content_copy)
                .sizeDp(24).color(ContextCompat.getColor(WebActivity.this, R.color.color_primary)));

        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        refreshItem.setIcon(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_autorenew)
                .sizeDp(24).color(ContextCompat.getColor(WebActivity.this, R.color.color_primary)));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Every branch returns true below, so no selection is passed on to the superclass.
        if (id == android.R.id.home) {

            // Close this activity
            finish();
        } else if (id == R.id.action_refresh) {

            // Simply reloads this web page
            webView.reload();
            if (context != null) {
                ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);
            }
        } else if (id == R.id.action_next_page) {

            // Goes forward in the history
            if (webView.canGoForward()) {
                webView.goForward();
                if (context != null) {
                    ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);
                }
            }
        } else if (id == R.id.action_pre_page) {

            // Goes backward in the history
            if (webView.canGoBack()) {
                webView.goBack();
                if (context != null) {
                    ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);
                }
            }
        } else if (id == R.id.action_copy) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is labelled with the app name and holds the last finished page URL, or
                // the original extra if no page has finished yet.
                ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, getString(R.string.link_copy_success), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Copying is best effort; failures are ignored
            }
        }

        // Marks every menu selection as handled.
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back first walks the WebView history and closes the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
            if (context != null) {
                ((AppCompatActivity) context).setSupportProgressBarIndeterminateVisibility(true);
            }
        } else {
            finish();
        }
    }
}
