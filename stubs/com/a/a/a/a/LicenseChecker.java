// Stand-in for the licence server's checker. There is no licence server here, so every check is
// refused: the callback always gets b(NOT_LICENSED), never a(...). Nothing makes it pass.
package com.a.a.a.a;

public class LicenseChecker {
	public static final int NOT_LICENSED = 561;

	public void checkAccess(k callback) {
		callback.b(NOT_LICENSED);
	}
}
