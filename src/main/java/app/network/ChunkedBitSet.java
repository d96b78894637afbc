package app.network;

import androidx.media3.datasource.b0;
import androidx.media3.datasource.q;
import androidx.media3.datasource.t;
import androidx.media3.datasource.x;
import androidx.media3.extractor.e0;
import androidx.media3.extractor.g0;
import androidx.media3.extractor.o;
import androidx.media3.extractor.p;
import androidx.media3.extractor.z;

import com.google.android.gms.dynamite.g;
import com.telvetro.core.network.ApiCallback;
import com.telvetro.core.network.TypedMarker;

import retrofit2.Call;

/**
 * Shared implementation selected by {@code kind}: 0 wraps a retrofit {@link Call},
 * 1 forwards to an extractor input/output shifted by an offset, 4 is a chained 64-bit bucket.
 */
public final class ChunkedBitSet implements TypedMarker, o, p {
   /**
    * Selects behaviour; the constructors below only ever set kinds 0, 1 and 4.
    */
   public final int kind;
   /**
    * Kind 0 holds the creation time in milliseconds, kind 1 the offset, and kind 4 this bucket's
    * 64 bits, where bit i is index i.
    */
   public long bits;
   /**
    * Kind 0 holds the Call, kind 1 the wrapped input or output, and kind 4 the next bucket, or
    * null.
    */
   public Object delegate;

   public ChunkedBitSet(int kind, long bits, Object delegate) {
      this.kind = kind;
      this.bits = bits;
      this.delegate = delegate;
   }

   @Override
   public void a(int offset, int length, byte[] buffer) {
      ((o)this.delegate).a(offset, length, buffer);
   }

   @Override
   public boolean b(byte[] buffer, int offset, int length, boolean allowEndOfInput) {
      return ((o)this.delegate).b(buffer, 0, length, allowEndOfInput);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      switch (this.kind) {
         case 0:
            return this.cloneCall();
         default:
            return super.clone();
      }
   }

   @Override
   public int d(int offset, int length, byte[] buffer) {
      return ((o)this.delegate).d(offset, length, buffer);
   }

   @Override
   public void e(z seekMap) {
      ((p)this.delegate).e(new e0(this, seekMap, seekMap));
   }

   @Override
   public boolean f(int length, boolean allowEndOfInput) {
      return ((o)this.delegate).f(length, true);
   }

   @Override
   public boolean g(byte[] buffer, int offset, int length, boolean allowEndOfInput) {
      return ((o)this.delegate).g(buffer, offset, length, allowEndOfInput);
   }

   @Override
   public long getLength() {
      // Lengths and positions are reported relative to the offset, so a delegate position of 120
      // with offset 20 reads as 100.
      return ((o)this.delegate).getLength() - this.bits;
   }

   @Override
   public long getPosition() {
      return ((o)this.delegate).getPosition() - this.bits;
   }

   @Override
   public long h() {
      return ((o)this.delegate).h() - this.bits;
   }

   @Override
   public void i(int length) {
      ((o)this.delegate).i(length);
   }

   @Override
   public int j(int length) {
      return ((o)this.delegate).j(length);
   }

   @Override
   public void l() {
      ((o)this.delegate).l();
   }

   @Override
   public void m() {
      ((p)this.delegate).m();
   }

   @Override
   public void n(int length) {
      ((o)this.delegate).n(length);
   }

   public void clearBit(int index) {
      // A missing next bucket means the bit is already clear, so none is allocated here.
      if (index >= 64) {
         ChunkedBitSet child = (ChunkedBitSet)this.delegate;
         if (child != null) {
            child.clearBit(index - 64);
         }

      } else {
         this.bits &= ~(1L << index);
      }
   }

   public ChunkedBitSet cloneCall() {
      // The new wrapper holds a cloned Call, so it gets a fresh timestamp and can be executed on
      // its own.
      return new ChunkedBitSet(((Call)this.delegate).clone());
   }

