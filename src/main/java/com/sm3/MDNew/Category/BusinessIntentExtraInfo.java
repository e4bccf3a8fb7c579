/*
 * Carries one business listing's data between activities as a Parcelable. It holds three nested
 * string tables (nearby, featured and all items), eleven flat string arrays, a title, a count and
 * a type. writeToParcel flattens the fields in a fixed order, with a length before each array, and
 * the Parcel constructor, reached through CREATOR, reads them back in exactly that order, so the
 * two must be changed together. clone copies every field reference into a new instance, so a copy
 * shares its arrays with the original.
 */
package com.sm3.MDNew.Category;

import android.os.Parcel;
import android.os.Parcelable;

public class BusinessIntentExtraInfo implements Parcelable,Cloneable {
	
	
	 /**
	  * Three levels: groups, rows in a group, and cells in a row. The splash screens take
	  * nearbyItems[0][0] as their row and read cells 8 and 11 from it.
	  */
	 private String[][][] nearbyItems;
	 private String[][][] allItems;
	 public String[][][] getAllItems() {
		return allItems;
	}
	
	public void setAllItems(String[][][] allItems) {
		this.allItems = allItems;
	}
	private String[][][] featuredItems;
	private String[] headers;
	private String[] subtitles;
	private String[] phones;;
	private String[] links;
	private String[] emails;
	private String[] addresses;
	private String[] notes;
	private String[] footers;
	private String[] icons;
	private String[] images;
	private String[] tags;
	private String title;
	public void setPhones(String[] phones) {
		this.phones = phones;
	}
	public void setLinks(String[] links) {
		this.links = links;
	}
	private int count;
	
