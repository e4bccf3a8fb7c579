/*
 * Carries fifteen int and string grids between Android components as a Parcelable. Callers fill it
 * through setters, or through setSectionGroups for the six section grids, and read it back with
 * the getters. writeToParcel and the Parcel constructor walk the fields in the same fixed order,
 * passing each grid through the write/read helper pair for its element type. A null grid, an empty
 * grid, a null row and an empty row are each written as a zero count, so they all come back as
 * null.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.os.Parcel;
import android.os.Parcelable;

public class NearestIntentExtraInfo implements Parcelable {
	private int[][] indexList, idList, rangeList, countList;
	private String[][] nameList, altNameList, codeList, labelList, sectionAList, sectionBList, 
						sectionCList, sectionDList, sectionEList, sectionFList, resultList;

	public NearestIntentExtraInfo() {
		
	}
	
	
	/**
	 * Reads a grid in the layout writeIntGrid produces: a row count, then for each row a length
	 * followed by the array as Parcel stores it. A count of 0 gives null and a row length of 0
	 * leaves that row null; for example, rows {1,2,3} and {} are written as 2, 3, array, 0 and
	 * read back as {{1,2,3}, null}.
	 */
	private int[][] readIntGrid(Parcel in) {
		int c = (in.readInt());
		int[][] vals = null;
		
		if (c > 0) {
			vals = new int[c][];
			
			for (int i = 0; i < c; i++) {
				int s = in.readInt();
				
				if (s >= 1) {
					vals[i] = new int[s];
				
					// readIntArray fills an existing array in place, so the row must first be
					// allocated with the stored length.
					in.readIntArray(vals[i]);
				}
			}
		}
	
		
		return vals;
	}
	
	
	/**
	 * Same layout and null rules as readIntGrid; readStringArray likewise fills a preallocated
	 * array.
	 */
	private String[][] readStringGrid(Parcel in) {
		int c = (in.readInt());
		String[][] vals = null;
		
		if (c > 0) {
			vals = new String[c][];
			
			for (int i = 0; i < c; i++) {
				int s = in.readInt();
				
				if (s >= 1) {
					vals[i] = new String[s];
				
					in.readStringArray(vals[i]);
				}
			}
		}
		
		return vals;
	}
	
	
	private void writeIntGrid(int[][] list, Parcel out) {
		// A null grid is written as count 0, the same as an empty one, so both read back as null.
		int c = (list != null ? list.length : 0);
		out.writeInt(c);
		
		if (c > 0) {
			for (int j = 0; j < c; j++) {
				// Null and empty rows share the 0 marker, so the reader cannot tell them apart and
				// returns null for both.
				if (list[j] != null && list[j].length > 0) {
					out.writeInt(list[j].length);
					
					out.writeIntArray(list[j]);
				} else {
					out.writeInt(0);
				}
			}
		}
	}
	
	
	private void writeStringGrid(String[][] list, Parcel out) {
		int c = (list != null ? list.length : 0);
		out.writeInt(c);
		
		if (c > 0) {
			for (int j = 0; j < c; j++) {
				if (list[j] != null && list[j].length > 0) {
					out.writeInt(list[j].length);
					
					out.writeStringArray(list[j]);
				} else {
					out.writeInt(0);
				}
			}
		}
	}
	
	
	public String[][] getResultList() {
		return resultList;
	}
	
	
	/**
	 * Returns the six section grids as two groups of three, A, B, C and then D, E, F, which is the
	 * shape setSectionGroups accepts.
	 */
	public String[][][][] getSectionGroups() {
		return new String[][][][] {
			{ sectionAList, sectionBList, sectionCList },
			{ sectionDList, sectionEList, sectionFList }
		};
	}
	
	
	public int[][] getIndexList() {
		return indexList;
	}
	
	
	public String[][] getCodeList() {
		return codeList;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	public String[][] getLabelList() {
		return labelList;
	}
	
	
	public int[][] getRangeList() {
		return rangeList;
	}
	
	
	public int[][] getCountList() {
		return countList;
	}

	
	public int[][] getIdList() {
		return idList;
	}
	
	
	public String[][] getNameList() {
		return nameList;
	}
	
	
	public String[][] getAltNameList() {
		return altNameList;
	}

	
	public void setResultList(String[][] list) {
		resultList = list;
	}	
	
	
	public void setSectionGroups(String[][][][] groups) {
		// A null argument leaves all six fields unchanged, while a null group clears its three
		// fields; a non-null group must hold at least three entries.
		if (groups == null) return;
		
		if (groups[0] != null) {
			sectionAList = groups[0][0];
			sectionBList = groups[0][1];
			sectionCList = groups[0][2];
		} else {
			sectionAList = null;
			sectionBList = null;
			sectionCList = null;
		}
		
		if (groups[1] != null) {
			sectionDList = groups[1][0];
			sectionEList = groups[1][1];
			sectionFList = groups[1][2];
		} else {
			sectionDList = null;
			sectionEList = null;
			sectionFList = null;
		}
	}

	
	public void setIndexList(int[][] list) {
		indexList = list;
	}

	
	public void setCodeList(String[][] list) {
		codeList = list;
	}
	
	
	public void setLabelList(String[][] list) {
		labelList = list;
	}	
	
	
	public void setRangeList(int[][] list) {
		rangeList = list;
	}
	
	
	public void setCountList(int[][] list) {
		countList = list;
	}

	
	public void setIdList(int[][] list) {
		idList = list;
	}
	
	
	public void setNameList(String[][] list) {
		nameList = list;
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		this.writeStringGrid(nameList, out);
		this.writeStringGrid(altNameList, out);
		this.writeIntGrid(idList, out);
		this.writeStringGrid(codeList, out);
		this.writeStringGrid(labelList, out);
		this.writeIntGrid(indexList, out);
		this.writeStringGrid(sectionAList, out);
		this.writeStringGrid(sectionBList, out);
		this.writeStringGrid(sectionCList, out);
		this.writeIntGrid(countList, out);
		this.writeStringGrid(sectionDList, out);
		this.writeStringGrid(sectionEList, out);
		this.writeStringGrid(sectionFList, out);
		this.writeIntGrid(rangeList, out);
		this.writeStringGrid(resultList, out);
	}

	
	public void setAltNameList(String[][] list) {
		altNameList = list;
	}
	
	
	/**
	 * Android rebuilds instances from a Parcel through this static creator.
	 */
	public static final Parcelable.Creator<NearestIntentExtraInfo> CREATOR = new Parcelable.Creator<NearestIntentExtraInfo>() {
	
		@Override
		public NearestIntentExtraInfo createFromParcel(Parcel source) {			
			return new NearestIntentExtraInfo(source);
		}

		@Override
		public NearestIntentExtraInfo[] newArray(int size) {
			return new NearestIntentExtraInfo[size];
		}
		
	};
	
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them.
	 */
	protected NearestIntentExtraInfo(Parcel in) {
		this.nameList = this.readStringGrid(in);
		this.altNameList = this.readStringGrid(in);
		this.idList = this.readIntGrid(in);
		this.codeList = this.readStringGrid(in);
		this.labelList = this.readStringGrid(in);
		this.indexList = this.readIntGrid(in);		
		this.sectionAList = this.readStringGrid(in);		
		this.sectionBList = this.readStringGrid(in);		
		this.sectionCList = this.readStringGrid(in);	
		this.countList = this.readIntGrid(in);
		this.sectionDList = this.readStringGrid(in);		
		this.sectionEList = this.readStringGrid(in);		
		this.sectionFList = this.readStringGrid(in);	
		this.rangeList = this.readIntGrid(in);
		this.resultList = this.readStringGrid(in);
	}
}
