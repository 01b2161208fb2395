/*
 * Content URIs and column lists for the two favorite tables, general records and shopping items;
 * the syncer pairs each URI with its column array as a named query configuration.
 */
package app.favorite;

import android.net.Uri;

public abstract class FavoriteContract {
    public final static Uri recordUri = Uri.parse("content://favorite/record");

    /**
     * Projection for the general record table. The syncer also falls back to it for any downloaded
     * category that matches no configured type name. Unlike shoppingColumns, this array is not
     * final.
     */
    public static String[] recordColumns = {
            "_id", "url", "urlHash", "title",
            "author", "ptime", "summary", "source",
            "sourceIcon", "categories", "tags",
            "ctime", "favorite", "mark", "appName",
            "thumbnail", "cid", "ctag", "cdirty",
            "cdelete", "style_activity", "original_uri",
            "component_name", "intent_action", "category",
            "isPartner"
    };

    public final static Uri shoppingUri = Uri.parse("content://favorite/shopping");

    public static final String[] shoppingColumns = {
            "_id", "url", "title", "appName",
            "component_name", "source", "thumbnail", "original_uri",
            "intent_action", "price", "cid",
            "ctag", "cdirty", "cdelete"
    };
}
