/*
 * Holds one favourite: a name, a description and its feature ids. setFeatureNames keeps the list
 * it is given without copying, so a List.of list stays unmodifiable.
 */
package com.prirovio.rcp.upgrade.favoritePlugins;

import java.util.List;

public class FavoriteBean {

	private String name;

	private String description;

	private List<String> featureNames;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getFeatureNames() {
		return featureNames;
	}

	public void setFeatureNames(List<String> featureNames) {
		this.featureNames = featureNames;
	}
}
