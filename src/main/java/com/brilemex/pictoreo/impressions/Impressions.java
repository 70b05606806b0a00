/*
 * Collects usage metrics in static in-memory stores and hands them over in batches. recordCounter
 * keeps a running tally per name, recordTime appends one TIMER entry per call, and
 * getImpressionsAndReset turns everything gathered since the last reset into one ImpressionRequest
 * builder, then starts both stores empty. Both recorders drop input when Settings.DEBUG is true or
 * the name is null or empty. The string constants are the short codes callers pass as names;
 * nothing links a code to counters or timers, so one code can show up as both a COUNTER and a
 * TIMER entry in the same batch.
 */
package com.brilemex.pictoreo.impressions;

import com.brilemex.pictoreo.Settings;
import com.brilemex.pictoreo.proto.Network.Impression;
import com.brilemex.pictoreo.proto.Network.Impression.ImpressionType;
import com.brilemex.pictoreo.proto.Network.ImpressionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Class used to track user impressions at an action
 */
public class Impressions {

	/**
	 * Recorded as a timer on every pause by ImpressionsActivity and ImpressionsFragmentActivity,
	 * so the value reported is a list of resume-to-pause spans rather than one total.
	 */
	public static final String TOTAL_TIME_IN_APP = "T_T_A";


	// Registration
	public static final String REGISTRATION_BUTTON_REGISTER = "R_b_R";

	// Navigation
	public static final String NAVIGATION_BUTTON_CREATE         = "N_b_C";
	/**
	 * Each code should be unique across every group, because recordCounter merges tallies by name
	 * string, and two constants sharing a code would be summed into one counter.
	 */
	public static final String NAVIGATION_BUTTON_FEED           = "N_b_D";
	public static final String NAVIGATION_BUTTON_FEED_DOUBLE    = "N_b_Dd";
	public static final String NAVIGATION_BUTTON_FEED_LONG      = "N_b_Dl";
	public static final String NAVIGATION_BUTTON_FEATURED       = "N_b_F";
	public static final String NAVIGATION_BUTTON_FEATURED_DOUBLE= "N_b_Fd";
	public static final String NAVIGATION_BUTTON_FEATURED_LONG  = "N_b_Fl";
	public static final String NAVIGATION_BUTTON_PROFILE        = "N_b_P";
	public static final String NAVIGATION_BUTTON_PROFILE_DOUBLE = "N_b_Pd";
	public static final String NAVIGATION_BUTTON_PROFILE_LONG   = "N_b_Pl";
	public static final String NAVIGATION_BUTTON_SOCIAL         = "N_b_S";
	public static final String NAVIGATION_BUTTON_SOCIAL_DOUBLE  = "N_b_Sd";
	public static final String NAVIGATION_BUTTON_SOCIAL_LONG    = "N_b_Sl";

	// NAME ERROR COUNTERS
	public static final String VIEW_PENDING_MEDIA_NULL_REQUEST = "Vp_c_N";
	public static final String VIEW_PENDING_MEDIA_INVALID_VIDEO = "Vp_c_Iv";

	// CAPTURE PICTOREO TIME
	public static final String CAPTURE_PICTOREO_TIME_TOTAL = "C_t_T";
	/**
	 * The time codes are not treated differently from the button codes here; only the method a
	 * caller picks, recordTime or recordCounter, decides the impression type.
	 */
	public static final String CAPTURE_PICTOREO_TIME_CANCEL = "C_t_C";
	public static final String CAPTURE_PICTOREO_TIME_STOP = "C_t_S";

	// CREATE PICTOREO TIME
	public static final String CREATE_PICTOREO_TIME_SUCCESS = "Cp_t_S";
	public static final String CREATE_PICTOREO_TIME_CANCEL = "Cp_t_C";

	// EDIT PICTOREO TIME
	public static final String EDIT_PICTOREO_TIME_TOTAL = "E_t_T";
	public static final String EDIT_PICTOREO_TIME_CANCEL = "E_t_C";
	public static final String EDIT_PICTOREO_TIME_NEXT = "E_t_N";

	// SHARE PICTOREO TIME
	public static final String SHARE_TIME_TOTAL = "Sh_t_T";
	public static final String SHARE_TIME_CANCEL = "Sh_t_C";
	public static final String SHARE_TIME_SHARE = "Sh_t_S";

	// UPLOAD PICTOREO TIME
	public static final String UPLOAD_TIME_PICTOREO_SUCCESS = "U_t_Ps";
	public static final String UPLOAD_TIME_PICTOREO_FAIL = "U_t_Pf";

	// SOCIAL BUTTONS
	public static final String SOCIAL_BUTTON_FIND_FRIENDS = "S_b_FF";
	public static final String SOCIAL_BUTTON_FACEBOOK = "S_b_F";
	public static final String SOCIAL_BUTTON_TWITTER = "S_b_T";
	public static final String SOCIAL_BUTTON_DISCOVERY = "S_b_D";

