package com.brilemex.pictoreo;

public class Settings {
	/**
	 * Boxed Boolean rather than boolean, so the value is not a compile-time constant.
	 */
	public static final Boolean DEBUG = false;
	
	/**
	 * Base address for server calls, with the port given explicitly. The system property
	 * pictoreo.server_url points it elsewhere.
	 */
	public static final String SERVER_URL = System.getProperty("pictoreo.server_url", "https://www.photoapp.example:443");	
}
