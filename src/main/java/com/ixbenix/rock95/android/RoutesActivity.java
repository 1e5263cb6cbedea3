/*
 * Hosts three tabs for recent, saved and community routes, and a footer with a route finder button
 * and either a record button or a hotspots button, chosen by configuration. Each tab is its own
 * activity, started with the two mode flags copied from this screen's intent, so the tabs know
 * whether to return a profile or ask for an alternate route. Results from the route finder are
 * passed up to this screen's caller: RESULT_OK copies the chosen route's details into the result,
 * and the record and activate codes are forwarded as the screen closes. The record button sits in
 * a static field that the community tab passes to GUIUtilities.recordClicked.
 */
package com.ixbenix.rock95.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

/*
 * This class acts as a tab host for the recent, saved and community routes tabs.
 */
public class RoutesActivity extends TabActivity{
	/**
	 * Result codes exchanged with child and calling screens; they lie above RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so they cannot be confused with them.
	 */
	private static final int ROUTES_SELECT = 12;
	public static final int ROUTES_ACTIVATE_AND_GET_ALT = 15;
	public static final int ROUTES_RECORD = 13;
	public static final int ROUTES_ACTIVATE = 14;
	
	/**
	 * Static so the community tab can hand this button to GUIUtilities.recordClicked together with
	 * the map's record button.
	 */
	public static Button recordButtonInRoutes; // holds start/stop recording button reference
	
	public static TabHost tabHost=null;
	
	public static boolean isRecentRoutesEmpty=true;
	
	private Button hotspotsButton;
	
