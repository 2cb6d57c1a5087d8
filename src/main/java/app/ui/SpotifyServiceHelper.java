/*
 * Only holds a reference to the service and has no behaviour of its own.
 */
package app.ui;

class SpotifyServiceHelper {
	final SpotifyService3 service;

	SpotifyServiceHelper(SpotifyService3 service) {
		this.service = service;
	}
}
