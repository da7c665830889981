/*
 * Holds the list of favourites as the favorites property, passed in and out without copying.
 */
package com.prirovio.rcp.upgrade.favoritePlugins;

import java.util.List;

public class FavoriteBeans {

	private List<FavoriteBean> favorites;

	public List<FavoriteBean> getFavorites() {
		return favorites;
	}

	public void setFavorites(List<FavoriteBean> favorites) {
		this.favorites = favorites;
	}
}
