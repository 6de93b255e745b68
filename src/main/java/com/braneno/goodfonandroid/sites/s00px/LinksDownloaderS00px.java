package com.braneno.goodfonandroid.sites.s00px;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class LinksDownloaderS00px extends LinksDownloader {


    /**
     * Indexed by mCategory, in the same order as CATEGORIES. Used as the search term when a
     * category has no 500px name. Entries are plain text, as in "New Year": Api encodes each value.
     */
    private static final String[] TITLES = {
        "",
        "",
        "Computer",
        "Abstract",
        "Aviation",
        "Anime",
        "City",
        "woman",
        "Food",
        "Painting",
        "Animals",
        "Games",
        "Interior",
        "Space",
        "Cats",
        "Macro",
        "Cars",
        "Minimalism",
        "Men",
        "Music",
        "Mood",
        "New Year",
        "Weapons",
        "Landscapes",
        "Holidays",
        "Nature",
        "Miscellaneous",
        "Rendering",
        "Situations",
        "Dogs",
        "Sports",
        "Style",
        "Textures",
        "Fiction",
        "Movies",
        "Flowers",
        "erotic"
    };

    /**
     * Indexed by mCategory and must keep the same length and order as TITLES. An empty entry means
     * 500px has no matching category, and the constructor then turns the request into a title
     * search. Entries are plain text, as in "City & Architecture": Api encodes each value.
     */
    private static final String[] CATEGORIES = {
        "", //ALL
        "", //NATURE,
        "", //COMPUTER,
        "Abstract", //ABSTRACT,
        "", //AVIATION,
        "", //ANIME,
        "City & Architecture", //CITY,
        "People", //WOMAN,
        "Food",//FOOD
        "Fine Art", //PAINTING,
        "Animals",  //ANIMALS,
        "", //GAMES,
        "Urban Exploration", //INTERIOR,
        "", //SPACE,
        "",
        "Macro", //MACRO,
        "",
        "", //MINIMALISM,
        "", //MEN,
        "", //MUSIC",
        "", //MOOD",
        "", //NEW YEAR",
        "", //WEAPONS,
        "Landscapes", //LANDSCAPES,
        "Celebrities", //HOLIDAYS,
        "Nature", //NATURE_,
        "Uncategorized", //MISC,
        "", //RENDERING,
        "Street", //SITUATIONS,
        "", //DOGS,
        "Sport", //SPORTS,
        "Fashion", //STYLE,
        "Black and White", //TEXTURES,
        "Performing Arts", //FICTION,
        "Film", //MOVIES,
        "Wedding", //FLOWERS,
        "Nude" //EROTIC
    };


    /**
     * mCategory must be a valid index into both arrays, or an ArrayIndexOutOfBoundsException is
     * thrown here. Indexes 0 and 1 are empty in both arrays, so those categories become a search
     * with an empty term.
     */
    public LinksDownloaderS00px(int page, int catalog, String filter, int isort, boolean isNsfwEnabled) {

        super(page, catalog, filter, isort, isNsfwEnabled);
        final String category = getCategoryString();
        // categories unknown to 500px are searched by title instead
        if (mIsCategory && category.isEmpty()) {
            mIsCategory = false;
            mIsSearch = true;
            mFilter = TITLES[mCategory];
        }
    }

    private String getCategoryString() {
        return CATEGORIES[mCategory];
    }


    /**
     * A category takes priority over a search, and with neither flag set the recent feed is
     * loaded. Any failure gives an empty list, never null.
     */
    @Override
    public final List<ItemInfo> downloadLinks() {
        S500Api api = new S500Api(mIsort, mIsNsfwEnabled);

        List<ItemInfo> list;

        try {
            if (mIsCategory) {

                list = api.category(mPage, getCategoryString());
            }
            else if (mIsSearch) {

                list = api.search(mPage, mFilter);
            }
            else {
                list = api.loadRecent(mPage);
            }
        }
        catch (Exception e) {
            Utils.logEx();
            list = new ArrayList<ItemInfo>();
        }

        return list;
    }
}