	private int type;
	public void setHeaders(String[] headers) {
		this.headers = headers;
	}
	public void setNearbyItems(String[][][] nearbyItems) {
		this.nearbyItems = nearbyItems;
	}
	public void setFeaturedItems(String[][][] featuredItems) {
		this.featuredItems = featuredItems;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setIcons(String[] icons) {
		this.icons = icons;
	}
	public void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTags(String[] tags) {
		this.tags = tags;
	}
	public void setEmails(String[] emails) {
		this.emails = emails;
	}
	public void setSubtitles(String[] subtitles) {
		this.subtitles = subtitles;
	}
	public void setNotes(String[] notes) {
		this.notes = notes;
	}
	public void setFooters(String[] footers) {
		this.footers = footers;
	}
	public void setImages(String[] images) {
		this.images = images;
	}
	
	/**
	 * Builds the copy through the setters instead of super.clone, so nothing in this body throws
	 * despite the declared exception. Setting a field on the copy leaves the original untouched,
	 * but writing into a shared array changes both.
	 */
	@Override
	public BusinessIntentExtraInfo clone() throws CloneNotSupportedException {

		BusinessIntentExtraInfo b = new BusinessIntentExtraInfo();

		b.setAllItems(allItems);
		b.setNearbyItems(nearbyItems);
		b.setFeaturedItems(featuredItems);
		b.setPhones(phones);
		b.setEmails(emails);
		b.setLinks(links);
		b.setHeaders(headers);
		b.setFooters(footers);
		b.setSubtitles(subtitles);
		b.setImages(images);
		b.setIcons(icons);
		b.setTitle(title);
		b.setTags(tags);
		b.setNotes(notes);
		b.setCount(count);
		b.setAddresses(addresses);
		b.setType(type);
		return b;
	}
	public String[] getImages() {
		return images;
	}
	public String[][][] getNearbyItems() {
		return nearbyItems;
	}
	public String[] getPhones() {
		return phones;
	}
	/**
	 * Zero, because the parcel holds only ints and strings and no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	public String[] getLinks() {
		return links;
	}
	public String[] getHeaders() {
		return headers;
	}
	public String[][][] getFeaturedItems() {
		return featuredItems;
	}
	public int getType() {
		return type;
	}
	public String[] getIcons() {
		return icons;
	}
	public String[] getAddresses() {
		return addresses;
	}
	public int getCount() {
		return count;
	}
	public String getTitle() {
		return title;
	}
	public String[] getTags() {
		return tags;
	}
	public String[] getEmails() {
		return emails;
	}
	public String[] getSubtitles() {
		return subtitles;
	}
	public String[] getNotes() {
		return notes;
	}
	public String[] getFooters() {
		return footers;
	}
	
	/**
	 * Layout of a nested table: its outer length, then a row count for each group, then a cell
	 * count for each row, followed by that row's array when the count is positive. For nearbyItems
	 * = {{{"a","b"}, null}} this writes 1, 2, 2, the array "a","b", then 0. writeStringArray puts
	 * its own length in front of the strings, so each positive cell count appears twice in the
	 * stream.
	 */
	public void writeToParcel(Parcel out, int flags) {
		int var_size = 0;
		int sub_size = 0;
		int itm_size = 0;
		
		// A null table writes 0, the same as an empty one, so the reader cannot tell the two
		// apart.
		var_size = nearbyItems != null ? nearbyItems.length : 0;
		out.writeInt(var_size);
		for(int i=0;i<var_size;i++){
			
			// A null group writes a row count of 0 and nothing after it.
			sub_size = nearbyItems[i] !=null ? nearbyItems[i].length : 0;
			
			out.writeInt(sub_size);
			for(int j=0;j<sub_size;j++){
				itm_size = nearbyItems[i][j] != null ? nearbyItems[i][j].length : 0;
				if(itm_size > 0){
					out.writeInt(itm_size);
					out.writeStringArray(nearbyItems[i][j]);
				}else{
					out.writeInt(0);
				}
			}
		}
		
		// featuredItems and allItems use the same layout and must follow nearbyItems in this
		// order: nearby, featured, all.
		var_size = featuredItems !=null ? featuredItems.length : 0;
		out.writeInt(var_size);
		for(int i=0;i<var_size;i++){
			
			sub_size = featuredItems[i] !=null ? featuredItems[i].length : 0;
			
			out.writeInt(sub_size);
			for(int j=0;j<sub_size;j++){
				itm_size = featuredItems[i][j] != null ? featuredItems[i][j].length : 0;
				if(itm_size > 0){
					out.writeInt(itm_size);
					out.writeStringArray(featuredItems[i][j]);
				}else{
					out.writeInt(0);
				}
			}
		}
		
		var_size = allItems !=null ? allItems.length : 0;
		out.writeInt(var_size);
		for(int i=0;i<var_size;i++){
			
			sub_size = allItems[i] !=null ? allItems[i].length : 0;
			
			out.writeInt(sub_size);
			for(int j=0;j<sub_size;j++){
				itm_size = allItems[i][j] != null ? allItems[i][j].length : 0;
				if(itm_size > 0){
					out.writeInt(itm_size);
					out.writeStringArray(allItems[i][j]);
				}else{
					out.writeInt(0);
				}
			}
		}
		
		
		
		// Each flat array is its length, followed by the strings only when that length is
		// positive. The sequence headers, footers, subtitles, images, links, icons, tags, notes,
		// phones, emails is the one the constructor reads.
		var_size = headers !=null ? headers.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(headers);
				
			}
			var_size = footers !=null ? footers.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(footers);
			}
			
