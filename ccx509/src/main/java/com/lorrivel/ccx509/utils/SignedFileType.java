/*
 * Classifies a signed file by sniffing its bytes. detectType buffers the whole stream, then picks
 * one detector by the leading bytes: a ZIP local header leads to the ASiC check, a '<' after an
 * optional UTF-8 BOM and whitespace leads to the XAdES scan, and a leading 0x30 (the ASN.1
 * SEQUENCE tag) leads to the CMS check. Each detector returns UNKNOWN rather than throwing when
 * the content does not parse. The exception is detectAsic, where only ZipException is caught and
 * other read errors still propagate.
 */
package com.lorrivel.ccx509.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;

/**
 * Формат підписаного файлу.
 */
public enum SignedFileType {
	/** CMS SignedData (CAdES). */
	CMS,
	/** XAdES, вбудований у підписаний XML-документ. */
	XADES_ENVELOPED,
	/** XAdES окремим документом (кореневий елемент - ds:Signature). */
	XADES_DETACHED,
	/** Контейнер ASiC-E з підписами XAdES. */
	ASIC_E_XAdES,
	/** Контейнер ASiC-E з підписами CAdES. */
	ASIC_E_CAdES,
	/** Контейнер ASiC-S. */
	ASIC_S,
	/** Формат не визначено. */
	UNKNOWN;

	private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XADES_NS_PREFIX = "http://uri.etsi.org/01903/";
	private static final String ASIC_S_MIMETYPE = "application/vnd.etsi.asic-s+zip";
	private static final String ASIC_E_MIMETYPE = "application/vnd.etsi.asic-e+zip";
	private static final String META_INF = "META-INF/";

