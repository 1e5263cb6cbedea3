package com.ixbenix.rock95.android.fragments;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Adds no behaviour to SupportMapFragment.
 */
public class CustomMapFragment extends SupportMapFragment {

}
