/*
 * Shows the status of a Telegram bot set up through its stored access token, and lets the user
 * edit that token and the black-list and white-list chat ID strings. On create, if a token is
 * stored, a background AsyncGetMe calls the bot API's getMe endpoint. On success it fills the ID,
 * username and is-bot labels and draws a QR code for the bot's t.me link. Without a token, the
 * main layout is hidden and a help page loads in a WebView instead. The bot fields written by the
 * background task are read later by onPostExecute and onClickShare, and saving writes the
 * preferences and closes the screen.
 */
package com.peldetia.android.cafe.v1.telegramBot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.printer.Sunmi.PrintBarcode;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class TelegramBotActivity extends Activity {
    /**
     * Container whose direct children are enabled only for an admin login, and only when a token
     * is stored.
     */
    private LinearLayout linearLayoutAcessToken;
    private EditText etToken,et_BlackListChatId, et_WhiteListChatId;
    private ImageView imageTelegramQR;
    private TextView textViewId,textViewUsername,tvisBot;
    /**
     * Filled from the getMe result on the background thread; they stay null until a request
     * succeeds.
     */
    private String myUsername,myId,myIsBot;
    private DishManager manager;

    private WebView webView;
    private ScrollView scrollView;
    private RelativeLayout linearLayoutwebView;
    private LinearLayout linearLayoutMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated views pick it up.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.activity_telegram_bot);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initIds must run before setupView, which reads the views it looks up.
        initIds();
        manager = DishManager.getInstance();
        // Without a DishManager the view is left unconfigured, and onResume then closes the
        // activity.
        if (manager != null) {
            setupView();
        }
    }

    private void setupView() {

        // An empty stored token means the bot is not set up, so the help page is shown instead of
        // querying the API.
        if (!PrefManager.getTelegramAcessToken(this).isEmpty()) {
            new AsyncGetMe().execute();
            etToken.setText(PrefManager.getTelegramAcessToken(this));
            // The lock decision runs only while the field is still editable. A non-empty plan
            // option fixes the token and marks the title "Fixed"; otherwise it stays editable and
            // is marked "Local".
            if (etToken.isEnabled()) {
                if (!MyPlan.getPlanOption1Telegram(this).isEmpty()) {
                    etToken.setEnabled(false);
                    setTitle(getTitle() + " - Fixed");
                } else {
                    etToken.setEnabled(true);
                    setTitle(getTitle() + " - Local");
                }
            }
            // Only an admin login may edit the token section; a missing login counts as non-admin.
            if (manager.getLogin() != null && manager.getLogin().isAdmin()){
                enableDisableViews(true);
            } else {
                enableDisableViews(false);
            }
        } else {
            loadWebView();
        }
    }

    private void loadWebView() {
        // The main form stays hidden here, and only a successful getMe call shows it again.
        linearLayoutMain.setVisibility(View.GONE);
        linearLayoutwebView.setVisibility(View.VISIBLE);

        webView= (WebView) findViewById(R.id.webView_zapsbot);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // myWebClient keeps followed links inside this WebView instead of handing them to another
        // app.
        webView.setWebViewClient(new myWebClient());
        webView.loadUrl("http://support.pos-vendor.example/a/solutions/articles/12000069938");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null or destroyed manager means the app state is gone, so the user is told to restart
        // and the screen closes.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        } else
            manager.resumeCustomerDisplay(this);

    }

    private void enableDisableViews(boolean isEnable) {
        // Toggles each direct child only; views nested inside a child are not changed by this
        // loop.
        for (int i = 0; i < linearLayoutAcessToken.getChildCount(); i++) {
            linearLayoutAcessToken.getChildAt(i).setEnabled(isEnable);
        }
    }

    private void initIds() {
        linearLayoutAcessToken = (LinearLayout) findViewById(R.id.layout_token);
        etToken = (EditText) findViewById(R.id.et_acesstoken);
        et_BlackListChatId = (EditText) findViewById(R.id.et_black_chat_id);
        et_WhiteListChatId= (EditText) findViewById(R.id.et_whitelist_chat_id);
        imageTelegramQR = (ImageView) findViewById(R.id.iv_telegram_qr);
        textViewId = (TextView) findViewById(R.id.tv_zapsbot_id);
        textViewUsername = (TextView) findViewById(R.id.tv_zapsbot_username);
        tvisBot = (TextView) findViewById(R.id.tv_zapsbot_isbot);
        linearLayoutMain = (LinearLayout) findViewById(R.id.layout_main);
        linearLayoutwebView= (RelativeLayout) findViewById(R.id.layout_webview);
        scrollView=(ScrollView) findViewById(R.id.scrollview);

    }

    /**
     * Shares the bot's t.me link as plain text. myUsername is set only by a successful getMe, so
     * before that the click does nothing.
     */
    public void onClickShare(View view) {
        if (myUsername!=null){
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,"https://t.me/"+myUsername);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickSave(View view) {
        // A token field locked by the plan is not written back, so the fixed token stays as
        // stored; both chat ID lists are always saved.
        if (etToken.isEnabled())
            PrefManager.setTelegramAcessToken(this, etToken.getText().toString());
        PrefManager.setBlackListChatId(getApplicationContext(),et_BlackListChatId.getText().toString());
        PrefManager.setWhiteListChatId(getApplicationContext(),et_WhiteListChatId.getText().toString());
        finish();
    }

    /**
     * The result has three states: true when the bot data was read, false when the API answered
     * without usable data or parsing failed, and null on a network error.
     */
    public class AsyncGetMe extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            HttpURLConnection urlConnection = null;
            // The parts are joined with no separator added, so the stored base URL must already
            // end right where the token belongs.
            String finelUrl = PrefManager.getTelegramApiUrl(getApplicationContext()) + PrefManager.getTelegramAcessToken(getApplicationContext())
                    + "/getMe";
            String responseString = null;
            BufferedReader bufferedReader;
            try {
                URL url = new URL(finelUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoInput(true);
                InputStream in = null;
                // For a non-200 reply the error body is read too, so an API error carrying "ok":
                // false ends as false rather than as a network failure.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                }
                bufferedReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();
                JSONObject res = new JSONObject(responseString);
                // optString yields the JSON boolean as text. parseBoolean turns anything other
                // than "true" (case-insensitive) into false, and a missing key also gives false.
                boolean isOk = Boolean.parseBoolean(res.optString("ok", "false"));
                if (isOk) {
                    JSONObject resultObj = res.getJSONObject("result");
                    if (resultObj != null) {
                        myUsername = resultObj.getString("username");
                        myId = resultObj.getString("id");
                        myIsBot = resultObj.getString("is_bot");
                        return true;
                    }
                }

            } catch (UnknownHostException unknownHostException) {
                // Host lookup and other I/O failures return null, so onPostExecute reports a
                // network problem rather than a bad token.
                unknownHostException.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;

            } catch (Exception e) {
                // Any other failure, such as malformed JSON or a missing result field, falls
                // through to return false.
                e.printStackTrace();

            } finally {
                // Runs on every path, including the early returns from the try and catch blocks.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // null shows the network toast; true reveals the main layout and fills the labels, QR
            // code and saved lists; false shows the token error toast.
            if (aBoolean == null) {
                Toast.makeText(TelegramBotActivity.this, "Network failure, check the connection", Toast.LENGTH_SHORT).show();
            } else if (aBoolean) {
                linearLayoutMain.setVisibility(View.VISIBLE);
                linearLayoutwebView.setVisibility(View.GONE);
                textViewId.setText("ID :" + myId);
                textViewUsername.setText("Username : " + myUsername);
                tvisBot.setText("isBot : " + myIsBot);
                // The QR code encodes the same t.me link that onClickShare sends.
                Bitmap bitmap = PrintBarcode.generate(TelegramBotActivity.this, "https://t.me/" + myUsername);
                imageTelegramQR.setImageBitmap(bitmap);
                et_BlackListChatId.setText(PrefManager.getBlackListChatIdS(getApplicationContext()));
                et_WhiteListChatId.setText(PrefManager.getWhiteListChatIdS(getApplicationContext()));
            } else {
                Toast.makeText(TelegramBotActivity.this, "Something went wrong with acess Token", Toast.LENGTH_SHORT).show();
            }
        }
    }
    public class myWebClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL in the same view and returning true keeps navigation inside this
            // screen.
            view.loadUrl(url);
            return true;
        }

    }

}
