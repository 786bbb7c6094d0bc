// Stand-in for Google Play services' exception: the services are installed but the user has to
// repair them (here: the package is disabled).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
