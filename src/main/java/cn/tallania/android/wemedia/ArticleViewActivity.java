/*
 * Inflates activity_article_view and, once in onCreate, loads the intent's string extra into its
 * WebView; the activity keeps no state of its own.
 */
package cn.tallania.android.wemedia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the article whose URL MainActivity passes as "article_link"
 */

public class ArticleViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_view);
        WebView webView = findViewById(R.id.articleWebView);
        webView.loadUrl(getIntent().getStringExtra("article_link"));
    }
}
