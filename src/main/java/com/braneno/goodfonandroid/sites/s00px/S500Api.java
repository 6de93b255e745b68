/*
 * Wraps the 500px v1 HTTP API. Each list call (category, search, loadRecent) starts from
 * getParameters, adds its own keys, fetches JSON through the inherited getLineHttps, and converts
 * the photos array into ItemInfo entries with parseJsonItems. getImageInfo later completes one
 * such entry, looked up by its sid, with a larger image URL, nested comments and tags. The list
 * calls read sortName and isNsfwEnabled, and only the two-argument constructor sets those;
 * getImageInfo reads neither.
 */
package com.braneno.goodfonandroid.sites.s00px;

import com.braneno.goodfonandroid.sites.Api;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class S500Api extends Api {


	
    private final int perPage = 50;

    /**
     * Indexed by the caller's sort choice, so for example isort 1 sends sort=rating.
     */
    String[] sort = {"created_at", "rating", "times_viewed", "votes_count", "favorites_count", "comments_count", "taken_at"};

    String sortName;

    private final String apiKey = "YOUR_500PX_CONSUMER_KEY";

    private boolean isNsfwEnabled;


	/**
	 * Leaves sortName null and isNsfwEnabled false. getImageInfo uses neither.
	 */
	public S500Api() {
	}
	
	
	
	public S500Api(int isort, boolean isNsfwEnabled) {
		
    	// An isort outside 0..6 throws ArrayIndexOutOfBoundsException here, before any request is
    	// made.
    	this.sortName = sort[isort];
    	this.isNsfwEnabled = isNsfwEnabled;
	}
	
	
	

	public final List<ItemInfo> category(int page, String category) throws IOException, JSONException {
		final List<Parameter> params = getParameters(page);

        // restrict the search to the given category
        params.add(new Parameter("only", category));
        final String answer = getLineHttps("api.500px.com/v1/photos/search", params);
        return parseJsonItems(new JSONObject(answer));
    }


	public final List<ItemInfo> loadRecent(int page) throws IOException, JSONException {
        final List<Parameter> params = getParameters(page);
        // added three keys
        params.add(new Parameter("feature", "upcoming"));
        params.add(new Parameter("include_store", "store_download"));
        params.add(new Parameter("include_states", "voted"));

        final String answer = getLineHttps("api.500px.com/v1/photos", params);
        return parseJsonItems(new JSONObject(answer));
    }
	
	
	private List<Parameter> getParameters(int page) {
        final List<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("consumer_key", apiKey));
        params.add(new Parameter("rpp", perPage));
        // A page of 0 or below sends no page key at all.
        if (page > 0)
            params.add(new Parameter("page", page));
        params.add(new Parameter("sort", sortName));

        return params;
    }

	
	private List<ItemInfo> parseJsonItems(JSONObject answer) throws JSONException {
        final List<ItemInfo> list = new ArrayList<ItemInfo>();

        // An answer without a photos key yields an empty list rather than an error.
        if (answer.has("photos")) {
            final JSONArray photos = answer.getJSONArray("photos");
            final int count = photos.length();
            
            for (int i = 0; i < count; ++i) {
                final JSONObject item = photos.getJSONObject(i);
                // With NSFW disabled, each photo must carry a boolean nsfw field; a missing field
                // makes getBoolean throw, which abandons the whole page.
                if (!isNsfwEnabled && item.getBoolean("nsfw")) continue;
				final ItemInfo ii = new ItemInfo();
				// getString turns the numeric width and height into text, so 1920 and 1080 become
				// "1920x1080", which also feeds the file name below.
				ii.sizes = item.getString("width") + "x" + item.getString("height");
                ii.sid = item.getString("id");
                ii.catalog_name = item.getString("name") + ' ' + item.getString("description");
                ii.favs = item.getString("rating");
                ii.date = item.getString("created_at");
                ii.user = item.getJSONObject("user").getString("username");

                ii.url_small = item.getString("image_url");

                ii.site_id = SitesManager.Site.S00px.ordinal();
                
				
                // Tags stay null here; getImageInfo fills them in when the detail page is loaded.
                ii.tags = null;
                

                ii.url_site = "http://500px.com/photo/" + ii.sid;
                ii.filename_wall = SitesManager.getFileNameForSize(ii, ii.sizes);
                ii.filename_original = ii.filename_wall; 
                ii.showAdds = true;
                ii.imageType = ItemInfo.ImageType.jpg;
                
                list.add(ii);
            }
        }

        return list;
    }


	
	public final List<ItemInfo> search(int page, String request) throws JSONException, IOException {
		final List<Parameter> params = getParameters(page);

        params.add(new Parameter("term", request));
        final String answer = getLineHttps("api.500px.com/v1/photos/search", params);
        return parseJsonItems(new JSONObject(answer));	
 
	}
    
    
    
	//http://api.500px.com/v1/photos/:id
	
	
	public final void getImageInfo(ItemInfo ii) throws IOException, JSONException {
		
			List<Parameter> params = new ArrayList<Parameter>();
			params.add(new Parameter("consumer_key", apiKey));
			// Asks for image size 4 so that the URL returned below ends in "4.jpg", which is then
			// rewritten.
			params.add(new Parameter("image_size", 4));
			params.add(new Parameter("comments", 1));
			params.add(new Parameter("tags", 1));
			
	        final String answer = getLineHttps("api.500px.com/v1/photos/" + ii.sid, params);       
	        JSONObject json = new JSONObject(answer);
	        
			if (json.has("photo")) {
	
				
				// Only the first entry of the photo's images array is used.
				JSONObject image = json.getJSONObject("photo").getJSONArray("images").getJSONObject(0);
	        	
	        
		        ii.url_original = image.getString("url");
		        // Swaps the size suffix, turning ".../4.jpg" into ".../2048.jpg"; the big and
		        // thumbnail URLs then reuse this same address.
		        ii.url_original = ii.url_original.replace("4.jpg", "2048.jpg");
				
		        ii.url_big = ii.url_original;
		        ii.url_thumb_big = ii.url_original;
			}
	        
	        
			if (json.has("comments")) {
				
				JSONArray jsonComments = json.getJSONArray("comments");
		        final int length = jsonComments.length();
		        // Each call replaces any earlier comments on the item with a fresh tree.
		        ii.comments = new Comments();
		        
				for (int i = 0; i < length; i++) {
										 
					JSONObject commentJson = jsonComments.getJSONObject(i);
					
					Comments.Comment comment = new Comments.Comment();
					
					comment.sid = commentJson.getString("id");
					comment.user = commentJson.getString("user_id");
					comment.date = commentJson.getString("created_at");
					comment.text = commentJson.getString("body");
					
					
					String parentSid = commentJson.getString("parent_id");
					
					
					// Comments whose parent_id reads as the text "null" go to the top level; the
					// others are attached under the comment whose id matches parent_id.
					if ("null".equals(parentSid)) {
						ii.comments.add(comment);
					}
					else {
						ii.comments.addToParent(parentSid, comment);
					}
				}
			}
			
			if (json.has("tags")) {
				JSONArray jsonTags = json.getJSONArray("tags");
				final int count = jsonTags.length();

				// The array is sized to the tag count, and each tag name serves as both fields of
				// its TagItem.
				ii.tags = new ItemInfo.TagItem[count];

				for (int i = 0; i < count; i++) {
					String tagname = jsonTags.getString(i);
					ii.tags[i] = new ItemInfo.TagItem(tagname, tagname);
				}
			}
		}
	
	
}
