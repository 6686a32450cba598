/*
 * Robolectric tests that drive MainActivity against a local HttpServer bound to the host and port
 * of the app's article_url string. serve and serveJson set the JSON the server returns for that
 * path, and every other path gets the same PNG bytes, so each cover link resolves. Tests start the
 * activity through Launcher, wait on the main looper, then check rows, covers, toasts or the
 * started intent. The server is started at most once per test and is stopped after each one, which
 * frees the port for the next test.
 */
package cn.tallania.android.wemedia;

import static cn.tallania.android.wemedia.Launcher.covered;
import static cn.tallania.android.wemedia.Launcher.idleUntil;
import static cn.tallania.android.wemedia.Launcher.start;
import static cn.tallania.android.wemedia.Launcher.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its port is the one the server binds, and its path is the only one that answers with JSON.
     */
    private final Uri articleUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.article_url));
    /**
     * It is volatile because the server's handler thread reads it while the test thread may
     * replace it through a later serve call.
     */
    private volatile String json;
    private HttpServer server;

    private String link(String title) {
        return "http://localhost:" + articleUrl.getPort() + "/" + title;
    }

    /** Serves the JSON of the given articles at article_url, each with its own cover URL. */
    private void serve(String... titles) throws IOException {
        // For example, serve("One") yields
        // {"Articles":[{"Title":"One","URL":".../One","ArticleCoverImageURL":".../One.png"}]}.
        // Titles are pasted in unescaped, so they must hold no quote or backslash.
        serveJson(Arrays.stream(titles).map(title -> "{\"Title\":\"" + title + "\",\"URL\":\"" + link(title)
                + "\",\"ArticleCoverImageURL\":\"" + link(title + ".png") + "\"}")
            .collect(Collectors.joining(",", "{\"Articles\":[", "]}")));
    }

    /** Serves json at article_url and a PNG at any other path. */
    private void serveJson(String json) throws IOException {
        this.json = json;
        // Later calls only swap the JSON, so a refresh sees new content without binding the port
        // again.
        if (server != null) return;
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // The PNG is encoded once here, and these bytes are returned for every cover request.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
        server = HttpServer.create(new InetSocketAddress("localhost", articleUrl.getPort()), 0);
        server.createContext("/", exchange -> {
            // Only an exact match on the article path returns JSON.
            boolean list = exchange.getRequestURI().getPath().equals(articleUrl.getPath());
            byte[] body = list ? this.json.getBytes("UTF-8") : cover.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port, so failedLoadToastsTheError finds nothing
        // listening.
        if (server != null) server.stop(0);
    }

    private static void assertRows(ListView list, String... titles) {
        // It counts the row views laid out, not the adapter's items.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(list, i).toString());
        }
    }

    @Test
    public void browseListsEachArticleWithItsCover() throws Exception {
        serve("One", "Two");
        ListView list = start().findViewById(R.id.articleListView);
        assertRows(list, "One", "Two");
        assertTrue(covered(list));
    }

    @Test
    public void refreshReplacesTheList() throws Exception {
        serve("One", "Two");
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.articleListView);
        // The new JSON is set before the click, so the refresh fetches it.
        serve("Three");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
        // The old two rows stay until the new list arrives, so the wait needs exactly one row with
        // its cover.
        idleUntil(() -> list.getChildCount() == 1 && covered(list));
        assertRows(list, "Three");
    }

    @Test
    public void articleWithoutLinkToastsAndKeepsTheList() throws Exception {
        serve("One", "Two");
        MainActivity activity = start();
        // This article lacks a URL field, and the test expects the error_network toast with the
        // earlier rows kept.
        serveJson("{\"Articles\":[{\"Title\":\"Three\",\"ArticleCoverImageURL\":\"" + link("Three") + "\"}]}");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertRows(activity.findViewById(R.id.articleListView), "One", "Two");
    }

    @Test
    public void tappingARowOpensThatArticle() throws Exception {
        serve("One", "Two");
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.articleListView);
        // Clicking the row at position 1 must start ArticleViewActivity with link("Two") as
        // article_link.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(link("Two"), intent.getStringExtra("article_link"));
        // Building the view activity from that same intent checks that its WebView loads the
        // passed URL.
        ArticleViewActivity view = Robolectric.buildActivity(ArticleViewActivity.class, intent).setup().get();
        assertEquals(link("Two"), shadowOf((WebView) view.findViewById(R.id.articleWebView)).getLastLoadedUrl());
    }

    @Test
    public void failedLoadToastsTheError() throws Exception {
        // No serve call is made here, so the fetch hits a closed port and the toast must carry the
        // connection error.
        start();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }
}
