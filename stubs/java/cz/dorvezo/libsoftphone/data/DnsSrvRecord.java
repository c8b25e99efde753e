// Stand-in for the vendor's VoIP engine SDK (not available here): a DNS SRV answer.
package cz.dorvezo.libsoftphone.data;

public class DnsSrvRecord {
}
