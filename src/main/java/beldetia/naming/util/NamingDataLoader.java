/*
 * Both write and read pass the string to StringUtil.encrypt and return its result unchanged.
 */
package beldetia.naming.util;

import beldetia.util.StringUtil;

public class NamingDataLoader {
	
	public static String write(String bibentries) {
		return StringUtil.encrypt(bibentries);
	}
	
	public static String read(String bibentries) {
		return StringUtil.encrypt(bibentries);
	}
}
