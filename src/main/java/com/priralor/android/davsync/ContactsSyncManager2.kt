package com.priralor.android.davsync

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Holds the digest that contacts use for their cloud file names (Contact.getCloudFileNameMd5).
 */
class ContactsSyncManager2 {

	companion object {
		/**
		 * Returns null only when no MD5 provider exists. The result is the low 64 bits of the
		 * MD5 digest of the UTF-16LE bytes of s, read little-endian, and may be negative; the same
		 * digest as CalendarAttachmentsSyncManager.getMd5Hash.
		 */
		fun getMd5Hash(s: String): Long? {
			val md: MessageDigest
			try {
				md = MessageDigest.getInstance("MD5")
			} catch (e1: NoSuchAlgorithmException) {
				e1.printStackTrace()
				return null
			}

			val digest = md.digest(s.toByteArray(Charsets.UTF_16LE))
			val md5Hash = digest.copyOfRange(0, 8)
			md5Hash.reverse()
			return BigInteger(1, md5Hash).toLong()
		}
	}
}
