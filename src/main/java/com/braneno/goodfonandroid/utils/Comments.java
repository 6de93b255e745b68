/*
 * Builds a comment thread for an item and shows it through an Android BaseAdapter. Comments are
 * appended in arrival order to one flat list. addToParent links each comment to a parent found by
 * sid, while add infers the parent from each comment's level and the comments added before it.
 * CommentsAdapter copies that flat list once when it is created and indents each row by its level.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Comments {

	public final static class Comment {

		public int vote;
		public int level;
		public String sid;
		public String date;
		public String text;
		public String user;
		public String voteString;
		public Comment parent;
		public final List<Comment> childs = new ArrayList<Comment>();

		/**
		 * Orders by vote ascending, then by the date string compared lexically; e.g. votes 3 and 5
		 * give -2, so the 3-vote comment comes first. Tied votes need non-null dates on both
		 * sides.
		 */
		public static final Comparator<Comment> SORT_VOTE = new Comparator<Comment>() {
			@Override
			public final int compare(Comment l, Comment r) {
				int i = l.vote - r.vote;
				if (i == 0) //same vote, sort by date
					return l.date.compareTo(r.date);
				return i; 
			}	
		};

	}

	public final static class CommentsAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final Comment[] comments;

		/**
		 * Snapshots the comments into an array sized by getTotalCount, so comments added to c
		 * afterwards are not shown by this adapter.
		 */
		public CommentsAdapter(Activity activity, Comments c) {
			inflater = activity.getLayoutInflater();
			comments = new Comment[c.getTotalCount()];
			c.comments.toArray(comments);
		}
		
		@Override
		public final int getCount() {
			return comments.length;
		}

		@Override
		public final Object getItem(int position) {
			return position;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// New rows get a Holder with position -1, so the bind block below always runs for
			// them.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comment_item, null);
				Holder holder = new Holder();
				holder.text = (TextView) convertView.findViewById(R.id.comment_text);
				holder.date = (TextView) convertView.findViewById(R.id.comment_date);
				holder.user = (TextView) convertView.findViewById(R.id.comment_user);
				holder.vote = (TextView) convertView.findViewById(R.id.comment_vote);
				holder.position = -1;
				convertView.setTag(holder);
			}
			Holder holder = (Holder) convertView.getTag();
			// A recycled row already bound to this position keeps its texts; otherwise all four
			// texts and the indent are rebound.
			if (holder.position != position) {
				Comment comment = comments[position];
				holder.position = position;
				holder.text.setText(comment.text);
				holder.date.setText(comment.date);
				holder.user.setText(comment.user);
				holder.vote.setText(comment.voteString);
				// The indent is level times 8 pixels: a level 2 reply gets a left padding of 16.
				convertView.setPadding(comment.level << 3, 0, 0, 0);
			}
			return convertView;
		}
		
		private final static class Holder {
			int position;
			TextView text;
			TextView date;
			TextView user;
			TextView vote;
		}
		
	}
	
	/**
	 * Flat list in insertion order, which is also the display order, so a reply appears after
	 * whatever was added before it, not necessarily right under its parent.
	 */
	private final List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Used only by add, which inserts each comment at index thisLevel, so that index holds the
	 * latest comment of the current depth.
	 */
	private final List<Comment> lastList = new ArrayList<Comment>();
	/**
	 * Maps a comment sid to its index in comments; a repeated sid points to the newer comment.
	 */
	private final Map<String,Integer> sidMap = new HashMap<String,Integer>();
	private Comment current;
	private int thisLevel;
	
	final int getTotalCount() {
		return comments.size();
	}

	/**
	 * The parent must have been added earlier. An unknown parent sid is logged, and the comment
	 * becomes level 0 with no parent.
	 */
	public final void addToParent(String parentSid, Comment c) {
		if (parentSid == null) { 
			c.level = 0;
			comments.add(c);
			sidMap.put(c.sid, comments.size() - 1);
		} else {
			Integer parentLocation = sidMap.get(parentSid);
			if (parentLocation != null) {
				Comment parentComment = comments.get(parentLocation);
				int parentLevel = parentComment.level;
				c.level = parentLevel + 1;
				parentComment.childs.add(c);
				c.parent = parentComment;
				comments.add(c);
				sidMap.put(c.sid, comments.size() - 1);
			} else {
				Utils.log("no parent founded, but link exists: " + parentSid + " parentLocation: ");
				c.level = 0;
				comments.add(c);
				sidMap.put(c.sid, comments.size() - 1);
			}
		}
	}

	/**
	 * Infers the parent from c.level, which is kept as given. Going deeper moves only one step and
	 * needs an entry at index thisLevel: a first comment with level 1 finds lastList empty, so it
	 * stays top-level with no parent.
	 */
	public final void add(Comment c) {
		if (c.level < thisLevel) {
			int level = c.level;
			// the parent is the last comment one level up; a top-level comment has none
			current = level == 0 ? null : lastList.get(level - 1);
			thisLevel = level;
		} else if (c.level > thisLevel && lastList.size() != thisLevel) {
			current = lastList.get(thisLevel);
			++thisLevel;
		}
		comments.add(c);
		// add(index, ...) inserts rather than replaces, shifting deeper entries up by one.
		lastList.add(thisLevel, c);
		c.parent = current;
		if (current != null)
			current.childs.add(c);
	}
	
	public final CommentsAdapter newCommentsAdapter(Activity activity) {
		return new CommentsAdapter(activity, this);
	}
	
}
