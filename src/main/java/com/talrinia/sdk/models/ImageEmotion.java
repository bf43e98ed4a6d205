/*
 * Base data for items sorted by date: created and last-seen timestamps kept as strings, a
 * visibility flag, and two comparators over those strings. Both comparators put the newest first
 * by comparing s2 to s1. This matches time order only when every value uses one fixed-width
 * format, such as yyyy-MM-dd HH:mm:ss.
 */
package com.talrinia.sdk.models;

import java.util.Comparator;

public class ImageEmotion{
	/**
	 * Both start empty. Under the descending comparators, "" sorts after every non-empty value.
	 */
	public String created_at = "";
	public String last_seen_at = "";
	public boolean isVisible = true;

	public String getLast_seen_at() {
		return last_seen_at;
	}

	public void setLast_seen_at(String last_seen_at) {
		this.last_seen_at = last_seen_at;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setIsVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
	
	public static Comparator<ImageEmotion> getByCreatedAt(){
		Comparator<ImageEmotion> comp = new Comparator<ImageEmotion>() {
			@Override
			public int compare(ImageEmotion s1, ImageEmotion s2) {
				return s2.getCreated_at().compareTo(s1.getCreated_at());
			}
		};
		return comp;
	}

	public static Comparator<ImageEmotion> getByLastSeen(){
		Comparator<ImageEmotion> comp = new Comparator<ImageEmotion>() {
			@Override
			public int compare(ImageEmotion s1, ImageEmotion s2) {
				return s2.getLast_seen_at().compareTo(s1.getLast_seen_at());
			}
		};
		return comp;
	}

}
