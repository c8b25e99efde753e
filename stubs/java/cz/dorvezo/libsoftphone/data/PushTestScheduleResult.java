// Stand-in for the vendor's VoIP engine SDK (not available here): outcome of asking the push server for a test push.
package cz.dorvezo.libsoftphone.data;

public enum PushTestScheduleResult {
	Success, NoPushToken, ServerUnreachable
}
