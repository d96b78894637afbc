package app.network;

import com.telvetro.core.network.ApiCallback;
import com.telvetro.core.network.TypedMarker;

import retrofit2.Call;

/**
 * Shared implementation selected by {@code kind}: 0 wraps a retrofit {@link Call},
 * 4 is a chained 64-bit bucket. (Kind 1, the media extractor's offset input/output, served only
 * the player library's internals and is left out of this build.)
 */
public final class ChunkedBitSet implements TypedMarker {
   /**
    * Selects behaviour; the constructors below only ever set kinds 0 and 4.
    */
   public final int kind;
   /**
    * Kind 0 holds the creation time in milliseconds and kind 4 this bucket's
    * 64 bits, where bit i is index i.
    */
   public long bits;
   /**
    * Kind 0 holds the Call and kind 4 the next bucket, or
    * null.
    */
   public Object delegate;

   public ChunkedBitSet(int kind, long bits, Object delegate) {
      this.kind = kind;
      this.bits = bits;
      this.delegate = delegate;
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

   @Override
   public void enqueue(ApiCallback callback) {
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

   public ChunkedBitSet() {
      this.kind = 4;
      this.bits = 0L;
   }
}