			var_size = subtitles !=null ? subtitles.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(subtitles);
			}
			
			
			var_size = images !=null ? images.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(images);
			}
			
			var_size = links !=null ? links.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(links);
			}
			
			var_size = icons !=null ? icons.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(icons);
			}
			
			
			var_size = tags !=null ? tags.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(tags);
				
			}
			
			var_size = notes !=null ? notes.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(notes);
				
			}
			
			var_size = phones !=null ? phones.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(phones);
			}
			
			var_size = emails !=null ? emails.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(emails);
			}
			
			
			// writeString accepts null, so a missing title comes back as null. Title and count sit
			// between emails and addresses, and type is written last.
			out.writeString(title);
			out.writeInt(count);
			
			var_size = addresses !=null ? addresses.length : 0;
			out.writeInt(var_size);
			if(var_size>0){
				out.writeStringArray(addresses);
			}
			
			
			out.writeInt(type);
					
	
	}
	
	/**
	 * The framework uses this to rebuild instances from a Parcel, for example when an activity
	 * reads this object from its intent extras.
	 */
	public static Parcelable.Creator<BusinessIntentExtraInfo> CREATOR = new Parcelable.Creator<BusinessIntentExtraInfo>() {
		public BusinessIntentExtraInfo createFromParcel(Parcel p) {
			return new BusinessIntentExtraInfo(p);
		}
		public BusinessIntentExtraInfo[] newArray(int size) {
			return new BusinessIntentExtraInfo[size];
		}
	};
	
	/**
	 * Leaves every array and the title null, and count and type 0; callers fill the fields through
	 * the setters.
	 */
	public BusinessIntentExtraInfo(){
		
	}
	/**
	 * Reads in the order writeToParcel wrote. Any length of 0 leaves the field or slot null, so
	 * arrays that were empty when written come back as null.
	 */
	public BusinessIntentExtraInfo(Parcel p) {
		int var_size = 0;
		int sub_size = 0;
		int itm_size = 0;
		var_size = p.readInt();
		if(var_size >0){
			
			this.nearbyItems = new String[var_size][][];
			for(int i=0; i<var_size; i++){
				sub_size = p.readInt();
				// A group written with 0 rows keeps a null slot, so the outer array may hold nulls
				// after reading.
				if(sub_size >= 1){
					this.nearbyItems[i] = new String[sub_size][];
					for(int j=0;j<sub_size;j++){
						itm_size = p.readInt();
						// A cell count of 0 leaves this row null. Otherwise the array is presized
						// so readStringArray can fill it, and that method expects the length it
						// reads to match the array's length.
						if(itm_size >= 1){
							this.nearbyItems[i][j] = new String[itm_size];
							p.readStringArray(this.nearbyItems[i][j]);
						}
					}
					
				}
			}
		}
		
		var_size = p.readInt();
		if(var_size >0){
			
			this.featuredItems = new String[var_size][][];
			for(int i=0; i<var_size; i++){
				sub_size = p.readInt();
				if(sub_size >= 1){
					this.featuredItems[i] = new String[sub_size][];
					for(int j=0;j<sub_size;j++){
						itm_size = p.readInt();
						if(itm_size >= 1){
							this.featuredItems[i][j] = new String[itm_size];
							p.readStringArray(this.featuredItems[i][j]);
						}
					}
					
				}
			}
		}
		
		var_size = p.readInt();
		if(var_size >0){
			
			this.allItems = new String[var_size][][];
			for(int i=0; i<var_size; i++){
				sub_size = p.readInt();
				if(sub_size >= 1){
					this.allItems[i] = new String[sub_size][];
					for(int j=0;j<sub_size;j++){
						itm_size = p.readInt();
						if(itm_size >= 1){
							this.allItems[i][j] = new String[itm_size];
							p.readStringArray(this.allItems[i][j]);
						}
					}
					
				}
			}
		}
		
								
			
			// Each flat field reads its count and, only when that count is positive, a presized
			// array. With a count of 0 the field stays null rather than becoming an empty array.
			var_size = p.readInt();
			if(var_size >0){
				this.headers = new String[var_size];
				p.readStringArray(headers);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.footers = new String[var_size];
				p.readStringArray(footers);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.subtitles = new String[var_size];
				p.readStringArray(subtitles);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.images = new String[var_size];
				p.readStringArray(images);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.links = new String[var_size];
				p.readStringArray(links);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.icons = new String[var_size];
				p.readStringArray(icons);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.tags = new String[var_size];
				p.readStringArray(tags);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.notes = new String[var_size];
				p.readStringArray(notes);
			}
			
			var_size = p.readInt();
			if(var_size >0){
				this.phones = new String[var_size];
				p.readStringArray(phones);
			}
			var_size = p.readInt();
			if(var_size >0){
				this.emails = new String[var_size];
				p.readStringArray(emails);
			}
			// Title goes through the setter while count is assigned directly; both follow emails,
			// exactly as they were written.
			setTitle(p.readString());
			this.count = p.readInt();
			var_size = p.readInt();
			if(var_size >0){
				this.addresses = new String[var_size];
				p.readStringArray(addresses);
			}
			// type is the last value written, so reading it consumes the whole parcel.
			setType( p.readInt());
			
			
			
			
		
	}
	
	

}