   @Override
   public g0 r(int id, int type) {
      return ((p)this.delegate).r(id, type);
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws androidx.media3.datasource.a_2, b0,
         androidx.media3.datasource.d, q, t, x {
      return ((o)this.delegate).read(buffer, offset, length);
   }

   @Override
   public void readFully(byte[] buffer, int offset, int length) {
      ((o)this.delegate).readFully(buffer, offset, length);
   }

   public int countBitsBefore(int index) {
      ChunkedBitSet child = (ChunkedBitSet)this.delegate;
      if (child == null) {
         // Java masks long shift counts to six bits, so 1L << 64 would wrap to 1; the index >= 64
         // branch avoids that. For bits 0b1011 and index 2, the count is 2.
         return index >= 64 ? Long.bitCount(this.bits) : Long.bitCount(this.bits & (1L << index) - 1L);
      } else {
         return index < 64 ? Long.bitCount(this.bits & (1L << index) - 1L) : Long.bitCount(this.bits) + child.countBitsBefore(index - 64);
      }
   }

   public void enqueue2(ApiCallback callback) {
      ((Call)this.delegate).enqueue(new RequestCallback(0, this, callback));
   }

   @Override
   public String toString() {
      switch (this.kind) {
         case 4:
            ChunkedBitSet child = (ChunkedBitSet)this.delegate;
            if (child == null) {
               return Long.toBinaryString(this.bits);
            }

            // Higher buckets print first, joined by "xx". toBinaryString drops leading zeros, so
            // the segments vary in width.
            return child.toString() + "xx" + Long.toBinaryString(this.bits);
         default:
            return super.toString();
      }
   }

   public void ensureChild() {
      if ((ChunkedBitSet)this.delegate == null) {
         this.delegate = new ChunkedBitSet();
      }

   }

   public boolean get(int index) {
      if (index >= 64) {
         // Reading an index of 64 or more allocates empty buckets as a side effect.
         this.ensureChild();
         return ((ChunkedBitSet)this.delegate).get(index - 64);
      } else {
         return (this.bits & 1L << index) != 0L;
      }
   }

   public void insertBit(int index, boolean value) {
      if (index >= 64) {
         this.ensureChild();
         ((ChunkedBitSet)this.delegate).insertBit(index - 64, value);
      } else {
         // the highest bit is carried over into the next bucket
         boolean lastBitSet = (this.bits & Long.MIN_VALUE) != 0L;
         long current = this.bits;
         // Bits at and above index move up by one and lower bits stay put: 0b1011 with index 1
         // becomes 0b10101 before the new bit is written.
         long lowerMask = (1L << index) - 1L;
         this.bits = (current & ~lowerMask) << 1 | current & lowerMask;
         if (value) {
            this.setBit(index);
         } else {
            this.clearBit(index);
         }

         // An existing child must shift even when nothing carries, or every index past 63 would
         // drift by one.
         if (lastBitSet || (ChunkedBitSet)this.delegate != null) {
            this.ensureChild();
            ((ChunkedBitSet)this.delegate).insertBit(0, lastBitSet);
         }
      }
   }

   public boolean removeBit(int index) {
      if (index >= 64) {
         this.ensureChild();
         return ((ChunkedBitSet)this.delegate).removeBit(index - 64);
      } else {
         long mask = 1L << index;
         long current = this.bits;
         boolean wasSet;
         if ((current & mask) != 0L) {
            wasSet = true;
         } else {
            wasSet = false;
         }

         // The removed bit must be cleared first, because the rotation moves bit index to index-1,
         // or to bit 63 when index is 0.
         this.bits = current & ~mask;
         mask--;
         // shift the bits above the index down by one
         this.bits = mask & this.bits | Long.rotateRight(this.bits & ~mask, 1);
         ChunkedBitSet child = (ChunkedBitSet)this.delegate;
         if (child != null) {
            // The child's lowest bit fills bit 63, which the rotation left clear, and then the
            // child shifts down as well.
            if (child.get(0)) {
               this.setBit(63);
            }

            ((ChunkedBitSet)this.delegate).removeBit(0);
         }

         return wasSet;
      }
   }

   /**
    * Values are cleared, but every allocated bucket is kept.
    */
   public void reset() {
      this.bits = 0L;
      ChunkedBitSet child = (ChunkedBitSet)this.delegate;
      if (child != null) {
         child.reset();
      }

   }

   public void setBit(int index) {
      if (index >= 64) {
         this.ensureChild();
         ((ChunkedBitSet)this.delegate).setBit(index - 64);
      } else {
         this.bits |= 1L << index;
      }
   }

   public ChunkedBitSet(Call call) {
      this.kind = 0;
      this.bits = System.currentTimeMillis();
      this.delegate = call;
   }

   public ChunkedBitSet(o input, long offset) {
      this.kind = 1;
      this.delegate = input;
      g.g(input.getPosition() >= offset);
      this.bits = offset;
   }

   public ChunkedBitSet() {
      this.kind = 4;
      this.bits = 0L;
   }
}
