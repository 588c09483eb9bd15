/*
 * Computes a 20-byte SHA-1 hash incrementally. processBytes gathers input into a 64-byte buffer
 * and hashes each full block into five state words through processBlock. digest calls
 * finishPadding to append the 0x80 marker, zeros and the bit count, copies the state out and then
 * resets, so the object can take a new message right away.
 */
package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

public final class Sha1Digest extends Digest
{
  /**
   * Total bytes fed in since reset; its low six bits give how many bytes are waiting in buffer.
   */
  private long byteCount;
  private byte[] buffer = new byte[64];
  private int[] state = new int[5];
  /**
   * Sixteen-word ring holding the message schedule; the word for round t lives in slot t & 0xf.
   */
  private int[] schedule = new int[16];


  public Sha1Digest() 
  {
	reset();
  }

  /**
   * Rotates value left by left bits, so rotateLeft(1, 0x80000000) gives 1.
   */
  static int rotateLeft(int left, int value)
  {
	return value>>>32-left|value<<left;
  }


  static final void processBlock(int[] state, int[] schedule, byte[] buffer,
				 int offset)
  {
	int a = state[0];
	int b = state[1];
	int c = state[2];
	int d = state[3];
	int e = state[4];

	// When buffer is null, the words already in schedule are hashed as the block.
	if (buffer != null) {
	  GeneralUtils.compressBytesToInts(buffer, offset, schedule, 0, schedule.length);
	}

	int round = 0;

	while (round < 20) {
	  int index = round & 0xf;
	  if (round >= 16) {
	    // Replaces word t-16 with word t, built from words t-3, t-8 and t-14; at round 16 that
	    // reads slots 13, 8, 2 and 0.
	    schedule[index] = rotateLeft
				(1, (schedule[index+13&0xf]
				     ^schedule[index+8&0xf]
				     ^schedule[index+2&0xf]
				     ^schedule[index]));
	  }

	  int s = (rotateLeft(5, a) + (b&c^~b&d) + e
		   + 1518500249 + schedule[index]);
	  e = d;
	  d = c;
	  c = rotateLeft(30, b);
	  b = a;
	  a = s;

	  round++;
	}

	// The later 20-round stretches differ only in the mixing function and the added constant.
	while (round < 40) {
	  int index = round & 0xf;
	  schedule[index] = rotateLeft(1,
				       (schedule[index+13&0xf]
					^schedule[index+8&0xf]
					^schedule[index+2&0xf]
					^schedule[index]));

	  int s = (rotateLeft(5, a) + (b^c^d) + e
		   + 1859775393 + schedule[index]);
	  e = d;
	  d = c;
	  c = rotateLeft(30, b);
	  b = a;
	  a = s;

	  round++;
	}

	while (round < 60) {
	  int index = round & 0xf;
	  schedule[index] = rotateLeft(1,
				       (schedule[index+13&0xf]
					^schedule[index+8&0xf]
					^schedule[index+2&0xf]
					^schedule[index]));

	  int s = (rotateLeft(5, a)
		   + (b&c^b&d^c&d) + e - 1894007588 + schedule[index]);
	  e = d;
	  d = c;
	  c = rotateLeft(30, b);
	  b = a;
	  a = s;

	  round++;
	}

	while (round < 80) {
	  int index = round & 0xf;
	  schedule[index] = rotateLeft(1,
				       (schedule[index+13&0xf]
					^schedule[index+8&0xf]
					^schedule[index+2&0xf]
					^schedule[index]));

	  int s = (rotateLeft(5, a)
		   + (b^c^d) + e - 899497514 + schedule[index]);
	  e = d;
	  d = c;
	  c = rotateLeft(30, b);
	  b = a;
	  a = s;

	  round++;
	}

	state[0] += a;
	state[1] += b;
	state[2] += c;
	state[3] += d;
	state[4] += e;
  }


  private void finishPadding()
  {
	int offset = (int) (byteCount & 0x3fL);
	int length = offset++;
	byte[] buffer = this.buffer;
	buffer[length] = -128;

	// There is no room left for the 8-byte length here. With 60 pending bytes, 0x80 goes at 60 and
	// offset becomes 61, so 61 to 63 are zeroed, the block is hashed and the length goes in a
	// fresh block. With 55 pending, offset is 56 and the length still fits.
	if (offset > 56) {
	  GeneralUtils.zeroFill(buffer, offset, 64 - offset);
	  processBlock(state, schedule, buffer, 0);
	  offset = 0;
	}

	GeneralUtils.zeroFill(buffer, offset, 56 - offset);

	// byteCount now holds a bit count, which is why digest resets afterwards.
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

	processBlock(state, schedule, buffer, 0);
  }


  @Override
  public final void reset() 
  {
	GeneralUtils.zeroFill(buffer, 0, -1);

	byteCount = 0L;

	int[] state = this.state;
	state[0] = 1732584193;
	state[1] = -271733879;
	state[2] = -1732584194;
	state[3] = 271733878;
	state[4] = -1009589776;

	int[] schedule = this.schedule;
	GeneralUtils.zeroFill(schedule, 0, schedule.length);
  }


  @Override
  final void processBytes(byte[] buffer, int offset, int length)
  {
	long byteCount = this.byteCount;
	int index = (int) (0x3fL & byteCount);
	this.byteCount = byteCount + length;

	// A partial block is pending, so it is topped up first. With 10 pending and 100 new bytes, 54
	// fill the block, it is hashed, and the remaining 46 are copied to the front of buffer.
	if (index != 0) {
	  int available = 64 - index;
	  if (available > length) {
	    System.arraycopy(buffer, offset, this.buffer, index, length);
	    return;
	  }

	  System.arraycopy(buffer, offset, this.buffer, index, available);

	  processBlock(state, schedule, this.buffer, 0);
	  offset += available;
	  length -= available;
	}

	int blockCount = length>>>6;
	while (--blockCount>=0) {
	  processBlock(state, schedule, buffer, offset);
	  offset += 64;
	}

	System.arraycopy(buffer, offset, this.buffer, 0, length & 0x3f);
  }


  @Override
  public final byte[] digest() 
  {
	finishPadding();

	byte[] bytes = new byte[20];
	GeneralUtils.spreadIntsToBytes(state, bytes, 0);

	// Resets only after the state is copied out, since reset reloads the initial words.
	reset();
	return bytes;
  }


  @Override
  public final int digestLength() 
  {
	return 20;
  }
}
