// Stand-in for the sign-in service (not rebuilt): the signed-in name comes from the system property
// com.prirovio.core.auth.username; without it the user is signed out.
package com.prirovio.core.auth;

public class UserAuth {

	public static String getUsername() {
		return System.getProperty("com.prirovio.core.auth.username");
	}
}
