/*
 * Adapts the platform location callbacks. Each fix goes to the shared c_Opcje.gpsOpcje, and status
 * changes reach an optional listener as a one-byte array holding the status code.
 */
package dalvenor.kamap.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import dalvenor.kamap.c_Opcje;

/**
 * Odbiera polozenia z dostawcy GPS i przekazuje je do c_Opcje.gpsOpcje; zmiany stanu dostawcy
 * zglasza sluchaczowi.
 */
public class GpsOnline implements LocationListener {

	public interface OnStatusChangedListener {
		void onStatusChanged(byte[] status);
	}

	OnStatusChangedListener sluchacz;

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		sluchacz = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// c_Opcje must already be constructed, because gpsOpcje is created there.
		c_Opcje.gpsOpcje.ustaw_polozenie(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (sluchacz != null) {
			sluchacz.onStatusChanged(new byte[] { (byte) status });
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
