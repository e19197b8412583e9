/*
 * Checks DSTSPDFSig against PDFs built by TestPdf. A file read by path verifies and reports its
 * token's fields. A changed hashed byte fails, while a changed date or time in a visible stamp
 * does not. Encrypted files and extra spaces before the hole still verify. A token given on its
 * own is checked against a certificate and a byte slice. Bad inputs throw DVException with the
 * code each case expects. The helper parsed runs init and then tokenParse, which every verify call
 * here needs first.
 */
package com.soltato.verify;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.soltato.exception.DVException;

class DSTSPDFSigTest {

	@TempDir
	Path dir;

	@Test
	void verifiesATimeStampedPdfReadByPath() throws Exception {
		// One space before '<', no visible stamp, no /Encrypt.
		TestPdf.Signed signed = TestPdf.pdf(" ", false, false);
		DSTSPDFSig sig = new DSTSPDFSig();
		// Files.write returns the path it wrote, and init reads the file from that path's string.
		sig.init(Files.write(dir.resolve("doc.pdf"), signed.pdf()).toString());
		sig.tokenParse();
		// On failure, the checker's own reason becomes the assertion message.
		assertTrue(sig.tokenVerify(), sig.getTstVerifyFailInfo());
		assertEquals(1, sig.getVersion());
		// genTime must be fourteen digits followed by Z.
		assertTrue(sig.getGenTime().matches("\\d{14}Z"), sig.getGenTime());
		assertEquals("SHA256", sig.getHashAlg());
		// The imprint must equal SHA-256 of exactly the bytes TestPdf hashed, so both sides join
		// the ByteRange pieces the same way.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signed.hashed()), sig.getHashData());
		assertEquals(TestPdf.SERIAL.toString(), sig.getSerialNumber());
		assertEquals(TestPdf.POLICY, sig.getPolicy());
		assertEquals("CN=Test TSA", sig.getTSA());
		assertFalse(sig.getOrdering());
		// The 8192-digit hole holds the token's hex followed by '0' digits, yet only the token's
		// own bytes come back.
		assertArrayEquals(signed.token(), sig.getTokenData());
	}

	@Test
	void changedByteInAByteRangePieceFails() throws Exception {
		// "Catalog" lies in object 1, inside the first ByteRange piece, so the hash no longer
		// matches.
		DSTSPDFSig sig = parsed(TestPdf.edit(TestPdf.pdf(" ", false, false).pdf(), "Catalog", "Catalug"));
		assertFalse(sig.tokenVerify());
		assertFalse(sig.getTstVerifyFailInfo().isEmpty());
	}

	@Test
	void visibleStampLeavesOutOnlyItsDateAndTime() throws Exception {
		byte[] pdf = TestPdf.pdf(" ", true, false).pdf();
		assertTrue(parsed(pdf).tokenVerify());
		// ImprintInfo cuts the date and the time out of the hash, so editing them still verifies.
		assertTrue(parsed(TestPdf.edit(pdf, "2026/12/17", "2036/12/17")).tokenVerify());
		assertTrue(parsed(TestPdf.edit(pdf, "19:00:20", "19:00:21")).tokenVerify());
		// The font size is hashed stamp text, so changing it fails.
		assertFalse(parsed(TestPdf.edit(pdf, "/F1 9", "/F1 8")).tokenVerify());
	}

	@Test
	void encryptedDocumentsStampIsHashedAsTheTemplate() throws Exception {
		// With /Encrypt, TestPdf hashes imprintTemplate in place of the stamp's bytes, and the
		// check must do the same.
		assertTrue(parsed(TestPdf.pdf(" ", true, true).pdf()).tokenVerify());
	}

	@Test
	void findsContentsSeveralSpacesAfterItsKey() throws Exception {
		// Three spaces stand between /Contents and '<'.
		assertTrue(parsed(TestPdf.pdf("   ", false, false).pdf()).tokenVerify());
	}

	@Test
	void verifiesATokenGivenOnItsOwn() throws Exception {
		byte[] data = "header|the stamped slice|trailer".getBytes();
		byte[] changed = data.clone();
		changed[10] ^= 1;
		byte[] tsa = TestPdf.TSA.getEncoded(), other = TestPdf.cert(TestPdf.keyPair(), "CN=Other TSA").getEncoded();
		DSTSPDFSig sig = new DSTSPDFSig();
		// The token stamps bytes 7 to 24, the 18 bytes "the stamped slice|", which tokenVerity
		// addresses by offset 7 and length 18.
		sig.tokenParse(TestPdf.token(Arrays.copyOfRange(data, 7, 25)));
		sig.tokenVerity(tsa, data, 7, 18);
		// A certificate with a different key must not validate the signature.
		assertThrows(Exception.class, () -> sig.tokenVerity(other, data, 7, 18));
		// Byte 10 lies inside the slice, so flipping one of its bits breaks the hash.
		assertThrows(Exception.class, () -> sig.tokenVerity(tsa, changed, 7, 18));
	}

	@Test
	void reportsEachErrorWithItsCode() throws Exception {
		byte[] pdf = TestPdf.pdf(" ", false, false).pdf(), stamped = TestPdf.pdf(" ", true, false).pdf();
		assertCode(2113, () -> new DSTSPDFSig().init((String) null));
		assertCode(2113, () -> new DSTSPDFSig().init(""));
		assertCode(2104, () -> new DSTSPDFSig().init(dir.resolve("missing.pdf").toString()));
		assertCode(2109, () -> new DSTSPDFSig().init(TestPdf.edit(pdf, "startxref", "startxrex")));
		assertCode(2110, () -> new DSTSPDFSig().init(TestPdf.edit(pdf, "/ByteRange", "/ByteRangX")));
		// Rewrites the last " C]" of "[0 A B C]" as "]C]", leaving a ByteRange with three numbers.
		assertCode(2110, () -> new DSTSPDFSig().init(TestPdf.edit(pdf, " (\\d{10})\\]", "]$1]")));
		// "[0]0" closes ImprintInfo after a single number.
		assertCode(2111, () -> new DSTSPDFSig().init(TestPdf.edit(stamped, "ImprintInfo \\[0 0", "ImprintInfo [0]0")));
		// Overwrites the four hex digits after the leading 3082 in /Contents with ffff, so
		// tokenParse fails.
		assertCode(2106, () -> parsed(TestPdf.edit(pdf, "<3082[0-9a-f]{4}", "<3082ffff")));
		assertCode(2113, () -> new DSTSPDFSig().getVersion());
		DVException e = assertThrows(DVException.class, () -> new DSTSPDFSig().init(""));
		// toString is the message followed by the code in brackets.
		assertEquals(e.getMessage() + "[2113]", e.toString());
	}

	private static DSTSPDFSig parsed(byte[] pdf) throws DVException {
		DSTSPDFSig sig = new DSTSPDFSig();
		sig.init(pdf);
		sig.tokenParse();
		return sig;
	}

	private static void assertCode(int code, Executable call) {
		// The code comes from getLastError of the thrown DVException.
		assertEquals(code, assertThrows(DVException.class, call).getLastError());
	}
}
