/*
 * Pairs a ResolveInfo with a mutable float weight and an owning chooser model, and orders entries
 * by weight, heaviest first. Equality and hashing look only at the weight, so two entries with
 * equal weights are equal whatever their ResolveInfo.
 */
package com.mivoro.KicauTengkekButo;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
   public final ResolveInfo resolveInfo;
   public float weight;
   final ActivityChooserModel owner;

   public WeightedResolveInfo(ActivityChooserModel owner, ResolveInfo resolveInfo) {
      super();
      this.owner = owner;
      this.resolveInfo = resolveInfo;
   }

   public final int compareTo(Object other) {
      // Subtracts this weight's bits from the other's. For non-negative floats the bit patterns
      // grow with the value, so heavier entries sort first. Example: comparing 1.0 to 2.0 gives
      // 0x40000000 - 0x3F800000, a positive result, so 1.0 follows 2.0.
      return Float.floatToIntBits(((WeightedResolveInfo)other).weight) - Float.floatToIntBits(this.weight);
   }

   public final boolean equals(Object other) {
      boolean result = true;
      if(this != other) {
         if(other == null) {
            result = false;
         } else if(this.getClass() != other.getClass()) {
            result = false;
         } else if(Float.floatToIntBits(this.weight) != Float.floatToIntBits(((WeightedResolveInfo)other).weight)) {
            result = false;
         }
      }

      return result;
   }

   public final int hashCode() {
      // Uses the same bit pattern that equals compares, so entries with equal weights always hash
      // alike.
      return 31 + Float.floatToIntBits(this.weight);
   }

   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // The weight goes through BigDecimal of its double, which prints the exact binary value. For
      // example, 0.1f appears as 0.100000001490116119384765625.
      builder.append("[").append("resolveInfo:").append(this.resolveInfo.toString()).append("; weight:").append(new BigDecimal((double)this.weight)).append("]");
      return builder.toString();
   }
}
