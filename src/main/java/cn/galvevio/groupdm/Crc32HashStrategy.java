/*
 * Maps a key to a bucket from 0 to mod-1 using the CRC32 checksum of the key's toString bytes.
 */
package cn.galvevio.groupdm;

import java.util.zip.CRC32;

public class Crc32HashStrategy<T> implements IHashStrategy<T>{

	@Override
	public int hash(T key, int mod) {
		if(mod == 1){
			return 0;
		}
		CRC32 csum = new CRC32();
		csum.update(key.toString().getBytes());
		return Math.abs(Long.valueOf(csum.getValue()).intValue() % mod);
	}

}
