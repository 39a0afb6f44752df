// Stand-in for the licence-check callback of the licensing library that the app was built with,
// which no package registry serves. LicenseCallback implements it.
package com.a.a.a.a;

public interface k {
	/** The application is licensed. */
	void a(int reason);

	/** The application is not licensed; reason 291 means the check may be retried. */
	void b(int reason);

	/** The check could not run: an application error with its code. */
	void c(int errorCode);
}
