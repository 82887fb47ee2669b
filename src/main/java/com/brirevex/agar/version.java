/*
 * Build metadata constants: machine, build date, version string and user.
 */
package com.brirevex.agar;

class version {
	static final String machine = "workstation";
	static final String date = "Wed Oct  3 22:11:40 2012";
	static final String version = "1.0.5-87decb0";
	static final String user = "builduser";
}
