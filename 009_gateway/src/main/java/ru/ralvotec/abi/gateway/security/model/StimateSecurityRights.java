/*
 * Four right flags, each a distinct bit, so ORing them gives All: 1|2|4|8 = 15.
 */
package ru.ralvotec.abi.gateway.security.model;

public final class StimateSecurityRights {

	public final static int Insert = 1;
	public final static int Modify = 2;
	public final static int Delete = 4;
	public final static int Access = 8;
	
	public final static int All = Insert | Modify | Delete | Access;
	
}
