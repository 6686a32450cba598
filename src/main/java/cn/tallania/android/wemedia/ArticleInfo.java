package cn.tallania.android.wemedia;

/**
 * Class to hold info abut an article
 */

public class ArticleInfo {
    public String title;
    public String link;
    /**
     * May be null; the adapter then leaves the cover transparent and starts no download.
     */
    public String coverLink;
}
