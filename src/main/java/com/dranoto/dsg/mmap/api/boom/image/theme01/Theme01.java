/*
 * Supplies twelve layout resource names to the Theme base class through getResources. Each block
 * of four pairs one layout file with three change files.
 */
package com.dranoto.dsg.mmap.api.boom.image.theme01;

import com.dranoto.dsg.mmap.api.boom.image.Theme;

public class Theme01 extends Theme {

	@Override
	protected String[] getResources() {
		return new String[] {"layouts_for_4.xml",
		"layouts_for_4_change_for_4.xml",
		"layouts_for_4_change_for_5.xml",
		"layouts_for_4_change_for_6.xml",
		"layouts_for_5.xml",
		"layouts_for_5_change_for_4.xml",
		"layouts_for_5_change_for_5.xml",
		"layouts_for_5_change_for_6.xml",
		"layouts_for_6.xml",
		"layouts_for_6_change_for_4.xml",
		"layouts_for_6_change_for_5.xml",
		"layouts_for_6_change_for_6.xml"};
	}

}
