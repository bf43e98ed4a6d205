package com.daltenix;

class ODARConfig {
	/**
	 * Official name of the SDK
	 */
	static final String SDK_PUBLIC_NAME = "DalteNix Augmented Reality SDK";
	/**
	 * Codename of the SDK
	 */
	static final String SDK_CODENAME = "ARSDK";
	/**
	 * Major version code of the SDK
	 */
	static final int VERSION_MAJOR_CODE = 4;
	/**
	 * Version code of the SDK
	 */
	static final String VERSION_CODE = VERSION_MAJOR_CODE + ".3";
}
