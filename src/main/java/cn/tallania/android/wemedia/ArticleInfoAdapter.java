/*
 * Binds an array of articles to list rows: each row shows the article title and starts a
 * background download of its cover image. The image view's tag holds the cover link most recently
 * requested for that view. A download task only shows its bitmap if its URL still equals that tag,
 * so a recycled row does not end up with an image from an earlier position. Decoded bitmaps go
 * into a map shared by all tasks and keyed by URL, so a later request for the same link skips the
 * network.
 */
package cn.tallania.android.wemedia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for displaying an array of article info onto a ListView
 */

public class ArticleInfoAdapter extends ArrayAdapter<ArticleInfo> {
    private Context context;
    private int resourceId;
    /**
     * Kept alongside the superclass copy so getView can index the array directly; a position past
     * its end leaves the row unbound.
     */
    private ArticleInfo data[] = null;

    public ArticleInfoAdapter(@NonNull Context context, int resourceId, @NonNull ArticleInfo[] objects) {
        super(context, resourceId, objects);

        this.context = context;
        this.resourceId = resourceId;
        this.data = objects;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused as is; a new one is inflated only when none is supplied, which
        // needs the adapter to be built with an Activity context because of the cast.
        if (row == null) {
            // Set up on the fly
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(resourceId, parent, false);
        }

        ArticleInfo info = null;
        if (data != null && position < data.length) info = data[position];
        if (info != null) {
            ImageView imageView = row.findViewById(R.id.imageView);
            // Clears the previous cover so a recycled row shows nothing until its own image
            // arrives.
            imageView.setImageResource(android.R.color.transparent);
            if (info.coverLink != null) {
                new DownloadImageTask(imageView).execute(info.coverLink);
                // getView and onPostExecute both run on the UI thread, so this tag is in place
                // before the task compares against it, even though execute was called first.
                imageView.setTag(info.coverLink);
            }
            TextView txtView = row.findViewById(R.id.textView);
            txtView.setText(info.title);
        }

        return row;
    }

    /**
     * Class for downloading images. This impl is very simplistic w/ respect to memory/cache/etc
     *
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Static, so every task shares it; only non-null bitmaps are stored, so a failed download
         * is tried again on the next request for that link.
         */
        static Map<String,Bitmap> downloaded = new HashMap<>();
        ImageView bmImage;
        String downloadUrl;

        public DownloadImageTask(ImageView imageView) {
            this.bmImage = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            downloadUrl = urls[0];
            Bitmap mIcon;
            if (downloaded.get(downloadUrl) != null) {
                mIcon = downloaded.get(downloadUrl);
            } else {
                mIcon = null;
                try (InputStream in = new URL(downloadUrl).openStream()) {
                    mIcon = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

                if (mIcon != null) downloaded.put(downloadUrl, mIcon);
            }

            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {
            Object tag = bmImage.getTag();
            // A row rebound to another article has a different tag by now, so this stale result is
            // dropped.
            if (downloadUrl != null && downloadUrl.equals(tag)) {
                // response to latest
                bmImage.setImageBitmap(result);
            }
        }
    }
}
