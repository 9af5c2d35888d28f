package com.garvivex.android.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String helpers: joining, SHA-1 hex digests, and a reversible AES encoding of stored data.
 */
public class StringUtils
{
	/**
	 * Marks text written by encrypt. decrypt hands back any other text unchanged, so plain data
	 * read from the same place still loads.
	 */
	public static final String ENCRYPTED_PREFIX = "aes:";

	/**
	 * AES/CBC keyed with the SHA-256 of key. The random IV is stored before the cipher text, and
	 * the whole is Base64 after the prefix. On a failure the data is returned as it was.
	 */
	public static String encrypt(String data, String key)
	{
		String r = data;
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			r = ENCRYPTED_PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Text without the prefix, null included, is returned as it is.
	 */
	public static String decrypt(String data, String key)
	{
		String r = data;
		if (data != null && data.startsWith(ENCRYPTED_PREFIX))
		{
			try
			{
				byte[] in = Base64.decode(data.substring(ENCRYPTED_PREFIX.length()), Base64.NO_WRAP);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(in, 0, 16));
				r = new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return r;
	}

	private static SecretKeySpec getKey(String key) throws Exception
	{
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
	}

	public static String join(List<String> list, String separator)
	{
		return join(list.toArray(new String[list.size()]), separator);
	}

	/**
	 * join({"a","b"}, "\n") gives "a\nb"; an empty array gives "".
	 */
	public static String join(String[] array, String separator)
	{
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
			{
				r.append(separator);
			}
			r.append(array[i]);
		}
		return r.toString();
	}

	/**
	 * Lower-case hex of the SHA-1 of the UTF-8 bytes, 40 characters.
	 */
	public static String SHA1(String value)
	{
		String r = "";
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			r = hex.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}
}
