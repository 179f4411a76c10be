/*
 * The server listens on the loopback address once it is built, with the base entry already in
 * place. Each added certificate becomes one entry named by its serial number under that base, and
 * close shuts the server down.
 */
package stubs.ca;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import java.net.InetAddress;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Stand-in for a CA's LDAP directory: an in-memory LDAP server (UnboundID's) holding an entry for
 * each certificate the stand-in CA issues, with the attributes the library's LDAPCertStore
 * searches (x509issuer, x509serialNumber, x509subject, x509subjectKeyIdentifier) and the
 * certificate as userCertificate;binary, or cACertificate;binary for a CA.
 */
final class LdapDirectory implements AutoCloseable {

	static final String BASE_DN = "o=stand-in";

	private final InMemoryDirectoryServer server;

	LdapDirectory(int port) throws LDAPException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		// The directory's attributes are the library's own, outside any standard schema.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		server = new InMemoryDirectoryServer(config);
		server.add(new Entry(BASE_DN, new Attribute("objectClass", "top", "organization"),
				new Attribute("o", "stand-in")));
		server.startListening();
	}

	void add(CCX509Certificate cert) throws Exception {
		DSTUCertificate c = cert.getCertificate();
		Entry entry = new Entry("x509serialNumber=" + c.getSerialNumber() + "," + BASE_DN);
		entry.addAttribute("objectClass", "top");
		entry.addAttribute("x509serialNumber", c.getSerialNumber().toString());
		entry.addAttribute("x509issuer", c.getIssuer().toString(false, X509Name.DefaultSymbols));
		entry.addAttribute("x509subject", c.getSubject().toString(false, X509Name.DefaultSymbols));
		entry.addAttribute("x509subjectKeyIdentifier", cert.getSubjectKeyID());
		entry.addAttribute(cert.isCA() ? "cACertificate;binary" : "userCertificate;binary", cert.getEncoded());
		server.add(entry);
	}

	int port() {
		return server.getListenPort();
	}

	@Override
	public void close() {
		server.shutDown(true);
	}
}
