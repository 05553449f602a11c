/*
 * Lists the layout and change resources for this theme, then after the base load links every
 * registered layout to every other one. For each pair of layouts it builds one change. That change
 * reuses the source's full-removal animations, taken from its self-change, and the target's
 * full-add animations, taken from the target's self-change. Each layout must already have a self
 * entry in nextPossibleLayouts under its own key, or the lookups throw a NullPointerException.
 */
package com.dranoto.dsg.mmap.api.boom.image.theme02;

import com.dranoto.dsg.mmap.api.boom.image.Animation;
import com.dranoto.dsg.mmap.api.boom.image.Layout;
import com.dranoto.dsg.mmap.api.boom.image.LayoutChange;
import com.dranoto.dsg.mmap.api.boom.image.Theme;

import java.util.Iterator;
import java.util.Map;

public class SlidingPanels extends Theme {

	@Override
	protected String[] getResources() {
		return new String[] { 
				"layouts_template_01.xml",
				"layouts_template_01_change_template_01.xml" ,
			
				"layouts_template_02.xml",
				"layouts_template_02_change_template_02.xml" ,
			
				"layouts_template_03_01.xml",
				"layouts_template_03_01_change_template_03_01.xml",
				
				"layouts_template_03_02.xml",
				"layouts_template_03_02_change_template_03_02.xml",
				
				"layouts_template_03_03.xml",
				"layouts_template_03_03_change_template_03_03.xml",
				
				"layouts_template_04_01.xml",
				"layouts_template_04_01_change_template_04_01.xml",
				
				"layouts_template_04_02.xml",
				"layouts_template_04_02_change_template_04_02.xml",
				
				"layouts_template_04_03.xml",
				"layouts_template_04_03_change_template_04_03.xml",
				
				"layouts_template_04_04.xml",
				"layouts_template_04_04_change_template_04_04.xml",
				
				"layouts_template_05_01.xml",
				"layouts_template_05_01_change_template_05_01.xml",
				
				"layouts_template_05_02.xml",
				"layouts_template_05_02_change_template_05_02.xml",
				
				"layouts_template_05_03.xml",
				"layouts_template_05_03_change_template_05_03.xml",
				
				"layouts_template_06_01.xml",
				"layouts_template_06_01_change_template_06_01.xml",
				
				"layouts_template_06_02.xml",
				"layouts_template_06_02_change_template_06_02.xml",
				
				"layouts_template_06_03.xml",
				"layouts_template_06_03_change_template_06_03.xml",
				
				"layouts_template_06_04.xml",
				"layouts_template_06_04_change_template_06_04.xml",
				
				"layouts_template_07_01.xml",
				"layouts_template_07_01_change_template_07_01.xml",
				
				"layouts_template_07_02.xml",
				"layouts_template_07_02_change_template_07_02.xml",
				
				"layouts_template_07_03.xml",
				"layouts_template_07_03_change_template_07_03.xml",
				
				"layouts_template_08_01.xml",
				"layouts_template_08_01_change_template_08_01.xml",
				
				"layouts_template_08_02.xml",
				"layouts_template_08_02_change_template_08_02.xml",
				
				"layouts_template_08_03.xml",
				"layouts_template_08_03_change_template_08_03.xml",
				
				"layouts_template_08_04.xml",
				"layouts_template_08_04_change_template_08_04.xml",
				
				"layouts_template_09_01.xml",
				"layouts_template_09_01_change_template_09_01.xml",
				
				"layouts_template_09_02.xml",
				"layouts_template_09_02_change_template_09_02.xml",
				
				"layouts_template_09_03.xml",
				"layouts_template_09_03_change_template_09_03.xml",
				
				"layouts_template_10_01.xml",
				"layouts_template_10_01_change_template_10_01.xml",
				
				"layouts_template_10_02.xml",
				"layouts_template_10_02_change_template_10_02.xml",
				
				"layouts_template_10_03.xml",
				"layouts_template_10_03_change_template_10_03.xml"
		};
	}

	@Override
	public void load() {
		// Must run first, since the links below read the REGISTRY contents and self-changes that
		// this call is expected to fill.
		super.load();
		Map<String, Layout> layouts = Layout.REGISTRY; 
		for(String lid : layouts.keySet()) {
			Layout layout = layouts.get(lid);
			Map<Integer, Animation> remove = null;
			// Takes the first sub-change that removes as many animations as the layout has
			// children, for example 3 removals for a three-child layout. If none matches, remove
			// stays null and is stored as-is.
			for(LayoutChange lc:layout.nextPossibleLayouts.get(lid).possibleChanges) {
				if(lc.removeAnimations.size() == layout.childern.size()) {
					remove = lc.removeAnimations;
					break;
				}
			}
			for(String fid : layouts.keySet()) {
				// Skipping the same key keeps each layout's self-change untouched, because later
				// passes read those self entries for both the remove and add lookups.
				if(lid.equals(fid)) {
					continue;
				}
				Layout from = layouts.get(fid);
				Map<Integer, Animation> add = null;
				// Reads the target's self-change, keyed by the target's own id, to find an add set
				// covering all of its children. If none matches, add stays null.
				for(LayoutChange lc:from.nextPossibleLayouts.get(fid).possibleChanges) {
					if(lc.addAnimations.size() == from.childern.size()) {
						add = lc.addAnimations;
						break;
					}
				}
				// Each built change holds exactly one option, and putting it under fid replaces
				// any change already stored for that target.
				LayoutChange change = new LayoutChange();
				LayoutChange subChange = new LayoutChange();
				subChange.removeAnimations = remove;
				subChange.addAnimations = add;
				change.possibleChanges.add(subChange);
				
				layouts.get(lid).nextPossibleLayouts.put(fid, change);
			}
			
		}
	}
}
