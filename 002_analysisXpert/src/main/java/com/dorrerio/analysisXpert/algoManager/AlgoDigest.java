/*
 * Gives each instance a sequential id from one shared atomic counter starting at 1, so concurrent
 * constructions never share a value; the setter may overwrite it.
 */
package com.dorrerio.analysisXpert.algoManager;

import java.util.concurrent.atomic.AtomicLong;

public class AlgoDigest
{
   /**
    * getAndIncrement returns the current value and advances it in one atomic step.
    */
   private static AtomicLong id = new AtomicLong(1);     //to set the static id that will be provided to the algoDigestId
   private long algoDigestId;

   public AlgoDigest()
   {
      algoDigestId = id.getAndIncrement();
   }

   public long getAlgoDigestId()
   {
      return algoDigestId;
   }

   public void setAlgoDigestId(long algoDigestId)
   {
      this.algoDigestId = algoDigestId;
   }


   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder("AlgoDigest{");
      sb.append("algoDigestId=").append(algoDigestId);
      sb.append('}');
      return sb.toString();
   }
}