	//LIGHTBOX TIME
	public static final String LIGHTBOX_TIME_PLAY_START = "L_t_Ps";

	// LIGHTBOX BUTTONS
	public static final String LIGHTBOX_BUTTON_LIKE = "L_b_L";
	public static final String LIGHTBOX_BUTTON_COMMENT = "L_b_C";
	public static final String LIGHTBOX_BUTTON_SHARE = "L_b_S";


	// COMMENT BUTTONS
	public static final String COMMENT_BUTTON_SUBMIT = "B_b_S";
	public static final String COMMENT_BUTTON_BACK = "B_b_B";

	// FOLLOW BUTTONS
	public static final String BUTTON_FOLLOW_ON = "F_b_O";
	public static final String BUTTON_FOLLOW_OFF = "F_b_F";

	// PROFILE BUTTONS
	public static final String PROFILE_BUTTON_FOLLOWERS = "P_b_F";
	public static final String PROFILE_BUTTON_FOLLOWING = "P_b_Fo";
	public static final String PROFILE_BUTTON_MEDIA = "P_b_M";
	public static final String PROFILE_BUTTON_SETTINGS = "P_b_S";
	public static final String PROFILE_BUTTON_FOLLOW_ON = "P_b_FlO";
	public static final String PROFILE_BUTTON_FOLLOW_OFF = "P_b_FlF";

	// CAPTURE PICTOREO BUTTONS
	public static final String CAPTURE_PICTOREO_BUTTON_GALLERY = "C_b_Ga";
	public static final String CAPTURE_PICTOREO_BUTTON_RECORD_STOP = "C_b_Ro";
	public static final String CAPTURE_PICTOREO_BUTTON_RECORD_START = "C_b_Ra";
	public static final String CAPTURE_PICTOREO_BUTTON_CANCEL = "C_b_C";
	public static final String CAPTURE_PICTOREO_BUTTON_SWITCH_CAMERA = "C_b_Sc";
	public static final String CAPTURE_PICTOREO_BUTTON_FLASH_ON = "C_b_Fo";
	public static final String CAPTURE_PICTOREO_BUTTON_FLASH_OFF = "C_b_Ff";
	public static final String CAPTURE_PICTOREO_BUTTON_GRID = "C_b_Gr";
	public static final String CAPTURE_PICTOREO_BUTTON_BACK = "C_b_B";

	//EDIT PICTOREO BUTTONS
	public static final String EDIT_PICTOREO_BUTTON_PREVIEW = "E_b_P";
	public static final String EDIT_PICTOREO_BUTTON_ZOOM = "E_b_Z";
	public static final String EDIT_PICTOREO_BUTTON_ROTATE = "E_b_R";
	public static final String EDIT_PICTOREO_BUTTON_NEXT = "E_b_N";
	public static final String EDIT_PICTOREO_BUTTON_BACK = "E_b_B";
	public static final String EDIT_PICTOREO_BUTTON_ERASE = "E_b_E";
	public static final String EDIT_PICTOREO_BUTTON_FILTER = "E_b_F";
	public static final String EDIT_PICTOREO_BUTTON_BRUSH = "E_b_Br";
	public static final String EDIT_PICTOREO_BUTTON_TIMELOOP = "E_b_T";
	public static final String EDIT_PICTOREO_BUTTON_TUTORIAL = "E_b_Tu";
	public static final String EDIT_PICTOREO_BUTTON_TIMELOOP_REGULAR = "E_b_Tre";
	public static final String EDIT_PICTOREO_BUTTON_TIMELOOP_REVERSE = "E_b_Tr";
	public static final String EDIT_PICTOREO_BUTTON_TIMELOOP_BOUNCE = "E_b_Tb";
	public static final String EDIT_PICTOREO_BUTTON_TIMELOOP_HELP = "E_b_Th";
	public static final String EDIT_PICTOREO_BUTTON_TIMELOOP_CLOSE = "E_b_Tc";

	//SHARE PICTOREO BUTTONS
	public static final String SHARE_BUTTON_BACK = "Sh_b_B";
	public static final String SHARE_BUTTON_PRIVATE_ON = "Sh_b_Po";
	public static final String SHARE_BUTTON_PRIVATE_OFF = "Sh_b_Pf";
	public static final String SHARE_BUTTON_LOCATION_ON = "Sh_b_Lo";
	public static final String SHARE_BUTTON_LOCATION_OFF = "Sh_b_Lf";
	public static final String SHARE_BUTTON_FACEBOOK_ON = "Sh_b_Fo";
	public static final String SHARE_BUTTON_FACEBOOK_OFF = "Sh_b_Ff";
	public static final String SHARE_BUTTON_TWITTER_ON = "Sh_b_To";
	public static final String SHARE_BUTTON_TWITTER_OFF = "Sh_b_Tf";
	public static final String SHARE_BUTTON_TUMBLR_ON = "Sh_b_Tuo";
	public static final String SHARE_BUTTON_TUMBLR_OFF = "Sh_b_Tuf";
	public static final String SHARE_BUTTON_SHARE = "Sh_b_S";

