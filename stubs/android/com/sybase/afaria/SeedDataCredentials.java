/*
 * Stand-in for the credentials type of the Afaria device-management agent's seed data client
 * (com.sybase.afaria.SeedDataCredentials), which no registry serves: the user name and password
 * a seed data request is made with. Only the members the app calls are here.
 */
package com.sybase.afaria;

public class SeedDataCredentials {

	private final String userName;
	private final String password;

	public SeedDataCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}
}