	/**
	 * Визначає формат підписаного файлу за його вмістом. Потік читається до кінця.
	 * <ul>
	 * <li>ZIP - контейнер ASiC: тип задає файл mimetype; без нього (він необов'язковий тільки для
	 * ASiC-S) контейнер з META-INF/signature.p7s або META-INF/signatures.xml вважається ASiC-S;</li>
	 * <li>XML з елементом ds:Signature, що містить QualifyingProperties XAdES, - XAdES;</li>
	 * <li>DER/BER ContentInfo з типом signedData - CMS.</li>
	 * </ul>
	 *
	 * @param is потік з підписаним файлом
	 * @return формат файлу або {@link #UNKNOWN}
	 * @throws IOException помилка читання потоку
	 */
	public static SignedFileType detectType(InputStream is) throws IOException {
		byte[] data = readAll(is);
		// These four bytes are the ZIP local file header signature; data shorter than four bytes
		// falls through to the other checks.
		if (data.length >= 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
			return detectAsic(data);
		}
		int start = 0;
		// UTF-8 BOM and leading whitespace may precede the XML declaration.
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			start = 3;
		}
		// Only the position used for the '<' test moves forward; detectXades still gets the whole
		// array from offset zero.
		while (start < data.length && (data[start] == ' ' || data[start] == '\t' || data[start] == '\r' || data[start] == '\n')) {
			start++;
		}
		if (start < data.length && data[start] == '<') {
			return detectXades(data);
		}
		// This test looks at data[0] itself, not at start, so leading whitespace never makes DER
		// data match; an empty array ends up as UNKNOWN.
		if (data.length > 0 && data[0] == 0x30) {
			return detectCms(data);
		}
		return UNKNOWN;
	}

	/**
	 * Copies the stream to its end in 8 KB chunks without closing it, so the caller keeps
	 * ownership. On a ZipInputStream it reads only the current entry, because read returns -1 at
	 * the end of that entry.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			bos.write(buffer, 0, count);
		}
		return bos.toByteArray();
	}

	private static SignedFileType detectCms(byte[] data) {
		// Only the first ASN.1 object is read, and only its first element is checked. A SEQUENCE
		// that starts with the signedData OID counts as CMS; the content and signers that follow
		// are not examined.
		try (ASN1InputStream ais = new ASN1InputStream(data)) {
			DERObject obj = ais.readObject();
			if (obj instanceof ASN1Sequence) {
				ASN1Sequence seq = (ASN1Sequence) obj;
				if (seq.size() >= 1 && seq.getObjectAt(0) instanceof DERObjectIdentifier
						&& CMSObjectIdentifiers.signedData.equals(seq.getObjectAt(0))) {
					return CMS;
				}
			}
		} catch (IOException | RuntimeException e) {
			// Not a well-formed ASN.1 object: the format stays undetected.
		}
		return UNKNOWN;
	}

	private static SignedFileType detectXades(byte[] data) {
		// Namespace awareness lets ds:Signature and the XAdES elements be matched by namespace URI
		// instead of by prefix. DTD support and external entities are turned off, so the parser
		// does not process them.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(data));
			try {
				int depth = 0;
				// Depth of the outermost ds:Signature element being read, 0 outside of it.
				int signatureDepth = 0;
				// Records whether the matched Signature is the document element; this decides
				// detached (root) versus enveloped (nested).
				boolean rootIsSignature = false;
				while (reader.hasNext()) {
					int event = reader.next();
					if (event == XMLStreamReader.START_ELEMENT) {
						depth++;
						String ns = reader.getNamespaceURI();
						String name = reader.getLocalName();
						// Only the outermost Signature is tracked, because a nested Signature is
						// not matched while signatureDepth is set. Example: a root element at
						// depth 1, ds:Signature at depth 2, Object at depth 3 and
						// QualifyingProperties at depth 4 give XADES_ENVELOPED.
						if (signatureDepth == 0 && XMLDSIG_NS.equals(ns) && "Signature".equals(name)) {
							signatureDepth = depth;
							rootIsSignature = (depth == 1);
						} else if (signatureDepth != 0 && ns != null && ns.startsWith(XADES_NS_PREFIX)
								&& "QualifyingProperties".equals(name)) {
							// Any namespace that starts with the XAdES prefix counts, so different
							// XAdES namespace versions are accepted; the scan stops at the first
							// match.
							return rootIsSignature ? XADES_DETACHED : XADES_ENVELOPED;
						}
					} else if (event == XMLStreamReader.END_ELEMENT) {
						// The check runs before depth is decremented, so depth is still the
						// closing element's own depth. Leaving the tracked Signature clears
						// signatureDepth: a QualifyingProperties that comes later no longer
						// counts, and a later Signature can be tracked.
						if (depth == signatureDepth) {
							signatureDepth = 0;
						}
						depth--;
					}
				}
			} finally {
				// XMLStreamReader does not implement AutoCloseable, so it is closed in finally
				// instead of by try-with-resources.
				reader.close();
			}
		} catch (XMLStreamException e) {
			// Not well-formed XML: the format stays undetected.
		}
		return UNKNOWN;
	}

	/**
	 * Walks the ZIP entries once, keeping the trimmed ASCII text of the mimetype entry and the
	 * names under META-INF/ with that prefix removed, then decides by the mimetype.
	 */
	private static SignedFileType detectAsic(byte[] data) throws IOException {
		String mimetype = null;
		List<String> metaInfNames = new ArrayList<String>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if ("mimetype".equals(name)) {
					mimetype = new String(readAll(zis), StandardCharsets.US_ASCII).trim();
				} else if (name.startsWith(META_INF)) {
					metaInfNames.add(name.substring(META_INF.length()));
				}
			}
		} catch (java.util.zip.ZipException e) {
			return UNKNOWN;
		}
		if (ASIC_S_MIMETYPE.equals(mimetype)) {
			return ASIC_S;
		}
		if (ASIC_E_MIMETYPE.equals(mimetype)) {
			// For ASiC-E, an XML name containing "signatures" wins over a .p7s name containing
			// "signature", so a container that holds both reports ASIC_E_XAdES. For example,
			// signatures001.xml gives ASIC_E_XAdES, and signature001.p7s on its own gives
			// ASIC_E_CAdES.
			for (String name : metaInfNames) {
				if (name.contains("signatures") && name.endsWith(".xml")) {
					return ASIC_E_XAdES;
				}
			}
			for (String name : metaInfNames) {
				if (name.contains("signature") && name.endsWith(".p7s")) {
					return ASIC_E_CAdES;
				}
			}
			return UNKNOWN;
		}
		// Without a mimetype entry, only the exact names signature.p7s or signatures.xml directly
		// under META-INF/ identify ASiC-S. Any other mimetype value gives UNKNOWN.
		if (mimetype == null
				&& (metaInfNames.contains("signature.p7s") || metaInfNames.contains("signatures.xml"))) {
			return ASIC_S;
		}
		return UNKNOWN;
	}
}
