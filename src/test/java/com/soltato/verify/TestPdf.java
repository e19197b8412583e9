/*
 * Builds the test inputs. The static block makes an RSA key and a self-signed TSA certificate
 * once. token signs RFC 3161 tokens with them. pdf lays out objects and an xref with real offsets,
 * fills in the ByteRange numbers, hashes the pieces and writes the token's hex into the /Contents
 * hole. copy drops the date and time ranges while hashing, and template reads DSTSPDFSig's private
 * imprintTemplate by reflection.
 */
package com.soltato.verify;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Hex;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * Makes the small time-stamped PDFs that the tests read, and their TSA; a test helper.
 */
final class TestPdf {
	/**
	 * The stamp is padded on the right with spaces to 242 characters, the stream's /Length, and
	 * encrypt copies that many template bytes over it.
	 */
	static final String STAMP = String.format("%-242s", "BT /F1 9 Tf (2026/12/17) Tj (19:00:20) Tj ET");
	static final BigInteger SERIAL = BigInteger.valueOf(4242);
	static final String POLICY = "1.2.3.4.1";
	static final KeyPair KEY;
	static final X509CertificateHolder TSA;
	static {
		try {
			KEY = keyPair();
			TSA = cert(KEY, "CN=Test TSA");
		} catch(Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The file, the token embedded in it, and the bytes that the token stamps. */
	record Signed(byte[] pdf, byte[] token, byte[] hashed) {}

	/**
	 * A PDF time-stamped over its ByteRange pieces. gap stands between /Contents and '<'; stamp adds a
	 * visible stamp (object 4) whose date and time are left out, then objects up to 14, whose header ends
	 * like the stamp's; encrypt adds /Encrypt, so the stamp is hashed as the template.
	 */
	static Signed pdf(String gap, boolean stamp, boolean encrypt) throws Exception {
		// 8192 hex digits leave room for a token of up to 4096 bytes.
		String hole = "0".repeat(8192);
		int date = STAMP.indexOf("2026/12/17"), time = STAMP.indexOf("19:00:20");
		// ImprintInfo names the date's offset in the stamp with length 10 and the time's offset
		// with length 8.
		List<String> objs = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [] /Count 0 >>",
			"<< /Type /Sig /ByteRange [0 0000000000 0000000000 0000000000] /Contents" + gap + "<" + hole + ">"
			+ (stamp ? " /ImprintInfo [0 0 0 0 0 0 0 4 0 0 " + date + " 10 0 " + time + " 8]" : "") + " >>"));
		if(stamp) objs.add("<< /Length 242 >>\nstream\n" + STAMP + "\nendstream");
		while(stamp && objs.size() < 14) objs.add("<< >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// Entry 0 is the free head of the xref, so there is one more entry than there are objects.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for(int i = 0; i < objs.size(); i++) {
			// Each object's offset is the text length before it, written as ten digits.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int startxref = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R")
			.append(encrypt ? " /Encrypt 5 0 R" : "").append(" >>\nstartxref\n").append(startxref).append("\n%%EOF\n");
		String text = pdf.toString();
		// a is the offset of '<' and b the offset just past '>'. For example, '<' at 300 gives b =
		// 300 + 8192 + 2 = 8494.
		int a = text.indexOf("<" + hole), b = a + hole.length() + 2, s = text.indexOf(STAMP);
		// Each field keeps its ten-digit width, so the offsets of the hole, the objects and the
		// xref stay valid.
		text = text.replace("0 0000000000 0000000000 0000000000", String.format("0 %010d %010d %010d", a, b, text.length() - b));
		// Hashing reads view, so the template copied for encrypt never reaches the file's bytes.
		byte[] bytes = text.getBytes(ISO_8859_1), view = bytes.clone();
		// cuts holds pairs of start offset and length in the file.
		int[] cuts = stamp ? new int[] {s + date, 10, s + time, 8} : new int[0];
		if(encrypt) System.arraycopy(template(), 0, view, s, STAMP.length());
		ByteArrayOutputStream hashed = new ByteArrayOutputStream();
		// The hash covers the piece before '<' and the piece after '>'.
		copy(hashed, view, 0, a, cuts);
		copy(hashed, view, b, view.length, cuts);
		// The stamp lies inside the second piece, so it is hashed there and again here. Both times
		// its date and time are cut, and with encrypt its bytes are the template's.
		if(stamp) copy(hashed, view, s, s + STAMP.length(), cuts);
		byte[] stamped = hashed.toByteArray(), token;
		do {
			token = token(stamped);
		} while(token[token.length - 1] == 0);  // a last 00 would be read as padding
		byte[] hex = Hex.encode(token);
		// The hex goes just after '<', and the rest of the hole stays '0'.
		System.arraycopy(hex, 0, bytes, a + 1, hex.length);
		return new Signed(bytes, token, stamped);
	}

	/** An RFC 3161 token from the test TSA over SHA-256 of data, carrying the TSA's certificate. */
	static byte[] token(byte[] data) throws Exception {
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		request.setCertReq(true);
		// The signer uses SHA256withRSA, while the calculator given for the signer's certificate
		// identifier uses SHA-1.
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
			new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", KEY.getPrivate(), TSA),
			new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
			new ASN1ObjectIdentifier(POLICY));
		gen.addCertificates(new CollectionStore<>(List.of(TSA)));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		// Each token carries SERIAL and the current time, so every call yields different bytes.
		return gen.generate(request.generate(TSPAlgorithms.SHA256, digest), SERIAL, new Date()).getEncoded();
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/** A self-signed certificate fit for time-stamping: critical extended key usage timeStamping. */
	static X509CertificateHolder cert(KeyPair key, String dn) throws Exception {
		long now = System.currentTimeMillis();
		X500Name name = new X500Name(dn);
		// Valid from one day before now to one day after.
		return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, key.getPublic())
			.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()));
	}

	/** The file with the first match of regex replaced. */
	static byte[] edit(byte[] pdf, String regex, String replacement) {
		// ISO-8859-1 maps each byte to one char and back, so binary bytes survive the edit.
		return new String(pdf, ISO_8859_1).replaceFirst(regex, replacement).getBytes(ISO_8859_1);
	}

	private static byte[] template() throws Exception {
		Field field = DSTSPDFSig.class.getDeclaredField("imprintTemplate");
		field.setAccessible(true);
		// The field is read from a fresh instance.
		return (byte[]) field.get(new DSTSPDFSig());
	}

	private static void copy(ByteArrayOutputStream out, byte[] data, int from, int to, int[] cuts) {
		for(int i = from; i < to; i++) {
			boolean cut = false;
			for(int k = 0; k < cuts.length; k += 2)
				cut |= i >= cuts[k] && i < cuts[k] + cuts[k + 1];
			if(!cut) out.write(data[i]);
		}
	}
}
