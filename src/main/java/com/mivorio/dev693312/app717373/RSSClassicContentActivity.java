/*
 * Concrete item viewer that pages through a channel's items, with one RSSContentFragment per
 * cursor row. The base class builds the pager and adapter through createPager and createAdapter
 * and hands the loaded cursor to the adapter. getMenuResId picks the options menu from the page
 * currently shown.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected final boolean isContentLayoutEnabled() {
        return true;
    }

    @Override
    public final String[] getTabTitles() {
        return new String[0];
    }

    @Override
    protected final String getScreenTitle() {
        return "RSS Content";
    }

    @Override
    protected final boolean isPagerEnabled() { return true; }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected final CursorPagerAdapter createAdapter() {
        return new ContentAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        return findViewById(R.id.pager);
    }

    /**
     * Called when the base class inflates the options menu. The refresh-capable menu is used only
     * when links open in the app and the current page has a non-empty link. Otherwise, including
     * before any data has loaded, the menu without refresh is used.
     */
    @Override
    protected final int getMenuResId() {
        int resId;

        String itemLink = "";

        // Get the current item link
        Cursor cursor = adapter.getCursor();
        // This moves the cursor the adapter also uses to the current page, which an empty cursor lacks.
        if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
            itemLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        if (openLinkInApp && !itemLink.equals("")) {
            resId = R.menu.rss_content_options_menu;
        } else {
            resId = R.menu.rss_content_options_menu_no_refresh;
        }

        return resId;
    }

    public final class ContentAdapter extends CursorPagerAdapter {
        public ContentAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            // Reads the row the cursor currently points at. Content falls back through
            // getContentText, and a missing or unparsable pubdate gives an empty date string
            // instead of a relative one.
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String contentText = getContentText(cursor);
            String pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            String prettyDate = "";
            if (pubDateStr != null && !pubDateStr.equals("")) {
                Date pubDate = DateUtils.parse(pubDateStr);
                Date now = new Date();
                if (pubDate != null) {
                    prettyDate = DateUtils.formatRelative(pubDate, now);
                }
            }

            return RSSContentFragment.newInstance(title, link, contentText, prettyDate, openLinkInApp);
        }
    }
}
