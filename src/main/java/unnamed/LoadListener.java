/*
 * Callback that receives either the loaded bytes or the exception that stopped the load.
 */
package unnamed;

public abstract interface LoadListener { public abstract void onLoaded(byte[] data);
  public abstract void onError(Exception e); }
