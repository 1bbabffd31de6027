package com.sylanor.cert.util;

public class HexUtil {
	/**
	 * Output is exactly length bytes: shorter input is zero-filled at the end, e.g. 3 bytes to 5
	 * adds two zeros; longer input is cut; equal length returns the same array.
	 */
	public static byte[] byteLengthPadding(byte[] pBytes, int length){
		int cLen = pBytes.length;
		byte[] octBytes = null;
		if(cLen!=length){
			if(cLen<length){
				//partBytes 기준으로 length 만큼 새로운 byte정보를 만든다
				octBytes = new byte[length];
				byte[] paddingByte = new byte[length];
				//기존 partByte정보를 복사한다
				System.arraycopy(pBytes, 0, octBytes, 0, pBytes.length);
				//기존 길이 이후는 0으로 채운다
				for(int i=0;i<length;i++){
					if(i<cLen){
						
					}else{
						octBytes[i] = paddingByte[i];
					}
				}
			}else if(cLen>length){
				octBytes = new byte[length];
				System.arraycopy(pBytes, 0, octBytes, 0, length);
			}
		}else{
			octBytes = pBytes;
		}
		return octBytes;
	}
	/**
	 * Pads to a multiple of blockSize, each added byte holding the count, e.g. 13 bytes in block 8
	 * gain three 0x03; an exact multiple gets no padding.
	 */
	public static byte[] addPadding(byte[] pBytes, int blockSize){
		int cLen = pBytes.length % blockSize;
		byte[] octBytes = null;
		if(cLen !=0){
			//blockSize 배수 길이로 새로운 byte정보를 만든다
			int paddingSize = blockSize - cLen;
			octBytes = new byte[pBytes.length + paddingSize];
			//기존 partByte정보를 복사한다
			System.arraycopy(pBytes, 0, octBytes, 0, pBytes.length);
			//추가된 영역을 paddingSize 값으로 채운다
			for(int i=0;i<paddingSize;i++){
				octBytes[pBytes.length + i] = (byte)paddingSize;
			}
		}else{
			octBytes = pBytes;
		}
		return octBytes;
	}
	public static byte[] removePadding(byte[] pBytes, int blockSize){
		boolean isRemove = false;
		// The last byte is the strip count, 1 to blockSize - 1 as addPadding writes it, e.g. 1 to 7
		// for block 8, and the bytes it strips all hold that count.
		int removeSize = pBytes[pBytes.length-1];
		if(0 < removeSize && removeSize < blockSize){
			isRemove = true;
			int searchSize = removeSize - 1;
			for(int i=2; i<(searchSize+2); i++){
				if(pBytes[pBytes.length - i] != removeSize){
					isRemove = false;
					break;
				}
			}
		}
		
		byte[] octBytes = null;
		if(isRemove){
			octBytes = new byte[pBytes.length-removeSize];
			//기존 partByte정보를 복사한다
			System.arraycopy(pBytes, 0, octBytes, 0, octBytes.length);
		}else{
			octBytes = pBytes;
		}
		return octBytes;
	}
}
