package com.ixbenix.rock95.android.json;

/**
 * Element type of TrafficRequest's profile_points, which nothing fills yet.
 */
public class ProfilePoints {
}