	/**
	 * Passes both the map's and this screen's record buttons, so the two show the same state; any
	 * failure is shown in an error dialog instead of escaping the click handler.
	 */
	private void startRecording(){
		try{
			GUIUtilities.recordClicked(MapActivity.recordButtonInMap,
					recordButtonInRoutes,
					true, null);
		}
		catch (Throwable t) {
			GUIUtilities.showError("Error executing record/stop!",t);
		}
    }
	@Override
	protected void onStop() {
		super.onStop();
		//user usage logging
        ClickStreamV2.onEndSession(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		  //user usage logging
        ClickStreamV2.onStartSession(this);
		TAContext.setCurrentActivity(this);
		// Recording may have started or stopped on another screen, so the label is read from
		// TARoutes on every resume.
		recordButtonInRoutes.setText(TARoutes.getRecordButtonText());
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the route finder is started for a result here. On RESULT_OK its route name, profile
		// id and favourite flag are copied into this screen's own intent, which becomes the
		// result, and the screen stays open.
		if(resultCode == RESULT_OK)
		{
			getIntent().putExtra("routeName",data.getStringExtra("routeName"));
			getIntent().putExtra("profileId",data.getStringExtra("profileId"));
			getIntent().putExtra("isFavourite",data.getBooleanExtra("isFavourite", false));
			setResult(RESULT_OK,getIntent());
		}
		else
		if(resultCode == ROUTES_SELECT)
		{
			// ROUTES_SELECT closes the screen without setting a result of its own.
			finish();
		}
		else
		if(resultCode==ROUTES_RECORD)
		{
			// The record and activate codes are passed to the caller unchanged, then the screen
			// closes so the caller can act on them.
			setResult(ROUTES_RECORD);
			finish();
		}
		else
		if(resultCode==ROUTES_ACTIVATE)
		{
			setResult(ROUTES_ACTIVATE);
			finish();
		}
		else
		if(resultCode==ROUTES_ACTIVATE_AND_GET_ALT)
		{
			setResult(ROUTES_ACTIVATE_AND_GET_ALT);
			finish();
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without an application context the rest of setup cannot run, so the app is started
		// again at the welcome screen and this one finishes before any view is created.
		if(TAContext.getAppContext()==null)
		{
			Intent mainIntent = new Intent();
			mainIntent.setClassName(this.getBaseContext(),WelcomeActivity.class.getName());
			startActivity(mainIntent);
			finish();
		}
		else {
			setContentView(R.layout.layout_routes);
			TAContext.setCurrentActivity(this);
			// Keeps the screen on and lets it show over, and dismiss, the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			LinearLayout ll = (LinearLayout) findViewById(R.id.btn_back_layout);
			ll.setOnClickListener(new View.OnClickListener() {                   
					public void onClick(View arg0) {
						RoutesActivity.this.finish();
					}
			});
			GUIUtilities.startProgressDialog("Loading list...");
			
			recordButtonInRoutes =((Button) findViewById(R.id.btn_record_in_routes));
			hotspotsButton =((Button) findViewById(R.id.btn_poi));
			
			tabHost = getTabHost();
					
			// Tabs for recent, saved and community routes
			TextView tv=new TextView(this);
			tv.setTypeface(null,Typeface.BOLD);
	        setupTab(tv, "Recent",RoutesRecentActivity.class);
	        setupTab(tv, "Saved",RoutesRecordedActivity.class);
	        setupTab(tv, "Community",RoutesCommunityActivity.class);
	        
	        if(TAConfigurations.getConfigurations().getBoolean("HideRouteFinder")){
	        	findViewById(R.id.btn_find_route).setVisibility(View.GONE);
	        } 
	        
	        // When the screen is only used to pick a route, the footer with record, hotspots and
	        // route finder is hidden.
	        if(getIntent().getBooleanExtra("isRetrievingRouteProfile", false) || getIntent().getBooleanExtra("isActivatingAlternateRoute", false)){
	        	findViewById(R.id.footer).setVisibility(View.GONE);
	        }
	        // The route finder is started for a result with request code 0, so its outcome comes
	        // back through onActivityResult.
	        findViewById(R.id.btn_find_route).setOnClickListener(new View.OnClickListener() {                   
	                public void onClick(View v) {
	                	Utilities.addUiEvent("V07B02");
	        			Intent routeFinderActivityIntent = new Intent();
	    				routeFinderActivityIntent.setClassName(RoutesActivity.this.getBaseContext(),RouteFinderActivity.class.getName());
	    				RoutesActivity.this.startActivityForResult(routeFinderActivityIntent,0);
	                }
	            });	               
	        
	        // Exactly one of the record and hotspots buttons is shown and given a click handler,
	        // depending on the EnableFeatureHotspots setting.
	        if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureHotspots")){
	        	recordButtonInRoutes.setVisibility(android.view.View.GONE);
	        	hotspotsButton.setVisibility(android.view.View.VISIBLE);
	        	hotspotsButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						Intent poiActivityIntent = new Intent(TAContext.getAppContext(),POIActivity.class);
	                	RoutesActivity.this.startActivity(poiActivityIntent);
					}
				});
	        } else {
	        	recordButtonInRoutes.setVisibility(android.view.View.VISIBLE);
	        	hotspotsButton.setVisibility(android.view.View.GONE);	            
	        	recordButtonInRoutes.setOnClickListener(new View.OnClickListener() {                   
	        		public void onClick(View v) {
                		Utilities.addUiEvent("V07B01");
	        			startRecording();
	            	}
	        	});
	        }
		}
    }
	

    /**
     * Builds a tab whose indicator is a styled label and whose content is an intent for class1,
     * carrying isRetrievingRouteProfile and isActivatingAlternateRoute from this screen's intent
     * (false when absent).
     */
    private <T> void setupTab(final View view, final String tag, Class<T> class1) {
        View tabview = createTabView(tabHost.getContext(), tag);
        
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String tag) {return view;}
        });

        Intent i = new Intent(this, class1);
        i.putExtra("isRetrievingRouteProfile", getIntent().getBooleanExtra("isRetrievingRouteProfile", false));
		i.putExtra("isActivatingAlternateRoute", getIntent().getBooleanExtra("isActivatingAlternateRoute", false));
		
        tabSpec.setContent(i);
        tabHost.addTab(tabSpec);

       
    }

    /**
     * Inflates a fresh tabs_bg view for each tab, with a bold label, using the tab host's context.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        tv.setTypeface(null,Typeface.BOLD);
        return view;
    }
}
