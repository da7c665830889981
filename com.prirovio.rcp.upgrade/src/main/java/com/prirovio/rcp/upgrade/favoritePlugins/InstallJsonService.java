/*
 * Loads favorite plugin entries from a JSON file packaged in the plug-in's bundle and exposes them
 * through a static getter. The constructor finds the file through the activator's bundle, reads it
 * as UTF-8 and parses it with fastjson into FavoriteBeans. It then stores that object's list in a
 * static field shared by all instances. If loading fails, the previous list stays in place, and
 * that list starts out empty.
 */
package com.prirovio.rcp.upgrade.favoritePlugins;

import com.alibaba.fastjson.JSON;
import com.prirovio.rcp.upgrade.UpgradeActivator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class InstallJsonService {
	/**常量*/
	private static final String INSTALL_JSON = "/config/favorites.json";
	
	private static List<FavoriteBean> INSTALL_LIST =new ArrayList<FavoriteBean>();
	
	public InstallJsonService(){
		
		InputStream in = null;
		try {
			Bundle bundle =UpgradeActivator.getDefault().getBundle();
			Path path = new Path(INSTALL_JSON);
			// FileLocator.find returns null when the path is missing; openStream then throws, and
			// the catch below handles it.
			URL url = FileLocator.find(bundle, path, null);
			String charCode = "utf-8";
			in = url.openStream();    
			byte[] temp = IOUtils.toByteArray(in);
			String str = new String(temp, charCode);
			FavoriteBeans fav=JSON.parseObject(str, FavoriteBeans.class);
			// The shared list is replaced only after a full read and parse succeed.
			INSTALL_LIST=fav.getFavorites();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The stream is closed whether or not reading succeeded, and any error from closing it
			// is ignored.
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		
		
	}

	public static List<FavoriteBean> getInstallDetailsList(){
		return INSTALL_LIST;
	}
	
}
