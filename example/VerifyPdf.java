/*
 * Command-line check of a PDF's time-stamp: it reads the file named by the first argument, parses
 * the token embedded in it, prints whether the token verifies (with the failure text when it does
 * not) and then the token's fields. Any DVException is printed to standard error and ends the run
 * with status 1.
 */
import com.soltato.exception.DVException;
import com.soltato.verify.DSTSPDFSig;

import java.util.HexFormat;

/**
 * Checks the time-stamp of a PDF and prints its token's values.
 * Run after the build: java -cp "target/classes:target/lib/*" example/VerifyPdf.java doc.pdf
 */
public class VerifyPdf {
	public static void main(String[] args) {
		DSTSPDFSig sig = new DSTSPDFSig();
		try {
			// The three calls run in this order: init loads the file, tokenParse reads the token
			// from it, and only then can tokenVerify and the getters answer.
			sig.init(args[0]);
			sig.tokenParse();
			if(sig.tokenVerify())	System.out.println("time-stamp:  holds");
			else					System.out.println("time-stamp:  does not hold (" + sig.getTstVerifyFailInfo() + ")");
			System.out.println("version:     " + sig.getVersion());
			System.out.println("genTime:     " + sig.getGenTime());
			System.out.println("hash alg:    " + sig.getHashAlg());
			// The message imprint prints as lowercase hexadecimal.
			System.out.println("hash:        " + HexFormat.of().formatHex(sig.getHashData()));
			System.out.println("serial:      " + sig.getSerialNumber());
			System.out.println("policy:      " + sig.getPolicy());
			System.out.println("TSA:         " + sig.getTSA());
			System.out.println("ordering:    " + sig.getOrdering());
		} catch(DVException e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
