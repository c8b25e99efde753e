// Stand-in for the vendor's VoIP engine SDK (not available here): a camera of the device.
package cz.dorvezo.libsoftphone.data;

public class CameraInfo {
	public enum Position { Front, Back }

	public final String id;
	public final Position position;

	public CameraInfo(String id, Position position) {
		this.id = id;
		this.position = position;
	}
}