	//LOGIN PICTOREO BUTTONS
	public static final String LOGIN_BUTTON_LOGIN = "Lo_b_L";
	public static final String LOGIN_BUTTON_FORGOT_PASSWORD = "Lo_b_FP";

	// REQUEST TIME
	public static final String REQUEST_TIME_ALL = "R_t_A";
	public static final String REQUEST_TIME_GET_STREAM_FEATURED_SUCCESS = "R_t_GsfS";
	public static final String REQUEST_TIME_GET_STREAM_FEATURED_FAIL = "R_t_GsfF";
	public static final String REQUEST_TIME_GET_STREAM_FEED_SUCCESS = "R_t_GsfeS";
	public static final String REQUEST_TIME_GET_STREAM_FEED_FAIL = "R_t_GsfeF";
	public static final String REQUEST_TIME_GET_STREAM_USER_SUCCESS = "R_t_GsuS";
	public static final String REQUEST_TIME_GET_STREAM_USER_FAIL = "R_t_GsuF";
	public static final String REQUEST_TIME_CREATE_MEDIA_SUCCESS = "R_t_CmS";
	public static final String REQUEST_TIME_CREATE_MEDIA_FAIL = "R_t_CmF";



	/**
	 * Maps each name to the number of recordCounter calls since the last reset.
	 * getImpressionsAndReset replaces the map rather than clearing it, so the old instance can
	 * still be read while a new one fills.
	 */
	private static HashMap<String, Integer> sCountMap = new HashMap<String, Integer>();
	/**
	 * Unlike counters, timers are not merged: three recordTime calls with the same name give three
	 * separate entries, kept in call order.
	 */
	private static ArrayList<Impression> sTimeImpressions = new ArrayList<Impression>();

	/**
	 * Record a count impression. This is to be used for button clicks, sign
	 * ups, or anything else where we want to see how often users do an action.
	 *
	 * @param name the name which this impression will get
	 */
	public static void recordCounter(String name){
		// In debug builds nothing is stored, so getImpressionsAndReset returns a builder with no
		// impressions.
		if(Settings.DEBUG || name == null || name.length() == 0){
			return;
		}
		// A name seen for the first time gets 1; after that the stored value is unboxed,
		// incremented and put back. For example, three clicks on LIGHTBOX_BUTTON_LIKE leave its
		// entry at 3.
		Integer amount = sCountMap.get(name);
		if(amount == null){
			amount = 1;
		} else{
			++amount;
		}
		sCountMap.put(name, amount);
	}

	/**
	 * Record a time impression. This is to be used for features that take
	 * different times to complete and the overall time taken to complete the
	 * task is desired.
	 *
	 * @param name the name of the impression
	 * @param ms the time the impression took to complete in milliseconds
	 */
	public static void recordTime(String name, int ms){
		// The same filter as recordCounter, so debug builds and blank names add no timer entries.
		if(Settings.DEBUG || name == null || name.length() == 0){
			return;
		}
		// The duration is stored as given, with no check for zero or negative values. The activity
		// and fragment helpers pass the uptime difference cast to int.
		sTimeImpressions.add(Impression.newBuilder()
			.setType(ImpressionType.TIMER)
			.setName(name)
			.setValue(ms)
			.build());
	}

	/**
	 * Takes the whole batch and empties the stores, so each recorded value is returned by exactly
	 * one call. Both stores are swapped before the request is built, so a record made during the
	 * build lands in the next batch.
	 */
	public static ImpressionRequest.Builder getImpressionsAndReset(){
		HashMap<String, Integer> curCountMap = sCountMap;
		sCountMap = new HashMap<String, Integer>();
		ArrayList<Impression> curTimeImpressions = sTimeImpressions;
		sTimeImpressions = new ArrayList<Impression>();
		ImpressionRequest.Builder builder = ImpressionRequest.newBuilder();
		// Each tally becomes one COUNTER impression. These follow HashMap iteration order, not the
		// order the names were first recorded.
		for(Entry<String, Integer> entry : curCountMap.entrySet()){
			// Adds the nested builder without calling build; the protobuf builder overload accepts
			// it and builds it when the request is built.
			builder.addImpression(Impression.newBuilder()
				.setType(ImpressionType.COUNTER)
				.setName(entry.getKey())
				.setValue(entry.getValue()));
		}
		// Timer entries come after all counters. For example, counter X recorded 3 times and one
		// 500 ms timer Y give COUNTER X=3, then TIMER Y=500.
		builder.addAllImpression(curTimeImpressions);
		return builder;
	}

}
