/*
 * Names the 31 frame image files, j00001.png through j00031.png, in numeric order.
 */
package com.nordaza;

public final class FrameNames {
	/**
	 * Index i holds the file numbered i+1.
	 */
	public static final String[] IMAGE_FILES = new String[] { "j00001.png",
			"j00002.png", "j00003.png", "j00004.png", "j00005.png",
			"j00006.png", "j00007.png", "j00008.png", "j00009.png",
			"j00010.png", "j00011.png", "j00012.png", "j00013.png",
			"j00014.png", "j00015.png", "j00016.png", "j00017.png",
			"j00018.png", "j00019.png", "j00020.png", "j00021.png",
			"j00022.png", "j00023.png", "j00024.png", "j00025.png",
			"j00026.png", "j00027.png", "j00028.png", "j00029.png",
			"j00030.png", "j00031.png" };
}
