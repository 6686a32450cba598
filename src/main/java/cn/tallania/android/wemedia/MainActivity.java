/*
 * Fetches a JSON article list from the article_url string resource, turns each entry into an
 * ArticleInfo and shows them through ArticleInfoAdapter. Loading runs once at creation and again
 * whenever the refresh menu item is chosen. A successful load stores a copy of the list in
 * myArticles. The row click listener reads that copy to map a position to its article and opens
 * ArticleViewActivity with the link as the "article_link" extra; before any load succeeds, clicks
 * do nothing.
 */
package cn.tallania.android.wemedia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so one client is shared by every instance of this activity.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private List<ArticleInfo> myArticles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ListView lv = findViewById(R.id.articleListView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get Article URL
                if (myArticles != null && position < myArticles.size()) {
                    // The position check guards against a click on a list whose adapter and stored
                    // articles differ in length.
                    ArticleInfo info = myArticles.get(position);

                    Intent myIntent = new Intent(getApplicationContext(), ArticleViewActivity.class);
                    myIntent.putExtra("article_link", info.link);
                    startActivity(myIntent);
                }
            }
        });

        loadArticles();

    }

    private void showArticles(List<ArticleInfo> allInfo) {
        if (allInfo != null) {
            ListView lv = findViewById(R.id.articleListView);
            // Each call builds a new adapter, so a refresh replaces the old rows entirely instead
            // of appending.
            ArticleInfoAdapter arrayAdapter = new ArticleInfoAdapter(this, R.layout.article_item, allInfo.toArray(new ArticleInfo[allInfo.size()]));
            lv.setAdapter(arrayAdapter);
        }
    }

    private void loadArticles() {
        client.get(getString(R.string.article_url), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // Expects an "Articles" array whose objects carry "Title", "URL" and
                        // "ArticleCoverImageURL"; if any entry lacks one of these keys, getString
                        // throws and the whole load is abandoned, so nothing new is shown.
                        JSONArray userArticles = response.getJSONArray("Articles");
                        if (userArticles != null) {
                            ArrayList<ArticleInfo> allInfo = new ArrayList<>(userArticles.length());
                            for (int i = 0; i < userArticles.length(); i++) {
                                JSONObject article = userArticles.getJSONObject(i);
                                if (article != null) {
                                    ArticleInfo info = new ArticleInfo();
                                    info.title = article.getString("Title");
                                    info.link = article.getString("URL");
                                    info.coverLink = article.getString("ArticleCoverImageURL");
                                    allInfo.add(info);
                                }
                            }
                            // A separate copy, so the click listener's list does not share the
                            // instance handed to the adapter code.
                            myArticles = new ArrayList<ArticleInfo>(allInfo);
                            showArticles(allInfo);
                        }
                    } catch (JSONException e) {
                        // A malformed response is reported with the same network-error message as
                        // a connection problem.
                        Toast.makeText(MainActivity.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, final Throwable throwable) {
                // Posting to the UI thread keeps the Toast on the main thread regardless of which
                // thread delivers the failure.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure that comes with a JSON body is routed to the string overload, so both
                // cases show the throwable's localized message.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_refresh) {
            // Reloads the list; on success the adapter and stored articles are both replaced.
            loadArticles();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
