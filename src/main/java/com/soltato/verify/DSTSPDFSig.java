/*
 * Finds the signed byte ranges and the embedded token text in a PDF held as bytes, then hands them
 * to a TimeCertProcess for parsing and verification. extractSignature drives the work: xref
 * offsets from getXREF split the file into search segments, the /ByteRange array and an optional
 * ImprintInfo array give the ranges, and mergeTwoRange cuts the imprint pieces out. The range
 * bytes are joined into signedData, and the contents text found at a range edge becomes tokenData.
 * init must run before tokenParse and tokenVerify, because only init sets the two fields they
 * read.
 */
package com.soltato.verify;

import com.soltato.exception.DVException;
import com.soltato.jcaos.util.encoders.Hex;
import com.soltato.smarttsaclient.TimeCertProcess;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class DSTSPDFSig
{
	
	// PDF 문서로 부터 추출한 서명된 데이터
	private byte[] signedData = null;
	/**
	 * Computed from the extracted contents text; stays null until init succeeds.
	 */
	private byte[] tokenData = null;
	
	/**
	 * Created once per instance; every token operation and getter delegates to it.
	 */
	private TimeCertProcess timeCertProcess = null;
	
	/**
	 * Used in getImprintInfo, where only its length is compared with the imprint stream's length,
	 * and copied over that stream when the lengths match and the document contains /Encrypt.
	 */
	private final byte[] imprintTemplate =
	{	
		0x71,0x0a,0x31,0x20,0x31,0x32,0x20,0x32,0x35,0x39,0x2e,0x39,0x31,0x37,0x20,0x32,0x39,0x2e,0x30,
		0x34,0x33,0x35,0x20,0x72,0x65,0x0a,0x57,0x2a,0x20,0x6e,0x0a,0x71,0x0a,0x31,0x20,0x30,0x20,0x30,
		0x20,0x31,0x20,0x31,0x20,0x31,0x32,0x20,0x63,0x6d,0x0a,0x31,0x20,0x31,0x20,0x32,0x35,0x37,0x2e,
		0x39,0x31,0x37,0x20,0x32,0x37,0x2e,0x30,0x34,0x33,0x35,0x20,0x72,0x65,0x0a,0x57,0x20,0x6e,0x0a,
		0x31,0x20,0x30,0x20,0x30,0x20,0x31,0x20,0x2d,0x31,0x20,0x2d,0x31,0x32,0x20,0x63,0x6d,0x0a,0x30,
		0x20,0x67,0x0a,0x31,0x20,0x69,0x20,0x0a,0x2f,0x52,0x65,0x6c,0x61,0x74,0x69,0x76,0x65,0x43,0x6f,
		0x6c,0x6f,0x72,0x69,0x6d,0x65,0x74,0x72,0x69,0x63,0x20,0x72,0x69,0x0a,0x42,0x54,0x0a,0x2f,0x54,
		0x31,0x5f,0x30,0x20,0x31,0x20,0x54,0x66,0x0a,0x36,0x2e,0x33,0x20,0x30,0x20,0x30,0x20,0x36,0x2e,
		0x33,0x20,0x30,0x37,0x2e,0x38,0x20,0x32,0x38,0x2e,0x34,0x38,0x36,0x31,0x20,0x54,0x6d,0x0a,0x28,
		0x20,0x32,0x30,0x31,0x33,0x2f,0x30,0x34,0x2f,0x33,0x30,0x5c,0x72,0x29,0x54,0x6a,0x0a,0x30,0x20,
		0x2d,0x31,0x2e,0x30,0x35,0x32,0x20,0x54,0x44,0x0a,0x28,0x20,0x20,0x31,0x30,0x3a,0x33,0x31,0x3a,
		0x35,0x37,0x5c,0x72,0x29,0x54,0x6a,0x0a,0x54,0x2a,0x0a,0x28,0x20,0x20,0x20,0x20,0x20,0x4b,0x53,
		0x54,0x20,0x29,0x54,0x6a,0x0a,0x45,0x54,0x0a,0x51,0x20,0x51,0x20,0x0a
	};
	
	public DSTSPDFSig()
	{	
		this.timeCertProcess = new TimeCertProcess();
	}	
	//--------------------------------------------------------------------------------------------------------
	
	/**
	 * PDF 파일 경로로부터 서명된 데이터와 시점확인 토큰을 추출한다.
	 * @param filePath PDF 파일 경로
	 * @throws DVException 
	 */
	public void init(String filePath) throws DVException
	{				
		PdfSignature pdfSignature = new PdfSignature(filePath);
		extractSignature(pdfSignature);
	}
	//--------------------------------------------------------------------------------------------------------
	
	public void init(byte[] pdfData) throws DVException
	{				
		// Same extraction as the path overload, starting from bytes already in memory.
		PdfSignature pdfSignature = new PdfSignature(pdfData);
		extractSignature(pdfSignature);
	}
	//--------------------------------------------------------------------------------------------------------
	
	/*
	 * PDF 문서로부터 ByteRange 문서와 서명데이터 추출.
	 */
	private void extractSignature(PdfSignature pdfSignature) throws DVException
	{
		byte[] data = pdfSignature.getPdfData();

		// The sorted xref offsets become the segment bounds that findSpecificStrPos searches, here
		// and in getImprintInfo, so they must be stored before either search.
		int[] xrefs = getXREF(data);
		if(xrefs == null) {
			throw new DVException(2109, "PDF 문서내에 XREF 정보검색에 실패했습니다.");
		}
		pdfSignature.setByteRanges(xrefs);
		
		int findPos = findSpecificStrPos(pdfSignature.byteRangeKey, pdfSignature.getByteRanges(), data);
		if(findPos < 0) { 
			throw new DVException(2110, "PDF 문서내에 ByteRange 가 존재하지 않습니다.");
		}

		findPos += pdfSignature.byteRangeKey.length();	 // /ByteRange[0 91119 107909 2331]의 시작 [ 문자위치. ex)[0 91119 107909 2331]
		
		// ByteRange 키 뒤 10바이트 이내에 [ 가 있으면 그 다음 위치로 이동
		int cutIndex = 0;
		// findPos now points just past the key; the '[' is looked for within the next 10 bytes so
		// blanks before it are tolerated, and if none is found parsing starts right after the key.
		for(int i=0; i<10; i++) {
			if(data[findPos+i] == '[') {
				cutIndex = i+1;
				break;
			}
		}
		if(cutIndex > 0){
			findPos = findPos + cutIndex;	 // [의 다음위치
		}
		int byteRangeEnd = getStrStartPos("]", findPos, data) - 1;  // ]의 바로 앞 위치. /ByteRange[0 91119 107909 2331]
		if(byteRangeEnd < 0)  { 
			throw new DVException(2110, "PDF 문서내에 ByteRange 끝부분이 존재하지 않습니다.");
		}
		
		/* byteRange 추출 및 파싱 */
		byte[] byteRangeStr = new byte[byteRangeEnd - findPos + 1];  
		System.arraycopy(data, findPos, byteRangeStr, 0, byteRangeStr.length);		
		
		/* [ imprint 서명데이터 추가 ] */
		String[] imprintParts = null;
		// ImprintInfo is searched only after the /ByteRange array; 11 skips the keyword's length,
		// and the '[' must appear within the next two bytes.
		int imprintIdx = getStrStartPos("ImprintInfo", byteRangeEnd, data);
		if(imprintIdx > 0){
			int startImprintIdx = getStrEndPos("[", (imprintIdx + 11), 2, data);  // ImprintInfo [ ... ]
			if(startImprintIdx == -1) {
				throw new DVException(2111, "ImprintInfo의 시작시점을 찾지못했습니다.");
			}
			startImprintIdx += 1;
			
			int endIdx = getStrStartPos("]", startImprintIdx, data) - 1;
			if(endIdx < startImprintIdx - 1) {
				throw new DVException(2111, "ImprintInfo의 끝부분을 찾지못했습니다.");
			}
			byte[] imprintStr = new byte[endIdx - startImprintIdx + 1];  
			System.arraycopy(data, startImprintIdx, imprintStr, 0, imprintStr.length);
			String parseStr = new String(imprintStr);
			// The tokens are read by position in getImprintInfo, which needs at least 15 of them.
			imprintParts = parseStr.split(pdfSignature.spacePattern);
		}
		String parseStr = new String(byteRangeStr);
		String[] parts = parseStr.split(pdfSignature.spacePattern);
		// Values must come as offset/length pairs, so a single-token or odd-sized list is
		// rejected.
		if(parts.length < 2 || parts.length % 2 != 0) {
			throw new DVException(2110, "ByteRange의 값이 잘못설정되어 있습니다.");			
		}
		int totalLen = data.length;
		int lastIdx = 0;
		int lastVal = 0 ;
		// Finds the pair with the largest offset; lastIdx stays 0 when no offset exceeds 0, and
		// then no length is adjusted.
		for(int i=0; i<parts.length; i+=2){
			if(Integer.parseInt(parts[i]) > lastVal){
				lastIdx = i;
				lastVal = Integer.parseInt(parts[i]);
			}				
		}
		// A last pair that ends short of the file end is stretched to the end: for a 112000-byte
		// file with [0 91119 107909 2331], 107909+2331=110240 < 112000, so the length becomes
		// 112000-107909=4091.
		if(lastIdx != 0){
			int lastSize = totalLen - Integer.parseInt(parts[lastIdx]); // 문서총길이 - 마지막 offset 
			if((Integer.parseInt(parts[lastIdx]) + Integer.parseInt(parts[lastIdx + 1])) < totalLen){
				parts[lastIdx + 1] = String.valueOf(lastSize);
			}
		}
		int[] byteRangeNew = null;
		if(imprintIdx != -1){
			byteRangeNew = new int[parts.length + 2];
			for(int i=0; i<parts.length; i++)
				byteRangeNew[i] = Integer.parseInt(parts[i]);
			// getImprintInfo must run before the two lines below because it sets markerIndex and
			// offset; the imprint stream is added as one more range and its inner sub-ranges are
			// then cut out by mergeTwoRange.
			int[] offsets = getImprintInfo(imprintParts, pdfSignature);
			byteRangeNew[parts.length] = pdfSignature.markerIndex;  //// Imprint시작위치 : Offset(정수형)
			byteRangeNew[parts.length + 1] = pdfSignature.offset;   ////  	 Imprint 길이 : length(정수형)
			byteRangeNew = mergeTwoRange(offsets, byteRangeNew);
		}
		else{
			byteRangeNew = new int[parts.length];
			for(int i=0; i<parts.length; i++)
				byteRangeNew[i] = Integer.parseInt(parts[i]);
		}
		
		if(byteRangeNew.length % 2 != 0) {
			throw new DVException(2110, "ByteRange의 값이 잘못설정되어 있습니다.");
		}
		// Every pair must lie inside the file and the lengths must sum to at most
		// Integer.MAX_VALUE, because the sum sizes one buffer; the long arithmetic keeps a large
		// offset plus length from wrapping.
		long totLen = 0;
		for(int j=0; j<byteRangeNew.length; j+=2) {
			int rangeOffset = byteRangeNew[j];
			int rangeLength = byteRangeNew[j+1];
			if(rangeOffset < 0 || rangeLength < 0 || (long)rangeOffset + rangeLength > data.length) {
				throw new DVException(2110, "ByteRange의 값이 잘못설정되어 있습니다.");
			}
			totLen += rangeLength;
		}
		if(totLen > Integer.MAX_VALUE) {
			throw new DVException(2110, "ByteRange의 값이 잘못설정되어 있습니다.");
		}
		// Ranges are joined in array order, and the (0,0) pairs left by mergeTwoRange add nothing.
		int pos = 0;
		byte[] nData = new byte[(int)totLen];
		for(int j=0; j<byteRangeNew.length; j+=2){
			System.arraycopy(data, byteRangeNew[j], nData, pos, byteRangeNew[j+1]);
			pos += byteRangeNew[j+1];
		}
		pdfSignature.setInputData(nData);
				
		int seekPos = -1;
		byte[] textStr = null;
		// A range qualifies only if contentsKey ends within a few bytes before the range end
		// (search starts keylen+2 bytes back and covers keylen+5 bytes); only the first qualifying
		// range is used, then the loop breaks.
		for(int i=0; i<byteRangeNew.length; i+=2){
			seekPos = byteRangeNew[i] + byteRangeNew[i+1] - pdfSignature.contentsKey.length() - 2;
			int seekPos2 = getStrEndPos(pdfSignature.contentsKey, seekPos, pdfSignature.contentsKey.length() + 5, data);
			if(seekPos2 == -1) continue;		
			
			/// "> 파일기관명 // FIXED 인 경우의 파싱
			seekPos = byteRangeNew[i] + byteRangeNew[i+1];
			// The '<' is checked only at the range end itself, one byte.
			seekPos2 = getStrEndPos("<", seekPos, 1, data);
			if(seekPos2 != -1) seekPos += 1;  // < 존재할 경우 그시작위치 + 1 값을, 아닐경우 기존에 구한 seekPos 값 사용

			// When "3082" is not found within 24 bytes of the start, the start jumps 24 bytes
			// forward.
			seekPos2 = getStrEndPos("3082", seekPos, 24, data); // "3082"(16진수가 아닌문자열) 가 존재하지 않는 경우. <60>를 제거하기 위함
			if(seekPos2 == -1) {	
				seekPos += 24;  /// "> 파일기관명 // FIXED의 자리수. 서명데이터 시작부터 3082까지 거리(앞부분 Skip해야 함) = 24
			}
			
			// contentsEnd is the byte before the first '>' at or after seekPos; if that byte is
			// itself '>', the end moves back one more.
			int contentsEnd = getStrEndPos(">", seekPos, data) - 1;  // ------ > 의 시작 위치, "> 파일기관명 // FIXED가 존재하는 경우. 
			int secondClose = getStrEndPos(">", contentsEnd, 1, data);  // ------ > > 2개가 붙어서 존재하는 경우. 
			if(secondClose != -1) {
				contentsEnd -= 1;  // > 로 바꾸기 위함. arg1\r\n\r\n>
			}

			String keywd = "0000000000000000";
			// A run of sixteen '0' characters inside the text cuts the end to the byte before the
			// run: a run at 400..415 gives zerosEnd 415 and contentsEnd 399; -1 leaves the end
			// unchanged.
			int zerosEnd = getStrEndPos(keywd, seekPos, contentsEnd - seekPos, data);
			if(zerosEnd > 0){
				contentsEnd = zerosEnd - keywd.length();  /// "0000000000000000이 있을경우 제거하기 위함"
			}

			int contentsLength = contentsEnd - seekPos + 1;
			// e.g. seekPos 200 and contentsEnd 300 give 101, which becomes 102 so the hex text has
			// whole byte pairs.
			if(contentsLength % 2 == 1) contentsLength += 1;  // contentsEnd의 문자가 홀수인경우 짝을맞추기 위해 1증가시킴
			// Checked before allocation so a bad start or length fails with code 2110 rather than
			// an array exception.
			if(seekPos < 0 || contentsLength < 0 || (long)seekPos + contentsLength > data.length) {
				throw new DVException(2110, "서명데이터의 위치가 잘못설정되어 있습니다.");
			}
			textStr = new byte[contentsLength];
			
			System.arraycopy(data, seekPos, textStr, 0, textStr.length);
			pdfSignature.setInputText(new String(textStr));
			break;
		}	

		/// contents 문자열이 ByteRange 경계에서 발견되지 않은경우
		if(textStr == null) {
			// From the first /ByteRange key match in the whole file, contentsKey is looked for
			// within 1000 bytes, then "3082" within 24 bytes and, failing that, 30 bytes after it.
			int byteRangePos = getStrEndPos(pdfSignature.byteRangeKey, 0, data.length - 10, data);
			if(byteRangePos != -1) {
				int contentsStart = getStrEndPos(pdfSignature.contentsKey, byteRangePos, 1000, data);
				int tokenHeadEnd = getStrEndPos("3082", contentsStart, 24, data); // "3082"(16진수가 아닌문자열) 가 존재하지 않는 경우. <60>를 제거하기 위함
				if(tokenHeadEnd == -1) {
					tokenHeadEnd = getStrEndPos("3082", contentsStart, 30, data);
				}
				// The search returns the index of the last byte of "3082", so subtracting 3 gives
				// its first byte: an end at 503 gives a start of 500.
				contentsStart = tokenHeadEnd - 3;
				int contentsEnd = getStrEndPos(">", contentsStart, data) - 1;		// ------ > 의 시작 위치, "> 파일기관명 // FIXED가 존재하는 경우. 
				int secondClose = getStrEndPos(">", contentsEnd, 1, data);  		// ------ > > 2개가 붙어서 존재하는 경우. 
				if(secondClose != -1) {
					contentsEnd -= 1;  // > 로 바꾸기 위함. arg1\r\n\r\n>
				}
								
				String keywd = "0000000000000000";
				int zerosEnd = getStrEndPos(keywd, contentsStart, contentsEnd - contentsStart, data);
				if(zerosEnd > 0){
					contentsEnd = zerosEnd - keywd.length();  /// "0000000000000000이 있을경우 제거하기 위함
				}
				int contentsLength = contentsEnd - contentsStart + 1;
				if(contentsLength % 2 == 1) contentsLength += 1;  // contentsEnd의 문자가 홀수인경우 짝을맞추기 위해 1증가시킴
				if(contentsStart < 0 || contentsLength < 0 || (long)contentsStart + contentsLength > data.length) {
					throw new DVException(2110, "서명데이터의 위치가 잘못설정되어 있습니다.");
				}
				byte[] textData =  new byte[contentsLength];
				System.arraycopy(data, contentsStart, textData, 0, textData.length);
				pdfSignature.setInputText(new String(textData));
			}
		}
		// signedData holds the joined range bytes; tokenData is computed from the text stored by
		// whichever branch found it.
		this.signedData = pdfSignature.getInputData();
		
		tokenData = Hex.a(pdfSignature.getInputText());
	}
	//--------------------------------------------------------------------------------------------------------

	public void tokenParse() throws DVException 
	{
		try
		{
			// Any exception from parsing is rethrown as DVException 2106 with its text appended.
			this.timeCertProcess.Parse(tokenData);
		}
		catch(Exception e)
		{
			throw new DVException(2106, "시점확인 토큰 파싱중 에러가 발생하였습니다." + "\n" + e.toString());
		}
	}
	
	public boolean tokenVerify() throws DVException
	{
		// The signature check runs only after the hash of signedData matches the token; exceptions
		// in the hash step become DVException 2101, and a false from either step returns false.
		boolean result = false;
		try
		{			
			ByteArrayInputStream bais = new ByteArrayInputStream(signedData);	
			result = this.timeCertProcess.VerifyHash(bais, tokenData);
			
		}
		catch(Exception e)
		{
			throw new DVException(2101, "해쉬 검증 진행 중 에러가 발생하였습니다." + "\n" + e.toString());		
		}
		
		if (result) {
				result = timeCertProcess.VerifySignedData(tokenData);
		}
		
		return result;
	} 
	
	/**
	 * Text from TimeCertProcess describing the last verification failure.
	 */
	public String getTstVerifyFailInfo() {
		return timeCertProcess.getErrorMsg();
	}
	 
	/**
	 * Each getter from here on returns the TimeCertProcess value and rewraps any exception as
	 * DVException 2113 with a field-specific message.
	 */
	public int getVersion() throws DVException
	{
		try
		{
			return this.timeCertProcess.getVersion();			
		}
		catch(Exception e)
		{
			throw new DVException(2113, "버젼 정보 획득에 실패하였습니다." + "\n" + e.toString());			
		}
		
	}
	
	/**
	 * @return the genTime
	 * @throws DVException 
	 */
	public String getGenTime() throws DVException
	{
		try
		{
			return this.timeCertProcess.getGenTimeStr();
		}
		catch(Exception e)
		{
			throw new DVException(2113, "발급 시간 획득에 실패하였습니다." + "\n" + e.toString());
		}
	}

	
	/**
	 * @return the hashAlg
	 * @throws DVException 
	 */
	public String getHashAlg() throws DVException
	{
		try
		{
			return this.timeCertProcess.getHashAlg();
		}
		catch(Exception e)
		{
			throw new DVException(2113, "해쉬 알고리즘 획득에 실패하였습니다." + "\n" + e.toString());
		}		
	}

	/**
	 * @return the hashData
	 * @throws DVException 
	 */
	public byte[] getHashData() throws DVException
	{
		try
		{
			return this.timeCertProcess.getHashData();
		}
		catch(Exception e)
		{
			throw new DVException(2113,"원본 해쉬 데이터 획득에 실패하였습니다." + "\n" + e.toString());
		}
	}

	/**
	 * @return the serialNumber
	 * @throws DVException 
	 */
	public String getSerialNumber() throws DVException
	{
		try
		{
			return this.timeCertProcess.getSerialNumber();
		}
		catch(Exception e)
		{
			throw new DVException(2113, "일련번호 획득에 실패하였습니다." + "\n" + e.toString());			
		}
	}

	/**
	 * @return the tstPolicy
	 * @throws DVException 
	 */
	public String getPolicy() throws DVException
	{
		try
		{
	        return this.timeCertProcess.getTstPolicy();			
		}
		catch(Exception e)
		{
			throw new DVException(2113, "정책 획득에 실패하였습니다." + "\n" + e.toString());			
		}
	}

	/**
	 * @return the tsaDN
	 * @throws DVException 
	 */
	public String getTSA() throws DVException
	{
		try
		{	
			return this.timeCertProcess.getTSA();
		}
		catch(Exception e)
		{
			throw new DVException(2113, "인증서 DN 획득에 실패하였습니다." + "\n" + e.toString());
		}
	}

	/**
	 * @return the ordering
	 * @throws DVException 
	 */
	public boolean getOrdering() throws DVException
	{
		try
		{			
			return this.timeCertProcess.getOrdering();
		}
		catch(Exception e)
		{
			throw new DVException(2113, "ordering 정보 획득에 실패하였습니다." + "\n" + e.toString());
		}
	}
	
	/**
	 * Returns the field itself, not a copy.
	 */
	public byte[] getTokenData() {
		return this.tokenData;
	}
	//--------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------
	// ByteRange 구간 중 imprint 구간을 포함하는 구간을 나누어 imprint 구간을 제외시킨다.
	//-----------------------------------------------------------------------------------	
	public int[] mergeTwoRange(int[] imprintRange, int[] byteRange){
		// The buffer holds the original pairs, then zero slots for the pairs that splits add;
		// slots left unused stay (0,0).
		int[] mergedBuf = new int[byteRange.length + imprintRange.length + 4];
		
		for(int i=0; i<byteRange.length; i++)
			mergedBuf[i] = byteRange[i];
		for(int i=0; i<6; i++)
			mergedBuf[byteRange.length+i] = 0;
		// Each imprint pair is checked against every buffer pair; a pair whose start is strictly
		// below the imprint offset and whose end is strictly above it is split in two around the
		// imprint.
		for(int i=0; i<imprintRange.length; i=i+2){
			for(int j=0; j<mergedBuf.length-2; j=j+2){
				// (0,0) pairs are treated as empty slots and skipped.
				if(mergedBuf[j] == 0 && mergedBuf[j+1] == 0) ;
				else if(mergedBuf[j] < imprintRange[i] && (mergedBuf[j] + mergedBuf[j+1]) > imprintRange[i]){
					// Shifts every later pair one slot right to make room for the second half.
					for(int k=(mergedBuf.length-1); k>(j+3); k=k-2){	
						mergedBuf[k] = mergedBuf[k-2];
						mergedBuf[k-1] = mergedBuf[k-3];						
					}
					// Example: range (5000,1000) with imprint (5020,30) becomes (5000,20) and
					// (5050,950), so the 30 imprint bytes are left out.
					int len = mergedBuf[j+1];
					mergedBuf[j+1] = imprintRange[i] - mergedBuf[j];
					mergedBuf[j+2] = imprintRange[i] + imprintRange[i+1];
					mergedBuf[j+3] = (mergedBuf[j] + len) - mergedBuf[j+2];
				}
			}
		}
		return mergedBuf;
	}
	//-----------------------------------------------------------------------------------
	public int[] getImprintInfo(String[] parts, PdfSignature pdfSignature) throws DVException {		
		// Tokens 10/11 and 13/14 are two offset/length pairs relative to the stream content start;
		// tokens 7 and 8 build the "N G obj" pattern that locates the stream's object.
		int[] imprintRange = new int[4];
		
		byte[] data = pdfSignature.getPdfData();
		if(parts == null || parts.length < 15) {
			throw new DVException(2111, "ImprintInfo의 값이 잘못설정되어 있습니다.");
		}
		imprintRange[0] = Integer.parseInt(parts[10]);
		imprintRange[1] = Integer.parseInt(parts[11]);
		imprintRange[2] = Integer.parseInt(parts[13]);
		imprintRange[3] = Integer.parseInt(parts[14]);

		//////////// Imprint Object 위치 검색  /////////////////
		String objPat = parts[7] + " " + parts[8] + " obj";
		int[] ranges = pdfSignature.getByteRanges();
		int pos = findSpecificStrPos(objPat, ranges, data);
		// A match preceded by a digit belongs to a longer number, e.g. "15 0 obj" when looking for
		// "5 0 obj"; offsets are cut to those up to pos and the last is set to pos+1, so the next
		// search resumes after that match.
		while(pos > 0 && Character.isDigit(data[pos-1])) {  // 15 0 obj 처럼 다른 Object 번호의 끝과 일치한 경우, 그 뒤부터 다시 검색
			int k = 0;
			while(k < ranges.length && ranges[k] <= pos) k++;
			ranges = Arrays.copyOf(ranges, k);
			ranges[k-1] = pos + 1;
			pos = findSpecificStrPos(objPat, ranges, data);
		}
		if(pos < 0) 
			throw new DVException(2110, "인영정보를 정의한 Object의 시작위치를 찾는데 실패했습니다.");
		// getStrEndPos gives the last byte of "stream", so +1 is the byte after it; up to 10
		// following spaces, CR or LF bytes are then skipped to reach the content.
		pos = getStrEndPos("stream", pos, data) + 1;  // Object시작으로 부터 stream 이후 ^M^J위치
		if(pos <= 0)
			throw new DVException(2110, "인영정보를 정의한 Object의 시작위치를 찾는데 실패했습니다.");
		int nLen = 0;
		for(int i=0; i<10; i++) {
			if(data[pos+i] == ' ' || data[pos+i] == '\r' || data[pos+i] == '\n') 
				nLen += 1;  /// stream"space" / stream"\r" / stream"\n"
			else
				break;
		}
		if(nLen > 0) pos = pos + nLen;
		// markerIndex and offset give extractSignature the content start and length; pos2 is the
		// byte before "endstream".
		pdfSignature.markerIndex = pos;
		int pos2 = getStrStartPos("endstream", pos, data) - 1;  // obj  << /XXX /Length .. \rObject 내용\r\ndel\r\n> 
		if(pos2 <= 0)
			throw new DVException(2110, "인영정보를 정의한 Object의 마지막위치를 찾는데 실패했습니다.");	
		pdfSignature.offset = pos2 - pos;  /// ---pos

		/// 스트림 길이가 템플릿 길이와 같고 문서에 /Encrypt 가 있으면 스트림 내용을 템플릿으로 덮어씀.
		if(imprintTemplate.length == pos2 - pos) {
			int startPos = getStrStartPos("/Encrypt", 0, data);
			if(startPos > 0)
				System.arraycopy(imprintTemplate, 0, data, pos, imprintTemplate.length);  /// ---pos
		}
		 
		// Relative offsets become absolute file offsets: with pos 5000, tokens 20 and 30 give the
		// range (5020,30).
		for(int i=0; i<imprintRange.length; i+=2){
			imprintRange[i] += pos;  // imprintRange[i]+pdfSignature.markerIndex
		}		
		return imprintRange;
	}
	//-------------------------------------------------------------------------------------------------------
	public int[] getXREF(byte[] data){
		// startxref is searched only in the last 30 bytes; a file shorter than 30 bytes gives a
		// negative start, which the search rejects with -1, so null is returned.
		int startPos = getStrEndPos("startxref", data.length - 30, data);
		if(startPos < 0) return null;
		int startPos2 = 0;
		// Moves past the keyword's last byte; up to three CR/LF bytes are then skipped.
		startPos += 1;  // ^M^Jxre... -> ^M^J의 위치
		for(int j=0; j<3; j++){
			if(data[startPos + j] == '\r' || data[startPos + j] == '\n') startPos2 += 1;
			else break;
		}
		startPos += startPos2 ;  // startxref^M^J 다음 32218^M^J%%EOF에서. ^M^J제거함
		startPos2 = getStrStartPos("%%EOF", startPos, data) - 1;  // 32218^M^J.^%%EOF의 ^M^J위치
		if(startPos2 < 0) return null;
		int startPos3 = 0, nRemove = 3;
		// Steps back from the byte before "%%EOF" over every CR/LF; the loop ends only at the
		// first other byte.
		for(int j=startPos2; nRemove>0; j--){
			if(data[j] == '\r' || data[j] == '\n') startPos3 += 1;
			else break;
			nRemove += 1;
		}
		startPos2 -= startPos3;  // data[startPos2] != ^M^J  / 줄바꿈 제거
		byte[] startXR = new byte[startPos2 - startPos + 1];    /// startxref .. startxref
		System.arraycopy(data, startPos, startXR, 0, startPos2 - startPos + 1);
		// For "startxref\r\n32218\r\n%%EOF" the copied bytes are "32218"; anything non-numeric
		// here makes parseInt throw NumberFormatException.
		int startxref = Integer.parseInt(new String(startXR));  // xref 시작 Offset		
		int[] returnVal = readXref(startxref, data);
		// Ascending order lets findSpecificStrPos use each next value as the end of a segment.
		if(returnVal != null) Arrays.sort(returnVal);
		return returnVal;
	}
	//-------------------------------------------------------------------------------------------------------
	public int[] readXref(int startPos, byte[] data){
		// Makes two passes over the lines between the xref offset and "trailer". The first sums
		// the counts from two-token subsection header lines to size the array; the second stores
		// the first field of each three-token entry line. Returns null when "trailer" is missing
		// or the counts sum to zero.
		int seekPos = getStrStartPos("trailer", startPos, data) - 1;
		if(seekPos < 0) return null;
		int totalCount = 0;
		int countPos = startPos;
		while(countPos < seekPos){
			if(data[countPos] == '\r' || data[countPos] == '\n') ;
			else{
				String count = readOneline(countPos, seekPos, data);
				countPos += count.length();
				String[] parts = count.split(" ");  /// 17 1 구조. 첫번째것은 offset, 두번째는 xref개수
				if(parts.length == 2) totalCount += Integer.parseInt(parts[1]);
				continue;
			}
			countPos += 1;  // ^M^J 빈줄제거
		}
		if(totalCount == 0) return null;
		int[] xrefList = new int[totalCount];
		int listPos = startPos;
		int nIdx = 0;
		while(listPos < seekPos){
			if(data[listPos] == '\r' || data[listPos] == '\n') ;
			else{
				String xref = readOneline(listPos, seekPos, data);
				listPos += xref.length();	 // 19^M^J Xref실제값
				String[] xrefVal = xref.split(" ");  //// 0000000019 00000 V  or  0000000566 00000 N V이 구조. 개수 3개
				if(xrefVal.length == 3)	 xrefList[nIdx++] = Integer.parseInt(xrefVal[0]);
				continue;
			}
			listPos += 1;  // ^M^J 빈줄제거
		}
		return xrefList;
	}
	//-------------------------------------------------------------------------------------------------------
	public String readOneline(int startPos, int endPos, byte[] data){
		// Returns the bytes from startPos up to the first CR or LF before endPos, or up to endPos
		// if there is none; callers advance by the returned length and skip line breaks one byte
		// at a time.
		if(startPos >= endPos) return null;
		
		int lastPos = 0;   // 현재라인의 ^M^J위치
		for(int j=startPos; j<endPos; j++){
			if(data[j] == '\r' || data[j] == '\n') {  // ^M^J 위치
				lastPos = j ;
				break;
			}
		}
		if(lastPos == 0) lastPos = endPos;  // ^M^J 위치를 못찾은경우 endPos가 Line의 마지막 위치가 된다.
		byte[] lineData = new byte[lastPos - startPos];
		System.arraycopy(data, startPos, lineData, 0, lastPos - startPos);
		return new String(lineData);
	}
	//-------------------------------------------------------------------------------------------------------
	// byteRanges 의 마지막 구간부터 역순으로 각 구간에서 pat 이 시작하는 위치를 찾는다.
	public int findSpecificStrPos(String pat, int[] byteRanges, byte[] data){
		// The last segment runs from the last offset to the end of the data, and each earlier one
		// runs from its offset to the next. Segments are scanned from last to first, and the first
		// match is returned as the index of its first byte; with no match the last search result,
		// normally -1, is returned.
		int pos = -1;
	    for(int i=byteRanges.length-1; i>=0; i--){
	    	if(i == byteRanges.length-1){
	    		pos = getStrEndPos(pat, byteRanges[i], data.length - byteRanges[i], data);
	    		if(pos > 0) return pos - (pat.length()-1);
	    		else 
	    			continue;
	    	}
	    	else
	    		pos = getStrEndPos(pat, byteRanges[i], byteRanges[i+1] - byteRanges[i], data);
	    	if(pos > 0){
	    		return pos - (pat.length()-1);
	    	}
	    	else
	    		continue;
	          
	     }
	    return pos;
	}

	//----------------------------------------------------------------------------------------------------------------------
	public static int getStrEndPos(String pat, int startPoint, byte[] data)
	{
		if( (pat == null) || (startPoint < 0) || (data == null) ) {
			return -1;
		}

		byte[] patByte = pat.getBytes();
		int len = data.length;
		int cIdx = 0;

		for(int i=startPoint; i<len; i++){
			if(patByte[cIdx] == data[i]) cIdx++;
			else { i -= cIdx; cIdx = 0; }  // 일치하던 부분의 다음 위치부터 다시 비교
			if( cIdx >= patByte.length )	return i;
		}

		return -1;
	}
	//----------------------------------------------------------------------------------------------------------------------

	public static int getStrEndPos(String pat, int startPoint, int read_cnt, byte[] data)
	{
		if( (pat == null) || (startPoint < 0) || (data == null) ) {
			return -1;
		}

		byte[] patByte = pat.getBytes();
		int len = data.length;
		int cIdx = 0;
		int cnt = 0;

		for(int i=startPoint; i<len; i++, cnt++){
			if( cnt >= read_cnt) break;
			if(patByte[cIdx] == data[i]) cIdx++;
			else { i -= cIdx; cnt -= cIdx; cIdx = 0; }  // 일치하던 부분의 다음 위치부터 다시 비교
			if( cIdx >= patByte.length )	return i;
		}

		return -1;
	}
	//----------------------------------------------------------------------------------------------------------------------

	public static int getStrStartPos(String pat, int startPoint, byte[] data)
	{
		if( (pat == null) || (startPoint < 0) || (data == null) ) {
			return -1;
		}

		byte[] patByte = pat.getBytes();
		int len = data.length;
		int cIdx = 0;

		for(int i=startPoint; i<len; i++){
			if(patByte[cIdx] == data[i]) cIdx++;
			else { i -= cIdx; cIdx = 0; }  // 일치하던 부분의 다음 위치부터 다시 비교
			if( cIdx >= patByte.length )	return i-patByte.length+1;
		}

		return -1;
	}
	//----------------------------------------------------------------------------------------------------------------------
		
	public static byte[] getStrAtPos(int start, int length, byte[] data)
	{
		// Out-of-range start or length makes arraycopy throw.
		byte[] result = new byte[length];
		System.arraycopy(data, start, result, 0, length);

		return result;
	}

	//======================================================================================================================
	
	// 시점확인 토큰 데이터를 파싱한다.
	public void tokenParse(byte[] token) throws Exception{
		// Unlike tokenParse(), parses a caller-supplied token and lets any exception through
		// unwrapped.
		this.timeCertProcess.Parse(token);
	}
	//------------------------------------------------------------------------------------------------------------------

	public void tokenVerity(byte[] tsaCert, byte[] afterFlatternPDF, int offset, int length) throws Exception {
		// Verifies the length bytes at offset of the given buffer against tsaCert, using nothing
		// that init set.
		byte[] nData = new byte[length];
		System.arraycopy(afterFlatternPDF, offset, nData, 0, length);
		this.timeCertProcess.Verify(nData, tsaCert);
	}

	public void Log(String msg) {
		// Writes to standard output.
		System.out.println(msg);
	}
}
