/*
 * Holds the data of one wallpaper item: ids, sizes, URLs, file names, counters, tags and comments.
 * ItemInfoBuilder is a staged builder in which each step returns the next step's object. An
 * ItemInfo is therefore only obtained after every setter has run in a fixed order, ending with
 * setImageType. Tags come from a comma-separated string, and items compare equal by their
 * small-image URL.
 */
package com.braneno.goodfonandroid.utils;

import java.util.regex.Pattern;

public final class ItemInfo {

	/**
	 * Compiled once and shared by every readTags call.
	 */
	private static final Pattern SEP = Pattern.compile(",");

	public final static class TagItem {
		public TagItem(String tagName, String tagId) {
			this.tagName = tagName;
			this.tagId = tagId;
		}
		public final String tagName;
		public final String tagId;
	}

	public static enum ImageType {
		jpg, 
		jpeg,
		gif, 
		png;
		
		/**
		 * .jpg to jpg
		 */
		public static ImageType getFromString(String s) {
			// s must be non-empty, since charAt(0) on an empty string throws. valueOf is
			// case-sensitive, and any unknown name falls back to jpg: ".png" gives png, while
			// ".PNG" gives jpg.
			if (s.charAt(0) == '.') 
				s = s.substring(1, s.length());
			try {
				return ImageType.valueOf(s);
			} catch (IllegalArgumentException e) {
				return jpg;
			}
		}
		
		/**
		 * For example, png gives ".png".
		 */
		public String getExtWithDot() {
			return "." + name();
		}
	}

	public static final class ItemInfoBuilder {
		/**
		 * Every step object is an inner class writing into this one instance. Running a second
		 * chain on the same builder overwrites the fields of the ItemInfo it already returned.
		 */
		private final ItemInfo ii = new ItemInfo();
		public final SetSizes setSid(String sid) {
			ii.sid = sid;
			return new SetSizes();
		}
		public final class SetSizes {
			public final SetUrlSmall setSizes(String sizes) {
				ii.sizes = sizes;
				return new SetUrlSmall();
			}
		}
		public final class SetUrlSmall {
			public final SetUrlBig setUrlSmall(String urlSmall) {
				ii.url_small = urlSmall;
				return new SetUrlBig();
			}

		}
		public final class SetUrlBig {
			public final SetUrlSite setUrlBig(String urlBig) {
				ii.url_big = urlBig;
				return new SetUrlSite();
			}
		}
		public final class SetUrlSite {
			public final SetCatalogName setUrlSite(String urlSite) {
				ii.url_site = urlSite;
				return new SetCatalogName();
			}
		}
		public final class SetCatalogName {
			public final SetUrlOriginal setCatalogName(String catalogName) {
				ii.catalog_name = catalogName;
				return new SetUrlOriginal();
			}
		}
		public final class SetUrlOriginal {
			public final SetUrlThumbBig setUrlOriginal(String urlOriginal) {
				ii.url_original = urlOriginal;
				return new SetUrlThumbBig();
			}
		}
		public final class SetUrlThumbBig {
			public final SetFilenameWall setUrlThumbBig(String urlThumbBig) {
				ii.url_thumb_big = urlThumbBig;
				return new SetFilenameWall();
			}
		}
		public final class SetFilenameWall {
			public final SetFilenameOriginal setFilenameWall(String filanameWall) {
				ii.filename_wall = filanameWall;
				return new SetFilenameOriginal();
			}
		}
		public final class SetFilenameOriginal {
			public final SetVotes setFilenameOriginal(String filenameOriginal) {
				ii.filename_original = filenameOriginal;
				return new SetVotes();
			}
		}
		public final class SetVotes {
			public final SetDownloads setVotes(String votes) {
				ii.votes = votes;
				return new SetDownloads();
			}
		}
		public final class SetDownloads {
			public final SetDate setDownloads(String downloads) {
				ii.downloads = downloads;
				return new SetDate();
			}
		}
		public final class SetDate {
			public final SetUser setDate(String date) {
				ii.date = date;
				return new SetUser();
			}
		}
		public final class SetUser {
			public final SetFavs setUser(String user) {
				ii.user = user;
				return new SetFavs();
			}
		}
		public final class SetFavs {
			public final SetSiteId setFavs(String favs) {
				ii.favs = favs;
				return new SetSiteId();
			}
		}
		public final class SetSiteId {
			public final SetIndex setSiteId(int siteId) {
				ii.site_id = siteId;
				return new SetIndex();
			}
		}
		public final class SetIndex {
			/**
			 * This step and the three after it take no arguments and store fixed values: index 0,
			 * showAdds true, no tags and no comments.
			 */
			public final SetShowAdds setIndex() {
				ii.index = 0;
				return new SetShowAdds();
			}
		}
		public final class SetShowAdds {
			public final SetTagItems setShowAdds() {
				ii.showAdds = true;
				return new SetTagItems();
			}
		}
		public final class SetTagItems {
			public final SetComments setTagItems() {
				ii.tags = null;
				return new SetComments();
			}
		}
		public final class SetComments {
			public final SetImageType setComments() {
				ii.comments = null;
				return new SetImageType();
			}
		}
		public final class SetImageType {
			public final ItemInfo setImageType(ImageType imageType) {
				ii.imageType = imageType;
				return ii;
			}
		}
	}

	public String sid; // id on site

	public String sizes;

	public String url_small;

	public String url_big;

	public String url_site;

	//category
	public String catalog_name;

	public String url_original;

	public String url_thumb_big;

	public String filename_wall;
	public String filename_original;

	/**
	 * Stays jpg unless setImageType sets another type.
	 */
	public ImageType imageType = ImageType.jpg;

	public String votes;
	
	public String downloads;
	
	public String date;

	public String user;
	
	public String favs;
	
	public int site_id;

	public int index;
	
	public boolean showAdds;
	
	public TagItem[] tags;

	public Comments comments;

	/**
	 * Name and id are both the raw piece. Null or empty input leaves tags as it was. Trailing
	 * empty pieces are dropped and spaces are kept: "a,b," gives two tags, and "a, b" gives "a"
	 * and " b".
	 */
	public final void readTags(String sTags) {
		if (sTags != null && !sTags.isEmpty()) {
	        String[] sTag = SEP.split(sTags);
	        tags = new TagItem[sTag.length];
	        for (int j = 0; j < sTag.length; ++j)
	        	tags[j] = new TagItem(sTag[j], sTag[j]);
		}
	}

	/**
	 * Returns null, not an empty array, when tags is unset; the order matches tags, as in
	 * getTagsNames.
	 */
	public final String[] getTagsIds() {
		if (tags == null) 
			return null;
		int tagsCount = tags.length;
		String[] stags = new String[tagsCount];
		for (int i = 0; i < tagsCount; ++i)
			stags[i] = tags[i].tagId;
		return stags;
	}

	public final String[] getTagsNames() {
		if (tags == null) 
			return null;
		int tagsCount = tags.length;
		String[] stags = new String[tagsCount];
		for (int i = 0; i < tagsCount; ++i)
			stags[i] = tags[i].tagName;
		return stags;
	}
	
	/**
	 * Equality rests only on url_small. When either side has none, the result is false, even for
	 * the same object. hashCode returns 0 for a null url_small, and equal items share one hash.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o instanceof ItemInfo && url_small != null && ((ItemInfo)o).url_small != null)
			return url_small.equals(((ItemInfo)o).url_small);
		return false;
	}

	@Override
	public final int hashCode() {
		return url_small == null ? 0 : url_small.hashCode();
	};

}
