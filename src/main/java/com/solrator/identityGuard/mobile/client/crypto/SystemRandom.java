/*
 * Wraps a SecureRandom for the SHA1PRNG algorithm, filling arrays on request.
 */
package com.solrator.identityGuard.mobile.client.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * System provided random number generator.
 */
public class SystemRandom implements RandomGeneratorIntf {

		 private SecureRandom random = null;
   
   public SystemRandom() {
      try {
      	random = SecureRandom.getInstance("SHA1PRNG");
      } catch (GeneralSecurityException iae) {
      	// A platform without SHA1PRNG makes the constructor throw an unchecked RuntimeException
      	// carrying the cause.
      	throw new RuntimeException("", iae);
      }
   }

	@Override
	public void nextBytes(byte[] r) {
		if(r == null || r.length == 0)
			return;
		random.nextBytes(r);
	}
}
