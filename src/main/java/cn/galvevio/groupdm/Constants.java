/*
 * Shared numeric limits; MAX_LIVETIME_IN_REDIS equals seven days in milliseconds.
 */
package cn.galvevio.groupdm;

public class Constants {
	public static int MAX_INDEXCOUNT_IN_REDIS=100;
	public static long MAX_LIVETIME_IN_REDIS=1000*60*60*24*7;
	
	public static int MAX_GET_FANS_COUNT_PERTIME=10000;
}
