/*
 * Computes a 32-byte SHA-256 hash incrementally, using the same buffering and padding scheme as
 * the SHA-1 digest but with eight state words. Unlike that version, processBlock is an instance
 * method that always reads its block from a byte array and works on the object's own schedule and
 * state arrays.
 */
package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

public final class Sha256Digest extends Digest
{
  /**
   * Holds one constant per round, read as roundConstants[round]; its 64 entries cover rounds 0 to
   * 63.
   */
  private static final int[] roundConstants
      = { 1116352408, 1899447441, -1245643825,
	  -373957723, 961987163, 1508970993, -1841331548,
	  -1424204075, -670586216, 310598401, 607225278,
	  1426881987, 1925078388, -2132889090, -1680079193,
	  -1046744716, -459576895, -272742522, 264347078,
	  604807628, 770255983, 1249150122, 1555081692,
	  1996064986, -1740746414, -1473132947, -1341970488,
	  -1084653625, -958395405, -710438585, 113926993,
	  338241895, 666307205, 773529912, 1294757372,
	  1396182291, 1695183700, 1986661051, -2117940946,
	  -1838011259, -1564481375, -1474664885, -1035236496,
	  -949202525, -778901479, -694614492, -200395387,
	  275423344, 430227734, 506948616, 659060556,
	  883997877, 958139571, 1322822218, 1537002063,
	  1747873779, 1955562222, 2024104815, -2067236844,
	  -1933114872, -1866530822, -1538233109, -1090935817,
	  -965641998 };

  private long byteCount;
  private byte[] buffer = new byte[64];
  private int[] state = new int[8];
  private int[] schedule = new int[16];


  public Sha256Digest() 
  {
	reset();
  }

  /**
   * Rotates value right by right bits, so rotateRight(1, 1) gives 0x80000000.
   */
  static int rotateRight(int right, int value)
  {
	return value<<32-right|value>>>right;
  }


  private final void processBlock(byte[] buffer, int offset)
  {
	int[] schedule = this.schedule;
	GeneralUtils.compressBytesToInts(buffer, offset, schedule, 0, schedule.length);

	int[] state = this.state;
	int a = state[0];
	int b = state[1];
	int c = state[2];
	int d = state[3];
	int e = state[4];
	int f = state[5];
	int g = state[6];
	int h = state[7];

	int round = 0;
	while (round<64) {
	  int index = round & 0xf;

	  if (round >= 16) {
	    // In the ring, slot index+14 holds word t-2, slot index+1 holds word t-15 and slot index+9
	    // holds word t-7. Slot index still holds word t-16, so adding x and z to it turns it into
	    // word t.
	    int w = schedule[index+14&0xf];
	    int y = schedule[index+1&0xf];

	    int x = ((w>>>10^rotateRight(17, w)^rotateRight(19, w))
		     + schedule[index+9&0xf]);
	    int z = (y>>>3^rotateRight(18, y)^rotateRight(7, y));
	    schedule[index] += x + z;
	  }

	  // t1 and t2 both read the old state words, so both must be computed before any word shifts.
	  int t1 = ((rotateRight(6, e)^rotateRight(11, e)^rotateRight(25, e))
		   + (e&f^~e&g) + h + roundConstants[round]
		   + schedule[index]);

	  int t2 = ((rotateRight(2, a)^rotateRight(13, a)^rotateRight(22, a))
		   + (a&b^a&c^b&c));

	  // Only e and a take new values; every other word moves down one place.
	  int k = d + t1;
	  h = g;
	  g = f;
	  f = e;
	  e = k;
	  d = c;
	  c = b;
	  b = a;
	  a = t1 + t2;

	  round++;
	}

	state[0] += a;
	state[1] += b;
	state[2] += c;
	state[3] += d;
	state[4] += e;
	state[5] += f;
	state[6] += g;
	state[7] += h;
  }


  private void finishPadding()
  {
	// Pads as the SHA-1 version does: 0x80 goes at the first free byte, and the block spills into
	// an extra one when the marker lands past byte 55. The big-endian bit count then fills bytes
	// 56 to 63.
	int offset = (int) (byteCount & 0x3fL);
	int length = offset++;
	byte[] buffer = this.buffer;
	buffer[length] = -128;

	if (offset > 56) {
	  GeneralUtils.zeroFill(buffer, offset, 64 - offset);
	  processBlock(buffer, 0);
	  offset = 0;
	}

	GeneralUtils.zeroFill(buffer, offset, 56 - offset);

	long bitCount = byteCount << 3;
	byteCount = bitCount;

	buffer[56] = (byte) (bitCount >>> 56);
	buffer[57] = (byte) (bitCount >>> 48);
	buffer[58] = (byte) (bitCount >>> 40);
	buffer[59] = (byte) (bitCount >>> 32);
	buffer[60] = (byte) (bitCount >>> 24);
	buffer[61] = (byte) (bitCount >>> 16);
	buffer[62] = (byte) (bitCount >>> 8);
	buffer[63] = (byte) bitCount;

	processBlock(buffer, 0);
  }


  @Override
  public void reset() 
  {
	GeneralUtils.zeroFill(buffer, 0, -1);

	byteCount = 0L;

	int[] state = this.state;
	state[0] = 1779033703;
	state[1] = -1150833019;
	state[2] = 1013904242;
	state[3] = -1521486534;
	state[4] = 1359893119;
	state[5] = -1694144372;
	state[6] = 528734635;
	state[7] = 1541459225;

	int[] schedule = this.schedule;
	GeneralUtils.zeroFill(schedule, 0, schedule.length);
  }


  @Override
  final void processBytes(byte[] buffer, int offset, int length)
  {
	long byteCount = this.byteCount;
	int index = (int) (0x3fL & byteCount);
	this.byteCount = byteCount + length;

	// Pending bytes are topped up to a full block first, or simply appended if the input can't
	// fill it. When space equals length, the block is hashed and nothing is left to copy.
	if (index != 0) {
	  int space = 64 - index;
	  if (space > length) {
	    System.arraycopy(buffer, offset, this.buffer, index, length);
	    return;
	  }

	  System.arraycopy(buffer, offset, this.buffer, index, space);

	  processBlock(this.buffer, 0);
	  offset += space;
	  length -= space;
	}

	int blockCount = length>>>6;
	while (--blockCount>=0) {
	  processBlock(buffer, offset);
	  offset += 64;
	}

	// Leaves fewer than 64 bytes at the front of buffer, which matches byteCount & 0x3f for the
	// next call.
	System.arraycopy(buffer, offset, this.buffer, 0, length & 0x3f);
  }


  @Override
  public final byte[] digest() 
  {
	finishPadding();

	byte[] bytes = new byte[32];
	GeneralUtils.spreadIntsToBytes(state, bytes, 0);

	// Resets after copying the state out, since finishPadding turned byteCount into a bit count.
	reset();
	return bytes;
  }


  @Override
  public final int digestLength() 
  {
	return 32;
  }
}
