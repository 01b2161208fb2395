/*
 * A pass-through decoder that leaves data unchanged and is always ready and skippable; clone
 * returns the same instance.
 */
package app.transfer;

import stream.StreamDecoder;

public class NoopDecoder implements StreamDecoder{
    @Override
    public StreamDecoder clone() {
        return this;
      }
    
      @Override
      public boolean isReady() {
        return true;
      }
    
      @Override
      public void init() {}
    
      @Override
      public void skip(long offset) {}
    
      @Override
      public boolean canSkip() {
        return true;
      }
    
      @Override
      public void decode(byte[] data, int offset, int length) {}
}
