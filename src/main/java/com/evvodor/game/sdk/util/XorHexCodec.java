/*
 * Masks a string by XOR-ing its UTF-8 bytes with one random key byte and hex-encoding the result.
 * The key's two hex digits wrap the body: the first digit goes in front and the second at the end.
 */
package com.evvodor.game.sdk.util;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class XorHexCodec {
	
	public static String encrypt(String input){
		
		Random rand = new Random();
		// The range 16..255 keeps toHexString at exactly two digits, so charAt(0) and charAt(1)
		// both exist. For example, key 0x5a and input "A" (0x41) give byte 0x1b and output "51ba".
		int random = rand.nextInt(240)+16;
		byte[] bytes = new byte[0];
		try {
			bytes = input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		byte[] result = new byte[bytes.length];
		
		for (int i = 0; i < bytes.length; i++) {
			result[i] = (byte) (bytes[i] ^ random);
		}
		String hexRandom = Integer.toHexString(random);
		String hexResult = toHex(result);

		String first = hexRandom.charAt(0)+hexResult;
		return first + hexRandom.charAt(1);
	}
	
	/**
	 * 将字节数组转换为hex
	 */
	public static String toHex(byte[] input){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<input.length;i++){
			sb.append(String.format("%02x", input[i]));
		}
		return sb.toString();
	}
}
