package com.soltato.verify;

import com.soltato.exception.DVException;
import com.soltato.jcaos.util.FileUtil;

/**
 * PDF 서명 검증을 위한 데이터 임시 저장 및 모듈 간 데이터 전달을 위한 엔티티 클래스
 */
public final class PdfSignature {
	private byte[] pdfData = null;		            // PDF 파일 바이너리
	private byte[] inputData = null;		        // 서명 데이터 바이트형식
	private String inputText = "";						// 서명 데이터 문자열 형식
	private int[] byteRanges = null;	            // 바이트 범위 인덱스

	/** PDF ( /Contents 부터) 파싱 검증시 서명 데이터 파싱, 추출을 위해 필요한 필드 **/
	public int markerIndex = -1;
	public int offset = 0;
	public String byteRangeKey = "/ByteRange";
	public String spacePattern = " +";
	public String contentsKey = "/Contents";
	
	public PdfSignature(String pdfPath)  throws DVException {
		
		if(pdfPath == null || pdfPath.isEmpty())
		{
			throw new DVException(2113, "PDF File Path is null");
		}

		try {
			this.pdfData = FileUtil.read(pdfPath);
		} catch (Exception e) {
			// Any read failure is rethrown as code 2104 with the cause's text appended.
			throw new DVException(2104, "pdf파일 로드 중 에러가 발생하였습니다.\n" + e.toString());
		}
	}

	/**
	 * Keeps the caller's array itself rather than a copy, so later changes to it show through
	 * getPdfData. An empty array is accepted here.
	 */
	public PdfSignature(byte[] pdfBytes) throws DVException {
		if(pdfBytes == null)
		{
			throw new DVException(2113, "PDF data is null");
		}
		else
		{
			this.pdfData = pdfBytes;
		}
	}

	/**
	 * No setter exists for pdfData, so with this constructor getPdfData always returns null.
	 */
	public PdfSignature() {

	}
	public final void setInputData(byte[] inputData) throws DVException {
		// Null and empty arrays both fail with code 2113, so inputData stays null until a
		// non-empty array is set.
		if(inputData == null || inputData.length <= 0)		throw new DVException(2113, "Input Data is null");
		else												this.inputData = inputData;
	}

	public final void setInputText(String inputText) throws DVException {
		if(inputText == null || inputText.isEmpty())		throw new DVException(2113, "Input Data is null");
		else												this.inputText = inputText;
	}

	public final void setByteRanges(int[] byteRanges) throws DVException {
		if(byteRanges == null || byteRanges.length <= 0)	throw new DVException(2113, "Input Data is null");
		else												this.byteRanges = byteRanges;
	}

	public final byte[] getInputData() {
		return this.inputData;
	}

	public final byte[] getPdfData() {
		return this.pdfData;
	}

	public final String getInputText() {
		return this.inputText;
	}

	public final int[] getByteRanges() {
		return byteRanges;
	}

}
