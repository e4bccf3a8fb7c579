package com.sm3.model;

/** The tables of the news and promotions screens (News_Promotions), synced from the feed by FeedUpdater. */
public class Tables {
    /** Promotions of the directory's businesses: one a row, with its picture. */
    public static final String PROMOTIONS_TABLE = "tbl_promotion";
    /** Profiles of the directory's businesses: one a row, with its picture. */
    public static final String BUSINESS_PROFILES_TABLE = "tbl_business_profile";
}
