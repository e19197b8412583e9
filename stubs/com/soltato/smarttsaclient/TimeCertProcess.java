/*
 * Stand-in for the maker's com.soltato.smarttsaclient library, which cannot be had:
 * an RFC 3161 time-stamp token reader and checker with only the members that this
 * project calls, handing the work to BouncyCastle's TimeStampToken.
 */
package com.soltato.smarttsaclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

public class TimeCertProcess {

	private static final String HASH_MISMATCH = "message imprint does not match the hash of the data";

	private TimeStampToken token = null;
	private String errorMsg = "";

	/** Reads a time-stamp token; throws on bytes that are not one. */
	public void Parse(byte[] token) throws Exception {
		this.token = new TimeStampToken(new CMSSignedData(token));
	}

	/** Whether the hash of all of data equals the token's message imprint. */
	public boolean VerifyHash(InputStream data, byte[] token) throws Exception {
		this.errorMsg = "";
		Parse(token);
		if(!hashMatches(data)) {
			this.errorMsg = HASH_MISMATCH;
			return false;
		}
		return true;
	}

	/** Whether the token's signature holds under the certificate it carries for its signer. */
	public boolean VerifySignedData(byte[] token) {
		this.errorMsg = "";
		try {
			Parse(token);
			this.token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert()));
			return true;
		} catch(Exception e) {
			this.errorMsg = e.toString();
			return false;
		}
	}

	/** Checks the last parsed token against data and the given DER X.509 TSA certificate. */
	public void Verify(byte[] data, byte[] tsaCert) throws Exception {
		if(!hashMatches(new ByteArrayInputStream(data))) {
			throw new Exception(HASH_MISMATCH);
		}
		current().validate(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(tsaCert)));
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public int getVersion() throws Exception {
		return current().getTimeStampInfo().toASN1Structure().getVersion().intValueExact();
	}

	public String getGenTimeStr() throws Exception {
		return current().getTimeStampInfo().toASN1Structure().getGenTime().getTimeString();
	}

	public String getHashAlg() throws Exception {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(current().getTimeStampInfo().getMessageImprintAlgOID());
	}

	public byte[] getHashData() throws Exception {
		return current().getTimeStampInfo().getMessageImprintDigest();
	}

	public String getSerialNumber() throws Exception {
		return current().getTimeStampInfo().getSerialNumber().toString();
	}

	public String getTstPolicy() throws Exception {
		return current().getTimeStampInfo().getPolicy().getId();
	}

	public String getTSA() throws Exception {
		return signerCert().getSubject().toString();
	}

	public boolean getOrdering() throws Exception {
		return current().getTimeStampInfo().isOrdered();
	}

	private TimeStampToken current() throws Exception {
		if(this.token == null) throw new IllegalStateException("no time-stamp token has been parsed");
		return this.token;
	}

	private X509CertificateHolder signerCert() throws Exception {
		for(Object cert : current().getCertificates().getMatches(this.token.getSID())) {
			return (X509CertificateHolder) cert;
		}
		throw new Exception("the token carries no certificate for its signer");
	}

	private boolean hashMatches(InputStream data) throws Exception {
		DigestCalculator calc = new JcaDigestCalculatorProviderBuilder().build().get(current().getTimeStampInfo().getHashAlgorithm());
		try(OutputStream out = calc.getOutputStream()) {
			data.transferTo(out);
		}
		return MessageDigest.isEqual(calc.getDigest(), getHashData());
	}
}
